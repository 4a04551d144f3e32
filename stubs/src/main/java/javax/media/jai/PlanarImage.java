/*
 * Stand-in for JAI 1.1.3's javax.media.jai.PlanarImage (JAI is served by no registry here):
 * an image held in a BufferedImage whose top left corner can lie anywhere (min X/Y), as after a
 * translate, crop or scale with translation.
 */
package javax.media.jai;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * Concrete here, with a package-private constructor, whereas JAI's PlanarImage is abstract.
 */
public class PlanarImage implements RenderedImage {

    final BufferedImage m_image;
    final int m_minX;
    final int m_minY;

    PlanarImage(BufferedImage image, int minX, int minY) {
        m_image = image;
        m_minX = minX;
        m_minY = minY;
    }

    public static PlanarImage wrapRenderedImage(RenderedImage image) {
        if (image instanceof PlanarImage)
            return (PlanarImage) image;
        if (image instanceof BufferedImage)
            return new PlanarImage((BufferedImage) image, 0, 0);
        WritableRaster raster = image.getData().createCompatibleWritableRaster(image.getWidth(), image.getHeight());
        raster.setRect(-image.getMinX(), -image.getMinY(), image.getData());
        ColorModel cm = image.getColorModel();
        return new PlanarImage(new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null), image.getMinX(), image.getMinY());
    }

    /**
     * Gives the held image itself, so pixel changes made through it show in this PlanarImage,
     * while JAI builds a new BufferedImage from a copy of the data.
     */
    public BufferedImage getAsBufferedImage() {
        return m_image;
    }

    public int getMinX() {
        return m_minX;
    }

    public int getMinY() {
        return m_minY;
    }

    public int getWidth() {
        return m_image.getWidth();
    }

    public int getHeight() {
        return m_image.getHeight();
    }

    public Vector<RenderedImage> getSources() {
        return null;
    }

    public Object getProperty(String name) {
        return Image.UndefinedProperty;
    }

    public String[] getPropertyNames() {
        return null;
    }

    public ColorModel getColorModel() {
        return m_image.getColorModel();
    }

    public SampleModel getSampleModel() {
        return m_image.getSampleModel();
    }

    public int getNumXTiles() {
        return 1;
    }

    public int getNumYTiles() {
        return 1;
    }

    public int getMinTileX() {
        return 0;
    }

    public int getMinTileY() {
        return 0;
    }

    public int getTileWidth() {
        return getWidth();
    }

    public int getTileHeight() {
        return getHeight();
    }

    public int getTileGridXOffset() {
        return m_minX;
    }

    public int getTileGridYOffset() {
        return m_minY;
    }

    public Raster getTile(int tileX, int tileY) {
        return m_image.getRaster().createTranslatedChild(m_minX, m_minY);
    }

    public Raster getData() {
        return m_image.getData().createTranslatedChild(m_minX, m_minY);
    }

    public Raster getData(Rectangle rect) {
        Rectangle own = new Rectangle(rect);
        own.translate(-m_minX, -m_minY);
        return m_image.getData(own).createTranslatedChild(rect.x, rect.y);
    }

    public WritableRaster copyData(WritableRaster raster) {
        if (raster == null)
            raster = m_image.getRaster().createCompatibleWritableRaster(m_minX, m_minY, getWidth(), getHeight());
        raster.setRect(getData());
        return raster;
    }
}

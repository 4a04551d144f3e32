/*
 * Stand-in for JAI 1.1.3's javax.media.jai.JAI (JAI is served by no registry here): the operations
 * the applets use, done by the JDK's java.awt.image and ImageIO.
 */
package javax.media.jai;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.JPEGEncodeParam;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.media.jai.operator.TransposeDescriptor;

public class JAI {

    /** "scale", "transpose", "invert", "crop" and "translate" of the block's source. */
    public static PlanarImage create(String operation, ParameterBlock params) {
        // Each operation is rendered at once into a new PlanarImage, whereas JAI returns a
        // RenderedOp that computes its pixels only when they are asked for.
        PlanarImage src = PlanarImage.wrapRenderedImage((RenderedImage) params.getSource(0));
        BufferedImage image = src.m_image;
        int w = image.getWidth();
        int h = image.getHeight();
        if ("scale".equals(operation)) {
            float sx = params.getFloatParameter(0);
            float sy = params.getFloatParameter(1);
            Interpolation interp = (Interpolation) params.getObjectParameter(4);
            BufferedImage scaled = draw(image, AffineTransform.getScaleInstance(sx, sy),
                    Math.max(1, Math.round(w * sx)), Math.max(1, Math.round(h * sy)),
                    interp != null && interp.m_type == Interpolation.INTERP_BILINEAR
                    ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            return new PlanarImage(scaled, Math.round(src.m_minX * sx + params.getFloatParameter(2)),
                    Math.round(src.m_minY * sy + params.getFloatParameter(3)));
        } else if ("transpose".equals(operation)) {
            Object type = params.getObjectParameter(0);
            AffineTransform xform;
            // FLIP_DIAGONAL, FLIP_ANTIDIAGONAL and ROTATE_180, which JAI's transpose also takes,
            // fall through to the exception in this stub.
            if (TransposeDescriptor.FLIP_HORIZONTAL.equals(type))
                xform = new AffineTransform(-1, 0, 0, 1, w, 0);
            else if (TransposeDescriptor.FLIP_VERTICAL.equals(type))
                xform = new AffineTransform(1, 0, 0, -1, 0, h);
            else if (TransposeDescriptor.ROTATE_90.equals(type))
                xform = new AffineTransform(0, 1, -1, 0, h, 0);
            else if (TransposeDescriptor.ROTATE_270.equals(type))
                xform = new AffineTransform(0, -1, 1, 0, 0, w);
            else
                throw new IllegalArgumentException("transpose type " + type);
            boolean turned = xform.getScaleX() == 0;
            return new PlanarImage(draw(image, xform, turned ? h : w, turned ? w : h,
                    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR), 0, 0);
        } else if ("invert".equals(operation)) {
            BufferedImage dest = blank(image, w, h);
            WritableRaster raster = dest.getRaster();
            raster.setRect(image.getRaster());
            for (int band = 0; band < raster.getNumBands(); band++) {
                int max = (1 << raster.getSampleModel().getSampleSize(band)) - 1;
                int[] samples = raster.getSamples(0, 0, w, h, band, (int[]) null);
                for (int i = 0; i < samples.length; i++)
                    samples[i] = max - samples[i];
                raster.setSamples(0, 0, w, h, band, samples);
            }
            return new PlanarImage(dest, src.m_minX, src.m_minY);
        } else if ("crop".equals(operation)) {
            Rectangle rect = new Rectangle2D.Float(params.getFloatParameter(0), params.getFloatParameter(1),
                    params.getFloatParameter(2), params.getFloatParameter(3)).getBounds()
                    .intersection(new Rectangle(src.m_minX, src.m_minY, w, h));
            // A rectangle partly outside the image is clipped to it here, while JAI's crop refuses
            // any rectangle that does not lie inside the source bounds.
            if (rect.isEmpty())
                throw new IllegalArgumentException("crop outside the image");
            return new PlanarImage(image.getSubimage(rect.x - src.m_minX, rect.y - src.m_minY, rect.width, rect.height), rect.x, rect.y);
        } else if ("translate".equals(operation)) {
            // Offsets are rounded to whole pixels and the optional interpolation argument is
            // ignored, where JAI interpolates fractional shifts.
            return new PlanarImage(image, Math.round(src.m_minX + params.getFloatParameter(0)),
                    Math.round(src.m_minY + params.getFloatParameter(1)));
        }
        throw new IllegalArgumentException("operation " + operation);
    }

    /** "stream": decodes the image that the stream holds. */
    public static PlanarImage create(String operation, Object param) {
        if (!"stream".equals(operation))
            throw new IllegalArgumentException("operation " + operation);
        try {
            BufferedImage image = ImageIO.read((InputStream) param);
            if (image == null)
                throw new IllegalArgumentException("stream: unknown image format");
            return new PlanarImage(image, 0, 0);
        } catch (IOException e) {
            throw new IllegalArgumentException("stream: " + e, e);
        }
    }

    /** "encode": writes the image to the stream in the given format. */
    public static PlanarImage create(String operation, RenderedImage image, Object stream, Object format, Object param) {
        if (!"encode".equals(operation))
            throw new IllegalArgumentException("operation " + operation);
        try {
            ImageCodec.createImageEncoder((String) format, (OutputStream) stream, (JPEGEncodeParam) param).encode(image);
        } catch (IOException e) {
            throw new IllegalArgumentException("encode: " + e, e);
        }
        // JAI's create gives back a RenderedOp, while callers of this stub get null.
        return null;
    }

    private static BufferedImage draw(BufferedImage image, AffineTransform xform, int w, int h, Object interpolation) {
        BufferedImage dest = blank(image, w, h);
        Graphics2D g = dest.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
        g.drawImage(image, xform, null);
        g.dispose();
        return dest;
    }

    private static BufferedImage blank(BufferedImage like, int w, int h) {
        ColorModel cm = like.getColorModel();
        return new BufferedImage(cm, cm.createCompatibleWritableRaster(w, h), cm.isAlphaPremultiplied(), null);
    }
}

/* Stand-in for JAI 1.1.3's com.sun.media.jai.codec.ImageDecoder: the pages of an image file. */
package com.sun.media.jai.codec;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.ImageReader;

/**
 * In this stub ImageDecoder is a class with a package-private constructor, whereas JAI declares it
 * as an interface.
 */
public class ImageDecoder {

    private final ImageReader m_reader;
    private final boolean m_suppressAlpha;

    ImageDecoder(ImageReader reader, boolean suppressAlpha) {
        m_reader = reader;
        m_suppressAlpha = suppressAlpha;
    }

    public int getNumPages() throws IOException {
        return m_reader.getNumImages(true);
    }

    public RenderedImage decodeAsRenderedImage(int page) throws IOException {
        BufferedImage image = m_reader.read(page);
        if (!m_suppressAlpha || !image.getColorModel().hasAlpha())
            return image;
        int w = image.getWidth();
        int h = image.getHeight();
        BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        rgb.setRGB(0, 0, w, h, image.getRGB(0, 0, w, h, null, 0, w), 0, w);
        return rgb;
    }
}

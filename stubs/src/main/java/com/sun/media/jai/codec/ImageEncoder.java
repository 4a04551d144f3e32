/* Stand-in for JAI 1.1.3's com.sun.media.jai.codec.ImageEncoder: writes an image with ImageIO. */
package com.sun.media.jai.codec;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.PlanarImage;

/**
 * A class here, while JAI's ImageEncoder is an interface.
 */
public class ImageEncoder {

    private final String m_format;
    private final OutputStream m_out;
    private final Float m_quality;

    ImageEncoder(String format, OutputStream out, Float quality) {
        m_format = format;
        m_out = out;
        m_quality = quality;
    }

    public void encode(RenderedImage image) throws IOException {
        BufferedImage buffered = PlanarImage.wrapRenderedImage(image).getAsBufferedImage();
        int type = buffered.getType();
        // Every format goes through this flattening, so PNG output also loses alpha and palettes
        // here, which JAI's PNG encoder keeps.
        if (type != BufferedImage.TYPE_3BYTE_BGR && type != BufferedImage.TYPE_INT_RGB && type != BufferedImage.TYPE_BYTE_GRAY) {
            // JPEG holds neither alpha nor palettes
            BufferedImage rgb = new BufferedImage(buffered.getWidth(), buffered.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.drawImage(buffered, 0, 0, Color.WHITE, null);
            g.dispose();
            buffered = rgb;
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName(m_format).next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (m_quality != null) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(m_quality);
        }
        ImageOutputStream ios = ImageIO.createImageOutputStream(m_out);
        writer.setOutput(ios);
        writer.write(null, new IIOImage(buffered, null, null), param);
        ios.close();
        writer.dispose();
    }
}

/* Stand-in for JAI 1.1.3's com.sun.media.jai.codec.ImageCodec: decoders and encoders from ImageIO's readers and writers. */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public class ImageCodec {

    /** @return null for a format that cannot be read */
    public static ImageDecoder createImageDecoder(String name, SeekableStream src, Object param) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(name);
        if (!readers.hasNext())
            return null;
        ImageReader reader = readers.next();
        reader.setInput(ImageIO.createImageInputStream(src));
        // Only a PNGDecodeParam changes decoding; any other param is ignored.
        return new ImageDecoder(reader, param instanceof PNGDecodeParam && ((PNGDecodeParam) param).m_suppressAlpha);
    }

    /** @return null for a format that cannot be written */
    public static ImageEncoder createImageEncoder(String name, OutputStream dst, JPEGEncodeParam param) {
        if (!ImageIO.getImageWritersByFormatName(name).hasNext())
            return null;
        return new ImageEncoder(name, dst, param == null ? null : param.m_quality);
    }
}

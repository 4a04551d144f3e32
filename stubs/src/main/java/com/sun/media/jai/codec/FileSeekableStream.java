/* Stand-in for JAI 1.1.3's com.sun.media.jai.codec.FileSeekableStream: a file's input stream. */
package com.sun.media.jai.codec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileSeekableStream extends SeekableStream {

    public FileSeekableStream(File file) throws IOException {
        super(new FileInputStream(file));
    }
}

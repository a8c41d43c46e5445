/*
 * Streams all bytes from one stream to another and optionally closes each.
 */
package com.daltalia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {

    /** Copies in to out, closing each when asked. */
    public static void copyFile(InputStream in, OutputStream out, boolean closeIn, boolean closeOut)
            throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 only at the end; a short read writes just len bytes, since the rest
            // of the buffer holds old data.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            if (closeIn) {
                in.close();
            }
            if (closeOut) {
                out.close();
            }
        }
    }
}

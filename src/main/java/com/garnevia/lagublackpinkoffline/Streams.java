package com.garnevia.lagublackpinkoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream to its end; InputStream.readAllBytes and transferTo need a newer Android than
 * the app's minimum.
 */
final class Streams {
    private Streams() {
    }

    /**
     * Copies what is left of in to out, then closes out.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        // out is closed even when a read or write fails; in is left open for its owner to close.
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                target.write(buffer, 0, n);
            }
        }
    }

    /**
     * What is left of in, as UTF-8 text.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(in, bytes);
        // Decoded only once all bytes are in, so a multi-byte character split across reads stays
        // whole.
        return bytes.toString("UTF-8");
    }
}

/*
 * Packs a string as Base64 text of a 4-byte little-endian length header followed by its GZIP
 * bytes, and unpacks that format back to a string. The header holds input.length(), a count of
 * chars; decompressString skips those 4 bytes without reading them.
 */
package app.compress;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressUtil {
    public static String compressString(String input) throws IOException {
        byte[] lengthHeader;
        // For "abc" the header is the bytes 3, 0, 0, 0.
        lengthHeader = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(input.length()).array();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length());
        GZIPOutputStream gos = new GZIPOutputStream(bos);
        gos.write(input.getBytes());
        // Closing the GZIP stream writes its trailer, so only after this call do the bytes in bos
        // form the complete compressed data.
        gos.close();
        bos.close();
        byte[] finalBytes = new byte[bos.toByteArray().length + 4];
        System.arraycopy(lengthHeader, 0, finalBytes, 0, 4);
        System.arraycopy(bos.toByteArray(), 0, finalBytes, 4, bos.toByteArray().length);
        return Base64.encodeToString(finalBytes, 0);
    }

    public static String decompressString(String encoded) throws IOException {
        final byte[] compressed = Base64.decode(encoded, 0);
        // Input that decodes to 4 bytes or fewer, including empty text, yields an empty string
        // rather than a GZIP error.
        if (compressed.length > 4) {
            GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(compressed, 4, compressed.length - 4));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                int ch = 0;
                while (ch != -1) {
                    ch = gzipInputStream.read();
                    if (ch != -1) {
                        output.write(ch);
                    }
                }
            } finally {
                gzipInputStream.close();
            }
            output.close();
            return new String(output.toByteArray(), "UTF-8");
        } else {
            return "";
        }
    }
}

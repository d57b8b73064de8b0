/*
 * Compresses or restores a byte array by type name. "zstd" goes to the zstd library in one call,
 * and "deflate" streams through java.util.zip with the default zlib wrapper. Any other name, null
 * included, throws IllegalArgumentException before any data is touched.
 */
package com.aliyun.datahub.clientlibrary.internal.tt.compress;

import com.github.luben.zstd.Zstd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Payload compression of TT records, named by the "compress1" attribute: "deflate" or "zstd".
 */
public class TTCompressUtils {
    public static byte[] compress(byte[] data, String compressType) throws IOException {
        if ("zstd".equals(compressType)) {
            return Zstd.compress(data);
        }
        checkDeflate(compressType);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the deflater in try-with-resources writes the end of the stream, so toByteArray
        // after the block sees the complete output; reading it inside the block would lose the
        // tail.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(data);
        }
        return out.toByteArray();
    }

    public static byte[] decompress(byte[] data, String compressType) throws IOException {
        if ("zstd".equals(compressType)) {
            return Zstd.decompress(data);
        }
        checkDeflate(compressType);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream inflater = new InflaterInputStream(new ByteArrayInputStream(data))) {
            byte[] buffer = new byte[8192];
            // Copies up to 8192 bytes per pass until read stops returning bytes (-1 at the end of
            // the data).
            for (int n; (n = inflater.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    private static void checkDeflate(String compressType) {
        if (!"deflate".equals(compressType)) {
            throw new IllegalArgumentException("Unsupported compress type: " + compressType);
        }
    }
}

/*
 * Compresses and decompresses payloads with either GZIP or a one-entry ZIP archive, chosen by the
 * GZip enum; null or empty input and NONE are handed back unchanged. The public String methods
 * call private helpers that turn text into UTF-8 bytes, compress them and Base64 encode the
 * result, and the reverse on the way back. The byte[] methods work on raw bytes with no Base64.
 * The ByteBuf method copies the buffer into an array and decompresses it. Checked I/O exceptions
 * from the helpers are rethrown unchecked through SneakyThrows, and no state is kept between
 * calls.
 */
package xin.alum.aio.util;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import lombok.SneakyThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * GZip压缩工具类
 */
public final class GZipUtil {

    /**
     * NONE makes every public method return its input as is, and the switches below have no NONE
     * case because of that early return.
     */
    public enum GZip {GZIP, ZIP, NONE}

    /**
     * GZip压缩
     *
     * @param zip  使用的压缩算法
     * @param text 待压缩文本
     * @return 压缩并进行Base64编码后的文本
     */
    public static String gzip(GZip zip, String text) {
        if ((null == text || text.length() == 0) || zip == GZip.NONE) {
            return text;
        }
        switch (zip) {
            case ZIP:
                text = zip(text);
                break;
            case GZIP:
                text = gzip(text);
                break;
        }
        // Strips any CRLF pairs from the encoded text so the result is one line; a NONE or empty
        // input returns earlier and is not touched.
        return text.replace("\r\n", "");
    }

    /**
     * GZip解压
     *
     * @param zip  使用的压缩算法
     * @param text 待解压 Base64编码 文本
     * @return 解压后的文本
     */
    public static String ungzip(GZip zip, String text) {
        if ((null == text || text.length() == 0) || zip == GZip.NONE) {
            return text;
        }
        switch (zip) {
            case ZIP:
                text = unzip(text);
                break;
            case GZIP:
                text = unGzip(text);
                break;
        }
        return text;
    }

    /**
     * GZip压缩
     *
     * @param zip 使用的压缩算法
     * @param in  待压缩文本
     * @return 压缩后的文本
     */
    public static byte[] gzip(GZip zip, byte[] in) {
        if ((null == in || in.length == 0) || zip == GZip.NONE) {
            return in;
        }
        switch (zip) {
            case ZIP:
                in = zip(in);
                break;
            case GZIP:
                in = gzip(in);
                break;
        }
        return in;
    }

    /**
     * GZip解压
     *
     * @param zip 使用的压缩算法
     * @param in  待解压文本
     * @return 解压后的文本
     */
    public static byte[] ungzip(GZip zip, byte[] in) {
        if ((null == in || in.length == 0) || zip == GZip.NONE) {
            return in;
        }
        switch (zip) {
            case ZIP:
                in = unzip(in);
                break;
            case GZIP:
                in = unGzip(in);
                break;
        }
        return in;
    }

    /**
     * Reads every readable byte of in, so its reader index ends at the writer index. For NONE or
     * an empty buffer the copied bytes come back unchanged. If decompression throws, for example
     * on input that is not GZIP data, the raw copied bytes are wrapped and returned instead.
     */
    public static ByteBuf ungzip(GZip gZip, ByteBuf in) {
        ByteBuf out;
        byte[] req = new byte[in.readableBytes()];
        in.readBytes(req);
        try {
            out = Unpooled.wrappedBuffer(ungzip(gZip, req));
        } catch (Exception e) {
            out = Unpooled.wrappedBuffer(req);
            e.printStackTrace();
        }
        return out;
    }

    /**
     * GZip压缩
     *
     * @param text 待压缩文本
     * @return 压缩并进行Base64编码后的文本
     */
    private static String gzip(String text) {
        if (null == text || text.length() == 0) {
            return text;
        }
        // For "abc" the 3 UTF-8 bytes become a full GZIP stream with header and trailer, and then
        // Base64 text of that stream.
        return Base64.getEncoder().encodeToString(gzip(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * GZip压缩
     *
     * @param in 待压缩文本
     * @return 压缩后的文本
     */
    @SneakyThrows
    private static byte[] gzip(byte[] in) {
        if (null == in || in.length == 0) {
            return in;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(in);
        // Closing finishes the deflater and writes the GZIP trailer. Reading out before this would
        // give a truncated stream.
        gzip.close();
        return out.toByteArray();
    }

    /**
     * GZip解压
     *
     * @param inStr 待解压 Base64编码 文本
     * @return 解压后的文本
     */
    @SneakyThrows
    private static String unGzip(String inStr) {
        if (inStr == null) {
            return (null);
        }
        return new String(unGzip(Base64.getDecoder().decode(inStr)), StandardCharsets.UTF_8);
    }

    /**
     * GZip解压
     *
     * @param in 待解压文本
     * @return 解压后的文本
     */
    @SneakyThrows
    private static byte[] unGzip(byte[] in) {
        if (in == null || in.length == 0) {
            // Returns null for empty input, unlike the compress side, which echoes the input back.
            // The public byte path screens out empty input before it gets here.
            return (null);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(in);
        GZIPInputStream unGzip = new GZIPInputStream(inputStream);
        // The compressed length only sets the chunk size. The loop keeps appending until read
        // returns -1, so the output can grow well past this size.
        byte[] buffer = new byte[in.length];
        int offset = -1;
        while ((offset = unGzip.read(buffer)) != -1) {
            out.write(buffer, 0, offset);
        }
        unGzip.close();
        inputStream.close();
        return out.toByteArray();
    }

    /**
     * ZIP压缩
     */
    private static String zip(String inStr) {
        if (inStr == null || inStr.length() == 0) {
            return (inStr);
        }
        return Base64.getEncoder().encodeToString(zip(inStr.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * ZIP压缩
     */
    @SneakyThrows
    private static byte[] zip(byte[] in) {
        if (null == in || in.length == 0) {
            return in;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zout = new ZipOutputStream(out);
        // Writes one entry named "0", and unzip reads only the first entry, so the two must agree
        // on the single-entry layout.
        zout.putNextEntry(new ZipEntry("0"));
        zout.write(in);
        zout.closeEntry();
        // Closing after closeEntry writes the central directory, which is needed before the bytes
        // form a complete archive.
        zout.close();
        return out.toByteArray();
    }

    /**
     * ZIP解压
     */
    @SneakyThrows
    private static String unzip(String text) {
        if (null == text || text.length() == 0) {
            return text;
        }
        return new String(unzip(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    /**
     * ZIP解压
     */
    @SneakyThrows
    private static byte[] unzip(byte[] in) {
        if (null == in || in.length == 0) {
            return in;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(in);
        ZipInputStream zin = new ZipInputStream(inputStream);
        // Moves to the first entry and ignores the returned ZipEntry. Reads then return -1 at the
        // end of that entry, so any later entries are never read.
        zin.getNextEntry();
        byte[] buffer = new byte[in.length];
        int offset = -1;
        while ((offset = zin.read(buffer)) != -1) {
            out.write(buffer, 0, offset);
        }
        zin.close();
        inputStream.close();
        return out.toByteArray();
    }

    /**
     * Throwing here also blocks creating an instance through reflection.
     */
    private GZipUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}

/*
 * Round-trips strings, byte arrays and ByteBufs through every GZipUtil mode, then checks the
 * output formats and edge cases. These cover the leading bytes of GZIP and ZIP output, NONE
 * returning its exact input, empty input, and uncompressed bytes given to ungzip.
 */
package xin.alum.aio.util;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import xin.alum.aio.util.GZipUtil.GZip;

import static org.junit.jupiter.api.Assertions.*;

class GZipUtilTest {

    /**
     * Mixes multi-byte CJK and ASCII characters, so UTF-8 handling is part of the round trip.
     */
    static final String TEXT = "长链接 long connection ".repeat(20);
    static final byte[] BYTES = TEXT.getBytes(StandardCharsets.UTF_8);

    @Test
    void eachModeGivesBackWhatItWasGiven() {
        for (GZip zip : GZip.values()) {
            assertEquals(TEXT, GZipUtil.ungzip(zip, GZipUtil.gzip(zip, TEXT)), zip.name());
            byte[] packed = GZipUtil.gzip(zip, BYTES);
            assertArrayEquals(BYTES, GZipUtil.ungzip(zip, packed), zip.name());
            assertArrayEquals(BYTES, ByteBufUtil.getBytes(GZipUtil.ungzip(zip, Unpooled.wrappedBuffer(packed))), zip.name());
            // A single-character string must round-trip as well.
            assertEquals(" ", GZipUtil.ungzip(zip, GZipUtil.gzip(zip, " ")), zip.name());
        }
        // GZIP writes a gzip stream, ZIP a zip archive
        assertArrayEquals(new byte[]{0x1f, (byte) 0x8b}, head(GZipUtil.gzip(GZip.GZIP, BYTES)));
        // ZIP string output is Base64, so it is decoded before its first two bytes are checked.
        assertArrayEquals("PK".getBytes(), head(Base64.getDecoder().decode(GZipUtil.gzip(GZip.ZIP, TEXT))));
        // assertSame shows that NONE hands back the very same object rather than a copy.
        assertSame(TEXT, GZipUtil.gzip(GZip.NONE, TEXT));
        assertSame(BYTES, GZipUtil.ungzip(GZip.NONE, BYTES));
        // Empty text stays empty, and an empty byte array unpacks to an empty array.
        assertEquals("", GZipUtil.gzip(GZip.GZIP, ""));
        assertEquals(0, GZipUtil.ungzip(GZip.ZIP, new byte[0]).length);
    }

    @Test
    void uncompressedByteBufComesBackWithItsBytes() {
        // Bytes that were never compressed come back unchanged from the ByteBuf form of ungzip.
        assertArrayEquals(BYTES, ByteBufUtil.getBytes(GZipUtil.ungzip(GZip.GZIP, Unpooled.wrappedBuffer(BYTES))));
    }

    /**
     * Returns the first two bytes; the input must hold at least two.
     */
    static byte[] head(byte[] bytes) {
        return new byte[]{bytes[0], bytes[1]};
    }
}

/*
 * Checks ByteCodec's text round trip with and without line wrapping, its big-endian int read at an
 * offset, and how decodeChallenge packs numeric digits into bytes.
 */
package encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteCodecTest {

    @Test
    public void encodeWrapsLinesAndDecodeIsItsInverse() {
        // i * 37 wraps past 127 when cast, so the data includes negative byte values.
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 37);
        }
        String text = ByteCodec.encode(data, false, 75);
        assertEquals(75, text.indexOf('\n'));
        assertArrayEquals(data, ByteCodec.decode(text));
        assertArrayEquals(data, ByteCodec.decode(ByteCodec.encode(data, true, 0)));
        // Reads four bytes big-endian from offset 1, skipping the 9.
        assertEquals(0x01020304, ByteCodec.bytesToInt(new byte[] {9, 1, 2, 3, 4}, 1));
    }

    /**
     * 12345678 is 0xBC614E, an even six nibbles, so no padding is needed.
     */
    @Test
    public void aNumericChallengeIsItsFirstEightDigitsInHexLeftAligned() {
        // 22222222 = 0x153158E: the odd last nibble is padded with 0
        assertArrayEquals(new byte[] {0x15, 0x31, 0x58, (byte) 0xe0}, ByteCodec.decodeChallenge("22222222"));
        // separators and the trailing check digit are dropped
        assertArrayEquals(new byte[] {(byte) 0xbc, 0x61, 0x4e}, ByteCodec.decodeChallenge("123-456-789"));
    }
}

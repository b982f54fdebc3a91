/*
 * Checks Cipher's encryption round trips and refusals, its generated codes and licence-key check,
 * and its hex encoding of bytes.
 */
package gpsj.szyfr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CipherTest {
    private static final byte[] KEY32 = new byte[32];
    private static final byte[] KEY12 = "GPGAMC1234AB".getBytes();

    static {
        java.util.Arrays.fill(KEY32, (byte) -90);
    }

    @Test
    public void codesAndSixCharacterTextsEncryptToOneRecordOf32BytesAndBack() throws Exception {
        // Both a six-character text and a generated code must encrypt to exactly 32 bytes with the
        // 32-byte key; the 12-byte key must also round trip.
        String code = Cipher.generateCode(3, true, -1);
        for (String text : new String[] {"GjEr01", code}) {
            byte[] encrypted = Cipher.encrypt(text.getBytes(), KEY32);
            assertEquals(32, encrypted.length);
            assertEquals(text, new String(Cipher.decrypt(encrypted, KEY32)));
        }
        byte[] date = Cipher.encrypt("171226".getBytes(), KEY12);
        assertEquals("171226", new String(Cipher.decrypt(date, KEY12)));
    }

    @Test
    public void decryptRefusesWrongLengthOrWrongKey() {
        byte[] encrypted = Cipher.encrypt("171226".getBytes(), KEY12);
        for (byte[][] c : new byte[][][] {{new byte[31], KEY12}, {encrypted, KEY32}}) {
            try {
                Cipher.decrypt(c[0], c[1]);
                // fail throws AssertionError, which is an Error rather than an Exception, so the
                // catch below does not swallow it.
                fail("decrypted " + c[0].length + " bytes");
            } catch (Exception expected) {
                // refused
            }
        }
    }

    @Test
    public void generatedCodesPassTheCheckAndAlteredOnesDoNot() {
        String code = Cipher.generateCode(3, true, 7);
        assertTrue(Cipher.isValid(code, false));
        char last = code.charAt(code.length() - 1);
        // Whichever of table[0] and table[1] differs from the last character replaces it, so the
        // code is sure to change.
        char other = last == (char) Cipher.table[0] ? (char) Cipher.table[1] : (char) Cipher.table[0];
        assertFalse(Cipher.isValid(code.substring(0, code.length() - 1) + other, false));
        assertFalse(Cipher.isValid(code.toLowerCase(), false));
    }

    @Test
    public void aLicenceKeyNeedsItsEndMarkAndAValidBody() {
        String body = Cipher.generateCode(2, true, 3);
        assertFalse(Cipher.isValid(body, true));
        assertFalse(Cipher.isValid("TES" + (char) Cipher.table[10], true));
        // An empty key must give false rather than throw.
        assertFalse(Cipher.isValid("", true));
    }

    @Test
    public void encodeBytesIsUrlSafeHexThatHexToBytesReads() {
        // 0, -1, 127 and -128 cover both ends of the signed byte range, so a sign error in either
        // direction breaks the round trip.
        byte[] bytes = {0, -1, 16, 127, -128};
        String hex = Cipher.encodeBytes(bytes);
        assertTrue(hex.matches("[0-9A-F]+"));
        assertArrayEquals(bytes, Cipher.hexToBytes(hex));
    }
}

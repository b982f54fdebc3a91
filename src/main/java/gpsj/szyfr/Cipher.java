package gpsj.szyfr;

import java.util.Random;

/**
 * Hex encoding, a symmetric cipher for records and resources, and install codes with a check
 * character. Uses only what CLDC 1.1 offers.
 */
public final class Cipher {
	/**
	 * Characters of codes and keys. A licence key ends with table[10].
	 */
	public static final int[] table = {
		'2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
		'J', 'K', 'L', 'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
	};
	private static final String HEX = "0123456789ABCDEF";
	// encrypted data is padded to a multiple of this many bytes
	private static final int BLOCK = 32;

	/**
	 * Upper-case hex, so the result is safe in a URL query.
	 */
	public static String encodeBytes(byte[] b) {
		StringBuffer s = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			s.append(HEX.charAt((b[i] >> 4) & 15)).append(HEX.charAt(b[i] & 15));
		}
		return s.toString();
	}

	public static byte[] hexToBytes(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/**
	 * Pads data to a multiple of 32 bytes (each pad byte holds the pad length, 1..32), then
	 * XORs it with an RC4 key stream. Texts of up to 31 bytes give exactly 32 bytes.
	 */
	public static byte[] encrypt(byte[] data, byte[] key) {
		int pad = BLOCK - data.length % BLOCK;
		byte[] out = new byte[data.length + pad];
		System.arraycopy(data, 0, out, 0, data.length);
		for (int i = data.length; i < out.length; i++) {
			out[i] = (byte) pad;
		}
		return crypt(out, key);
	}

	public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
		if (data.length == 0 || data.length % BLOCK != 0) {
			throw new Exception("length");
		}
		byte[] plain = crypt(data, key);
		int pad = plain[plain.length - 1];
		if (pad < 1 || pad > BLOCK) {
			throw new Exception("padding");
		}
		for (int i = plain.length - pad; i < plain.length; i++) {
			if (plain[i] != pad) {
				throw new Exception("padding");
			}
		}
		byte[] out = new byte[plain.length - pad];
		System.arraycopy(plain, 0, out, 0, out.length);
		return out;
	}

	private static byte[] crypt(byte[] data, byte[] key) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 255)) & 255;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		byte[] out = new byte[data.length];
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 255;
			j = (j + s[i]) & 255;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 255]);
		}
		return out;
	}

	/**
	 * A code of groups * 4 characters from table, followed by its check character when check is
	 * set. A seed of -1 takes the clock.
	 */
	public static String generateCode(int groups, boolean check, int seed) {
		Random random = new Random(seed == -1 ? System.currentTimeMillis() : seed);
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < groups * 4; i++) {
			s.append((char) table[(random.nextInt() >>> 1) % table.length]);
		}
		if (check) {
			s.append((char) table[checkIndex(s.toString())]);
		}
		return s.toString();
	}

	/**
	 * True when every character is in table and the last one is the check character of the
	 * others. A licence key (licence set) must also end with table[10], which the check leaves out.
	 */
	public static boolean isValid(String code, boolean licence) {
		if (licence) {
			if (code.length() < 1 || code.charAt(code.length() - 1) != (char) table[10]) {
				return false;
			}
			code = code.substring(0, code.length() - 1);
		}
		if (code.length() < 2) {
			return false;
		}
		String body = code.substring(0, code.length() - 1);
		int check = checkIndex(body);
		return check >= 0 && code.charAt(code.length() - 1) == (char) table[check];
	}

	// weighted sum of the characters' positions in table, or -1 for a character not in it
	private static int checkIndex(String s) {
		int sum = 0;
		for (int i = 0; i < s.length(); i++) {
			int k = indexOf(s.charAt(i));
			if (k < 0) {
				return -1;
			}
			sum += (i + 1) * k;
		}
		return sum % table.length;
	}

	private static int indexOf(char c) {
		for (int k = 0; k < table.length; k++) {
			if (table[k] == c) {
				return k;
			}
		}
		return -1;
	}
}

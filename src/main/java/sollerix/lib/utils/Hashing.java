package sollerix.lib.utils;

import java.security.MessageDigest;

public class Hashing {
	/**
	 * null gives "". If digesting fails, the input is returned unchanged, so the result is not
	 * always 40 hex characters.
	 */
	public static String sha1Hex(String value) {
		if (value == null) {
			return "";
		}
		byte[] shaValue = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] bytes = value.getBytes("UTF-8");
			md.update(bytes, 0, bytes.length);
			shaValue = md.digest();
		} catch (Exception ex) {
		}
		if (shaValue == null) {
			return value;
		}
		return toHex(shaValue);
	}

	private static String toHex(byte[] bytes) {
		StringBuilder buf = new StringBuilder();
		for (byte b : bytes) // for each byte
		{
			// >>> promotes the byte to an int with sign extension, so the 0xf mask keeps only the
			// high nibble. For b = -1 (0xFF) this gives 15, and the byte becomes "ff".
			int hiValue = (b >>> 4) & 0xf; // get byte's high value
			for (int pass = 0; pass < 2; ++pass) // 2 hex digits
			{
				char hex; // value of current hex digit
				if (hiValue >= 0 && hiValue <= 9) // if digit is decimal
					hex = (char) (hiValue + '0'); // convert to char
				else
					// else digit is a through f
					hex = (char) (hiValue - 10 + 'a');
				buf.append(hex); // append hex digit to hex string
				hiValue = b & 0xf; // get byte's low value
			} // end inner for
		} // end outer for
		return buf.toString(); // return hex string
	}
}

/*
 * Turns byte arrays into hex text.
 */
package lt.dranoro.utils;

/**
 * Cryptography helpers.
 */
public class Cryptography {

	/**
	 * @return lowercase hex string, two digits a byte
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking with 0xff makes the byte unsigned, so -1 prints as "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}

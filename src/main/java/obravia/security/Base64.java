package obravia.security;

/**
 * Base64 encoding (standard alphabet, with padding, without line breaks).
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		// NO_WRAP drops the line breaks that Android's default flags add every 76 characters.
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

}

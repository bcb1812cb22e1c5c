package pack.LarDico.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

public final class AsciiUtils {

	private AsciiUtils() {
		/* No instances */
		throw new UnsupportedOperationException();
	}

	/**
	 * Folds accented and other non-ASCII letters to ASCII, the form the index_no_accent columns
	 * hold: "Été" gives "Ete", "cœur" gives "coeur". Case and every other character are kept.
	 */
	public static String convertNonAscii(String text) {
		String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
		StringBuilder sb = new StringBuilder(decomposed.length());
		for (char c : decomposed.toCharArray()) {
			switch (c) {
				case '\u0153': sb.append("oe"); break;
				case '\u0152': sb.append("OE"); break;
				case '\u00e6': sb.append("ae"); break;
				case '\u00c6': sb.append("AE"); break;
				case '\u00df': sb.append("ss"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Decodes the %XX escapes of UTF-8 bytes: "%C3%A9t%C3%A9" gives "été". A '%' that is not
	 * followed by two hex digits is kept as it is.
	 */
	public static String getFromUtfHex(String text) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); ) {
			if (text.charAt(i) == '%' && i + 2 < text.length() && isHex(text.charAt(i + 1)) && isHex(text.charAt(i + 2))) {
				bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 3;
			} else {
				int codePoint = text.codePointAt(i);
				byte[] encoded = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8);
				bytes.write(encoded, 0, encoded.length);
				i += Character.charCount(codePoint);
			}
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}
}

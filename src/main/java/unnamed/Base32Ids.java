/*
 * Creates 20-character random codes from a 32-symbol alphabet and cleans typed input by case,
 * separators and lookalike letters. It validates codes, groups them with dashes for display, and
 * passes the cleaned form to ZkDevice.urlEncode for storage.
 */
package unnamed;

import java.security.SecureRandom;

import com.selrelio.zkreader.ZkDevice;

/**
 * أكواد بحروف كروكفورد بيس-32: ١٠ أرقام و٢٢ حرف، من غير I وL وO وU عشان
 * ما تتلخبطش مع الأرقام.
 */
public abstract class Base32Ids {

	private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

	/**
	 * One shared SecureRandom is used for all generation.
	 */
	public static final SecureRandom RANDOM = new SecureRandom();

	/** كود عشوائي من ٢٠ حرف. */
	public static String generate() {
		StringBuilder sb = new StringBuilder(20);
		for (int i = 0; i < 20; i++) {
			// Each position is drawn uniformly from the 32 symbols, so 20 positions carry 100
			// bits.
			sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
		}
		return sb.toString();
	}

	/** ينظف الكود المكتوب: حروف كبيرة، من غير شرط ولا مسافات، وI وL بيبقوا 1 وO بتبقى 0. */
	public static String normalize(String raw) {
		if (raw == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(raw.length());
		for (int i = 0; i < raw.length(); i++) {
			char ch = Character.toUpperCase(raw.charAt(i));
			// Separators are dropped after upper-casing, for example "ab-cd" becomes "ABCD". U is
			// kept here and later rejected by isValid.
			if (ch == '-' || ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r') {
				continue;
			}
			if (ch == 'I' || ch == 'L') {
				ch = '1';
			}
			if (ch == 'O') {
				ch = '0';
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	/** الكود صحيح لو بعد التنظيف ٢٠ حرف بالضبط كلهم من الحروف المسموحة. */
	public static boolean isValid(String raw) {
		String code = normalize(raw);
		// Length is counted after cleaning, so dashes and spaces in typed input do not count.
		if (code.length() != 20) {
			return false;
		}
		for (int i = 0; i < code.length(); i++) {
			if (ALPHABET.indexOf(code.charAt(i)) < 0) {
				return false;
			}
		}
		return true;
	}

	/** الشكل اللي بيتحفظ من الكود بعد التنظيف. */
	public static String toStoredKey(String raw) {
		// Encodes the cleaned form without calling isValid.
		return ZkDevice.urlEncode(normalize(raw));
	}

	/** للعرض: شرطة كل ٤ حروف. */
	public static String formatGrouped(String code) {
		if (code == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(code.length() + 6);
		for (int i = 0; i < code.length(); i++) {
			// A dash goes before every fourth character; 20 characters give 4 dashes and 24 in
			// total.
			if (i > 0 && i % 4 == 0) {
				sb.append('-');
			}
			sb.append(code.charAt(i));
		}
		return sb.toString();
	}
}

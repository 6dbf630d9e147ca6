package com.ellaria.translator.earmarking;

/**
 * Thrown when the Swift Earmark is disabled.
 */
public class EarmarkingDisabledException extends Exception
{
	/**
	 * Reported to callers as the EARMARKING_DISABLED status.
	 */
	public EarmarkingDisabledException(String message)
	{
		super(message);
	}

	// XOR-decodes a string from its end, alternating between two keys.
	public static String L(Object encoded) {
		String s = (String) encoded;
		int length = s.length();
		char[] chars = new char[length];
		int secondKey = 2 << 3 ^ (2 ^ 5);
		int firstKey = (3 ^ 5) << 4 ^ 3;
		int i = length - 1;
		while (i >= 0) {
			chars[i] = (char) (s.charAt(i) ^ firstKey);
			i--;
			// With an odd length, index 0 takes the first key and the loop stops here.
			if (i < 0) {
				break;
			}
			chars[i] = (char) (s.charAt(i) ^ secondKey);
			i--;
		}
		return new String(chars);
	}
}

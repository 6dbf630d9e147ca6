/*
 * Reads the charset name held under the CharsetName property and turns it into a Charset, either
 * checking a configuration and flagging a bad name on it, or resolving it directly from a property
 * map.
 */
package com.zenvavio.transformer.tbeans;

import com.zenvavio.transformer.dad.TBeanConfiguration;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Map;

public class ByteEncodingUtils {
	public static final String CHARSET_NAME = "CharsetName";

	private ByteEncodingUtils() {
		// Prevent instantiation
	}

	public static void validateCharset(TBeanConfiguration config) {
		getSupportedCharset(config);
	}

	public static Charset getCharset(Map properties) {
		String charsetName = (String) properties.get(CHARSET_NAME);
		// A missing name yields null, but a name that Charset.forName rejects throws here, because
		// this path has no catch.
		return charsetName == null ? null : Charset.forName(charsetName);
	}

	private static Charset getSupportedCharset(TBeanConfiguration config) {
		Charset ret = null;
		String charsetName = (String) config.getPropertyValue(CHARSET_NAME);
		if (charsetName != null) {
			try {
				ret = Charset.forName(charsetName);
			} catch (UnsupportedCharsetException exc1) {
				config.setPropertyUnusable(CHARSET_NAME, "Unknown character set name");
			} catch (IllegalCharsetNameException exc2) {
				config.setPropertyUnusable(CHARSET_NAME, "Unknown character set name");
			}
		}
		return ret;
	}
}

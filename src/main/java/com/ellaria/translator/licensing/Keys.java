/*
 * Supplies the public keys and X.509 certificates for the admin and translator roles. Each getter
 * passes a string from an L call to the matching Utils parser and builds a fresh object on every
 * call, since nothing is cached.
 */
package com.ellaria.translator.licensing;

import com.ellaria.translator.earmarking.EarmarkingDisabledException;
import com.zenvavio.licensing.DataValidationException;
import com.zenvavio.licensing.InternalException;
import com.zenvavio.licensing.Utils;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

public class Keys {
	private static final String adminKeyData;

	private static final String translatorKeyData = DataValidationException.L("");

	private static final String translatorCertData;

	private static final String adminCertData;

	static {
		adminKeyData = EarmarkingDisabledException.L("");
		translatorCertData = DataValidationException.L("");
		adminCertData = EarmarkingDisabledException.L("");
	}

	/**
	 * No exception is caught here, so an InternalException thrown by Utils reaches the caller
	 * unchanged.
	 */
	public static PublicKey getAdminPublicKey() throws InternalException {
		final PublicKey key = Utils.initPublicKeyFromString(EarmarkingDisabledException.L(""));
		return key;
	}

	/**
	 * The translator values come from DataValidationException.L, while the admin values come from
	 * EarmarkingDisabledException.L.
	 */
	public static PublicKey getTranslatorPublicKey() throws InternalException {
		final PublicKey key = Utils.initPublicKeyFromString(DataValidationException.L(""));
		return key;
	}

	public static X509Certificate getAdminCertificate() throws InternalException {
		return Utils.initCertificateFromString(EarmarkingDisabledException.L(""));
	}

	/**
	 * The private constructor means the class cannot be instantiated, so callers use only the
	 * static getters.
	 */
	private Keys() {

	}

	/**
	 * This getter parses the certificate anew on every call, like the other three.
	 */
	public static X509Certificate getTranslatorCertificate() throws InternalException {
		return Utils.initCertificateFromString(DataValidationException.L(""));
	}
}

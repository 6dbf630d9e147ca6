/*
 * Reads a licence text from a stream and registers it with the runtime licence control held in
 * TraceEnv, creating and storing that control on first use. The text is checked against the
 * control's admin public key first, so a licence that fails to load is never registered.
 */
package com.ellaria.translator.environment;

import com.ellaria.translator.licensing.ApplicationRuntimeLicence;
import com.ellaria.translator.licensing.IRuntimeLicenceControl;
import com.ellaria.translator.licensing.IllegalLicenceException;
import com.ellaria.translator.licensing.RuntimeLicenceControl;
import com.ellaria.translator.licensing.RuntimeLicenceFactory;
import com.zenvavio.environment.TraceEnv;
import com.zenvavio.licensing.DataValidationException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

/*
   Used to register a content stream with a runtime licence for the application.
 */

public final class TranslatorEnv {

	/**
	 * Only static use is intended, so the constructor is private.
	 */
	private TranslatorEnv() {
		;
	}

	public static synchronized void registerApplicationRuntimeLicence(InputStream licenceContentStream) throws IllegalLicenceException {

		// The method is synchronized, so within this class two callers cannot both find no control
		// and each store a separate one.
		IRuntimeLicenceControl runtimeLicenceControl = TraceEnv.get(IRuntimeLicenceControl.class);
		if (runtimeLicenceControl == null) {
			runtimeLicenceControl = new RuntimeLicenceControl();
			TraceEnv.put(IRuntimeLicenceControl.class, runtimeLicenceControl);
		}

		// Lines are joined with a newline, so CRLF endings become LF and any trailing line break
		// is dropped.
		final String content = new BufferedReader(new InputStreamReader(licenceContentStream, StandardCharsets.UTF_8)).lines()
				.collect(Collectors.joining("\n"));

		final ApplicationRuntimeLicence appRtLicence;
		try {
			appRtLicence = RuntimeLicenceFactory.loadApplicationRuntimeLicence(content, runtimeLicenceControl.getAdminPublicKey());
		} catch (DataValidationException e) {
			// A validation failure becomes an IllegalLicenceException with status ERROR that keeps
			// the original as its cause.
			throw new IllegalLicenceException(e, IllegalLicenceException.Status.ERROR);
		}

		runtimeLicenceControl.registerApplicationRuntimeLicence(appRtLicence);

	}
}

package com.ellaria.translator.environment;

import com.ellaria.translator.licensing.IRuntimeLicenceControl;
import com.zenvavio.environment.TraceEnv;
import com.zenvavio.licensing.InternalException;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TranslatorEnvTest {

    /**
     * Keys holds no admin key, so the runtime licence control cannot start: the caller gets the
     * unchecked failure of the control (caused by the InternalException of the missing key), not an
     * IllegalLicenceException with a status, and no control is registered in TraceEnv.
     */
    @Test
    void registeringAnApplicationRuntimeLicenceIsRefusedBecauseTheLicenceControlCannotStart() {
        // An empty properties document; the failure is expected from the licence control, whatever
        // the licence holds.
        InputStream licence = new ByteArrayInputStream(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><properties></properties>".getBytes(StandardCharsets.UTF_8));

        RuntimeException refused = assertThrows(RuntimeException.class,
                () -> TranslatorEnv.registerApplicationRuntimeLicence(licence));

        // The cause is the missing key, not a licence status.
        assertInstanceOf(InternalException.class, refused.getCause());
        // The failed start must leave no control registered for later lookups.
        assertNull(TraceEnv.get(IRuntimeLicenceControl.class));
    }
}

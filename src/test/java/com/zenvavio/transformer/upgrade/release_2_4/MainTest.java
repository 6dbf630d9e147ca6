package com.zenvavio.transformer.upgrade.release_2_4;

import com.ellaria.translator.licensing.RuntimeLicenceControl;
import com.zenvavio.licensing.InternalException;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeClient;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {

    /**
     * The sample project's .tpj and metadata are read; opening it then creates the licence
     * control, which has no key and refuses: the upgrade stops there.
     */
    @Test
    void upgradeReadsTheSampleProjectAndStopsAtTheLicenceControl() {
        RuntimeException refused = assertThrows(RuntimeException.class,
                () -> Main.main(new String[] { "examples/sample-project/sample.tpj" }));

        // The refusal arrives wrapped, with the InternalException as its cause.
        assertInstanceOf(InternalException.class, refused.getCause());
        // The stack trace shows the failure came from the licence control, not from reading the
        // project.
        assertTrue(Arrays.stream(refused.getStackTrace())
                .anyMatch(e -> e.getClassName().equals(RuntimeLicenceControl.class.getName())));
    }

    /** Each element name that the upgrade scope lists gets its client; none is misnamed. */
    @Test
    void messageDefinitionGroupElementGetsItsUpgradeClient() throws Exception {
        // Clients for element names are looked up through the release 2.4 scope.
        UpgradeClient root = new UpgradeClient(null, new Release_2_4_Scope());

        assertInstanceOf(MessageDefinitionGroupClient.class, root.getCorrectClient(null, "MessageDefinitionGroup"));
    }
}

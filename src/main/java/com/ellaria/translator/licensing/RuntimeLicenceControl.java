/*
 * Loads integration runtime licences from a directory when constructed and hands them to the
 * parent. The directory comes from an environment variable, else a system property, else the user
 * translator directory. Each file is read and parsed through RuntimeLicenceFactory with the admin
 * public key, and each licence that loads is stored under its partner name. Files that fail are
 * logged and skipped, so one bad file does not stop the rest.
 */
package com.ellaria.translator.licensing;

import com.ellaria.translator.TranslatorUserDirectoryManager;
import com.zenvavio.environment.TraceEnv;
import com.zenvavio.licensing.DataValidationException;
import com.zenvavio.licensing.InternalException;
import com.zenvavio.licensing.Utils;
import com.zenvavio.preferences.UserDirectoryManager;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RuntimeLicenceControl extends AbstractRuntimeLicenceControl {
    private static final String RUNTIME_LICENCES_DIRECTORY_ENVIRONMENT = "TRANSLATOR_RUNTIME_LICENCES_DIRECTORY";
    private static final String RUNTIME_LICENCES_DIRECTORY_PROPERTY = "com.ellaria.translator.licences.runtime.directory";
    private static final String LICENCE_DIR = "rtlicences";

    public RuntimeLicenceControl() {
        // Safe to use getAdminPublicKey here because the parent constructor has already run
        // initialize.
        setIntegrationRuntimeLicences(loadIntegrationRuntimeLicences());
    }

    private Map<String, RuntimeLicence> loadIntegrationRuntimeLicences() {
        Map<String, RuntimeLicence> rtLicences = new HashMap<>();
        File licenceDir = determineLicencesPath();

        if (!licenceDir.exists()) {
            // A missing directory means no integration licences at all.
            return Collections.emptyMap();
        }

        File[] files = licenceDir.listFiles(file -> !file.isDirectory() && file.getName().endsWith(""));
        // listFiles returns null when the path is not a readable directory, leaving the map empty.
        if (files != null) {
            // Collects licensee names; a set counts each name once, so two files from one licensee
            // raise no warning.
            Set<String> licencees = new HashSet<>();
            for (File licenceFile : files) {
                handleSingleFile(rtLicences, licencees, licenceFile);
            }

            if(licencees.size() > 1) {
                // Only a warning; all loaded licences are still kept.
                warn(String.format("Multiple Licensees found for the installed Runtime Licences : %s", String.join(", ", licencees)));
            }
        }

        return rtLicences;
    }

    private void handleSingleFile(final Map<String, RuntimeLicence> rtLicences, final Set<String> licencees, final File licenceFile) {
        try {
            String licContent = Utils.readFileAsString(licenceFile);
            IntegrationRuntimeLicence integrationRuntimeLicence = RuntimeLicenceFactory.loadIntegrationRuntimeLicence(
                    licContent, getAdminPublicKey());

            info(String.format("Integration Runtime Licence, issued to %s, loaded for Partner %s", integrationRuntimeLicence.getLicensee(), integrationRuntimeLicence.getPartner()));
            // A later file with the same partner replaces the earlier one, and listFiles gives no
            // fixed order.
            rtLicences.put(integrationRuntimeLicence.getPartner(), integrationRuntimeLicence);

            licencees.add(integrationRuntimeLicence.getLicensee());
        } catch (IOException e) {
            error("Unable to read file " + licenceFile.getAbsolutePath(), e);
        } catch (InternalException e) {
            error("Unable to load Licence file " + licenceFile.getAbsolutePath(), e);
        } catch (DataValidationException e) {
            // Validation failures include licences whose usage is not integration, so those files
            // are skipped with an info message rather than an error.
            info("No Integration Runtime Licence file " + licenceFile.getAbsolutePath());
        }
    }

    private File determineLicencesPath() {
        // The environment variable takes priority over the system property.
        String rtLicencesPath = System.getenv(RUNTIME_LICENCES_DIRECTORY_ENVIRONMENT);
        if (rtLicencesPath == null) {
            rtLicencesPath = System.getProperty(RUNTIME_LICENCES_DIRECTORY_PROPERTY);
        }

        // Fall back to the licence directory under the user translator directory
        if (rtLicencesPath == null) {
            UserDirectoryManager udm = TraceEnv.getUserDirectoryManager();
            if(udm == null) {
                udm = new TranslatorUserDirectoryManager();
                // Registers the newly created manager so later lookups through TraceEnv reuse it.
                TraceEnv.put(UserDirectoryManager.class, udm);
            }
            return udm.getUserTranslatorDirectory(LICENCE_DIR);
        }

        // The path is not checked here; the caller tests whether it exists.
        return new File(rtLicencesPath);
    }
}

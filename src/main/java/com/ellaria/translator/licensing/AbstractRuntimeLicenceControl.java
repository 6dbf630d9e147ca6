/*
 * Holds the admin public key and a map of runtime licences keyed by partner name, and answers
 * whether a partner is licensed. The constructor runs initialize before any subclass constructor
 * body, so the key and an empty map exist when subclasses load licences.
 * setIntegrationRuntimeLicences replaces the map, then puts back any registered application
 * licence so it survives a reload. Only one application licence can ever be registered.
 */
package com.ellaria.translator.licensing;

import java.security.PublicKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRuntimeLicenceControl implements IRuntimeLicenceControl {
    public static final String APPLICATION_LICENCE_EXIST = "An Application Runtime Licence is already registered.";
    /**
     * Makes initialize run its setup once; later calls return at once.
     */
    private final AtomicBoolean controlAlreadyInitialized = new AtomicBoolean(Boolean.FALSE);
    private PublicKey adminPubKey;

    private Map<String, RuntimeLicence> runtimeLicences;
    private Logger logger;

    private ApplicationRuntimeLicence applicationRuntimeLicence;

    protected AbstractRuntimeLicenceControl() {
        try {
            // Any setup failure, such as one from fetching the admin key, is rethrown unchecked
            // and its message logged as a warning.
            initialize();
        } catch (Exception e) {
            throw new LoggedWarningException(e);
        }
    }

    @Override
    public final synchronized void initialize() throws Exception {
        if(controlAlreadyInitialized.get())
            return;

        // The logger is named after RuntimeLicenceControl whichever subclass is built.
        logger = LoggerFactory.getLogger(RuntimeLicenceControl.class);

        adminPubKey = Keys.getAdminPublicKey();
        runtimeLicences = new HashMap<>();
        controlAlreadyInitialized.set(Boolean.TRUE);
    }


    @Override
    public synchronized PublicKey getAdminPublicKey() {
        return adminPubKey;
    }

    /**
     * Check that the Partner is within scope for the Runtime Licences installed
     * @param partnerName to check
     * @return True for success
     */
    @Override
    public boolean isLicencedForPartner(final String partnerName) {
        // Exact key match on partner name against the current map.
        return getRuntimeLicences().containsKey(partnerName);
    }

    public Map<String, RuntimeLicence> getRuntimeLicences() {
        // Read-only view of the current map, not a copy; a view taken before
        // setIntegrationRuntimeLicences keeps showing the old map.
        return Collections.unmodifiableMap(runtimeLicences);
    }

    protected synchronized void setIntegrationRuntimeLicences(final Map<String, RuntimeLicence> rtLicences) {
        // Copies the caller's map so its later changes have no effect; the application licence is
        // added afterwards, so it replaces an integration licence with the same partner.
        runtimeLicences = new HashMap<>(rtLicences);
        if(applicationRuntimeLicence != null) {
            runtimeLicences.put(applicationRuntimeLicence.getPartner(), applicationRuntimeLicence);
        }
    }

    @Override
    public void registerApplicationRuntimeLicence(ApplicationRuntimeLicence appRtLicence) throws IllegalLicenceException {
        if(applicationRuntimeLicence != null) {
            // A second registration fails with ERROR status and leaves the first in place.
            throw new IllegalLicenceException(APPLICATION_LICENCE_EXIST, IllegalLicenceException.Status.ERROR);
        }

        // Overwrites any integration licence already stored for this partner.
        runtimeLicences.put(appRtLicence.getPartner(), appRtLicence);
        applicationRuntimeLicence = appRtLicence;
    }



    protected void info(final String msg) {
        logger.info(msg);
    }
    protected void warn(final String msg) {
        logger.warn(msg);
    }
    protected void error(final String msg, final Throwable t) {
        logger.error(msg, t);
    }

    /**
     * Runtime wrapper that logs the message of its cause as a warning
     */
    private class LoggedWarningException extends RuntimeException {
        private LoggedWarningException(Exception e) {
            super(e);
            // The warning is logged when the wrapper is built, so each wrapped failure is logged
            // once.
            warn(e.getMessage());
        }
    }
}

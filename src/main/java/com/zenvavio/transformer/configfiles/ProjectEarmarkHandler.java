package com.zenvavio.transformer.configfiles;

import com.ellaria.translator.earmarking.EarmarkedLibraryInformation;
import com.ellaria.translator.licensing.IRuntimeLicenceControl;
import com.ellaria.translator.licensing.enums.LicenseeRole;
import com.zenvavio.environment.TraceEnv;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps track of license and earmarking checks for libraries in a project.
 */
public class ProjectEarmarkHandler {
    /**
     * Keys come from these root containers; each key is expected to have been registered before an
     * update looks it up.
     */
    private final Project.RootContainers rootContainers;
    private final Map<String, EarmarkedLibraryInformation> earmarkedLibraryInformationMap;
    /**
     * Set once every library's earmark information is final; it never goes back to false, so later
     * calls skip recalculation.
     */
    private final AtomicBoolean allEarmarkInfoFinal = new AtomicBoolean(false);
    /**
     * Holds the last runtime licence failure; a later failure overwrites an earlier one, and
     * nothing here clears it.
     */
    private MissingContainerException earmarkRuntimeException;

    /**
     * @param rootContainers the root containers of the project
     */
    public ProjectEarmarkHandler(Project.RootContainers rootContainers) {
        this.rootContainers = rootContainers;
        this.earmarkedLibraryInformationMap = new HashMap<String, EarmarkedLibraryInformation>();
    }

    /**
     * @param key for library which is under construction
     */
    public void registerLibrary(String key) {
        // Registering again resets the entry to UNDER_CONSTRUCTION, discarding any final
        // information already held for the key.
        earmarkedLibraryInformationMap.put(key, EarmarkedLibraryInformation.UNDER_CONSTRUCTION);
    }

    /**
     * Throw a {@code MissingContainerException} if there was a Runtime License Failure during earmark checks.
     */
    public void checkEarmarkInformation() {
        // An update is attempted without waiting, so a failure found only later may not be thrown
        // yet.
        if (!allEarmarkInfoFinal.get()) {
            updateEarmarkInformation(false);
        }
        if (earmarkRuntimeException != null) {
            throw earmarkRuntimeException;
        }
    }

    /**
     * Get the EarmarkedLibraryInformation instance related to the specified key.
     *
     * @param key specified key
     * @param waitForFinalData whether to wait for the final data
     * @return the EarmarkedLibraryInformation instance
     */
    public EarmarkedLibraryInformation getEarmarkedLibraryInformationForKey(String key, boolean waitForFinalData) {
        EarmarkedLibraryInformation eli = earmarkedLibraryInformationMap.get(key);
        // Only placeholders are recalculated; a key never registered returns null without an
        // update.
        if (eli == EarmarkedLibraryInformation.UNDER_CONSTRUCTION) {
             // When the data is still not final, the placeholder itself is returned and stays in
             // the map.
             eli = updateEarmarkInformation(key, waitForFinalData);
        }
        return eli;
    }

    /**
     * Get the Map that maps {@code key -> EarmarkInformation} for every library.
     *
     * @param waitForFinalData whether to wait for the final data
     * @return the map for earmark information
     */
    public Map<String, EarmarkedLibraryInformation> getEarmarkInformation(final boolean waitForFinalData) {
        if (allEarmarkInfoFinal.get() == false) {
            updateEarmarkInformation(waitForFinalData);
        }
        // The view is read-only but live, so callers see later updates made by this handler.
        return Collections.unmodifiableMap(earmarkedLibraryInformationMap);
    }

    /**
     * @return true if all earmark calculations have finished, false otherwise
     */
    public boolean isEarmarkCalculationFinal() {
        return allEarmarkInfoFinal.get();
    }

    /**
     * Calculates or updates earmark data for all libraries.
     *
     * @param waitForFinalData whether to wait for final data
     */
    private synchronized void updateEarmarkInformation(final boolean waitForFinalData) {
        // Checked again under the lock because another thread may have finished the update after
        // the caller's unsynchronized check.
        if (allEarmarkInfoFinal.get()) {
            return;
        }
        // With no keys the loop does not run and everything is marked final.
        boolean newAllEarmarInfoFinal = true;
        for (String key : rootContainers.keys()) {
            EarmarkedLibraryInformation eli = updateEarmarkInformation(key, waitForFinalData);
            boolean isFinal = (eli != EarmarkedLibraryInformation.UNDER_CONSTRUCTION);
            // A single entry still under construction keeps the whole set non-final until a later
            // call.
            newAllEarmarInfoFinal &= isFinal;
        }
        // compareAndSet only moves the flag from false to true; storing false leaves it unchanged.
        allEarmarkInfoFinal.compareAndSet(false, newAllEarmarInfoFinal);
    }

    /**
     * @param key              key for library which is under construction
     * @param waitForFinalData whether to wait for final data
     */
    private synchronized EarmarkedLibraryInformation updateEarmarkInformation(String key, boolean waitForFinalData) {
        EarmarkedLibraryInformation eli = earmarkedLibraryInformationMap.get(key);
        // Entries that are already final are returned as they are, so each library is validated at
        // most once.
        if (eli == EarmarkedLibraryInformation.UNDER_CONSTRUCTION) {
            RootContainer mfcAsRoot = (RootContainer) rootContainers.get(key);
            eli = EarmarkedLibraryInformation.createLibraryInformation(mfcAsRoot, waitForFinalData);
            // Non-final results are not stored, so the next call calculates again.
            if (eli != EarmarkedLibraryInformation.UNDER_CONSTRUCTION) {
                this.earmarkedLibraryInformationMap.put(key, eli);
                // Runs only after the final value is stored, so the warnings and licence check
                // happen once per library.
                handleEarmarkedLibraryInformation(mfcAsRoot, eli);
            }
        }
        return eli;
    }

    /**
     * Validation of earmarking information and libraries.
     *
     * @param mfcAsRoot {@code RootContainer} so that all other libraries that point to it should see warning.
     * @param eli       information of earmarking
     */
    private void handleEarmarkedLibraryInformation(RootContainer mfcAsRoot, EarmarkedLibraryInformation eli) {
        IRuntimeLicenceControl iRuntimeLicenceControl = TraceEnv.get(IRuntimeLicenceControl.class);
        // Runtime licence failures are recorded only outside design time; warnings are set in both
        // cases.
        boolean checkRuntimeLicence = !TransformerEnv.isDesignTime();
        // The check always runs first because it sets the container's warning message even when no
        // licence check follows.
        String runtimeError = earmarkCheck(mfcAsRoot, eli);
        if (checkRuntimeLicence) {
            try {
                runtimeValidation(iRuntimeLicenceControl, mfcAsRoot, eli, runtimeError);
            } catch (MissingContainerException e) {
                earmarkRuntimeException = e;
            }
        }
    }

    /**
     * Check earmarking information of the specific library.
     *
     * @param mfcAsRoot {@code RootContainer} so that all other libraries that point to it should see warning.
     * @param eli information of earmarking
     * @return error message
     */
    private String earmarkCheck(RootContainer mfcAsRoot, EarmarkedLibraryInformation eli) {
        String runtimeError = null;

        if (eli.earmarkPresent()) {
            // A bad signature wins over a bad integrity state; only one message is reported.
            if (!eli.getEarmarkInformation().getSignatureState().isValid()) {
                runtimeError = "Library's earmark signature is invalid - " +
                        eli.getEarmarkInformation().getSignatureState().getEarmarkingValidationException().getMessage();
                mfcAsRoot.setWarningMessage(runtimeError);
            } else if (!eli.getEarmarkInformation().getIntegrityState().isValid()) {
                runtimeError = "Library's integrity is invalid - " +
                        eli.getEarmarkInformation().getIntegrityState().getEarmarkingValidationException().getMessage();
                mfcAsRoot.setWarningMessage(runtimeError);
            }
        } else if (!eli.isAcceptable()) {
            runtimeError = eli.getErrorMessage();
            mfcAsRoot.setWarningMessage(runtimeError);
        } else if (eli == EarmarkedLibraryInformation.EARMARKING_DISABLED) {
            mfcAsRoot.setWarningMessage(eli.getErrorMessage());
        }

        return runtimeError;
    }

    /**
     * @param iRuntimeLicenceControl license control
     * @param mfcAsRoot {@code RootContainer} so that all other libraries that point to it should see warning.
     * @param eli information of earmarking
     * @param runtimeError error of runtime
     */
    private void runtimeValidation(IRuntimeLicenceControl iRuntimeLicenceControl, RootContainer mfcAsRoot,
                                   EarmarkedLibraryInformation eli, String runtimeError) {
        // Any earmark error fails the runtime check before the partner licence is looked at.
        if (runtimeError != null) {
            throw new MissingContainerException(runtimeError);
        }

        // Only partner-owned earmarked libraries need an installed partner licence for their
        // owner.
        if (eli.earmarkPresent() && eli.getEarmarkInformation().getLicenseeRole() == LicenseeRole.PARTNER) {
            if (!iRuntimeLicenceControl.isLicencedForPartner(eli.getEarmarkInformation().getOwner())) {
                throw new MissingContainerException("Licence has not been installed for the library with key '" +
                        mfcAsRoot.getProject().getProperties().getProjectKey() + "'.");
            }
        }
    }
}

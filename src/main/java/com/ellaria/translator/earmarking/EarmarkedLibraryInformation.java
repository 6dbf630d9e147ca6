/*
 * Holds the outcome of reading a library's earmark: either a prolog with its earmark information,
 * or a message saying why there is none, together with whether that outcome is acceptable.
 * createLibraryInformation turns a root container into one of the shared state constants or a new
 * instance, and maps each earmarking exception to its own result.
 */
package com.ellaria.translator.earmarking;

import com.ellaria.translator.configfiles.prolog.model.LibraryProlog;
import com.ellaria.translator.licensing.IllegalLicenceException;
import com.zenvavio.transformer.configfiles.Archive;
import com.zenvavio.transformer.configfiles.RootContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EarmarkedLibraryInformation {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(EarmarkedLibraryInformation.class);
    
    /**
     * Shared instances for outcomes without an earmark; each carries a message and is marked
     * acceptable.
     */
    public static final EarmarkedLibraryInformation UNDER_CONSTRUCTION = new EarmarkedLibraryInformation("Earmark is still being calculated", true);
    
    public static final EarmarkedLibraryInformation NO_ARCHIVE = new EarmarkedLibraryInformation("Only Archive files can contain an Earmark", true);
    
    public static final EarmarkedLibraryInformation EARMARKING_NOT_CALCULATED_ARCHIVE_INVALID = new EarmarkedLibraryInformation("Library contains errors. Earmark not calculated", true);
    
    public static final EarmarkedLibraryInformation EARMARKING_IGNORED = new EarmarkedLibraryInformation("Library is a Standard Library (without Earmark)", true);
    
    public static final EarmarkedLibraryInformation EARMARKING_DISABLED = new EarmarkedLibraryInformation("Library does not contain Earmark Information", true);
    
    public static final EarmarkedLibraryInformation NO_PROLOG = new EarmarkedLibraryInformation("Library does not contain a Library Prolog", true);
    
    private String errorMessage;
    private Throwable exception;
    private EarmarkInformation earmarkInformation;
    private LibraryProlog libraryProlog;
    private final boolean isAcceptable;

    private EarmarkedLibraryInformation(String errorMessage, boolean isAcceptable) {
        this.errorMessage = errorMessage;
        this.isAcceptable = isAcceptable;
    }

    /**
     * The only constructor that marks a result unacceptable; getErrorMessage appends the
     * exception's message to the fixed text.
     */
    private EarmarkedLibraryInformation(Throwable exception) {
        this.errorMessage = "Error retrieving Earmark Information";
        this.exception = exception;
        this.isAcceptable = false;
    }

    /**
     * Leaves errorMessage null, which is what earmarkPresent tests, so only instances built here
     * report an earmark.
     */
    private EarmarkedLibraryInformation(LibraryProlog libraryProlog, EarmarkInformation earmarkInformation) {
        this.earmarkInformation = earmarkInformation;
        this.libraryProlog = libraryProlog;
        this.isAcceptable = true;
    }

    public static EarmarkedLibraryInformation createLibraryInformation(RootContainer rootContainer, boolean waitForFinalData) {
        // The usability check runs first, so an unusable container reports errors even when it is
        // not an archive.
        if (!rootContainer.isUsable()) {
            return EARMARKING_NOT_CALCULATED_ARCHIVE_INVALID;
        }

        if (rootContainer instanceof Archive) {
            Archive archive = (Archive) rootContainer;
            final LibraryProlog prolog = archive.getProlog();
            if (prolog == null) {
                return NO_PROLOG;
            }
            try {
                EarmarkInformation earmarkingInformation;
                // Chooses between the archive's two retrieval methods; a null result from either
                // is reported as UNDER_CONSTRUCTION.
                if (waitForFinalData) {
                    earmarkingInformation = archive.getEarmarkingInformation();
                } else {
                    earmarkingInformation = archive.getEarmarkingInformationNow();
                }

                if (earmarkingInformation == null) {
                    return UNDER_CONSTRUCTION;
                } else {
                    return new EarmarkedLibraryInformation(prolog, earmarkingInformation);
                }
            } catch (EarmarkingIgnoredException e) {
                return EARMARKING_IGNORED;
            } catch (EarmarkingDisabledException e) {
                return EARMARKING_DISABLED;
            } catch (EarmarkingCalculationException | IllegalLicenceException e) {
                LOGGER.error("Unable to retrieve Earmark Information", e);
                return new EarmarkedLibraryInformation(e);
            }
        } else {
            return NO_ARCHIVE;
        }
    }

    public boolean earmarkPresent() {
        return errorMessage == null;
    }

    public String getErrorMessage() {
        // For an exception result with message timeout, this gives "Error retrieving Earmark
        // Information (timeout)".
        return errorMessage + (exception != null ? " (" + exception.getMessage() + ")" : "");
    }

    public EarmarkInformation getEarmarkInformation() {
        return earmarkInformation;
    }

    public LibraryProlog getLibraryProlog() {
        return libraryProlog;
    }

    public boolean isAcceptable() {
        return isAcceptable;
    }


}

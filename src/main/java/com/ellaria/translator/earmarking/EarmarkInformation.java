package com.ellaria.translator.earmarking;

import com.ellaria.translator.licensing.enums.LicenseeRole;
import com.ellaria.translator.util.ArtifactDigest;
import com.zenvavio.licensing.DataValidationException;
import com.zenvavio.licensing.InternalException;
import com.zenvavio.licensing.Utils;

import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.jar.Attributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The earmark of a library archive, read from its manifest: the owner and licensee role, and the
 * result of checking the earmark's signature and the integrity of the archive's content.
 * <p>
 * The signature covers the manifest attributes (see {@link Utils#orderedBytes(Attributes)}), which
 * hold the digest of the hashed file list; the hashed file list in turn holds the hash of every
 * entry of the archive.
 */
public class EarmarkInformation {

    private static final Logger LOGGER = LoggerFactory.getLogger(EarmarkInformation.class);

    public static final String ERR_EARMARK_NOT_PRESENT = DataValidationException.L("");
    public static final String ERR_MANIFEST_NOT_PRESENT = EarmarkingDisabledException.L("");
    private static final String ERR_SIGNATURE_INVALID = DataValidationException.L("");
    private static final String ERR_HASHED_FILE_LIST_INVALID = EarmarkingDisabledException.L("");
    private static final String ERR_CONTENT_CHANGED = DataValidationException.L("");

    private static final String OWNER_ATTRIBUTE = EarmarkingDisabledException.L("");
    private static final String LICENSEE_ROLE_ATTRIBUTE = DataValidationException.L("");
    private static final String DIGEST_ATTRIBUTE = EarmarkingDisabledException.L("");
    private static final String SIGNATURE_ATTRIBUTE = DataValidationException.L("");

    private final String owner;
    private final LicenseeRole licenseeRole;
    private final ValidationState signatureState;
    private final ValidationState integrityState;

    /**
     * Reads the earmark from the manifest attributes and checks it.
     *
     * @param artifactName            the name of the archive, used in the log
     * @param manifestAttributes      the main attributes of the archive's manifest
     * @param hashedFileList          supplies the archive's hashed file list
     * @param artifactContentProvider supplies the content of every entry of the archive
     * @param publicKey               the key that verifies the earmark's signature
     * @throws EarmarkingDisabledException    if the manifest holds no earmark
     * @throws EarmarkingCalculationException if the signature cannot be checked
     */
    public EarmarkInformation(String artifactName, Attributes manifestAttributes, Supplier<byte[]> hashedFileList,
                              ArtifactContentProvider artifactContentProvider, PublicKey publicKey)
            throws EarmarkingDisabledException, EarmarkingCalculationException {
        // The signature attribute is what marks the archive as earmarked. Without it nothing else
        // is read, and the earmark counts as disabled rather than invalid.
        String signature = manifestAttributes.getValue(SIGNATURE_ATTRIBUTE);
        if (signature == null) {
            throw new EarmarkingDisabledException(ERR_EARMARK_NOT_PRESENT);
        }

        this.owner = manifestAttributes.getValue(OWNER_ATTRIBUTE);
        // Enum.valueOf throws NullPointerException for a missing role attribute and
        // IllegalArgumentException for a name that is not a LicenseeRole constant. Either way the
        // constructor fails with an unchecked exception, not with a ValidationState.
        this.licenseeRole = LicenseeRole.valueOf(manifestAttributes.getValue(LICENSEE_ROLE_ATTRIBUTE));
        // The signature is checked first. If it cannot be checked, the exception leaves the
        // constructor before the hashed file list is asked for.
        this.signatureState = checkSignature(manifestAttributes, signature, publicKey);
        // The hashed file list supplier is called only here, once per earmark.
        this.integrityState = checkIntegrity(artifactName, manifestAttributes.getValue(DIGEST_ATTRIBUTE),
                new ArtifactDigest(hashedFileList.get()), artifactContentProvider);
    }

    /**
     * The signature is checked over all manifest attributes except the signature itself.
     */
    private static ValidationState checkSignature(Attributes manifestAttributes, String signature, PublicKey publicKey)
            throws EarmarkingCalculationException {
        // This works on a copy so that removing the signature leaves the caller's attributes
        // unchanged.
        Attributes signedAttributes = new Attributes(manifestAttributes);
        // The signature cannot cover itself, so it is left out of the signed bytes.
        signedAttributes.remove(new Attributes.Name(SIGNATURE_ATTRIBUTE));
        try {
            // Text that is not Base64 throws IllegalArgumentException here and ends as an invalid
            // state below.
            byte[] signatureBytes = Base64.getDecoder().decode(signature);
            if (Utils.L(publicKey, Utils.orderedBytes(signedAttributes)).verify(signatureBytes)) {
                return ValidationState.VALID;
            }
        } catch (IllegalArgumentException e) {
            // not Base64: the signature cannot be valid
        } catch (InternalException | SignatureException e) {
            throw new EarmarkingCalculationException(e.getMessage());
        }
        // This is reached both when verification returns false and when the signature is not
        // Base64.
        return new ValidationState(new EarmarkingSignatureException(ERR_SIGNATURE_INVALID));
    }

    /**
     * The hashed file list must have the digest the manifest holds, and every entry of the archive
     * must have the hash the list holds; entries deleted, created or changed are logged.
     */
    private static ValidationState checkIntegrity(String artifactName, String digest, ArtifactDigest hashedFileList,
                                                  ArtifactContentProvider artifactContentProvider) {
        // Entry hashes are only compared once the list itself matches the manifest's digest;
        // otherwise the list's hashes could not be relied on.
        if (!hashedFileList.getArtifactHash().equals(digest)) {
            return new ValidationState(new EarmarkingIntegrityException(ERR_HASHED_FILE_LIST_INVALID));
        }

        ArtifactDigest.ArtifactDigestBuilder builder = new ArtifactDigest.ArtifactDigestBuilder();
        // Every entry's content is read here, once, through its supplier.
        artifactContentProvider.forEach((name, content) -> builder.registerEntry(name, content.get()));
        Map<String, String> expected = hashedFileList.getArtifactEntriesHashMap();
        Map<String, String> actual = builder.build().getArtifactEntriesHashMap();

        // Use the union of both name sets, so an entry found on only one side is compared with
        // null and kept. For example, expected {a:h1, b:h2} and actual {a:h1, c:h3} leave b
        // (deleted) and c (created).
        Set<String> names = new HashSet<>(expected.keySet());
        names.addAll(actual.keySet());
        names.removeIf(name -> Objects.equals(expected.get(name), actual.get(name)));
        if (names.isEmpty()) {
            return ValidationState.VALID;
        }
        // Each differing entry is logged by name. The returned state only says the content
        // changed.
        names.forEach(name -> LOGGER.warn("{}: {}", artifactName, name));
        return new ValidationState(new EarmarkingIntegrityException(ERR_CONTENT_CHANGED, true));
    }

    public String getOwner() {
        return owner;
    }

    public LicenseeRole getLicenseeRole() {
        return licenseeRole;
    }

    public ValidationState getSignatureState() {
        return signatureState;
    }

    public ValidationState getIntegrityState() {
        return integrityState;
    }

    /**
     * The content of an archive's entries by entry name; each entry is read only when asked for.
     */
    public static class ArtifactContentProvider extends HashMap<String, Supplier<byte[]>> {
    }

    /**
     * The result of one check: valid, or not valid with the exception that tells why.
     */
    public static class ValidationState {

        /**
         * A single shared valid state. Validity rests on the exception being null, so test it with
         * isValid, not by comparing with VALID.
         */
        private static final ValidationState VALID = new ValidationState(null);

        private final EarmarkingValidationException earmarkingValidationException;

        /**
         * Private, so states are only made within this class.
         */
        private ValidationState(EarmarkingValidationException earmarkingValidationException) {
            this.earmarkingValidationException = earmarkingValidationException;
        }

        public boolean isValid() {
            return earmarkingValidationException == null;
        }

        public EarmarkingValidationException getEarmarkingValidationException() {
            return earmarkingValidationException;
        }
    }
}

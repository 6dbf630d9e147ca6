package com.zenvavio.licensing;

import com.ellaria.translator.licensing.enums.PropertyName;

import java.security.PublicKey;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Signable details holding the current and previous session IDs, the session stamp,
 * the first failure time and an invalidation flag.
 */
public class PersistentDetails extends SignableProperties {

    private static final PropertyName MANDATORY_PROPERTIES[] = { PropertyName.FIRST_FAILURE };
    /**
     * First failure time value indicating that the grace period has expired.
     */
    public static final long GRACE_EXPIRED = -1L;
    /**
     * First failure time value indicating that no failure has been recorded.
     */
    public static final long NO_FAILURE = 0L;

    /**
     * Creates a PersistentDetails instance, generating a new session ID.
     */
    public PersistentDetails() {
        setCurrentSessionID(randomSessionId());
        updateSessionStamp();
    }

    /**
     * Creates a PersistentDetails instance from XML and checks its signature.
     *
     * @param xml the saved file contents
     * @param pub the public key used to verify this file
     * @throws DataValidationException if the signature is not valid or the XML corrupted
     * @throws InternalException for internal errors during the process of
     *             reading the file
     */
    public PersistentDetails(String xml, PublicKey pub) throws DataValidationException, InternalException {
        super(xml, pub);
    }

    /**
     * Returns the current session ID
     *
     * @return a String containing the current session ID
     */
    public String getCurrentSessionID() {
        return getStringProperty(PropertyName.CURRENT_SESSION);
    }

    /**
     * Sets the supplied has current session ID
     *
     * @param sessionString the String containing the current session ID
     */
    public final void setCurrentSessionID(String sessionString) {
        setStringProperty(PropertyName.CURRENT_SESSION, sessionString);
    }

    /**
     * Returns any previous session ID
     *
     * @return a String containing the previous session ID
     */
    public String getPreviousSessionID() {
        return getStringProperty(PropertyName.PREVIOUS_SESSION);
    }

    /**
     * Sets a previous session ID
     *
     * @param previousSessionString the String containing the previous session ID
     */
    public void setPreviousSessionID(String previousSessionString) {
        setStringProperty(PropertyName.PREVIOUS_SESSION, previousSessionString);
    }

    /**
     * Returns true if the session IDs of this instance match those of another instance
     *
     * @param other the session to be compared with this session
     * @return true if the current and previous session IDs match
     */
    public boolean sessionIDsMatch(PersistentDetails other) {
        return getCurrentSessionID().equals(other.getCurrentSessionID()) && getPreviousSessionID().equals(other.getPreviousSessionID());
    }

    /**
     * Returns the session stamp
     *
     * @return the time in milliseconds when the current session ID was set
     */
    public long getSessionStamp() {
        return getLongProperty(PropertyName.SESSION_STAMP);
    }

    public long getFirstFailureTime(){
        return getLongProperty(PropertyName.FIRST_FAILURE);
    }

    public void setFirstFailureTime(){
        setLongProperty(PropertyName.FIRST_FAILURE, System.currentTimeMillis());
    }

    /**
     * Resets the first failure time property to {@link #GRACE_EXPIRED}
     */
    public void expireFailureTime() {
        setLongProperty(PropertyName.FIRST_FAILURE, GRACE_EXPIRED);
    }

    /**
     * Resets the first failure time flag to {@link #NO_FAILURE}
     */
    public void resetFirstFailureTime(){
        setLongProperty(PropertyName.FIRST_FAILURE, NO_FAILURE);
    }

    /**
     * Moves the current session ID to the previous session ID, generates a new
     * random current session ID and updates the session stamp.
     */
    public void changeSessionID() {
        setPreviousSessionID(getCurrentSessionID());
        setCurrentSessionID(randomSessionId());
        updateSessionStamp();
    }

    /**
     * Extracted the new random session ID as a method
     *
     * @return the random String to be used as a session ID
     */
    private String randomSessionId() {
        // the first group of a random UUID
        String token = UUID.randomUUID().toString();
        return token.substring(0, token.indexOf('-'));
    }

    /**
     * Records the current time as the session stamp
     */
    private void updateSessionStamp() {
        setLongProperty(PropertyName.SESSION_STAMP, System.currentTimeMillis());
    }

    /**
     * Returns the invalidation flag.
     *
     * @return true if the invalidated property is set to true
     */
    public boolean isInvalidated() {
        return getBooleanProperty(PropertyName.INVALIDATED);

    }

    /**
     * Sets the flag that will be used to indicate to any class that the licence is due for invalidation.
     *
     * @param invalidate true indicates the licence for this instance should be invalidated (if it hasn't been already)
     */
    public void setInvalidated(boolean invalidate) {
        setBooleanProperty(PropertyName.INVALIDATED, invalidate);
    }

    @Override
    protected Set<PropertyName> getMandatoryProperties() {
        return Stream.of(MANDATORY_PROPERTIES).collect(Collectors.toSet());
    }
}

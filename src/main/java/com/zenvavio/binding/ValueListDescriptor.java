package com.zenvavio.binding;

import java.util.List;

/**
 * Information for obtaining the data for value lists in RecordCollections of
 * multi-field data.
 */
public interface ValueListDescriptor<T>
{
    /**
     * Returns an enum value indicating the preferred means for caching a list
     *
     * @return a value indicating the cacheability of the recommended list.
     */
    public ListCacheability getCacheability();

    /**
     * Returns an enum value indicating the recommended means of communicating
     * a results list.  This is not a requirement, but rather a recommendation.
     *
     * @return an enum value indicating the recommended means of communicating
     * a ValueListDescriptor.
     */
    public ListProvisionType getProvisionType();

    /**
     * Returns a results list for transmission to the remote client.
     *
     * @return a results list for transmission to the remote client.
     *
     * @throws Exception if for any reason the list cannot be provided, for
     *                   example due to database access problems.
     */
    public List<T> getValues()
    throws Exception;

    /**
     * If known, returns the object by which the provider can uniquely
     * identify this List, or null.
     *
     * @return the value by which to identify this List to the provider.
     */
    public Object getListIdentityToken();

    /**
     * Indicates how easily a list can be expected to be cached.
     */
    public enum ListCacheability
    {
        /**
         * Because a list is immutable once built in the current "version" of a
         * database/whatever/domain, it can be cached with a key.  This information
         * does NOT mean that it will be, just that it may be.
         */
        IMMUTABLE,

        /**
         * Means that a list should be cached on a long-term basis because building it again later
         * is potentially very expensive (say, a database query) and it might be useful again
         * to not have to recompute it.
         */
        LONGLIVED,
        /**
         * Means that a list probably should not be cached beyond the scope of a
         * single transaction at most (subsequent calls to get a list may be
         * dirty), but that it may be useful to cache it data on a temporary
         * basis to avoid needless recalculation during subsequent transactions.
         */
        TRANSIENT;
    }

    /**
     * Indicates how an implementer recommends making the list data
     * available to a remote client.
     * DIRECT indicates that the data itself should be communicated.
     * VIA_TOKEN indicates that the client also has to ask for the
     * list data.  The translation result requires a second non-transactional query
     * to the service using the same token.
     */
    public enum ListProvisionType
    {
        /**
         * DIRECT sends the list data itself.
         */
        DIRECT,
        /**
         * VIA_TOKEN sends only getListIdentityToken, and the client asks for the list data in a
         * second query.
         */
        VIA_TOKEN;
    }
}

package com.zenvavio.transformer.configfiles;

/** Interface to provide a callable assessment of the domain-specific relevance of nodes within a ConfigObject
 *  hierarchy. In general, many nodes within a given ConfigObject hierarchy may be of passing interest to a
 *  given process. However, one node within the hierarchy may be regarded as "the" node of interest for the
 *  purposes of the specific process.
 */
public interface ConfigObjectRelevanceAssessor
{
    // Default identifies nearest user-selectable object
    public static final ConfigObjectRelevanceAssessor DEFAULT_ASSESSOR = new ConfigObjectRelevanceAssessor()
    {
        @Override
        public ConfigObject getRelevantObject(ConfigObject co)
        {
            // Climbs to the nearest user-selectable ancestor, or to null at the root. A null input
            // returns null.
            while (co != null && !(co instanceof UserSelectableConfigObject))
                co = co.getContainingObject();
            return co;
        }
    };

    /** Get the relevant object for the given ConfigObject. The relevant object must either be the
     *  given object or one of its ancestors. If nothing is relevant, null will be returned, possibly if
     *  the given object is null.
     */
    public ConfigObject getRelevantObject(ConfigObject co);
}

package com.zenvavio.transformer.configfiles;

/**
 * A GroupRelated is a top-level properties file object that is related to a containing group.
 */
public interface GroupRelated<T extends GroupReference>
        extends RootObject {

    /**
     * May return null; GroupReference.getGroupPropertiesForObject copes with that.
     */
    public T getGroupReference();

    public void setGroupReference( String ref, ConfigUpdater updater );

}

package com.zenvavio.transformer.dad;

/**
 * Choice of library to build, each with its UI label.
 */
public enum LibraryBuild {
    NONE("Don't Build a Library"),
    INCLUDED("Build an Included Library"),
    DEPLOYED("Build a Deployed Library");

    private final String _label;

    private LibraryBuild(String label){
        _label = label;
    }

    /**
     * Returns the label that is used to represent this value in UI.
     * @return the label
     */
    public String getLabel() {
        return _label;
    }
}

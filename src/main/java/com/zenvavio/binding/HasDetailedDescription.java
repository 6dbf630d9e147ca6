package com.zenvavio.binding;

/**
 * For long text fields, additional informational can be supplied here that
 * may help induce GUI rendering but which is not suitable for the usual
 * field label.  The additional information is
 * arbitrary but should relate to display considerations for how this should
 * appear in a GUI, and this should be documented (for clarity) in the
 * implementation.
 */
public interface HasDetailedDescription
{
    /**
     * Returns a detailed description, suitable for display in a pop-up or
     * a tooltip.
     *
     * @return the detailed description implied by the class.
     */
    public String getDetailedDescription();
}

package com.zenvavio.w3c.xmlschema;

public interface ComponentBlockValues {

    /**
     * If a particular derivation method is contained within the set
     * then this method will return true.
     * 
     * @param value the derivation method to look for
     * @return true if a particular derivation method is contained within the set.
     */
    public boolean contains(ComponentDerivation value);

}

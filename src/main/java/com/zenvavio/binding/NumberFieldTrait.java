package com.zenvavio.binding;

/**
 * Trait indicating how to interpret a numeric field.
 */
public class NumberFieldTrait implements FieldDescriptorTrait
{
    private boolean _allowNegatives;

    /**
     * By default negative values are allowed.
     */
    public NumberFieldTrait()
    {
        this(true);
    }

    /**
     * Instantiates the trait.
     *
     * @param allowNegatives if true then negative values are to be accepted.  if false then only
     *                       zero and positive values are to be accepted.
     */
    public NumberFieldTrait(boolean allowNegatives)
    {
        _allowNegatives = allowNegatives;
    }

    /**
     * Returns a Class object associated with the descriptor trait.  NumberFieldTrait
     * returns its own class for this value.
     *
     * @return this class
     */
    @Override
    public Class<? extends FieldDescriptorTrait> traitType()
    {
        // Returns the runtime class, so a subclass is looked up under its own class and not under
        // NumberFieldTrait.
        return (Class<? extends FieldDescriptorTrait>) getClass();
    }

    /**
     * Returns a flag indicating whether negative numbers should be accepted.
     *
     * @return true if negative numbers are to be accepted. false if only zero and positive numbers should be accepted.
     */
    public boolean canAllowNegatives()
    {
        return _allowNegatives;
    }
}

package com.zenvavio.transformer.mom;

/**
 * A StructureException occurs when an attempted change to the Mom Tree would
 * violate the structure constraints imposed by the complex content of a
 * component
 */
public class StructureException extends MomNodeException
{
    private StructureExceptionType _type;

    public StructureException(StructureExceptionType type, String message)
    {
        super("STRUCTURE", message);
        _type = type;
    }

    public StructureExceptionType getExceptionType()
    {
        return _type;
    }

    /**
     * Only the content decides a structure failure, not history or the definition.
     */
    protected boolean determinedByHistory() { return false; }
    protected boolean determinedByContent() { return true; }
    protected boolean determinedByDefinition() { return false; }
    
    /**
     * This mask hides every exception except StructureExceptions and their subclasses.
     */
    public static final ExceptionMask RevealStructureExceptions = new ExceptionMask()
    {
        public final boolean masks(MomNodeException e)
        {
            return !(e instanceof StructureException);
        }
        
        public final boolean masks(Class c)
        {
            return ! StructureException.class.isAssignableFrom(c);
        }
    };
}

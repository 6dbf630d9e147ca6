package com.zenvavio.transformer.tbeans.separated;

/**
 * Handles a groups of optionless tagged fields and nested groups.
 */
public class GroupOfTaggedParser extends AbstractSeparatedGroupParser
{

    private static final Class[] ACCEPTABLE_CHILDREN = { TaggedSeparatedComponentParser.class,
            TaggedSeparatedGroupParser.class, UndefinedTagParser.class};
    
    /**
     * Creates a new group parser that offers a optionless group of independent
     * tagged fields or nested groups.
     */
    public GroupOfTaggedParser()
    {
        super(ACCEPTABLE_CHILDREN, new GroupOfTaggedProcessor());
    }

    /**
     * See Base class for documentation.
     */
    protected boolean acceptAsLeafParser(Class clazz)
    { 
        // Only component and undefined-tag parsers are leaves. A nested tagged group is not.
        return clazz.equals(TaggedSeparatedComponentParser.class)||clazz.equals(UndefinedTagParser.class);
    }

}

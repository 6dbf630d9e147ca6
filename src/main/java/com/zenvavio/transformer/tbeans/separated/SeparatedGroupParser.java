package com.zenvavio.transformer.tbeans.separated;

/**
 * A SeparatedGroupParser is responsible for parsing Branch nodes (Simple and Complex) of a Separated-type MOM Tree.
 */
public class SeparatedGroupParser
    extends AbstractSeparatedGroupParser {

    /**
     * A basic group can contain SeparatedComponent, SeparatedGroup and GroupOfTagged parsers
     */
    private static final Class[] ACCEPTABLE_CHILDREN = {SeparatedComponentParser.class, SeparatedGroupParser.class, GroupOfTaggedParser.class};

    public SeparatedGroupParser() {
        // Each parser instance gets its own new SeparatedGroupProcessor.
        super(ACCEPTABLE_CHILDREN , new SeparatedGroupProcessor());
    }

     /**
      * Return true if there is a leaf parser of this type.
      * @param clazz - class whose equality with the class of the parser is tested
      * @return true if the class is our parser
      */
     protected boolean acceptAsLeafParser(Class clazz) {
        // Exact class equality: subclasses such as TaggedSeparatedComponentParser are not accepted
        // as leaf parsers here.
        return clazz.equals(SeparatedComponentParser.class);
     }

}

package com.zenvavio.transformer.dad;

/**
 * Methods for DadNode instances that exist only to provide a hierarchical representation of runtime mapping for a viewer.
 * Such nodes may represent either a base or a runtime override.
 */
public interface ViewOnlyDadNode extends DadNode
{
    /** return the runtime parent given by an override for the given parent **/
    public DadNode getRuntimeParentOverride(DadNode newParent);
    /** get the equivalent non View node in the runtime tree **/
    public DadNode getEquivalentRuntimeNode();
    /** return true if the equivalent non View node exists in the mapping tree **/
    public boolean equivalentRuntimeNodeExistsInMappingTree();
    /** return true if this represents a runtime override */
    public boolean representsRuntimeOverride();
    /** return true if this represents a base */
    public boolean representsBase();
}

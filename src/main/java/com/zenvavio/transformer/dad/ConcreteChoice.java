package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.SmartReference;

public interface ConcreteChoice
    extends ViewOnlyDadNode
{
    /**
     * Returns the reference itself, as opposed to getReferenceObject which resolves its target.
     */
    SmartReference getReference();

    /** Get the target of the reference but DO NOT
     * generate a dependency. */
    NamedComponentDefinition getReferenceObject();
}

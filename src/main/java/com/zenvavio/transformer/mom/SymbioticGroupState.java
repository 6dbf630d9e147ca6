/*
 * Base state for the symbiotic parse and format states. The constructor stores the group's context
 * node and its processor, and final getters expose both.
 */
package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.tbeans.SymbioticGroupProcessor;

public abstract class SymbioticGroupState<P extends SymbioticGroupProcessor>
{
    protected EmulatesMomNode _contextNode;
    protected P _processor;

    protected SymbioticGroupState(EmulatesMomNode contextNode, P processor)
    {
        _contextNode = contextNode;
        _processor = processor;
    }

    public final EmulatesMomNode getContextNode()
    {
        return _contextNode;
    }

    public final P getProcessor()
    {
        return _processor;
    }

}

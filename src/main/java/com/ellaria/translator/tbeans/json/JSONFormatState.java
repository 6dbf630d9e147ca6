package com.ellaria.translator.tbeans.json;

import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.IFormatState;
import com.zenvavio.transformer.mom.MomNode;

/*package*/ class JSONFormatState implements IFormatState {

    /**
     * The node in the Mom tree that this formatState corresponds to.
     */
    private final MomNode _contextNode;

    /**
     * Holds only the node identity, used to decide which call pops the state.
     */
    JSONFormatState(MomNode contextNode) {
        _contextNode = contextNode;
    }

    public EmulatesMomNode getContextNode() {
        return _contextNode;
    }

    /**
     * The copy shares the same context node, so copies compare equal under the identity check.
     */
    public IFormatState copyConstruct() {
        return new JSONFormatState(_contextNode);
    }
}

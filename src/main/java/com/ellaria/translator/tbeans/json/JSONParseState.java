package com.ellaria.translator.tbeans.json;

import com.ellaria.translator.json.parserresult.JSONParserResult;
import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.IParseState;
import com.zenvavio.transformer.mom.MomNode;

/**
 * parse state holding the context node and the parser result
 *
 */
class JSONParseState implements IParseState {
    /**
     * Both fields are fixed at construction, so copies share the same node and result.
     */
    private final MomNode _contextNode;
    private final JSONParserResult _parseResult;

    /**
     * Constructor
     * @param context context node
     * @param result the parse result
     */
    JSONParseState(MomNode context, JSONParserResult result) {
        _contextNode = context;
        _parseResult = result;
    }

    /**
     * @return context node
     */
    @Override
    public EmulatesMomNode getContextNode() {
        return _contextNode;
    }

    /**
     * @return the parser result
     */
    public JSONParserResult getParseResult() {
        return _parseResult;
    }

    /**
     * copy constructor
     * @return a copy of this state
     */
    @Override
    public IParseState copyConstruct() {
        // Shallow copy: the context node and parse result are shared, not duplicated.
        return new JSONParseState(_contextNode, _parseResult);
    }
}

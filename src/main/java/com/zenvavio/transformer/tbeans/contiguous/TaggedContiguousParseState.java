/*
 * Links a group node to its TaggedContiguousProcessor while that group is being parsed. The group
 * parser creates instances through STATE_MAKER and pushes them on the parse state stack, and child
 * component parsers read the processor back from them.
 */
package com.zenvavio.transformer.tbeans.contiguous;

import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.IParseState;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.SymbioticParseState;
import com.zenvavio.transformer.tbeans.SymbioticGroupProcessor;

public class TaggedContiguousParseState extends SymbioticParseState<TaggedContiguousProcessor> {

    protected TaggedContiguousParseState(MomNode groupNode, TaggedContiguousProcessor processor) {
        super(groupNode, processor);
    }

    /**
     * The copy shares the same context node and processor instance rather than duplicating the
     * processor.
     */
    public IParseState copyConstruct() {
        return new TaggedContiguousParseState((MomNode)_contextNode, _processor);
    }

    public static final SymbioticParseState.StateMaker STATE_MAKER
            = new SymbioticParseState.StateMaker() {
        public SymbioticParseState makeParseState(EmulatesMomNode node, SymbioticGroupProcessor processor) {
            // Any other processor type throws IllegalStateException; the node is cast to MomNode,
            // so it must be a MomNode.
            if (processor instanceof TaggedContiguousProcessor) {
                return new TaggedContiguousParseState((MomNode)node, (TaggedContiguousProcessor) processor);
            } else {
                throw new IllegalStateException ("Attempt to create NoSeparatorGroupParseState for other than NoSeparatorTaggedProcessor");
            }
        }
    };
}

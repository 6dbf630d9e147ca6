/*
 * Links a group node to its TaggedContiguousProcessor for the duration of formatting that group.
 * The constructor is private, so instances come only from STATE_MAKER, which the group parser uses
 * when it pushes format state before its children.
 */
package com.zenvavio.transformer.tbeans.contiguous;

import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.SymbioticFormatState;
import com.zenvavio.transformer.tbeans.SymbioticGroupProcessor;

public class TaggedContiguousFormatState
        extends SymbioticFormatState<TaggedContiguousProcessor> {
    private TaggedContiguousFormatState(EmulatesMomNode groupNode, TaggedContiguousProcessor processor) {
        super(groupNode, processor);
    }

    public static final SymbioticFormatState.StateMaker STATE_MAKER
            = new StateMaker() {
        public SymbioticFormatState makeFormatState(EmulatesMomNode node, SymbioticGroupProcessor processor) {
            // Any other processor type throws IllegalStateException, so every instance is
            // guaranteed to carry a TaggedContiguousProcessor.
            if (processor instanceof TaggedContiguousProcessor) {
                return new TaggedContiguousFormatState(node, (TaggedContiguousProcessor) processor);
            } else {
                throw new IllegalStateException("Attempt to create TaggedContiguousFormatState for other than TaggedContiguousProcessor");
            }
        }
    };
}

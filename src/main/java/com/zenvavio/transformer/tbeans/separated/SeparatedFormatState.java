package com.zenvavio.transformer.tbeans.separated;

import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.SymbioticFormatState;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.SymbioticGroupProcessor;

/**
 * Format state for separated groups.  Its purpose is twofold:  a) to carry information about the processor that
 * governs the format; b) to track whether a separator is due before the next node, since that depends on where in
 * the group (and in which iteration) formatting currently is.
 */
public class SeparatedFormatState
    extends SymbioticFormatState<SeparatedGroupProcessor> {

    /**
     * Indicates the initial formatting state for Separators at the point where they are about to be calculated
     */
    public enum InitialSeparatorState {
        /**
         * First node for the first repeat
         */
        FIRST_IN_FIRST_ITERATION,
        /**
         *  Nodes for repeats after the first iteration
         * */
        FIRST_IN_SUBSEQUENT_ITERATION,
        /**
         * Indicates that we are not concerned with processing the start of a group (eg formatAbsent on a simple node)
         */
        WITHIN_GROUP
    }

    /**
     * A new state starts at the start of the group, so the first write emits the initial
     * separator.
     */
    private InitialSeparatorState _initialSeparatorState = InitialSeparatorState.FIRST_IN_FIRST_ITERATION;


    /**
     * Explicitly set the mode
     * @param mode
     */
    public void setMode(InitialSeparatorState mode) {
        _initialSeparatorState = mode;
    }

    /**
     * Return the processor as a GroupOfTaggedProcessor
     * @return the translated processor
     */
    public GroupOfTaggedProcessor getTaggedProcessor() {
        // Throws when the enclosing group is not a group of tagged nodes, so the tagged parsers
        // can only work inside such a group.
        if (_processor instanceof GroupOfTaggedProcessor) {
            return (GroupOfTaggedProcessor) _processor;
        }
        else {
            throw new IllegalStateException("Expected Group of Tagged On Format Stack");
        }
    }



    // ---------------- constructor, separation and StateMaker

    private SeparatedFormatState(EmulatesMomNode node, SeparatedGroupProcessor processor) {
        super(node, processor);
    }

    /**
     * Add a separator before a simple node, or Complex node with intervening start tags.
     *
     * @param node
     * @param wmc
     */
    public void writeSeparationBefore(EmulatesMomNode node, WritableMessageContent wmc) throws WriteMessageContentException  {
        // Every node formatted through this state passes through here, so separator output depends
        // on call order.
        SeparatedGroupProcessor p = getProcessor();

        // now carry out different processing depending on the initial state.
        switch (_initialSeparatorState) {
            // if we're first in the first iteration, we want to output the initial separator
            case FIRST_IN_FIRST_ITERATION:
                  p.formatInitialSeparator(wmc);
                break;

                // if we're first in subsequent iterations, EITHER its time to output a separator (if the
                // final output separator is not mandatory) OR We output nothing
            case FIRST_IN_SUBSEQUENT_ITERATION:
                // When the final separator is mandatory, the previous iteration already ended with
                // a separator, so none is written here.
                if (!p.finalOutputSeparatorMandatory()) {
                    p.formatFullSeparator(node, wmc);
                }
                break;

                // we find ourselves in the middle of an iteration so it's always time for
                // a separator ...
            case WITHIN_GROUP:
                p.formatFullSeparator(node, wmc);
                break;

            default:
                 break;
         }

        // now update the _initialSeparatorState to reflect the fact that we are now within a group (even if simple) - it's got to be in WITHIN_GROUP state.
        _initialSeparatorState = InitialSeparatorState.WITHIN_GROUP;
    }

    /**
     * Instance of the StateMaker that creates a SeparatedFormatState
     */
    public static final SymbioticFormatState.StateMaker STATE_MAKER = new SymbioticFormatState.StateMaker() {
        // Any processor that is not a SeparatedGroupProcessor throws, so states are never built
        // for a foreign group type.
        public SymbioticFormatState makeFormatState(EmulatesMomNode node, SymbioticGroupProcessor processor) {
            if (processor instanceof SeparatedGroupProcessor) {
                return new SeparatedFormatState(node, (SeparatedGroupProcessor) processor);
            }
            else {
                throw new IllegalStateException("Attempt to create SeparatedFormatState for other than SeparatedGroupProcessor");
            }
        }
    };
}

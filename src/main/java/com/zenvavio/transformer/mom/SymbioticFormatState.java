package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.tbeans.SymbioticGroupProcessor;

/**
 * _remainderAbsent is set once found true and is never reset, so later calls return at once.
 */
public abstract class SymbioticFormatState<P extends SymbioticGroupProcessor> extends SymbioticGroupState<P>
        implements IFormatState
{
    /**
     * true if the remainder of the group content
     * ( where "remainder" includes subsequent repetitions of the group)
     * is known (by address) to contain only absent placeholders.
     */
    private boolean _remainderAbsent; // initialised in constructor
    
    protected SymbioticFormatState(EmulatesMomNode groupNode, P processor)
    {
        super(groupNode, processor);
        // If the group node is itself an absent placeholder, everything after it is absent from
        // the start.
        _remainderAbsent = _contextNode instanceof AbsentMomNodePlaceholder;
    }

    public final boolean remainderIsAbsent(EmulatesMomNode node, boolean repeatSepDefined)
    {
        if (_remainderAbsent)
            return true;
        EmulatesMomNode parent = node.getParent();
        // walk up from the node to the context node
        while (node != _contextNode)
        {
            if (parent instanceof ComplexNode)
            {
                ComplexNode cn = (ComplexNode) parent;
                int definitionIndex = node.getDefinitionIndex();
                if (node instanceof MomNode)
                {
                    // A real node that is not the last repetition has siblings after it, so the
                    // remainder is not absent.
                    int repeatCount = cn.cnsGetRepeatCount(definitionIndex);
                    if (cn.cnsRepeatNumberOf(definitionIndex, (MomNode) node) < repeatCount - 1)
                        return false;
                }
                else if (repeatSepDefined)
                {
                    //a placeholder in a repeating position with a repeat separator
                    //means the remainder is treated as absent
                    ComplexContentInterface cci = cn.getComplexContentType();
                    DadNode cd = cci.dgetChild(definitionIndex);
                    if (cd.getMaxOccurs().isRepeating())
                        return true;
                }
                // Any later child definition that has repetitions present means the remainder is
                // not absent.
                for (int i = definitionIndex + 1; i < cn._childCount; i++)
                {
                    if (cn.cnsGetRepeatCount(i) > 0)
                        return false;
                }
            }
            else if (parent == null)
                throw new IllegalArgumentException("placeholder was not a descendant of _contextNode");
            node = parent;
            parent = node.getParent();
        }
        // end of iteration
        _remainderAbsent = true; // since the AND of a set of constant true's is true
        return true;
    }

    public static interface StateMaker
    {
       SymbioticFormatState makeFormatState(EmulatesMomNode groupNode, SymbioticGroupProcessor processor);
    }

}

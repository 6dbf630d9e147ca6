/*
 * A parentless virtual node named BoundVariables whose children are the variable nodes in scope at
 * a given config object. The child list is built lazily by walking the object's containing objects
 * outward. Iterations contribute their bound variables, a repeat counter and an output position
 * node, and output repetitions contribute a position node. The list is cached until
 * clearVarsInScope discards it, so a change to the containing structure needs that call before the
 * next lookup.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;

import java.util.ArrayList;
import java.util.List;

public class BoundVariablesDadNode extends VirtualDadNodeAdapter
{
    public BoundVariablesDadNode(ConfigObject co)
    {
        _owningObject = co;
    }

    private class BoundVariableComplexContent extends VirtualComplexContentAdapter
    {
        public DadNode dgetChild(int index)
        {
            maybeBuildIterVarsInScope();
            // An index outside the built list throws from List.get, since the index is not
            // range-checked here.
            return d_iterVarsInScope.get(index);
        }

        public int dgetChildCount()
        {
            maybeBuildIterVarsInScope();
            return d_iterVarsInScope.size();
        }

        public DadNode dgetChildOfName(String name)
        {
            maybeBuildIterVarsInScope();
            // The list is scanned from the end, so among children that share a name, the last one
            // in the list wins.
            for (int i = d_iterVarsInScope.size() - 1; i >= 0; --i)
            {
                DadNode child = d_iterVarsInScope.get(i);
                if (child.getName().strequals(name))
                {
                    return child;
                }
            }
            return null;
        }

        public Compositor dgetCompositor()
        {
            return Compositor.SEQUENCE_COMPOSITOR;
        }

        public int dgetIndexOfChild(Object aChild)
        {
            maybeBuildIterVarsInScope();
            return d_iterVarsInScope.indexOf(aChild);
        }

        public int rgetChildIndexForName(String name)
        {
            // This content is for design-time lookup only; the runtime index query always throws.
            throw new UnsupportedOperationException("no runtime support");
        }

        // collects the bound variables of all enclosing iterations and output repetitions, outermost first
        private void maybeBuildIterVarsInScope()
        {
            assert BoundVariablesDadNode.this._owningObject.getReferenceState() == SmartReference.TICKETY_BOO;
            if (null == d_iterVarsInScope)
            {
                d_iterVarsInScope = new ArrayList<DadNode>();
                for (ConfigObject object = BoundVariablesDadNode.this._owningObject; null != object; object = object.getContainingObject())
                {
                    OutputScope os = null;
                    if (object instanceof IterationActionType)
                    {
                        IterationActionType iA = (IterationActionType)object;
                        iA.addBoundVariableDadNodes(d_iterVarsInScope);
                        // Inserting at 0 as the walk moves outward puts the entries of outer
                        // scopes before those of inner ones; the position node inserted next goes
                        // ahead of this counter.
                        d_iterVarsInScope.add(0, iA.getRepeatCounterDadNode());
                        os = iA.getScopeB();
                    }
                    else if (object instanceof NewOutputRepetition)
                    {
                        os = ((NewOutputRepetition)object).getOutputScope();
                    }
                    if (null != os)
                    {
                        DadNode dn = os.getOutputPosnSpecifierDadNode();
                        // An output scope may have no position specifier node, in which case
                        // nothing is added.
                        if (null != dn)
                        {
                            d_iterVarsInScope.add(0, dn);
                        }
                    }
                }
            }
        }

    }

    private ConfigObject _owningObject;
    /**
     * The cached children, shared by every call on _complex; null means it is rebuilt on the next
     * access.
     */
    private List<DadNode> d_iterVarsInScope = null;

//----- Implementation of abstract methods ------------------------------------------------

    public Project getProject()
    {
        return _owningObject.getProject();
    }

    public ConfigObject getDefiningConfigObject()
    {
        // Defined by the root of the owning object's containment chain rather than by the owning
        // object itself.
        return _owningObject.getRootObject();
    }

    public Occurrence getMaxOccurs()
    {
        return Occurrence.OCCURS_ONCE;
    }

    public Occurrence getMinOccurs()
    {
        return Occurrence.OCCURS_ONCE;
    }

    public Name getName()
    {
        return MY_DADS_NAME;
    }

    public DadNode getParentDadNode()
    {
        return null;
    }

    public ComplexContentInterface dgetComplexContent(short usage)
    {
        // The same content is returned for every usage value.
        return _complex;
    }
    public void clearVarsInScope()
    {
        d_iterVarsInScope = null;
    }
//-------------------------------------------------------------------------------------
    private BoundVariableComplexContent _complex = new BoundVariableComplexContent();
    private final static Name MY_DADS_NAME = new Name("BoundVariables");
}

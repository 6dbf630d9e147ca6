/*
 * Abstract complex content with exactly two children: a base node at index 0 and a choices node at
 * index 1. Concrete-choice lookups, by name or by config file, are delegated to the mapping-view
 * complex content of the choices node. The constructor asserts that this content is a
 * ConcreteModel, which the casts in both lookups depend on.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigFile;

public abstract class BasePlusChoicesConcreteModel extends VirtualComplexContentAdapter implements ConcreteModel
{
    // delegates to the concrete choices of the second child and merges that child into the result.
    public DomChildOrAttribute getConcreteChoice(String name)
    {
        // The cast relies on the assertion made in the constructor; the content is fetched again
        // on each call instead of being cached.
        ConcreteModel concreteChoices = (ConcreteModel)_secondChild.dgetComplexContent(DadNode.MAPPING_VIEW_TREE);
        DomChildOrAttribute dc = concreteChoices.getConcreteChoice(name);
        if (dc != null)
        {
            // The choices node is merged into the found child; when no choice matches, null is
            // returned unchanged.
            DadNodeUtils.merge(dc, _secondChild);
        }
        return dc;
    }

    // delegates to the concrete choices of the second child and merges that child into the result.
    public DomChildOrAttribute getConcreteChoice(ConfigFile override)
    {
        ConcreteModel concreteChoices = (ConcreteModel)_secondChild.dgetComplexContent(DadNode.MAPPING_VIEW_TREE);
        DomChildOrAttribute dc = concreteChoices.getConcreteChoice(override);
        if (dc != null)
        {
            DadNodeUtils.merge(dc, _secondChild);
        }
        return dc;
    }

    public int dgetChildCount()
    {
        return 2;
    }

    /**
     * Children are compared by identity, so an equal but distinct node gives -1.
     */
    public int dgetIndexOfChild(Object aChild)
    {
        if (_firstChild == aChild)
        {
            return 0;
        }
        else if (_secondChild == aChild)
        {
            return 1;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Any index other than 0 or 1 yields null rather than an exception.
     */
    public DadNode dgetChild(int index)
    {
        if (index == 0)
        {
            return _firstChild;
        }
        else if (index == 1)
        {
            return _secondChild;
        }
        else
        {
            return null;
        }
    }

    /**
     * The base child is checked first, so if both children carry the name, the base wins.
     */
    public DadNode dgetChildOfName(String name)
    {
        if (_firstChild.getName().strequals(name))
        {
            return _firstChild;
        }
        else if (_secondChild.getName().strequals(name))
        {
            return _secondChild;
        }
        else
        {
            return null;
        }
    }

    public int rgetChildIndexForName(String name)
    {
        if (_firstChild.getName().strequals(name))
        {
            return 0;
        }
        else if (_secondChild.getName().strequals(name))
        {
            return 1;
        }
        else
        {
            return -1;
        }
    }
    // package scoped constructor.
    BasePlusChoicesConcreteModel(DadNode base, ViewOnlyDadNode choices)
    {
        _firstChild = base;
        _secondChild = choices;
		assert choices.dgetComplexContent(DadNode.MAPPING_VIEW_TREE) instanceof ConcreteModel;
    }

    DadNode _firstChild;
    DadNode _secondChild;
}

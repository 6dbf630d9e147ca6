/*
 * Presents the children of a restricted complex type as an ordered list of ChildRestrictionShadow
 * objects owned by one NamedType. Its compositor comes from one of two mutually exclusive sources
 * set after construction: an underlying content, found by walking down any chain of restrictions,
 * or, for an XSD restriction, a ComplexContentType. Edits are accepted only in the XSD case and
 * are forwarded to that content after a shadow index is mapped to the content's own index.
 * convergeToBase repeatedly applies shadows' allow or converge actions until none apply or the
 * owner no longer holds this object.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.dad.simpletypes.Compositor;

import java.util.ArrayList;

public class ComplexContentRestriction implements ComplexContentInterface
{
    // A ComplexTypeRestriction, a ComplexTypeXsdRestriction or a ChildRestrictionShadow
    Object _immediateOwner = null;
    // Always a cType
    NamedType _ultimateOwner = null;
    // shadows  (normally) inserted into tree in _immediateOwner, but deletions
    // are not hidden there, only here in _children (except that the existance of
    // the underlying control determines whether insertions are hidden).
    private ArrayList _children = new ArrayList();
    // We may have either an underlying ComplexContentType or a ComplexContentRestriction
    private ComplexContentInterface _underlyingComplex = null;
    // Set instead of _underlyingComplex for an XSD restriction
    private ComplexContentType _cctForXsdRestriction = null;
    /**
     * Copied from the underlying or XSD content when either is set, otherwise set directly;
     * rgetCompositorType needs it to be non-null.
     */
    private Compositor _compositor = null;

    /**
     * Walks down through restrictions until it reaches a non-restriction or a restriction with no
     * underlying. E.g. A over B over a plain content ends at that content, while A over B with
     * nothing under B ends at B. It then clears the XSD content so only one source is active.
     */
    void setUnderlying(ComplexContentInterface underlyingComplex)
    {
        _underlyingComplex = underlyingComplex;
        // drill down until the ultimate underlying is found
        while (_underlyingComplex instanceof ComplexContentRestriction)
        {
            ComplexContentRestriction ccr = (ComplexContentRestriction) _underlyingComplex;
            if (ccr._underlyingComplex == null)
                break;
            _underlyingComplex = ccr._underlyingComplex;
        }
        _compositor = _underlyingComplex.dgetCompositor();
        _cctForXsdRestriction = null;
    }

    ComplexContentInterface getUnderlying()
    {
        return _underlyingComplex;
    }

    /**
     * Only valid while neither source is set, as the assertion checks when assertions are enabled.
     */
    void setCompositor(Compositor compositor)
    {
        assert (_underlyingComplex == null && _cctForXsdRestriction == null);
        _compositor = compositor;
    }

    /**
     * Switches to the XSD source and clears the underlying one; this is what makes the edit
     * methods usable.
     */
    void setCCTForXsd(ComplexContentType cct)
    {
        _underlyingComplex = null;
        _cctForXsdRestriction = cct;
        _compositor = _cctForXsdRestriction.dgetCompositor();
    }

    /**
     * Takes the immediate owner from the NamedType's current choice, which must be one of the two
     * restriction kinds.
     */
    ComplexContentRestriction(NamedType nt)
    {
        Object o = nt.getCurrentChoice();
        if (!(o instanceof ComplexTypeRestriction) && !(o instanceof ComplexTypeXsdRestriction))
            throw new IllegalArgumentException("NamedType must have ComplexTypeRestriction or ComplexTypeXsdRestriction");
        _ultimateOwner = nt;
        _immediateOwner = o;
    }

    /**
     * The owner is a shadow inside the NamedType's structure; no check is made on the choice here.
     */
    ComplexContentRestriction(NamedType nt, ChildRestrictionShadow crs)
    {
        _ultimateOwner = nt;
        _immediateOwner = crs;
    }

    /**
     * A config object owner is its own definer; a shadow owner reports its root object.
     */
    public ConfigObject getDefiningConfigObject()
    {
        if (_immediateOwner instanceof ConfigObject)
            return (ConfigObject) _immediateOwner;
        if (_immediateOwner instanceof ChildRestrictionShadow)
            return ((ChildRestrictionShadow) _immediateOwner).getRootObject();
        throw new IllegalStateException("Defining ConfigObject could not be determined");
    }

    public Compositor dgetCompositor()
    {
        return _compositor;
    }

    public int dgetChildCount()
    {
        return _children.size();
    }

    public int dgetIndexOfChild(Object aChild)
    {
        return _children.indexOf(aChild);
    }

    public ChildRestrictionShadow getChild(int index)
    {
        return (ChildRestrictionShadow) _children.get(index);
    }

    public void clear()
    {
        _children.clear();
    }

    public DadNode dgetChild(int index)
    {
        return (DadNode) _children.get(index);
    }

    public DadNode dgetChildOfName(String childName)
    {
        int size = _children.size();
        for (int i = 0; i < size; i++)
        {
            DadNode cr = (DadNode) _children.get(i);
            if (cr.getName().strequals(childName))
                return cr;
        }
        return null;
    }

    /**
     * The index is ignored: insertion is allowed exactly when an XSD content is set.
     */
    public boolean canInsert(int index)
    {
        return getCCTForXsd() != null;
    }

    public boolean canAppend()
    {
        return getCCTForXsd() != null;
    }

    public boolean canDelete(int index)
    {
        return getExactIndexInCCTForXsd(index) != -1;
    }

    ComplexContentType getCCTForXsd()
    {
        return _cctForXsdRestriction;
    }

    /**
     * Maps the shadow at index to its delegate's position in the XSD content. It returns -1 when
     * there is no XSD content, the index is out of range, or the delegate is not there. Every
     * shadow here must be an XsdShadow.
     */
    int getExactIndexInCCTForXsd(int index)
    {
        ComplexContentType cct = getCCTForXsd();
        if (cct == null)
            return -1;
        try
        {
            ChildRestrictionShadow crs = getChild(index);
            if (!(crs instanceof XsdShadow))
                throw new IllegalStateException("Expecting XsdShadows below cctForXsdRestriction");
            return cct.dgetIndexOfChild(((XsdShadow) crs).getDelegate());
        }
        catch (IndexOutOfBoundsException e)
        {
            return -1;
        }
    }

    /**
     * Finds where an insertion before shadow index should land in the XSD content. It scans
     * backwards for the nearest earlier shadow whose delegate is present and returns the slot
     * after it, or 0 if there is none. E.g. index 3, with shadow 2 absent and shadow 1 at content
     * position 4, gives 5. The index may equal the child count, which appends.
     */
    int getClosestIndexInCCTForXsd(int index)
    {
        if (index < 0 || index > dgetChildCount())
            return -1;

        ComplexContentType cct = getCCTForXsd();
        if (cct == null)
            return -1;

        while (index > 0)
        {
            index--;
            ChildRestrictionShadow crs = getChild(index);
            if (!(crs instanceof XsdShadow))
                throw new IllegalStateException("Expecting XsdShadows below cctForXsdRestriction");
            int corresponding = cct.dgetIndexOfChild(((XsdShadow) crs).getDelegate());
            if (corresponding != -1)
                return corresponding + 1;
        }
        return 0;
    }

    public void addChild(ChildType child, ConfigUpdater originator)
    {
        ComplexContentType cct = getCCTForXsd();
        if (cct == null)
            throw new UnsupportedOperationException("Cannot add child to a restriction");
        cct.addChild(child, originator);
    }

    public void addChild(int index, ChildType child, ConfigUpdater originator)
    {
        ComplexContentType cct = getCCTForXsd();
        if (cct == null)
            throw new UnsupportedOperationException("Cannot add child to a restriction");
        // NOTE: closest index!
        index = getClosestIndexInCCTForXsd(index);
        cct.addChild(index, child, originator);
    }

    public void removeChild(int index, ConfigUpdater originator)
    {
        ComplexContentType cct = getCCTForXsd();
        if (cct == null)
            throw new UnsupportedOperationException("Cannot remove a child from a restriction");
        // NOTE: exact index!
        index = getExactIndexInCCTForXsd(index);
        cct.removeChild(index, originator);
    }

    /**
     * With an underlying content, the name is resolved there; otherwise the method searches its
     * own shadows from the end, so when names are duplicated the last one wins.
     */
    public int rgetChildIndexForName(String name)
    {
        if (_underlyingComplex != null)
            return _underlyingComplex.rgetChildIndexForName(name);

        for (int i = _children.size() - 1; i >= 0; i--)
        {
            DadNode cr = (DadNode) _children.get(i);
            if (cr.getName().strequals(name))
                return i;
        }
        return -1;
    }

    public int rgetCompositorType()
    {
        return _compositor.asInt();
    }

    void addShadow(ChildRestrictionShadow csr)
    {
        verifyOwnership(csr);
        _children.add(csr);
    }

    void addShadow(ChildRestrictionShadow csr, int index)
    {
        verifyOwnership(csr);
        _children.add(index, csr);
    }

    /**
     * An identity check: a shadow can join only the structure of the same NamedType instance it
     * belongs to. The message names both types and their files.
     */
    private void verifyOwnership(ChildRestrictionShadow csr)
    {
        if (_ultimateOwner != csr.getNamedType())
            throw new IllegalArgumentException("Cannot add ChildRestrictionShadow "
                + " from " + ComponentDefinition.getDadNode(csr.getNamedType()).getName() + " in file " + csr.getRootObject().getName()
                + " to complex structure for " + ComponentDefinition.getDadNode(_ultimateOwner).getName() + " in file "
                + _ultimateOwner.getRootObject().getName());
    }

    void removeShadow(int index)
    {
        _children.remove(index);
    }

    void removeAll()
    {
        _children.clear();
    }

    /**
     * A DadNode owner is used directly; a ConfigObject owner is mapped to its DadNode.
     */
    DadNode getParentDadNode()
    {
        DadNode parent;
        if (_immediateOwner instanceof DadNode)
            parent = (DadNode) _immediateOwner;
        else if (_immediateOwner instanceof ConfigObject)
            parent = ComponentDefinition.getDadNode((ConfigObject) _immediateOwner);
        else
            throw new IllegalStateException("Parent DadNode could not be determined");
        return parent;
    }

    /**
     * After an action the child list may have changed, so the scan restarts from index 0. If the
     * same shadow is picked twice in a row the method stops, so a shadow whose action changes
     * nothing can't loop forever. For each shadow, allow is tried before converge.
     */
    void convergeToBase(ConfigUpdater originator)
    {
        ChildRestrictionShadow lastShadow = null;

        // Each removal action could change NS2 _in situ_, and as a result the number of children could shrink
        // As soon as that happens, we may have converged to base, but we also cannot count on the
        // order of children never changing (subsequent to children have been inserted).
        // Safest action is start over after an action and see if there are any more left to be done.
        while (stillInPlay())
        {
            int count = dgetChildCount();
            boolean acted = false;
            for (int i = 0; i < count; i++)
            {
                ChildRestrictionShadow shadow = (ChildRestrictionShadow) dgetChild(i);
                if (shadow.enableAllowAction())
                {
                    if (lastShadow == shadow)
                        return;
                    lastShadow = shadow;
                    shadow.doAllowAction(originator);
                    acted = true;
                    // start over since the count of children just changed (probably)
                    break;
                }
                else if (shadow.enableConvergeAction())
                {
                    if (lastShadow == shadow)
                        return;
                    lastShadow = shadow;
                    shadow.doConvergeAction(originator);
                    acted = true;
                    // start over since the count of children just changed
                    break;
                }
            }
            // nothing left to do
            if (!acted)
                return;
        }
    }

    /**
     * True while the owner still holds this object as either its normal or its prohibited-hiding
     * complex content; once an action makes the owner replace it, convergence ends. An owner of
     * any other kind throws.
     */
    private boolean stillInPlay()
    {
        if (_immediateOwner instanceof ComplexTypeXsdRestriction)
        {
            ComplexTypeXsdRestriction xsdr = (ComplexTypeXsdRestriction) _immediateOwner;
            return this == xsdr.d_complex || this == xsdr.d_complexHideProhibited;
        }

        if (_immediateOwner instanceof ComplexTypeRestriction)
        {
            ComplexTypeRestriction ctr = (ComplexTypeRestriction) _immediateOwner;
            return this == ctr.dgetComplexContent(false) || this == ctr.dgetComplexContent(true);
        }

        if (_immediateOwner instanceof ChildRestrictionShadow)
        {
            ChildRestrictionShadow shadow = (ChildRestrictionShadow) _immediateOwner;
            return this == shadow._complex || this == shadow._complexHidingProhibited;
        }

        throw new IllegalStateException();
    }
}

/*
 * Keeps an index from each ID string to the leaves that declare it (flagged _containsID) and to
 * the leaves that refer to it (flagged _containsIDREF). It uses that index to attach or clear
 * DuplicateIDException and UnknownIDREFException on those leaves. Added and removed nodes enter
 * through the MomNode overloads, which walk non-leaves with the inner recursion classes and pass
 * each flagged leaf to the leaf-level overloads. A value change is an old-value removal followed
 * by a new-value insertion. Incremental exception updates happen only once the root reports
 * _structureValidityIsEstablished, while computeExceptions rebuilds every exception from the maps
 * in one pass.
 */
package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.util.LazyList;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks IDs and IDREFs across a tree of XML data, assisting the control of duplicate xs:ID / xs:IDREF problem exceptions.
 * An instance of this will be called periodically as data is modified in a tree - in practice, only when a node is added, 
 * removed or has its value changed.
 */
class IDReconciler
{
  /**
   * Keyed by ID value; each value is either a single ID leaf or a LazyList of leaves sharing that
   * ID, so a size above one means the ID is duplicated.
   */
  private HashMap<String,Object> _idToRefereeMap = new HashMap<String,Object>();
  /**
   * Same shape for IDREF leaves, keyed by the ID they point at; a key here may have no entry in
   * the referee map, which is what makes its referrers unknown.
   */
  private HashMap<String,Object> _idToReferrerMap = new HashMap<String,Object>();
  /**
   * Consulted only for _structureValidityIsEstablished, which gates every incremental exception
   * change below.
   */
  private MomRoot _momRoot;
  private AddedNodeRecursion _adder;
  private RemovedNodeRecursion _remover;
  //
  IDReconciler(MomRoot momRoot)
    {
      _momRoot = momRoot;
    }

  /**
   * Recomputes the duplicate ID and unknown IDREF exceptions for every node held in the maps
   */
  void computeExceptions()
    {
      // Every referee first loses its RevealStructureExceptions category and then, when its key is
      // shared, gains a duplicate exception; e.g. two leaves holding "x" each get
      // DuplicateIDException("x").
      for (Map.Entry<String,Object> e : _idToRefereeMap.entrySet())
        {
          Object referees = e.getValue();
          int size = LazyList.size(referees);
          for (int i=0; i < size; i++)
            {
              SimpleNode sn = (SimpleNode)LazyList.get(referees, i);
              sn.removeExceptions(StructureException.RevealStructureExceptions);
              if (size > 1)
                {
                  sn.addException(new DuplicateIDException(e.getKey()));
                }
            }
        }
      for (Map.Entry<String,Object> e : _idToReferrerMap.entrySet())
        {
          String id = e.getKey();
          // A key absent from the referee map counts as zero referees, so every referrer under it
          // is marked unknown.
          boolean unknown = LazyList.size(_idToRefereeMap.get(id)) < 1;
          Object referrers = e.getValue(); // the actual structure used is not important
          int size = LazyList.size(referrers);
          for (int i=0; i < size; i++)
            {
              SimpleNode sn = (SimpleNode)LazyList.get(referrers, i);
              sn.removeExceptions(StructureException.RevealStructureExceptions);
              if (unknown)
                sn.addException(new UnknownIDREFException(id));
            }
        }
    }

  /**
   * Called for leaves only
   */
  void adjustForNewValue(SimpleNode leaf, String newId)
    {
      if (newId == null) return;
      //
      if (leaf._containsID)
        {
          // Returns every leaf now holding newId, this leaf included, so its size is at least one.
          Object referees = insertIntoMap(leaf, _idToRefereeMap, newId);
          if (_momRoot._structureValidityIsEstablished)
            {
              leaf.removeExceptions(StructureException.RevealStructureExceptions);
              int size = LazyList.size(referees);
              // With a duplicate, every holder is cleared then re-marked; e.g. A holds "a" and B
              // is set to "a", so the entry becomes [A,B] and both get DuplicateIDException("a").
              if (size > 1)
                {
                  for (int i=0; i < size; i++)
                    {
                      SimpleNode sn = (SimpleNode)LazyList.get(referees, i);
                      //
                      sn.removeExceptions(StructureException.RevealStructureExceptions);
                      sn.addException(new DuplicateIDException(newId));
                    }
                }
              // The ID now resolves, so referrers pointing at it lose any unknown-reference
              // exception they carried.
              if (size > 0)
                {
                  Object referrers = _idToReferrerMap.get(newId);
                  int rsize = LazyList.size(referrers);
                  for (int i=0; i < rsize; i++)
                    {
                      SimpleNode sn = (SimpleNode)LazyList.get(referrers, i);
                      //
                      sn.removeExceptions(StructureException.RevealStructureExceptions);
                    }
                }
            }
        }
      else if (leaf._containsIDREF)
        {
          insertIntoMap(leaf, _idToReferrerMap, newId);
          if (_momRoot._structureValidityIsEstablished)
            {
              leaf.removeExceptions(StructureException.RevealStructureExceptions);
              // Only the referee map decides the exception; other referrers of the same ID are not
              // consulted.
              if (LazyList.size(_idToRefereeMap.get(newId)) < 1)
                {
                  leaf.addException(new UnknownIDREFException(newId));
                }
            }
        }
    }

  /**
   * Called when a MomNode has been added; non-leaf nodes are recursed
   */
  void adjustForNewValue(MomNode newNode)
    {
      if (newNode instanceof SimpleNode)
        {
          SimpleNode sn = (SimpleNode)newNode;
          // A leaf is indexed by its current string value.
          adjustForNewValue(sn, sn.getStringValue());
        }
      else
        {
          // Non-leaf nodes are walked so that each flagged leaf beneath them is indexed.
          getAdder().recurse(newNode);
        }
    }

  /**
   * Called for leaves only
   */
  void adjustForOldValue(SimpleNode leaf, String oldId)
    {
      if (oldId == null) return;
      //
      if (leaf._containsID)
        {
          // Holds the leaves still using oldId once this leaf is taken out, or null when none
          // remain.
          Object remaining = removeFromMap(leaf, _idToRefereeMap, oldId);
          if (_momRoot._structureValidityIsEstablished)
            { // These actions only make sense if we have a fully validated tree
              leaf.removeExceptions(StructureException.RevealStructureExceptions);
              int remainingIDCount = LazyList.size(remaining);
              // E.g. [A,B] share "a" and B changes: only A remains, and its duplicate exception is
              // dropped.
              if (remainingIDCount == 1)
                { // It suddenly becomes unique; its exception no longer applies
                  SimpleNode sn = (SimpleNode)LazyList.get(remaining, 0);
                  sn.removeExceptions(StructureException.RevealStructureExceptions);
                }
              // The last holder has gone, so every IDREF naming oldId now dangles.
              if (remainingIDCount == 0)
                { // Suddenly there's no mapping from this id; all existing references now have an exception
                  Object referrers = _idToReferrerMap.get(oldId);
                  int rsize = LazyList.size(referrers);
                  for (int i=0; i < rsize; i++)
                    {
                      SimpleNode sn = (SimpleNode)LazyList.get(referrers, i); 
                      sn.addException(new UnknownIDREFException(oldId)); 
                    }
                }
            }
        }
      else if (leaf._containsIDREF)
        {
          removeFromMap(leaf, _idToReferrerMap, oldId);
          if (_momRoot._structureValidityIsEstablished)
            { // These actions only make sense if we have a fully validated tree
              leaf.removeExceptions(StructureException.RevealStructureExceptions);
            }
        }
    }

  /**
   * Called when a MomNode has been removed; non-leaf nodes are recursed
   */
  void adjustForOldValue(MomNode oldNode)
    {
      if (oldNode instanceof SimpleNode)
        {
          SimpleNode sn = (SimpleNode)oldNode;
          adjustForOldValue(sn, sn.getStringValue());
        }
      else
        {
          getRemover().recurse(oldNode);
        }
    }

  /**
   * Called for leaves only
   */
  void adjustForChangeInValue(SimpleNode leaf, String oldValue, String newValue)
    {
      // Removal runs first so the new value sees counts without this leaf; in the reverse order an
      // unchanged value would be inserted and then removed, leaving the leaf unindexed.
      adjustForOldValue(leaf, oldValue);
      adjustForNewValue(leaf, newValue);
    }

  ComplexNode getElementWithID(String id)
    {
      // With duplicates, the first leaf in the entry is used.
      SimpleNode sn = (SimpleNode)LazyList.get(_idToRefereeMap.get(id), 0);
      if (sn != null)
        {
          ComplexNode parent = sn.getParent();
          // Climbs to the nearest ComplexNode whose _tse is ELEMENT; null results when there is no
          // referee or no such ancestor.
          while (parent != null && parent._tse != SchemaEquivalent.ELEMENT)
            {
              parent = parent.getParent();
            }
          return parent;
        }
      else
        {
          return null;
        }
    }

  private Object insertIntoMap(SimpleNode leaf, HashMap<String,Object> map, String id)
    {
      // put returns the previous value; when there was none or it was this same leaf, the leaf
      // alone stays as the value.
      Object existing = map.put(id, leaf);
      if (existing == null || existing == leaf) 
        {
          return leaf;	
        }
      else
        {
          // Otherwise the earlier value was just overwritten by the bare leaf, so it is put back
          // if the leaf is already listed, or extended with it, e.g. A becomes LazyList.add(A, B).
          for (int i=0; i < LazyList.size(existing); i++)
            {
              if (LazyList.get(existing, i) == leaf)
                {// already present
                  map.put(id, existing);
                  return existing;
                }
            }
          // not already present
          Object  combined = LazyList.add(existing, leaf);
          map.put(id, combined);
          return combined;
        }
    }

  private static Object removeFromMap(SimpleNode leaf, HashMap<String,Object> map, String id)
    {
      // When nothing was mapped or only this leaf was, the key stays removed and null is returned.
      Object existing = map.remove(id);
      if (existing == null || existing == leaf)
        {
          return null;
        }
      else
        {
          // Rebuilds the entry from every other leaf, dropping each occurrence of this one, and
          // stores it back under the same key.
          Object newLL = null;
          for (int i=0; i < LazyList.size(existing); i++)
            {
              Object other = LazyList.get(existing, i); 
              if (other != leaf)
                {
                  newLL = LazyList.add(newLL, other);
                }
            }
          map.put(id, newLL);
          return newLL;
        }
    }

  private AddedNodeRecursion getAdder()
    {
      // One recursion object is created on first use and reset before each reuse.
      if (_adder == null)
        {
          _adder = new AddedNodeRecursion();
        }
      else
        {
          _adder.reset();
        }
      return _adder;
    }

  private RemovedNodeRecursion getRemover()
    {
      if (_remover == null)
        {
          _remover = new RemovedNodeRecursion();
        }
      else
        {
          _remover.reset();
        }
      return _remover;
    }

  private class AddedNodeRecursion extends MomRecursion
    {
      @Override // MomRecursion
      public boolean preCallback(ComplexNode origin, ComplexNode branch)
        {
          // Answers true only for branches flagged as holding an ID or IDREF.
          return branch._containsID || branch._containsIDREF;
        }

      @Override // MomRecursion
      public void leafCallback(ComplexNode origin, SimpleNode leaf)
        {
          if (leaf._containsID || leaf._containsIDREF)
            {
              // Feeds each flagged leaf's current string value to the leaf-level insertion.
              IDReconciler.this.adjustForNewValue(leaf, leaf.getStringValue());
            }
        }
    }

  private class RemovedNodeRecursion extends MomRecursion
    {
      @Override // MomRecursion
      public boolean preCallback(ComplexNode origin, ComplexNode branch)
        {
          return branch._containsID || branch._containsIDREF;
        }

      @Override // MomRecursion
      public void leafCallback(ComplexNode origin, SimpleNode leaf)
        {
          if (leaf._containsID || leaf._containsIDREF)
            {
              // Mirror of the adder: each flagged leaf's current value is taken out of the index.
              IDReconciler.this.adjustForOldValue(leaf, leaf.getStringValue());
            }
        }
    }
}

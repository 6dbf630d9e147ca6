package com.zenvavio.database.dbmetamodel;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Class providing a {@link javax.swing.tree.TreeModel} on a {@link DbmDatabase} tree
 * 
 */
public class DbmTreeModel implements TreeModel {

   /**
    *  The root of the tree
    */
   private DbmDatabase _dbm;

   /**
    * Class constructor
    * 
    * @param dbm the root of the tree
    * 
    */
   public DbmTreeModel(final DbmDatabase dbm) {
      _dbm = dbm;
   }

   @Override // from TreeModel
   public Object getRoot() {
      return _dbm;
   }

   @Override // from TreeModel
   public Object getChild(final Object parent, final int index) {
      // The parent must be a DbmNode; any other object makes this cast throw ClassCastException.
      return ((DbmNode) parent).getChild(index);
   }

   @Override // from TreeModel
   public int getChildCount(final Object parent) {
      return ((DbmNode) parent).getChildCount();
   }

   @Override // from TreeModel
   public boolean isLeaf(final Object node) {
      // Leaf status depends only on the node type, not on the child count. A node of another type
      // with no children is still shown as expandable.
      return node instanceof DbmColumn || node instanceof DbmStoredProcedure;
   }

   @Override // from TreeModel
   public int getIndexOfChild(final Object parent, final Object child) {
      return ((DbmNode) parent).getIndexOfChild((DbmNode) child);
   }

   /**
    * Listeners are not stored, so views are never told about changes; the tree is treated as fixed
    * once built.
    */
   @Override // from TreeModel
   public void addTreeModelListener(final TreeModelListener l) {
	// Do nothing
   }

   @Override // from TreeModel
   public void removeTreeModelListener(final TreeModelListener l) {
	// Do nothing
   }

   @Override // from TreeModel
   public void valueForPathChanged(final TreePath path, final Object newValue) {
	// Do nothing
   }
}

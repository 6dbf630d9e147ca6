package com.zenvavio.database.dbmetamodel;

/**
 * Class used to dump a DbmTreeModel in a String
 * 
 */
public class DumpModel {

   /**
    * The TreeModel to dump
    */
   private DbmTreeModel _treeModel;

   /**
    * Indentation
    */
   private String _indentation = "";

   /**
    * Private constructor used internally
    * 
    * @param dbm the DbmDatabase to dump
    */
   private DumpModel(final DbmDatabase dbm) {
      _treeModel   = new DbmTreeModel(dbm);
      _indentation = "";
   }

   /**
    * Returns the TreeModel of this dumper
    * 
    * @return the TreeModel of this dumper
    */
   public DbmTreeModel getTreeModel() {
      return _treeModel;
   }

   /**
    * Returns a String with the dump of the DbmDatabase passed as parameter
    * 
    * @param dbm the DbmDatabase to dump
    * 
    * @return a String with the dump of the DbmDatabase passed as parameter
    */
   public static String dumpModel(final DbmDatabase dbm) {
      final DumpModel dumper = new DumpModel(dbm);
      return dumper.dump(dumper.getTreeModel().getRoot());
   }

   /**
    * Returns a String with the dump of the tree object passed as parameter.
    * This method is called recursively on {@link DbmNode} objects.
    * 
    * @param o the tree object to dump
    * 
    * @return a String with the dump of the tree object passed as parameter
    */
   private String dump(final Object o) {
      final StringBuilder sb = new StringBuilder();

      // The root database writes no line of its own, so its direct children are dumped with two
      // spaces of indentation.
      if (!(o instanceof DbmDatabase)) {
         if (o instanceof DbmNode) {
            final DbmNode dbmn = (DbmNode)o;
            String className = o.getClass().getName();
            // Keeps only the simple class name, e.g. "pkg.sub.Foo" becomes "Foo".
            className = className.substring(className.lastIndexOf('.') + 1);
            sb.append(_indentation).append(className).append(" :: ").append(dbmn.getName()).append(" (").append(dbmn.getFullName()).append(")\n");

         } else {
            sb.append("unexpected object: ").append(o);
         }
      }
      if (!_treeModel.isLeaf(o)) {
         // The indentation is shared state across the recursion. Each level adds two spaces and
         // must remove exactly two after its children, so one dumper cannot be used by two dumps
         // at once.
         _indentation = _indentation + "  ";
         // The child count is read again on every pass through the loop.
         for (int i = 0; i < _treeModel.getChildCount(o); i++) {
            sb.append(dump(_treeModel.getChild(o, i)));
         }
         _indentation = _indentation.substring(0, _indentation.length() - 2);
      }
      return sb.toString();
   }
}

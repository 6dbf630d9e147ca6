/*
 * Outermost group of a project that holds the project and can drop empty auto-deletable groups.
 * Pruning runs in two passes. A first walk collects every auto-deletable branch with no leaf
 * anywhere below it. Then each collected group has its sub-branches finished and emptied after
 * their children, and is itself finished, emptied and removed from this group.
 */
package com.zenvavio.transformer.configfiles.configfilegroups;

import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.NestedMapElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A group for a Project. The outermost group.  
 */
public class ProjectGroup extends ConfigFileGroup
{
 
   /**
    * The project given at construction, returned unchanged by getProject.
    */
   private Project _project;
   
   public ProjectGroup(ConfigFileGroupDefinition definition, Project project)
   {
      super(definition);
      _project = project;
      // Turning auto-delete off here means prune never collects the root.
      setShouldAutoDelete(false);
   }

   public Project getProject()
   {
      return _project;
   }

   public void prune()
   {
      GroupsToBeRemovedRecursion gr = new GroupsToBeRemovedRecursion();
      recurse(gr);
      List removeGroups = gr.groupsToBeRemoved();
      Iterator itr = removeGroups.iterator();
      while (itr.hasNext())
      {
         ConfigFileGroup group = (ConfigFileGroup)itr.next();
         // The callback runs after the children, so inner branches are cleared before their
         // parents. A leaf here throws, since the first pass collected only leafless groups.
         group.recurse(new Recursion()
         {
            public void branchPostCallback(NestedMap origin, NestedMap branch)
            {
               ((ConfigFileGroup)branch).finished();
               branch.removeAll();
            }
            
            public void leafCallback(NestedMap origin, NestedMapElement value)
            {
               throw new IllegalStateException("prune encountered leaf node " + origin.getFullName() + " " + value.getRelativeName());
            }
         });
         group.finished();
         group.removeAll();
         remove(group);
      }
   }
   
   private class GroupsToBeRemovedRecursion extends Recursion
   {
      private List<NestedMap> _groups = new ArrayList<NestedMap>();
      
      public boolean branchPreCallback(NestedMap origin,
            NestedMap branch)
      {
         if (branch.shouldAutoDelete())
         {
            CheckForFilesRecursion cffr = new CheckForFilesRecursion();
            branch.recurse(cffr);
            if (!cffr.hasFiles())
            {
               _groups.add(branch);
               // A collected branch returns false, while other branches return true so the walk
               // goes on into them.
               return false;
            }
         }
         return true;
      }
      
      public List groupsToBeRemoved()
      {
         return _groups;
      }
      
   }
   
   /**
    * Sets the flag on any leaf; the walk does not stop early.
    */
   private class CheckForFilesRecursion extends Recursion
   {
      private boolean _hasFiles = false;
      
      public void leafCallback(NestedMap origin, NestedMapElement value)
      {
         _hasFiles = true;
      }
      
      public boolean hasFiles()
      {
         return _hasFiles;
      }
   }
   
}

package com.zenvavio.transformer.util;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionStep;
import com.zenvavio.transformer.dad.ActionSteps;
import com.zenvavio.transformer.dad.ConditionalActionSteps;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.IfAction;
import com.zenvavio.transformer.dad.InputOutputDefinition;
import com.zenvavio.transformer.dad.NamedActionSet;
import com.zenvavio.transformer.dad.PathNodeSpec;
import com.zenvavio.transformer.dad.simpletypes.NodeSpecType;
import com.zenvavio.transformer.dad.simpletypes.Path;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Comparators
{
	private Comparators()
	{
	}

	/**
	 * Ignores case first and falls back to exact case only when strings are otherwise equal, so
	 * "abc" sorts before "Abd" but "ABC" and "abc" still differ. Differences are returned as raw
	 * char distances, not just -1/0/1.
	 */
	private static class CaseSensitiveComparator implements Comparator<String>
	{
		public int compare(String m, String n)
		{
			int len1 = m.length(), len2 = n.length();
			int i1 = 0, i2 = 0;
			char c1, c2;
			for (; i1 < len1 && i2 < len2; i1++, i2++)
			{
				c1 = Character.toLowerCase(m.charAt(i1));
				c2 = Character.toLowerCase(n.charAt(i2));
				if (c1 != c2)
				{
					return (int) c1 - (int) c2;
				}
			}
			// A shorter string that is a case-insensitive prefix of the other sorts first, e.g.
			// "ab" vs "abc" gives -1.
			int c0 = len1 - len2;
			if (c0 != 0)
			{
				return c0;
			}
			// lengths same, so check for letter-case differences
			i2 = 0;
			for (i1 = 0; i1 < len1 && i2 < len2; i1++, i2++)
			{
				c1 = m.charAt(i1);
				c2 = n.charAt(i2);
				if (c1 != c2)
				{
					return (int) c1 - (int) c2;
				}
			}
			// Here c0 is always 0, because the strings are identical character for character.
			return c0;
		}
	}

	public static final Comparator<String> CASE_SENSITIVE = new CaseSensitiveComparator();

	/**
	 * Orders config files by the position of each file and its groups within the shared group
	 * tree. The ancestor lists and depth are instance fields, so one instance must not run two
	 * comparisons at once; the shared PROJECT_ORDER constant is not thread-safe.
	 */
	private static class ProjectOrderComparator implements Comparator<ConfigFile>
	{
		private List<NestedMap> _ancestors1;
		private List<NestedMap> _ancestors2;
		private int _depth;

		public int compare(ConfigFile cf1, ConfigFile cf2)
		{
			if (cf1 == cf2)
				return 0;
			ConfigFileGroup cfg1 = (ConfigFileGroup) cf1.getParent();
			// A file without a parent group sorts before any file that has one; two files without
			// a parent compare as equal.
			if (cfg1 == null)
				return cf2.getParent() == null ? 0 : -1;
			_ancestors1 = cfg1.getAncestorsAndSelfAsList();
			ConfigFileGroup cfg2 = (ConfigFileGroup) cf2.getParent();
			if (cfg2 == null)
				return 1;
			_ancestors2 = cfg2.getAncestorsAndSelfAsList();
			_depth = 0;
			// Both ancestor lists are assumed to start at the same root map, so the walk starts
			// from the first list's root.
			return examineAncestry(_ancestors1.get(0), cf1, cf2);
		}

		/**
		 * Scans one level in child order until it meets the branch taken by either file. If both
		 * take the same branch it goes one level deeper; otherwise the branch met first decides
		 * the order. Past the end of an ancestor list, the file itself stands in for the next
		 * element.
		 */
		private int examineAncestry(NestedMap level, ConfigFile cf1, ConfigFile cf2)
		{
			_depth++;
			for (int i = 0;; i++)
			{
				if (i == level.size())
				{
					// Neither branch was found at this level, so the two ancestries do not share
					// this tree.
					throw new IllegalStateException("Unable to examine ancestry");
				}
				NestedMapElement element = level.get(i);
				NestedMapElement e1 = _depth == _ancestors1.size() ? cf1 : _ancestors1.get(_depth);
				NestedMapElement e2 = _depth == _ancestors2.size() ? cf2 : _ancestors2.get(_depth);
				if (element == e1)
				{
					if (element == e2)
					{
						return examineAncestry((NestedMap) element, cf1, cf2);
					}
					else
					{
						return -1;
					}
				}
				else if (element == e2)
				{
					return 1;
				}
			}
		}
	}

	public static final Comparator<ConfigFile> PROJECT_ORDER = new ProjectOrderComparator();

	/**
	 * Orders path node specs first by project order of their config files, then by where they sit
	 * in the action step hierarchy, including IF branch order.
	 */
	private static class PathNodeSpecComparator implements Comparator<PathNodeSpec>
	{
		public int compare(PathNodeSpec pns1, PathNodeSpec pns2)
		{
			NamedActionSet nas = (NamedActionSet) pns1.getRootObject();
			ConfigFile cf1 = nas.getConfigFile();
			nas = (NamedActionSet) pns2.getRootObject();
			ConfigFile cf2 = nas.getConfigFile();
			int result = PROJECT_ORDER.compare(cf1, cf2);
			if (result != 0)
			{
				return result;
			}
			// Each list holds pairs ordered top-down, an ActionSteps container followed by its
			// step, with null meaning "no step at this level".
			List alCont1 = buildHierarchy(pns1);
			List alCont2 = buildHierarchy(pns2);
			int arraySize1 = alCont1.size();
			int arraySize2 = alCont2.size();
			// logically there should be an even number of entries in each list; if not, an error exists
			// in here

			// walk both hierarchies from the top as long as the ActionSteps lists are the same
			ActionSteps parentSteps1;
			ActionSteps parentSteps2;
			ActionStep thisStep1 = null;
			ActionStep thisStep2 = null;
			int i = 0;
			// Only arraySize1 is tested; when the lists differ in length, the index check on the
			// second list below stops the walk before it can read past its end.
			while (i < arraySize1)
			{
				parentSteps1 = (ActionSteps) alCont1.get(i);
				parentSteps2 = (ActionSteps) alCont2.get(i);
				if (parentSteps1 == parentSteps2)
				{
					thisStep1 = (ActionStep) alCont1.get(i + 1);
					thisStep2 = (ActionStep) alCont2.get(i + 1);
					if (thisStep1 == thisStep2)
					{
						int nextIdx = i + 2;
						if (nextIdx < arraySize1)
						{
							if (nextIdx < arraySize2)
							{
								// same step in both, so go down one more level
								i += 2;
								continue;
							}
							// at end of second so it comes before first
							return 1;
						}
						if (nextIdx < arraySize2)
						{
							return -1; // at end of first so it comes before second
						}
						// same position in both hierarchies, so order by the node spec type
						int nsType = pns1.dgetNodeSpecTypeAsInt();
						int nsType2 = pns2.dgetNodeSpecTypeAsInt();
						// Node spec type 0 sorts first when both specs sit at the same position;
						// equal types compare as equal.
						if (nsType == nsType2)
						{
							return 0;
						}
						if (nsType == NodeSpecType.FROM_DATA)
						{
							return -1;
						}
						if (nsType2 == NodeSpecType.FROM_DATA)
						{
							return 1;
						}
						return nsType < nsType2 ? -1 : 1;
					}
					if (thisStep1 == null)
					{ // no STEP1, so it comes first
						return -1;
					}
					else if (thisStep2 == null)
					{ // no STEP2, so it comes first
						return 1;
					}
					// common parent and different steps, so compare the step indices
					return parentSteps1.indexOfActionStep(thisStep1) - parentSteps2.indexOfActionStep(thisStep2);
				}
				// The containers differ at the top level, so there is no common parent to compare
				// within.
				if (thisStep1 == null)
				{
					throw new IllegalStateException("No common ActionSteps parent located");
				}
				// Different containers under the same step are taken to be branches of one IF:
				// THEN first, then ELSE-IFs by index, then ELSE.
				IfAction iffy = thisStep1.getIfAction();
				if (iffy == null)
				{
					throw new IllegalStateException(
							"Got different parent ActionSteps within something other than an IF - " + thisStep1.getReportingKey()); //$NON-NLS-1$
				}
				if (parentSteps1 instanceof ConditionalActionSteps)
				{
					if (parentSteps2 instanceof ConditionalActionSteps)
					{
						// next step is to compare the two ElseIfs
						return iffy.indexOfElseIfAction((ConditionalActionSteps) parentSteps1)
								- iffy.indexOfElseIfAction((ConditionalActionSteps) parentSteps2);
					}
					else if (parentSteps2 == iffy.getThenAction())
					{
						return 1; // Elseif: come after Then
					}
					else
					{
						return -1; // Else-If: come before Else
					}
				}
				else
				{
					if (parentSteps1 == iffy.getThenAction())
					{
						// ActionSet1 is in THEN, so comes before ActionSet2 anything else
						return -1;
					}
					else
					{
						// ActionSet1 not in THEN, so comes after ActionSet2 which is in THEN
						return 1;
					}
				}
			}
			throw new IllegalStateException("Unable to complete comparison");
		}

		/**
		 * Walks up the containing objects and prepends, so the result runs root first. A step and
		 * its container go in together; a bare ActionSteps gets a null step.
		 */
		private List buildHierarchy(PathNodeSpec pns)
		{
			List al = new ArrayList();
			ConfigObject cont = pns;
			while (cont != null)
			{
				if (cont instanceof ActionSteps)
				{
					al.add(0, null); // add an empty entry, for "no step exists"
					al.add(0, cont);
				}
				else if (cont instanceof ActionStep)
				{
					al.add(0, cont);
					// Skips over the container of the step, because it has already been added as
					// the pair's first entry.
					cont = cont.getContainingObject();
					al.add(0, cont);
				}
				cont = cont.getContainingObject();
			}
			return al;
		}
	}

	public static final Comparator<PathNodeSpec> PATH_NODE_SPEC = new PathNodeSpecComparator();

	private static class PathComparator implements Comparator<Path>
	{

		/**
		 * Orders paths by their defining config object, treats mutually compatible paths as equal,
		 * and otherwise compares their string forms with position specifiers removed.
		 */
		public int compare(Path p1, Path p2)
		{
			ConfigObject co1 = getDefiningConfigObject(p1.getContextNode());
			ConfigObject co2 = getDefiningConfigObject(p2.getContextNode());
			int result = CONFIGOBJECT_ORDER.compare(co1, co2);
			if (result != 0)
				return result;
			// case 1: both Paths start from same Root object, and are mutually compatible
			if (p1.isCompatible(p2, 0, true))
			{
				return 0;
			}
			// case 2: compare Path strings using natural order
			String str1 = p1.stringifier(Path.USAGE_TYPE_SINGLE_NODE).withoutPositionSpecifiers().toString();
			String str2 = p2.stringifier(Path.USAGE_TYPE_SINGLE_NODE).withoutPositionSpecifiers().toString();
			return str1.compareTo(str2);
		}

		/**
		 * For an input/output definition, the object it refers to is used in place of the
		 * definition itself, when that referee is a config object.
		 */
		private ConfigObject getDefiningConfigObject(DadNode dn)
		{
			ConfigObject defCo = dn.getDefiningConfigObject();
			if (defCo instanceof InputOutputDefinition)
			{
				InputOutputDefinition iod = (InputOutputDefinition) defCo;
				if (iod.getDadReferee() instanceof ConfigObject)
				{
					return (ConfigObject) iod.getDadReferee();
				}
			}
			return defCo;
		}
	}

	public static final Comparator<Path> PATH_ORDER = new PathComparator();

	private static class ConfigObjectComparator implements Comparator
	{

		public int compare(Object o1, Object o2)
		{
			if (!(o1 instanceof ConfigObject) || !(o2 instanceof ConfigObject))
			{
				throw new IllegalArgumentException("ConfigObjectComparator is for ConfigObjects only");
			}
			if (o1 == o2)
				return 0;
			ConfigObject co1 = (ConfigObject) o1;
			ConfigObject co2 = (ConfigObject) o2;
			ConfigFile cf1 = co1.getRootObject().getConfigFile();
			ConfigFile cf2 = co2.getRootObject().getConfigFile();
			int result = PROJECT_ORDER.compare(cf1, cf2);
			if (result != 0)
			{
				return result;
			}

			// Ancestor arrays run from the root down to the object, so index i is the depth.
			ConfigObject[] ancestors1 = co1.getAncestorsAndSelf();
			ConfigObject[] ancestors2 = co2.getAncestorsAndSelf();
			for (int i = 0;; i++)
			{
				if (i == ancestors1.length)
				{
					if (i == ancestors2.length)
					{
						// Identical ancestry with distinct objects cannot be ordered.
						throw new IllegalStateException("Unable to complete comparison");
					}
					// so the ancestors1 list is a subset of ancestors2, and ancestor[i-1] is the common one
					return -1;
				}
				if (i == ancestors2.length)
				{
					// so the ancestors2 list is a subset of ancestors1, and ancestor[i-1] is the common one
					return 1;
				}
				if (ancestors1[i] != ancestors2[i])
				{
					// common ancestors, relevant objects are [i-1] and [i]
					assert i != 0 : "Objects are in same ConfigFile but have no common ancestor";
					assert ancestors1[i - 1] == ancestors2[i - 1];
					// The deepest common ancestor decides the order of its two differing children.
					return ancestors1[i - 1].getComparisonOrder(ancestors1[i], ancestors2[i]);
				}
				// ancestors still common, so go on to the next level
			}
		}

	}

	public static final Comparator CONFIGOBJECT_ORDER = new ConfigObjectComparator();

}

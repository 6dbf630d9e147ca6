/*
 * Path node spec naming the output location of a new repetition, with an optional position
 * specifier name serialized as an attribute. At design time it first builds a RepeatCounterDadNode
 * for the specifier, backed by the project's Integer business object type. After the children are
 * built, it checks the specifier for duplicates and rejects a scope path already used by an
 * enclosing action. At run time rgetNextRepeatValue derives the repetition number that
 * NewOutputRepetition assigns to that counter.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.ErrorReportRecursion;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.configfiles.configfilegroups.BusinessObjectTypes;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OutputScope extends PathNodeSpec
{
	private Name _outputPosnSpecifier;

	public Name getOutputPosnSpecifier()
	{
		return _outputPosnSpecifier;
	}

	public void setOutputPosnSpecifier(Name aValue,
		ConfigUpdater originator)
	{
		Name existing = getOutputPosnSpecifier();

		_outputPosnSpecifier = aValue;

		fireChangedNotification("outputPosnSpecifier", -1, existing, aValue,
				originator);
	}

	public void init()
	{
		super.init();

		_outputPosnSpecifier = null;
	}

	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
		throws ConfigFileStructureException
	{
		super.endConstructionImpl(decoder, parent);

		ConfigObject.endConstruction
			(OutputScopeDescriptorsHolder.DESCRIPTORS_CONTAINER
				.getLocalDescriptors(),
			OutputScopeDescriptorsHolder.DESCRIPTORS_CONTAINER
				.getLocalDescriptorsOffset(),
			false, this);
	}

	private static class OutputScopeDescriptorsHolder
	{
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
			new DescriptorsContainer(OutputScope.class,
				PathNodeSpec.getPathNodeSpecDescriptors(),
				makeOutputScopeDescriptors(), null);
	}

	private static Collection<XMLFieldDescriptor> makeOutputScopeDescriptors()
	{
		List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
		l.add(new XMLFieldDescriptor("outputPosnSpecifier", "tmd:Name", XMLFieldDescriptor.ATTRIBUTE_REP,
			0, 1));
		return l;
	}

	protected static OrderedXMLFieldDescriptors getOutputScopeDescriptors()
	{
		return OutputScopeDescriptorsHolder.DESCRIPTORS_CONTAINER
			.getDescriptors();
	}

	protected OrderedXMLFieldDescriptors getDescriptors()
	{
		return getOutputScopeDescriptors();
	}

	protected ValidatedValue[] getFieldValuesOfTypeSimple()
	{
		Object list = super.getFieldValuesOfTypeSimple();
		if (_outputPosnSpecifier != null)
		{
			list = LazyList.add(list, _outputPosnSpecifier);
		}

		int size = LazyList.size(list);
		if (size == 0)
		{
			return EMPTY_SIMPLE_ARRAY;
		}

		if (list instanceof ValidatedValue[])
		{
			return (ValidatedValue[]) list;
		}

		ValidatedValue[] a = new ValidatedValue[size];
		for (int i = 0; i < size; i++)
		{
			a[i] = (ValidatedValue) LazyList.get(list, i);
		}
		return a;
	}

	public OutputScope()
	{

	}

	/**
	 * Copies another spec's type, context name, context position spec and path string, passing no
	 * originator; the position specifier is not copied.
	 */
	public OutputScope(PathNodeSpec pns)
	{
		setSpecType(pns.getSpecType(), null);
		setContextName(pns.getContextName(), null);
		setContextPosnSpec(pns.getContextPosnSpec(), null);
		setPathString(pns.getPathString(), null);
	}

	RepeatCounterDadNode d_outputPosnSpecifierDadNode;

	protected void unbuildDesignTime()
	{
		super.unbuildDesignTime();

		d_outputPosnSpecifierDadNode = null;
	}

	/**
	 * Throws IllegalStateException when the project has no Integer type. An existing counter node
	 * is renamed in place when its delegate equals the Integer type's simple node; otherwise a new
	 * node is built.
	 */
	protected void buildDesignTime1PreChildren()
	{
		if (_outputPosnSpecifier == null)
		{
			d_outputPosnSpecifierDadNode = null;
		}
		else
		{
			//we want the 'Integer' BO Type
			BusinessObjectTypes types = BusinessObjectTypes
				.getBusinessObjectTypes(getProject());
			BusinessObjectType bot = types.getBOTForName("Integer");

			if (bot == null)
			{
				throw new IllegalStateException("Stdlib not available");
			}

			DadNode botDadNode = bot.getSimpleDadNode();
			if (d_outputPosnSpecifierDadNode == null
				|| !botDadNode.equals(d_outputPosnSpecifierDadNode
					.getDelegate()))
			{
				d_outputPosnSpecifierDadNode = new RepeatCounterDadNode(
					getProject(), _outputPosnSpecifier);
			}
			else
			{
				d_outputPosnSpecifierDadNode.setName(_outputPosnSpecifier);
			}
		}
	}

	protected void buildDesignTime2PreChildren()
	{

	}

	/**
	 * Duplicate-scope marks from an earlier build are cleared first, on both the display path and
	 * the path string, so a conflict that has been resolved does not linger.
	 */
	protected void buildDesignTime2PostChildren()
	{
		final String duplicatedScopeError =
			"DUPLICATED SCOPE ERROR";

		super.buildDesignTime2PostChildren();

		if (d_displayPath == null)
		{
			return;
		}

		d_displayPath.setUsable(duplicatedScopeError);
		getPathString().setUsable(duplicatedScopeError);

		// An invalid display path skips the specifier checks and checkPrimitiveProblems.
		if (!d_displayPath.isValid())
		{
			return;
		}

		Name n = getOutputPosnSpecifier();
		if (n != null)
		{
			ActionStep.dedupeSpecifier(n, "Output Position Specifier", this);

			//have to check that this scope isn't used by an enclosing action
			ActionStep as = ActionStep.getActionStep(this);

			if (as != null)
			{
				// Compares the display path text against the scopes used by enclosing actions.
				if (as.isOutputScopeAlreadyUsed(
					d_displayPath.toString()))
				{
					String errMsg =
						"Output Scope for a nested action cannot be the same as the Output Scope used by an enclosing action when creating new repetitions";
					d_displayPath.setUnusable(errMsg, duplicatedScopeError);
					getPathString().setUnusable(errMsg, duplicatedScopeError);
				}
			}
		}

		checkPrimitiveProblems();
	}

	/**
	 * Reports a missing Integer business object type when the reference state
	 * is broken and no position specifier node could be built.
	 */
	public void reportNonPrimitiveProblems(ErrorReportRecursion recursion)
	{
		// Reports only when the reference state equals TICKETY_BOO and no counter node exists.
		if (getReferenceState() == SmartReference.TICKETY_BOO)
		{
			if (d_outputPosnSpecifierDadNode == null)
			{
				recursion
					.appendErrorMessage("Integer BOT not available - check stdlib");
			}
		}
	}

	public DadNode getOutputPosnSpecifierDadNode()
	{
		return d_outputPosnSpecifierDadNode;
	}

	/**
	 * Starts from the path's addressee repeat count: a negative count yields 1, and any other
	 * count is incremented. Example: count 2 gives 3, count 0 gives 1, count -1 gives 1.
	 */
	public int rgetNextRepeatValue
		(ActionRuntime art)
	{
		int count = rgetMomPath(art).getAddresseeRepeatCount();
		if (count < 0)
		{
			count = 1;
		}
		else
		{
			count++;
		}

		return count;
	}
}

/*
 * Action step that opens a new repetition of an output scope and runs its nested actions inside
 * it. Its optional OutputScope child is owned by this step and serialized as an element; the
 * design-time passes build that scope against the enclosing named action set and flag it as a
 * scope path. buildRunTime installs an executable action on the containing ActionStep. At run time
 * that action declares a position counter named by the scope's specifier, sets it to the next
 * repetition number, runs the nested actions and then undeclares the counter. Bound variables for
 * this scope live in d_boundVarsDadNode, which is cleared before each rebuild.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.RepeatException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.truncation.Truncatable;
import com.zenvavio.truncation.TruncatableCollection;
import com.zenvavio.truncation.TruncatableLiteralString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NewOutputRepetition
	extends ActionSteps
	implements ActionStepSpecialization
{
	private OutputScope _outputScope;

	public OutputScope getOutputScope()
	{
		return _outputScope;
	}

	/**
	 * Finishes the previous scope, then takes ownership of the new one by registering this object
	 * as its container under the field name "OutputScope" and updating child state.
	 */
	public void setOutputScope(OutputScope aValue, ConfigUpdater originator)
	{
		OutputScope existing = getOutputScope();

		if (existing != null)
		{
			existing.finished();
		}

		_outputScope = aValue;

		if (_outputScope != null)
		{
			_outputScope.setContainingObject(this, "OutputScope");
			setChildState(_outputScope);
		}

		fireChangedNotification("OutputScope", -1, existing, aValue, originator);
	}

	public void init()
	{
		super.init();

		_outputScope = null;
	}

	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
		throws ConfigFileStructureException
	{
		super.endConstructionImpl(decoder, parent);

		ConfigObject.endConstruction
			(NewOutputRepetitionDescriptorsHolder.DESCRIPTORS_CONTAINER
				.getLocalDescriptors(),
			NewOutputRepetitionDescriptorsHolder.DESCRIPTORS_CONTAINER
				.getLocalDescriptorsOffset(),
			false, this);
	}

	private static class NewOutputRepetitionDescriptorsHolder
	{
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
			new DescriptorsContainer(NewOutputRepetition.class,
				ActionSteps.getActionStepsDescriptors(),
				makeNewOutputRepetitionDescriptors(), null);
	}

	private static Collection<XMLFieldDescriptor> makeNewOutputRepetitionDescriptors()
	{
		List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
		l.add(new XMLFieldDescriptor("OutputScope", "tmd:OutputScope", XMLFieldDescriptor.ELEMENT_REP,
			0, 1));
		return l;
	}

	protected static OrderedXMLFieldDescriptors getNewOutputRepetitionDescriptors()
	{
		return NewOutputRepetitionDescriptorsHolder.DESCRIPTORS_CONTAINER
			.getDescriptors();
	}

	protected OrderedXMLFieldDescriptors getDescriptors()
	{
		return getNewOutputRepetitionDescriptors();
	}

	/**
	 * Adds the output scope to the superclass's nested objects, returning the shared empty array,
	 * an existing array, or a fresh copy.
	 */
	protected ConfigObject[] getFieldValuesOfTypeNested()
	{
		Object list = super.getFieldValuesOfTypeNested();
		if (_outputScope != null)
		{
			list = LazyList.add(list, _outputScope);
		}

		int size = LazyList.size(list);
		if (size == 0)
		{
			return EMPTY_NESTEDOBJ_ARRAY;
		}

		if (list instanceof ConfigObject[])
		{
			return (ConfigObject[]) list;
		}

		ConfigObject[] a = new ConfigObject[size];
		for (int i = 0; i < size; i++)
		{
			a[i] = (ConfigObject) LazyList.get(list, i);
		}
		return a;
	}

	BoundVariablesDadNode d_boundVarsDadNode = new BoundVariablesDadNode(this);

	protected void unbuildDesignTime()
	{
		super.unbuildDesignTime();

		d_boundVarsDadNode.clearVarsInScope();
	}

	/**
	 * Scope variables are cleared first so a rebuild starts empty; the scope is built only when
	 * the root is a NamedActionSet and a scope exists.
	 */
	protected void buildDesignTime2PreChildren()
	{
		d_boundVarsDadNode.clearVarsInScope();

		if (getRootObject() instanceof NamedActionSet
			&& _outputScope != null)
		{
			NamedActionSet nas = (NamedActionSet) getRootObject();

			ActionStep aStep = ActionStep.getActionStep(this);

			_outputScope.buildDesignTime(nas, aStep);
		}
	}

	protected void buildDesignTime1PostChildren()
	{
		super.buildDesignTime1PostChildren();

		if (_outputScope != null)
		{
			_outputScope.d_isScopePath = true;
		}
	}

	/**
	 * Assumes the containing object is an ActionStep; the cast throws otherwise.
	 */
	protected void buildRunTime()
	{
		super.buildRunTime();

		ActionStep ma = (ActionStep) getContainingObject();
		ma.r_executableAction = new MyExecutableAction();
	}

	class MyExecutableAction implements ActionStep.ExecutableAction
	{
		/**
		 * Starting value passed when the position counter is declared.
		 */
		private int _base = 1;

		/**
		 * Requires an output scope that has a position specifier, since both are dereferenced
		 * without checks.
		 */
		public void execute(ActionRuntime runtime)
			throws ActionException, RepeatException, ActionRuntime.BreakpointBreak,
			SkipAction
		{
			if (runtime.isDetailedTraceEnabled())
			{
				runtime.trace(getContainingObject().getReportingKey());
			}

			OutputScope os = getOutputScope();

			DadNode dn = os.getOutputPosnSpecifierDadNode();
			SimpleNode outputPosnSpecifierNode = new SimpleNode(dn);

			String ops = os.getOutputPosnSpecifier().toString();

			// The counter is declared before its value is set, and both happen before the nested
			// actions run so that those actions can read it.
			runtime.declarePosnSpecifierCounter(ops, outputPosnSpecifierNode,
				_base);
			runtime.setRepetitionValue(ops, os.rgetNextRepeatValue(runtime));
			try
			{
				rExecuteActions(runtime);
			}
			finally
			{
				// The counter stays declared when the runtime is stopped at a breakpoint relevant
				// to this step; otherwise it is removed, even when the actions threw.
				if (runtime._breakpoint == null
					|| runtime.getBreakpointRelevance(NewOutputRepetition.this
						) == null)
				{
					runtime.undeclareBoundVariable(ops);
				}

				if (runtime.isDetailedTraceEnabled())
				{
					runtime.unIndent();
				}
			}
		}
	}

	/**
	 * Declares no applicable scenarios and, in the next two methods, an empty base exception set
	 * that is marked immutable.
	 */
	public int[] getApplicableAERScenarios()
	{
		return null;
	}

	public ActionExceptionSet getSpecificBaseAERSet()
	{
		return ActionExceptionSet.getEmptySet();
	}

	public boolean specificAERSetIsImmutable()
	{
		return true;
	}

	DadNode getBoundVarsDadNode()
	{
		return d_boundVarsDadNode;
	}

	/**
	 * With no scope the result is an empty collection; otherwise it is "Output to: " followed by
	 * the scope's own summary.
	 */
	public Truncatable getTruncatable()
	{
		List<Truncatable> al = new ArrayList<Truncatable>();

		OutputScope os = getOutputScope();
		if (os != null)
		{
			al.add(new TruncatableLiteralString("Output to: "));

			al.add(os.getTruncatable());
		}

		return new TruncatableCollection(al.toArray(new Truncatable[al.size()
			]));
	}

	/**
	 * The output scope is the only child checked here.
	 */
	public boolean isThisOrSpecificChildInError()
	{
		return isInError()
			|| (getOutputScope() != null && getOutputScope().isInError());
	}
}

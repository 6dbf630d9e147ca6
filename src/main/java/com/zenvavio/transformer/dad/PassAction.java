/*
 * Pass action step with no config fields. At design time, after children are built, it validates
 * itself against the root config object through ValidationAction.validNasType. Any message is kept
 * in d_errorMessage and later appended by reportNonPrimitiveProblems. At run time buildRunTime
 * installs an executable on the containing ActionStep that only sets the result. Through
 * ActionStepSpecialization it declares no AER scenarios, an empty immutable exception set, an
 * ending return, no execution at breakpoints and no searchable strings.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.ErrorReportRecursion;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.RepeatException;
import com.zenvavio.transformer.mom.SkipAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/* Action step implementing the no-args function pass(), which simply
 * sets the action result to true.
 */
public class PassAction extends ConfigObject implements ActionStepSpecialization
{
	/**
	 * Null when validation passed; written by buildDesignTime2PostChildren and read by
	 * reportNonPrimitiveProblems, so a design-time build must come first for the message to be
	 * reported.
	 */
	private String d_errorMessage; // dynamic error info about action step

	@Override // AbstractTBean
	public void init()
	{
		// Do nothing
	}
	
	@Override // ConfigObject
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, 
		ConfigDecodable parent) throws ConfigFileStructureException
	{
		super.endConstructionImpl(decoder, parent);
		ConfigObject.endConstruction(PassActionDescriptorsHolder.DESCRIPTORS_CONTAINER.
			getLocalDescriptors(),
			PassActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
			false, this);
	}

	private static class PassActionDescriptorsHolder
	{
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
			new DescriptorsContainer(PassAction.class, null,
			makePassActionDescriptors(), null);
	}

	private static Collection<XMLFieldDescriptor> makePassActionDescriptors()
	{
		List<XMLFieldDescriptor> l = new ArrayList<>();
		return l;
	}

	protected static OrderedXMLFieldDescriptors getPassActionDescriptors()
	{
		return PassActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	@Override // ConfigObject
	protected OrderedXMLFieldDescriptors getDescriptors()
	{
		return getPassActionDescriptors();
	}
	
	@Override // AbstractTBean
	public void reportNonPrimitiveProblems(ErrorReportRecursion recursion)
	{
		// Inherited problems are appended first, then this step's validation message if one
		// exists.
		super.reportNonPrimitiveProblems(recursion);
		if(d_errorMessage != null)
		{
			recursion.appendErrorMessage(d_errorMessage);
		}
	}
	
	@Override // AbstractTBean
	protected void buildDesignTime2PostChildren()
	{
		super.buildDesignTime2PostChildren();

		// Basic validation
		d_errorMessage = null;
		// Validation receives the root object of the configuration, not the containing step.
		ConfigObject co = getRootObject();
		// A null result means valid; a non-null string is both stored and treated as an error
		// below.
		d_errorMessage = ValidationAction.validNasType("Pass", co);
		if(d_errorMessage != null)
		{
			// This is a non-primitive error, which is therefore checked
			// after all the other relevant ones
			setHasNonPrimitiveContentError(true);
			// The non-primitive flag is set first, then primitive problems are rechecked and child
			// error flags reset, in that order.
			checkPrimitiveProblems();
			resetChildErrorFlags();
		}
	}

	@Override // ActionStepSpecialization
	public int[] getApplicableAERScenarios()
	{
		// Callers get null, not an empty array, and must handle it.
		return null; // does not generate any AERs
	}

	@Override // ActionStepSpecialization
	public ActionExceptionSet getSpecificBaseAERSet()
	{
		// Pass cannot raise action exceptions, so its base set is empty.
		return ActionExceptionSet.getEmptySet();
	}

	@Override // ActionStepSpecialization
	public boolean specificAERSetIsImmutable()
	{
		// The empty set is declared immutable, so nothing may be added to it.
		return true;
	}

	@Override // ActionStepSpecialization
	public boolean endsWithReturn()
	{
		// Reported as ending with a return.
		return true;
	}

	@Override // ActionStepSpecialization
	public boolean shouldExecuteIfBreakpoint()
	{
		// False: this step is not run when a breakpoint is hit on it.
		return false;
	}

	@Override // ActionStepSpecialization
	public List<SearchableString> getSearchableStrings()
	{
		// Null rather than an empty list; callers must check for it.
		return null; // that doesn't apply to Pass
	}

	@Override // AbstractTBean
	protected void buildRunTime()
	{
		// The cast requires this object to be contained in an ActionStep; any other container
		// throws ClassCastException.
		ActionStep ma = (ActionStep)getContainingObject();
		// Each runtime build replaces the step's executable with a fresh instance.
		ma.r_executableAction = new MyExecutableAction();
	}

	/**
	 * An inner class, so each instance holds its enclosing PassAction, though execute does not use
	 * it.
	 */
	class MyExecutableAction implements ActionStep.ExecutableAction
	{
		// Sets the result of the pass (true)
		@Override
		public void execute(ActionRuntime runtime) throws ActionException,
			RepeatException, ActionRuntime.BreakpointBreak,
			SkipAction
		{
			// The result is always true and nothing else in the runtime is touched; none of the
			// declared exceptions is thrown here.
			runtime.setResult(true);
		}
	}
}

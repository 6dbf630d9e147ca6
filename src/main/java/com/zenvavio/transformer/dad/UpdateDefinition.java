package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.ErrorReportRecursion;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.IMomPathContextPlaceholder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A named collection of actions that may be reused at several points
 * in the flow of integration logic.
 */
public abstract class UpdateDefinition
	extends NamedActionSet
{
	public void init()
	{
		super.init();
	}


	/**
	 * Implements superclass hook method.
	 */
	protected void endConstructionImpl( ConfigDecodableDecoder decoder, ConfigDecodable parent )
		throws ConfigFileStructureException
	{
		super.endConstructionImpl( decoder, parent );
		ConfigObject.endConstruction
			( UpdateDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
			  UpdateDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this );
	}


	////////////////////////////////////////////////////////////////
	// Static fields and methods

	private static class UpdateDefinitionDescriptorsHolder
	{
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
			new DescriptorsContainer
				( UpdateDefinition.class, NamedActionSet.getNamedActionSetDescriptors(),
				  makeUpdateDefinitionDescriptors(), null );
	}


	private static Collection<XMLFieldDescriptor> makeUpdateDefinitionDescriptors()
	{
		List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
		return l;
	}


	protected static OrderedXMLFieldDescriptors getUpdateDefinitionDescriptors()
	{
		return UpdateDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}


	protected OrderedXMLFieldDescriptors getDescriptors()
	{
		return getUpdateDefinitionDescriptors();
	}
	////////////////////////////////////////////////////////////////


	////////////////////////////////////////////////////////////////
	// Design-time methods.
	////////////////////////////////////////////////////////////////

	protected void buildDesignTime1PostChildren()
	{
		super.buildDesignTime1PostChildren();
		// do extra checks for UpdateDefinitions

		for ( int i = 0; i < getActionStepCount(); i++ ) {
			ActionStep actionStep = getActionStep( i );
			if ( actionStep.getReturnBooleanAction() != null ) {
				setHasNonPrimitiveContentError( true );
				return;
			}
			if ( actionStep.getReturnIfFalseAction() != null ) {
				setHasNonPrimitiveContentError( true );
				return;
			}
		}

		setHasNonPrimitiveContentError( false );
	}


	public void reportNonPrimitiveProblems( ErrorReportRecursion recursion )
	{
		// do extra checks for UpdateDefinitions
		for ( int i = 0; i < getActionStepCount(); i++ ) {
			ActionStep actionStep = getActionStep( i );
			if ( actionStep.getReturnBooleanAction() != null ) {
				recursion.appendErrorMessage( "Update Definitions may not contain return actions" );
				return;  // only report first error
			}
			if ( actionStep.getReturnIfFalseAction() != null ) {
				recursion.appendErrorMessage( "Update Definitions may not contain returnIfFalse actions" );
				return;  // only report first error
			}
		}
	}


	////////////////////////////////////////////////////////////////
	// Run-time methods.
	////////////////////////////////////////////////////////////////

	/**
	 * Creates an ActionRuntime and arranges for the actions to begin
	 * executing.
	 * @param input the array may not be null
	 * @param output the array may not be null
	 */
	public void doUpdate( Object[] input, Object[] output, RuntimeContext context )
		throws ActionException
	{
		ActionRuntime runtime = makeRuntime( input, output );
		runtime.setRuntimeContext( context );
		update( output, runtime );
	}


	/**
	 * Creates an ActionRuntime and arranges for the actions to begin
	 * executing.
	 * @param input the array may not be null
	 * @param output the array may not be null
	 */
	public void doUpdate( Object[] input, Object[] output )
		throws ActionException
	{
		doUpdate( input, output, (RuntimeContext)null );
	}


	/**
	 * Creates an ActionRuntime and arranges for the actions to begin
	 * executing.  Reuses the given parent runtime.
	 * @param input the array may not be null
	 * @param output the array may not be null
	 */
	public void doUpdate( Object[] input, Object[] output, ActionRuntime callingRuntime )
		throws ActionException
	{
		ActionRuntime runtime = makeRuntime( input, output, callingRuntime );
		update( output, runtime );
	}


	/**
	 * The output is copied back in a finally block, so positional outputs are written even when an
	 * action throws.
	 */
	private void update( Object[] output, ActionRuntime runtime )
		throws ActionException
	{
		try {
			rExecuteActions( runtime );
		} finally {
			// replace any IMomPathContextPlaceholders that may have been passed
			// as positional parameters.
			if ( output != null ) {
				// Reads from a snapshot of the runtime's output, because output may be the same
				// array the runtime writes to. Placeholders are resolved to their values before
				// the caller sees them.
				Object[] tmp = new Object[ output.length ];
				System.arraycopy( runtime._output, 0, tmp, 0, tmp.length );
				for ( int i = 0; i < tmp.length; i++ ) {
					if ( tmp[i] instanceof IMomPathContextPlaceholder )
						output[ i ] = ((IMomPathContextPlaceholder)tmp[ i ]).get();
					else
						output[ i ] = tmp[ i ];
				}
			}
		}
	}


	public void doUpdate( MomNodeBasket basketIn, MomNodeBasket basketOut, RuntimeContext context )
		throws ActionException
	{
		ActionRuntime runtime = makeRuntime( basketIn, basketOut );
		runtime.setRuntimeContext( context );
		// For basket calls, the outgoing basket's node array takes the place of the positional
		// output array.
		update( basketOut._nodes, runtime );
	}


	public void doUpdate( MomNodeBasket basketIn, MomNodeBasket basketOut )
		throws ActionException
	{
		doUpdate( basketIn, basketOut, (RuntimeContext)null );
	}


	public MomNodeBasket makeOutputBasket()
	{
		return new MomNodeBasket( this, false );
	}
}

/*
 * Defines a mapping as an update definition with two extra settings: an optional nested
 * exception-rules child and a string mapping key, both registered as XML field descriptors. The
 * helpers makeNode, updateNode and canMap require exactly one input definition and exactly one
 * output definition. updateNode wraps single nodes in one-element arrays, builds an ActionRuntime,
 * runs the inherited actions and returns output slot 0. When a design-time build runs or the
 * action exception set is rebuilt, the rules child is rebuilt against the definition group this
 * mapping references.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileNamerUtils;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MappingDefinition extends UpdateDefinition
{
    /**
     * Optional nested child. While it is set, it is attached to this object as its container, and
     * the setter finishes it once it is replaced.
     */
    private CalledAsSubmappingActionExceptionRules _calledAsSubmappingActionExceptionRules;

    public CalledAsSubmappingActionExceptionRules getCalledAsSubmappingActionExceptionRules()
    {
        return _calledAsSubmappingActionExceptionRules;
    }

    /**
     * Finishes the previous child before replacing it. It then attaches the new one under the same
     * property name the descriptor uses, so passing null simply detaches. A change notification
     * always fires with the old and new values.
     */
    public  void setCalledAsSubmappingActionExceptionRules( CalledAsSubmappingActionExceptionRules aValue,
                                                            ConfigUpdater originator )
    {
        CalledAsSubmappingActionExceptionRules oldValue = getCalledAsSubmappingActionExceptionRules();
        if ( oldValue != null )  oldValue.finished();
        _calledAsSubmappingActionExceptionRules = aValue;
        if ( aValue != null ) { aValue.setContainingObject( this, "CalledAsSubmappingActionExceptionRules" );
                                setChildState( aValue ); }
        fireChangedNotification( "CalledAsSubmappingActionExceptionRules", -1, oldValue, aValue, originator );
    }

    private String _mappingKey;

    public String getMappingKey()
    {
        return _mappingKey;
    }

    /**
     * No validation is done, so null is accepted; listeners always receive both the old and the
     * new key.
     */
    public  void setMappingKey( String aValue, ConfigUpdater originator )
    {
        String oldValue = getMappingKey();
        _mappingKey = aValue;
        fireChangedNotification( "mappingKey", -1, oldValue, aValue, originator );
    }

    /**
     * Assigns the fields directly after the superclass reset, so no change notification fires
     * here.
     */
    public void init()
    {
        super.init();
        _calledAsSubmappingActionExceptionRules = null;
        _mappingKey = null;
    }

    /**
     * The superclass call handles the inherited fields first; this call then passes only the local
     * descriptors and their offset, covering just the two fields added here.
     */
    protected void endConstructionImpl( ConfigDecodableDecoder decoder, ConfigDecodable parent )
        throws ConfigFileStructureException
    {
        super.endConstructionImpl( decoder, parent );
        ConfigObject.endConstruction( MappingDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                                      MappingDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
                                      false, this );
    }

    /**
     * Holder class, so the descriptor container is built the first time it is accessed, combining
     * the inherited UpdateDefinition descriptors with the local ones.
     */
    private static class MappingDefinitionDescriptorsHolder
    {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER
                    = new DescriptorsContainer( MappingDefinition.class,
                                                getUpdateDefinitionDescriptors(),
                                                makeMappingDefinitionDescriptors(),
                                                null );
    }

    /**
     * Declares the nested rules as an element and the mapping key as a string attribute, each with
     * bounds 0 and 1; each field name matches the property name used in the setter notifications.
     */
    private static Collection<XMLFieldDescriptor> makeMappingDefinitionDescriptors()
    {
        List<XMLFieldDescriptor> descriptors = new ArrayList<XMLFieldDescriptor>();

        descriptors.add( new XMLFieldDescriptor( "CalledAsSubmappingActionExceptionRules",
                                                "tmd:CalledAsSubmappingActionExceptionRules",
                                                 XMLFieldDescriptor.ELEMENT_REP, 0, 1 ) );

        descriptors.add( new XMLFieldDescriptor( "mappingKey",
                                                 "xs:string",
                                                 XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1 ) );

        return descriptors;
    }

    protected static OrderedXMLFieldDescriptors getMappingDefinitionDescriptors()
    {
        return MappingDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    protected OrderedXMLFieldDescriptors getDescriptors()
    {
        return getMappingDefinitionDescriptors();
    }

    /**
     * Starts from the superclass's LazyList value and appends the rules child if present. An empty
     * result maps to the shared empty array, and a list that is already a ConfigObject[] is
     * returned as is. Otherwise each element is copied out: for example, an empty superclass
     * result plus a set rules child gives size 1 and a one-element array.
     */
    protected ConfigObject[] getFieldValuesOfTypeNested()
    {
        Object list = super.getFieldValuesOfTypeNested();

        if ( _calledAsSubmappingActionExceptionRules != null )
            list = LazyList.add( list, _calledAsSubmappingActionExceptionRules );
        int size = LazyList.size( list );

        if ( size == 0 )
            return ConfigObject.EMPTY_NESTEDOBJ_ARRAY;
        if ( list instanceof ConfigObject[] )
            return (ConfigObject[]) list;

        ConfigObject[] result = new ConfigObject[ size ];
        for ( int i = 0; i < size; ++i )
            result[ i ] = (ConfigObject) LazyList.get( list, i );

        return result;
    }

    public String getFromDataMoniker()
    {
        return "Source Data";
    }

    public String getToDataMoniker()
    {
        return "Destination Data";
    }

    /**
     * Adds nothing to the superclass runtime build.
     */
    protected void buildRunTime()
    {
        super.buildRunTime();
    }

    /**
     * Throws unless there is exactly one input and one output. It returns the input's referee only
     * when that is a MessageDefinition and null otherwise.
     */
    public MessageDefinition getInputMessageDefinition()
    {
        if ( getInputDefinitionCount() != 1  ||  getOutputDefinitionCount() != 1 )
            throw new IllegalStateException(
                    "Can only use this method when there is exactly one input definition and"+
                    " exactly one output definition" );

        DadNode dadNode = getInputDefinition( 0 ).getDadReferee();

        if ( dadNode instanceof MessageDefinition )
            return (MessageDefinition)dadNode;

        return null;
    }

    public MomNode makeNode( MomNode input )
        throws ActionException
    {
        return makeNode( input, (RuntimeContext) null );
    }

    /**
     * Rejects repeating input or output definitions on top of the count check. It then passes null
     * as the output node, so the result is whatever the runtime holds in output slot 0 after the
     * actions run.
     */
    public MomNode makeNode( MomNode input, RuntimeContext context )
        throws ActionException
    {
        if ( getInputDefinitionCount() != 1  ||  getOutputDefinitionCount() != 1 )
            throw new IllegalStateException(
                    "Can only use this method when there is exactly one input definition and"+
                    " exactly one output definition" );

        InputOutputDefinition outputDef = getOutputDefinition( 0 );
        getOutputDefinition( 0 ).getDadReferee();

        if ( outputDef.getRepeating() )
            throw new IllegalStateException(
                    "Can only use this method when the output definition is non-repeating" );

        if ( getInputDefinition( 0 ).getRepeating() )
            throw new IllegalStateException(
                    "Can only use this method when the input definition is non-repeating" );

        return updateNode( input, null, context );
    }

    /**
     * Creates a fresh basket bound to this definition and lets the inherited basket-based doUpdate
     * fill it; the overload below differs only in passing no runtime context.
     */
    public MomNodeBasket makeOutputBasket( MomNodeBasket basketIn, RuntimeContext runtimeContext )
        throws ActionException
    {
        MomNodeBasket basketOut = new MomNodeBasket( this, false );
        doUpdate( basketIn, basketOut, runtimeContext );
        return basketOut;
    }

    public MomNodeBasket makeOutputBasket( MomNodeBasket basketIn )
        throws ActionException
    {
        MomNodeBasket basketOut = new MomNodeBasket( this, false );
        doUpdate( basketIn, basketOut );
        return basketOut;
    }

    /**
     * Each overload wraps the single input and output in one-element arrays. This one builds the
     * runtime from a RuntimeContext, and the next builds it from a calling ActionRuntime.
     */
    public MomNode updateNode( MomNode input, MomNode output, RuntimeContext runtimeContext )
        throws ActionException
    {
        ActionRuntime runtime = makeRuntime( new Object[] { input }, new Object[] { output },
                                              runtimeContext );
        return doUpdate( runtime );
    }

    public MomNode updateNode( MomNode input, MomNode output, ActionRuntime callingRuntime )
        throws ActionException
    {
        ActionRuntime runtime = makeRuntime( new Object[] { input }, new Object[] { output },
                                              callingRuntime );
        return doUpdate( runtime );
    }

    /**
     * Convenience form with a null runtime context.
     */
    public MomNode updateNode( MomNode input, MomNode output )
        throws ActionException
    {
        return updateNode( input, output, (RuntimeContext) null );
    }

    /**
     * Repeats the count check because the public updateNode overloads reach here without it.
     * Output slot 0 is read only after all actions have executed.
     */
    private MomNode doUpdate( ActionRuntime runtime )
        throws ActionException
    {
        if ( getInputDefinitionCount() != 1  ||  getOutputDefinitionCount() != 1 )
            throw new IllegalStateException(
                    "Can only use this method when there is exactly one input definition and"+
                    " exactly one output definition" );

        rExecuteActions( runtime );
        return runtime.getMomNodeOutput( 0 );
    }

    /**
     * Compares only this mapping's input referee with the given node, passing false as the
     * compatibility flag.
     */
    public boolean canMap( DadNode inputDef )
    {
        if ( getInputDefinitionCount() != 1  ||  getOutputDefinitionCount() != 1 )
            throw new IllegalStateException(
                    "Can only use this method when there is exactly one input definition and"+
                    " exactly one output definition" );

        DadNode myDad = getInputDefinition( 0 ).getDadReferee();
        return DadNodeUtils.isCompatibleContext( myDad, inputDef, false );
    }

    /**
     * Checks the input first with flag false, then the output with flag true. The first mismatch
     * returns false, so the output is never checked if the input already fails.
     */
    public boolean canMap( DadNode yourInput, DadNode yourOutput )
    {
        if ( getInputDefinitionCount() != 1  ||  getOutputDefinitionCount() != 1 )
            throw new IllegalStateException(
                    "Can only use this method when there is exactly one input definition and"+
                    " exactly one output definition" );

        if ( !DadNodeUtils.isCompatibleContext( getInputDefinition( 0 ).getDadReferee(), yourInput, false ) )
            return false;

        if ( !DadNodeUtils.isCompatibleContext( getOutputDefinition( 0 ).getDadReferee(), yourOutput, true ) )
            return false;

        return true;
    }

    /**
     * Looks the object up under the mapping-definitions category name for the given group. The
     * cast throws ClassCastException if another type is stored, while a null result passes through
     * unchanged.
     */
    public static MappingDefinition getMappingDefinitionRunTime(
                                                                 Project project,
                                                                 String groupType,
                                                                 String groupName,
                                                                 String mappingName )
        throws ConfigFileStructureException, ConfigFileContentException
    {
        ConfigObject mappingDefinition = project.getRunTimeObject( groupType, groupName,
                                                                   GroupName.MAPPING_DEFINITIONS.toString(),
                                                                   mappingName );
        return (MappingDefinition) mappingDefinition;
    }

    /**
     * The file name is derived from this object's group under the mapping-definitions category.
     */
    public String getCanonicalConfigFileName()
    {
        return ConfigFileNamerUtils.getConfigFileNameForGroupRelated( this,
                                                                      GroupName.MAPPING_DEFINITIONS );
    }

    /**
     * Returns null when no rules child is set.
     */
    public ActionExceptionSet getCalledAsSubmappingAERSet()
    {
        if ( _calledAsSubmappingActionExceptionRules != null )
            return _calledAsSubmappingActionExceptionRules.getActionExceptionSet();
        return null;
    }

    /**
     * Returns false when no rules child is set.
     */
    public boolean getCalledAsSubmappingAERSetIsImmutable()
    {
        if ( _calledAsSubmappingActionExceptionRules != null )
            return _calledAsSubmappingActionExceptionRules.getSpecificAERSetIsImmutable();
        return false;
    }

    /**
     * Runs the superclass step first, so the group reference can be resolved before the rules are
     * rebuilt.
     */
    protected void buildDesignTime1PreChildren()
    {
        super.buildDesignTime1PreChildren();
        refreshCalledAsSubmappingAERSet();
    }

    /**
     * Rebuilds the rules' set right after the inherited exception set is rebuilt, so the two stay
     * in step.
     */
    void makeActionExceptionSet()
    {
        super.makeActionExceptionSet();
        refreshCalledAsSubmappingAERSet();
    }

    /**
     * The group reference is resolved and cast to DefinitionGroup before the null check. It must
     * therefore resolve to a DefinitionGroup even when there is no rules child.
     */
    private void refreshCalledAsSubmappingAERSet()
    {
        DefinitionGroup group = (DefinitionGroup)getGroupReference().getObject();
        if ( _calledAsSubmappingActionExceptionRules != null )
            _calledAsSubmappingActionExceptionRules.buildDesignTime( group );
    }

    /**
     * Adds nothing beyond the superclass unbuild.
     */
    protected void unbuildDesignTime()
    {
        super.unbuildDesignTime();
    }
}

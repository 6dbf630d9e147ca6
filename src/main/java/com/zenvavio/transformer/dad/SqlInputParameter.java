/*
 * A configuration object for one named, typed input parameter of an SQL query definition, with a
 * label, description, test value and business object type reference. Each setter keeps the old
 * value and fires a change notification under the same property name that the XML descriptors use.
 * The descriptors, built lazily in a holder class, drive decoding and are applied in
 * endConstructionImpl. At design time the type reference is resolved and the test value converted.
 * At runtime rgetJdbcObject uses the resolved type to take this parameter's value out of an input
 * array, by its position in the owning query definition.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.UserSelectableConfigObject;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.smartreferences.BusinessObjectTypeReference;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.util.StringUtils;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlInputParameter extends ConfigObject implements HasName, HasDescription, UserSelectableConfigObject
{

    private String _label;
    public String getLabel() { return _label; }
    private Description _description;
    private Literal _testValue;
    private Name _name;
    private BusinessObjectTypeReference _botReference;
    /**
     * Tag passed with both the unusable and the usable call in setNameIsDuplicate, pairing the
     * duplicate mark with its removal.
     */
    private static final String DUPLICATE = "DUPLICATE";
    
    // User defined modifiers
    
    /**
     * @param aValue
     * @param originator The originator may be null
     */
    public void setLabel(String aValue, ConfigUpdater originator)
    {
        String existing = getLabel();
        _label = aValue;
        fireChangedNotification("Label", -1, existing, aValue, originator);
    }
    
    /**
     * @param aValue
     * @param originator The originator may be null
     */
    @Override
    public void setDescription(Description aValue, ConfigUpdater originator)
    {
        Description existing = getDescription();
        _description = aValue;
        fireChangedNotification("Description", -1, existing, aValue, originator);
    }    

    /**
     * @param aValue
     * @param originator The originator may be null
     */
    public void setTestValue(Literal aValue, ConfigUpdater originator)
    {
        Literal existing = getTestValue();
        _testValue = aValue;
        fireChangedNotification("TestValue", -1, existing, aValue, originator);
    }
    
    /**
     * @param aValue
     * @param originator The originator may be null
     */
    @Override
    public void setName(Name aValue, ConfigUpdater originator)
    {
        Name existing = getName();
        _name = aValue;
        fireChangedNotification("name", -1, existing, aValue, originator);
    }
    
    /**
     * @param aValue
     * @param originator The originator may be null
     */
    public void setBotReference(BusinessObjectTypeReference aValue, ConfigUpdater originator)
    {
        // The reference must belong to this object; this is checked only when assertions are
        // enabled.
        assert (aValue == null || aValue.getContainingObject() == SqlInputParameter.this);
        BusinessObjectTypeReference existing = getBotReference();
        // The old reference is finished before it is replaced, so a swapped-out reference is not
        // left active.
        if (existing != null) 
            existing.finished();
        _botReference = aValue;
        setReferenceState(aValue);
        fireChangedNotification("bot", -1, existing, aValue, originator);
    }

    /**
     * @param aName
     * @param originator The originator may be null
     */
    public void setBotReference(String aName, ConfigUpdater originator)
    {
        BusinessObjectTypeReference ref = null;
        // A null name clears the reference through the same path, so the old reference is still
        // finished and a change is still fired.
        if (aName != null)
            ref = new BusinessObjectTypeReference(SqlInputParameter.this, aName);
        setBotReference(ref, originator);
    }

    // Imports and Implements
    
    /**
     * Return the description directly from the (simple type) field
     */
    @Override
    public Description getDescription() { return _description; }    
    /**
     * Return the TestValue directly from the (simple type) field
     */
    public Literal getTestValue() { return _testValue; }    
    /**
     * Return the name directly from the (simple type) field
     */
    @Override
    public Name getName() { return _name; }
    /**
     * Return the botReference directly from the (reference) field
     */
    public BusinessObjectTypeReference getBotReference() { return _botReference; }
    
    // Initialization and Decoding
    
    @Override
    public void init() 
    { 
        // Resets all five configuration fields to null; the design-time fields are cleared
        // separately by unbuildDesignTime.
        _label = null;
        _description = null;
        _testValue = null;
        _name = null;
        _botReference = null;
    }
    
    @Override
    protected void endConstructionImpl(final ConfigDecodableDecoder decoder, final ConfigDecodable parent) 
    				throws ConfigFileStructureException
    {
        // Superclass construction runs first; then this class's own descriptors, from its offset
        // onward, are applied to this object.
        super.endConstructionImpl(decoder, parent);
        endConstruction(SqlInputParameterDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), 
                        SqlInputParameterDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
                        false,
                        this);
    }
        
    /**
     * Holder idiom: Java builds DESCRIPTORS_CONTAINER, and so calls
     * makeSqlInputParameterDescriptors, only when this class is first used.
     */
    private static class SqlInputParameterDescriptorsHolder
    {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = 
            new DescriptorsContainer(SqlInputParameter.class, null, makeSqlInputParameterDescriptors(), null);
    }

    // No @Override - method is invoked by the DescriptorsContainer static initializer above
    private static Collection<XMLFieldDescriptor> makeSqlInputParameterDescriptors()
    {
        List<XMLFieldDescriptor> descriptors = new ArrayList<XMLFieldDescriptor>();
        // Label, Description and TestValue are elements and name and bot are attributes; Label and
        // Description have 0, 1 and the other three have 1, 1.
        descriptors.add(new XMLFieldDescriptor("Label", "xs:string", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        descriptors.add(new XMLFieldDescriptor("Description", "tmd:Description", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        descriptors.add(new XMLFieldDescriptor("TestValue", "tmd:Literal", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        descriptors.add(new XMLFieldDescriptor("name", "tmd:Name", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
        descriptors.add(new XMLFieldDescriptor("bot", "tmd:BusinessObjectTypeReference", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1)); 

       return descriptors;
    }
       
    protected static OrderedXMLFieldDescriptors getSqlInputParameterDescriptors()
    {
        return SqlInputParameterDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    @Override
    protected OrderedXMLFieldDescriptors getDescriptors()  { return getSqlInputParameterDescriptors(); }    
    @Override
	protected SmartReference[] getFieldValuesOfTypeSmartReference()
	{
	    // LazyList collects the superclass's references and then adds this object's single
	    // reference field.
	    Object list = super.getFieldValuesOfTypeSmartReference();
	    if (_botReference != null) 
	        list = LazyList.add(list, _botReference);
	    
	    int size = LazyList.size(list);
	    // An empty result returns the shared empty array instead of allocating a new one.
	    if (size == 0) 
	        return EMPTY_SMARTREF_ARRAY;
	    // If the list is already a SmartReference array it is returned as is; otherwise its items
	    // are copied into a new array.
	    if (list instanceof SmartReference[]) 
	        return (SmartReference[]) list;

	    SmartReference[] refs = new SmartReference[size];
	    for (int i = 0; i < size; i++)
	        refs[i] = (SmartReference) LazyList.get(list, i);
			
	    return refs;
	}
    
    @Override
	protected ValidatedValue[] getFieldValuesOfTypeSimple()
    {
        Object list = super.getFieldValuesOfTypeSimple();
        // Only the ValidatedValue fields are gathered, so the String label is left out; nulls are
        // skipped.
        if (_description != null) 
            list = LazyList.add(list, _description);
        if (_testValue != null)
            list = LazyList.add(list, _testValue);
        if (_name != null) 
            list = LazyList.add(list, _name);
            
        int size = LazyList.size(list);
        if (size == 0) 
            return EMPTY_SIMPLE_ARRAY;
        if (list instanceof ValidatedValue[]) 
            return (ValidatedValue[]) list;

        ValidatedValue[] values = new ValidatedValue[size];
        for (int i = 0; i < size; i++)
            values[i] = (ValidatedValue) LazyList.get(list, i);
            
        return values;
    }
        
    // Design Time
    
    private BusinessObjectType d_bot;
    private Object d_testTransformerObject;
    
    BusinessObjectType dgetBOT()
    {
        return d_bot;
    }
    
    @Override
    protected void unbuildDesignTime()
    {
        d_testTransformerObject = null;
        d_bot = null;
    }
    
    @Override
	protected void buildDesignTime1PreChildren() 
    {
        // Both marks are reset to usable before revalidation, so a problem from an earlier build
        // does not persist; _testValue, _name and _botReference are assumed set here.
        _testValue.setUsable();
        
        _name.setUsable();
        
        // If the reference does not resolve, d_bot is null and the test value is not converted.
        d_bot = (BusinessObjectType) _botReference.getObject();
        if (d_bot != null && _testValue.isValid()) {
            Converter converter = d_bot.getConverterForLiteral();
            try {
                // The literal is parsed with the type's literal converter; if parsing fails, only
                // the test value is marked unusable and d_testTransformerObject keeps its value
                // (null after unbuildDesignTime).
                d_testTransformerObject = converter.objectFromString(_testValue.toString());
            }
            catch (BotConstructionException ex) {
                _testValue.setUnusable(ex.getMessage());
            }
        }
        
        // Runs after the usable marks are updated, so the checks see the new state.
        checkPrimitiveProblems();
    }

    public final Object dgetTestTransformerObject()
    {
        return d_testTransformerObject;
    }

    final Object rgetJdbcObject(Object[] inputParameterValues) throws DataException
    {
        // The index comes from this parameter's position in the owning definition; for parameters
        // [a, b], b reads inputParameterValues[1]. This needs d_bot to be resolved at design time,
        // and the owner must be a SqlQueryDefinition.
        SqlQueryDefinition qd = (SqlQueryDefinition) getContainingObject();
        int index = qd.indexOfSqlInputParameter(this);
        BOTValueAdapter adapter = d_bot.getBOTValueAdapter();
        return adapter.sqlFromTransformer(inputParameterValues[index]);
    }

	protected void setNameIsDuplicate(boolean isDuplicate) 
	{
		// With no name there is nothing to mark, so the call does nothing.
		if (_name == null)
			return;
		if (isDuplicate) {
			_name.setUnusable("Duplicate name", DUPLICATE);
		} else {
			_name.setUsable(DUPLICATE);
		}
		checkPrimitiveProblems();
	};
	
	PropertyDefinition makePropertyDefinition()
	{
		// Starts from an empty node spec carrying this parameter's name and description.
		PropertyDefinition pdef = PropertyDefinition.createEmptyNodeSpec(getName(), getDescription(), false);
		String lab = getLabel();
		// A label meta-property is added only for a non-blank label.
		if (StringUtils.isNotBlank(lab)) {
			Property metaP = Property.createLabel(lab);
			pdef.addMetaProperty(metaP, null);
		}
		// The Type meta-property points to the same business object type by its reference text,
		// through a new DadNodeReference that has no originator.
		DadNodeReference dnr = new DadNodeReference();
		dnr.setBotReference(_botReference.toString(), null);
		Property metaP = Property.createDadNodeRefValue("Type", dnr);
		pdef.addMetaProperty(metaP, null);
		return pdef;
	}
}

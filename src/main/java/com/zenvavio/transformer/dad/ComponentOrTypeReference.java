package com.zenvavio.transformer.dad;

import com.zenvavio.interfaces.Finishable;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.smartreferences.MessageDefinitionReference;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentReference;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentTypeReference;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 *  Define either a reference to a component definition, a component
 *  type definition or a message definition.
 *
 *
 */
public class ComponentOrTypeReference
    extends ConfigObject
{
    // ------------------------------------------------------------
    // Instance data
    // ------------------------------------------------------------

    /**
     *      Reference to a named component definition
     *
     */
    private NamedComponentReference _componentReference;

    /**
     *      Reference to a named abstract or concrete component type
     *
     */
    private NamedComponentTypeReference _typeReference;

    /**
     * Reference to an interface message
     */
    private MessageDefinitionReference _messageReference;

    // ------------------------------------------------------------
    // Accessors for Component
    // ------------------------------------------------------------

    /**
     * Get the current Component.
     *
     * <p>This method returns the current value of the named part
     * of the associated choice. If this part of the choice has not been set
     * then <code>null</code> will be returned.
     *
     *
     */
    public NamedComponentReference getComponentReference() { return _componentReference; }

    /**
     * Set the Component.
     *
     * <p>Set the named part of the associated choice to a new value.
     *
     * <p>When a new value is set for this part of the choice while another part
     * is currently chosen, the previous value is finished and all parts of the
     * choice are cleared before the new value is stored. In that case a choice
     * replaced notification is issued instead of a changed notification.
     *
     *
     * @param aValue The new value for the Component part of this choice
     * @param originator Identifies the source of the update (allows the update
     * to be filtered out if required)
     */
    public void setComponentReference( NamedComponentReference aValue, ConfigUpdater originator )
    {
        // A value must already name this object as its container, so build it with this object as
        // owner before passing it in.
        assert aValue == null || aValue.getContainingObject() == this;
        NamedComponentReference existing = getComponentReference();

        String oldFieldName = "Component";
        Object existingChoice = null; // only non null if the call below is succesfull
        // The switch only happens when this part is empty and another may be set; objects still
        // being built from a config file skip it and just store the value.
        if(aValue != null && existing == null && !isUnderConstruction())
        {
            // Need to deal with the case when the choice being changed and then
            // setting the new value wont result in the old value being finished.
            existingChoice = getCurrentChoice();
            // Exist choice is non null when there are two different fields sharing the same location in the list
            if(existingChoice != null)
            {
                // Record the old field name so that we will eventually issue the correct update message
                oldFieldName = getXmlConfigNameOfCurrentChoice();
                // Get the old choice to finish
                if(existingChoice instanceof Finishable) ((Finishable) existingChoice).finished();
                // Now that the old choice has been finished, all parts can be cleared
                clearAllChoices();
            }
        }
        // Replacing a value in the same part finishes the old one, since a contained object cannot
        // outlive its slot.
        if(existing != null) existing.finished();
        _componentReference = aValue;
        setReferenceState(aValue);

        // The old name stays "Component" unless another part was chosen, so a same-part update
        // sends a changed notification and a switch sends a choice-replaced one naming the old
        // part.
        if("Component". equals(oldFieldName)) fireChangedNotification( "Component", -1, existing, aValue, originator );
        else fireChoiceReplacedNotification( oldFieldName, "Component", existingChoice, aValue, originator );
    }

    /**
     * Set the Component.
     *
     * <p>Create a reference to the named object and set to
     * this part of the associated choice.
     *
     * <p>The same behaviour applies as in the setter that
     * takes a reference as a parameter.
     *
     *
     * @param aName The name of the new value for the Component part of this choice
     * @param originator Identifies the source of the update (allows the update
     * to be filtered out if required)
     */
    public void setComponentReference( String aName, ConfigUpdater originator )
    {
        NamedComponentReference ref = null;
        // A null name clears this part, which finishes any existing reference without switching
        // the choice.
        if(aName != null)
        {
            ref = new NamedComponentReference( this, aName );
        }
        setComponentReference( ref, originator );
    }

    // ------------------------------------------------------------
    // Accessors for Type
    // ------------------------------------------------------------

    /**
     * Get the current Type.
     *
     * <p>This method returns the current value of the named part
     * of the associated choice. If this part of the choice has not been set
     * then <code>null</code> will be returned.
     *
     *
     */
    public NamedComponentTypeReference getTypeReference() { return _typeReference; }

    /**
     * Set the Type.
     *
     * <p>Set the named part of the associated choice to a new value.
     *
     * <p>When a new value is set for this part of the choice while another part
     * is currently chosen, the previous value is finished and all parts of the
     * choice are cleared before the new value is stored. In that case a choice
     * replaced notification is issued instead of a changed notification.
     *
     *
     * @param aValue The new value for the Type part of this choice
     * @param originator Identifies the source of the update (allows the update
     * to be filtered out if required)
     */
    public void setTypeReference( NamedComponentTypeReference aValue, ConfigUpdater originator )
    {
        assert aValue == null || aValue.getContainingObject() == this;
        NamedComponentTypeReference existing = getTypeReference();

        String oldFieldName = "Type";
        Object existingChoice = null; // only non null if the call below is succesfull
        // Same switching rule as the Component setter: only a non-null value into an empty part,
        // outside construction, clears the other parts.
        if(aValue != null && existing == null && !isUnderConstruction())
        {
            // Need to deal with the case when the choice being changed and then
            // setting the new value wont result in the old value being finished.
            existingChoice = getCurrentChoice();
            // Exist choice is non null when there are two different fields sharing the same location in the list
            if(existingChoice != null)
            {
                // Record the old field name so that we will eventually issue the correct update message
                oldFieldName = getXmlConfigNameOfCurrentChoice();
                // Get the old choice to finish
                if(existingChoice instanceof Finishable) ((Finishable) existingChoice).finished();
                // Now that the old choice has been finished, all parts can be cleared
                clearAllChoices();
            }
        }
        // The old Type reference is finished before being dropped.
        if(existing != null) existing.finished();
        _typeReference = aValue;
        setReferenceState(aValue);

        // Choice-replaced is sent only when another part was cleared above.
        if("Type". equals(oldFieldName)) fireChangedNotification( "Type", -1, existing, aValue, originator );
        else fireChoiceReplacedNotification( oldFieldName, "Type", existingChoice, aValue, originator );
    }

    /**
     * Set the Type.
     *
     * <p>Create a reference to the named object and set to
     * this part of the associated choice.
     *
     * <p>The same behaviour applies as in the setter that
     * takes a reference as a parameter.
     *
     *
     * @param aName The name of the new value for the Type part of this choice
     * @param originator Identifies the source of the update (allows the update
     * to be filtered out if required)
     */
    public void setTypeReference( String aName, ConfigUpdater originator )
    {
        NamedComponentTypeReference ref = null;
        if(aName != null)
        {
            ref = new NamedComponentTypeReference( this, aName );
        }
        setTypeReference( ref, originator );
    }

    // ------------------------------------------------------------
    // Accessors for Message
    // ------------------------------------------------------------

    /**
     * Get the current Message.
     *
     * <p>This method returns the current value of the named part
     * of the associated choice. If this part of the choice has not been set
     * then <code>null</code> will be returned.
     *
     *
     */
    public MessageDefinitionReference getMessageReference() { return _messageReference; }

    /**
     * Set the Message.
     *
     * <p>Set the named part of the associated choice to a new value.
     *
     * <p>When a new value is set for this part of the choice while another part
     * is currently chosen, the previous value is finished and all parts of the
     * choice are cleared before the new value is stored. In that case a choice
     * replaced notification is issued instead of a changed notification.
     *
     *
     * @param aValue The new value for the Message part of this choice
     * @param originator Identifies the source of the update (allows the update
     * to be filtered out if required)
     */
    public void setMessageReference( MessageDefinitionReference aValue, ConfigUpdater originator )
    {
        assert aValue == null || aValue.getContainingObject() == this;
        MessageDefinitionReference existing = getMessageReference();

        String oldFieldName = "Message";
        Object existingChoice = null; // only non null if the call below is succesfull
        // Same switching rule as the other setters, applied to the Message part.
        if(aValue != null && existing == null && !isUnderConstruction())
        {
            // Need to deal with the case when the choice being changed and then
            // setting the new value wont result in the old value being finished.
            existingChoice = getCurrentChoice();
            // Exist choice is non null when there are two different fields sharing the same location in the list
            if(existingChoice != null)
            {
                // Record the old field name so that we will eventually issue the correct update message
                oldFieldName = getXmlConfigNameOfCurrentChoice();
                // Get the old choice to finish
                if(existingChoice instanceof Finishable) ((Finishable) existingChoice).finished();
                // Now that the old choice has been finished, all parts can be cleared
                clearAllChoices();
            }
        }
        // The old Message reference is finished before being dropped.
        if(existing != null) existing.finished();
        _messageReference = aValue;
        setReferenceState(aValue);

        // Choice-replaced is sent only when another part was cleared above.
        if("Message". equals(oldFieldName)) fireChangedNotification( "Message", -1, existing, aValue, originator );
        else fireChoiceReplacedNotification( oldFieldName, "Message", existingChoice, aValue, originator );
    }

    /**
     * Set the Message.
     *
     * <p>Create a reference to the named object and set to
     * this part of the associated choice.
     *
     * <p>The same behaviour applies as in the setter that
     * takes a reference as a parameter.
     *
     *
     * @param aName The name of the new value for the Message part of this choice
     * @param originator Identifies the source of the update (allows the update
     * to be filtered out if required)
     */
    public void setMessageReference( String aName, ConfigUpdater originator )
    {
        MessageDefinitionReference ref = null;
        if(aName != null)
        {
            ref = new MessageDefinitionReference( this, aName );
        }
        setMessageReference( ref, originator );
    }

    // ------------------------------------------------------------
    // Support for associated choice - Exclusive/abstract choice
    // ------------------------------------------------------------

    /**
     * Get the current chosen object.
     *
     * <p>This method returns the value of the part of the choice that
     * is currently set.
     * If there are no parts set, then <code>null</code> will be returned.
     *
     *
     */
    public Object getCurrentChoice()
    {
        // Checked in the order Component, Type, Message, so if more than one part were set the
        // first wins; the setters keep at most one set.
        if(getComponentReference() != null) return getComponentReference();
        else if(getTypeReference() != null) return getTypeReference();
        else if(getMessageReference() != null) return getMessageReference();
        else return null;
    }

    /**
     * Get the name of the current choice from the associated config file.
     *
     */
    public String getXmlConfigNameOfCurrentChoice()
    {
        // Must use the same order as getCurrentChoice so the returned name matches the returned
        // value.
        if(getComponentReference() != null) return "Component";
        else if(getTypeReference() != null) return "Type";
        else if(getMessageReference() != null) return "Message";
        else return null;
    }

    /**
     * Clear all the choice contents.
     *
     * <p>Set all the associated choice values to null.
     *
     */
    private void clearAllChoices()
    {
        // Only nulls the fields; callers finish the old value first and send no notification here.
        _componentReference = null;
        _typeReference = null;
        _messageReference = null;
    }

     // ------------------------------------------------------------
     // Initialisation and finalisation
     // ------------------------------------------------------------

      /**
      * Initializes the receiver part.
      */
    public void init()
    {

        _componentReference = null;
        _typeReference = null;
        _messageReference = null;

    }

    protected void endConstructionImpl( ConfigDecodableDecoder decoder, ConfigDecodable parent)
        throws ConfigFileStructureException
    {
        super.endConstructionImpl( decoder, parent );
        // The true flag differs from the other config objects here and goes with this object being
        // a choice.
        ConfigObject.endConstruction(ComponentOrTypeReferenceDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), 
                ComponentOrTypeReferenceDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), true, this );
    }


    /**
     * Holder class defers building the descriptors until first use and builds them once.
     */
    private static class ComponentOrTypeReferenceDescriptorsHolder
    {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER;
        static
        {
            DESCRIPTORS_CONTAINER = 
                new DescriptorsContainer(ComponentOrTypeReference.class, null, makeComponentOrTypeReferenceDescriptors(), null);
        }
    }


    private static Collection<XMLFieldDescriptor> makeComponentOrTypeReferenceDescriptors()
    {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
        // All three parts share descriptor position 1, so they occupy the same slot in the XML.
        l.add(new XMLFieldDescriptor("Component", "tmd:NamedComponentReference", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("Type", "tmd:NamedComponentTypeReference", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("Message", "tmd:MessageDefinitionReference", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        return l;
    }


    protected static OrderedXMLFieldDescriptors getComponentOrTypeReferenceDescriptors()
    {
        return ComponentOrTypeReferenceDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }


    protected OrderedXMLFieldDescriptors getDescriptors()
    {
        return getComponentOrTypeReferenceDescriptors();
    }


    // ------------------------------------------------------------
    // Abstract method implementations
    // ------------------------------------------------------------


     /**
     * Return a fixed size array of all the SmartReference objects contained in
     * this object.
     *
     * @see ConfigObject#getFieldValuesOfTypeSmartReference
     */
    protected SmartReference[] getFieldValuesOfTypeSmartReference()
    {
        Object list = super.getFieldValuesOfTypeSmartReference();

        // Only set parts are added, so the array has at most one entry when the choice invariant
        // holds.
        if(_componentReference != null) list = LazyList.add(list, _componentReference);
        if(_typeReference != null) list = LazyList.add(list, _typeReference);
        if(_messageReference != null) list = LazyList.add(list, _messageReference);
        int size = LazyList.size(list);
        // Returns the shared empty array rather than allocating one when nothing is set.
        if (size == 0) return EMPTY_SMARTREF_ARRAY;
        if (list instanceof SmartReference[]) return (SmartReference[]) list;
        SmartReference[] a = new SmartReference[size];
        for (int i = 0; i < size; i++)
        {
            a[i] = (SmartReference) LazyList.get(list, i);
        }
        return a;
     }

    /**
     * Returns the reference held by whichever part of the choice is set,
     * or <code>null</code> if none is set.
     */
    public SmartReference getNodeRef() 
    {
        // Uses the same Component, Type, Message order as getCurrentChoice.
        SmartReference nodeRef = null;
        if(getComponentReference() != null) nodeRef = getComponentReference();
        else if(getTypeReference() != null) nodeRef = getTypeReference();
        else if(getMessageReference() != null) nodeRef = getMessageReference();
        return(nodeRef);
    }

}

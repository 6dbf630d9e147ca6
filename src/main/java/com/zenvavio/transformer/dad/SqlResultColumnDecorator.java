/*
 * Stores the optional label and description for one SQL result column, identified by a required
 * name attribute, as a config object. Each setter replaces its field and fires a change
 * notification under the field's XML name, carrying the old and new values and the originator. A
 * lazily built descriptor list maps the fields to their XML form, and getFieldValuesOfTypeSimple
 * exposes the description and name as simple values. A separate flag, set through isUsed, records
 * whether the decorator is unnecessary.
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
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Decorate SQL result columns.
 */
public class SqlResultColumnDecorator extends ConfigObject implements HasDescription {

    //  <Label>
    private String _label;
    //  <Description>
    private Description _description;
    //  <name>
    private Name _name;

    /**
     * Gets the field value.
     * @return the field value
     */
    public String getLabel() { return _label; }

    /**
     * Sets the field value.
     * @param aValue the new value.
     */
    public void setLabel(String aValue, ConfigUpdater originator)
    {
        String existing = getLabel();
        // No equality check: a notification fires on every call, even when the new label equals
        // the old one.
        this._label = aValue;
        fireChangedNotification("Label",
            -1,
            existing,
            aValue,
            originator);
    }


    /**
     * Gets the field value.
     * @return the field value
     */
    public Description getDescription() { return _description; }

    /**
     * Sets the field value.
     * @param aValue the new value.
     */
    public void setDescription(Description aValue, ConfigUpdater originator)
    {
        Description existing = getDescription();
        this._description = aValue;
        fireChangedNotification("Description",
            -1,
            existing,
            aValue,
            originator);
    }


    /**
     * Gets the field value.
     * @return the field value
     */
    public Name getName() { return _name; }

    /**
     * Sets the field value.
     * @param aValue the new value.
     */
    public void setName(Name aValue, ConfigUpdater originator)
    {
        Name existing = getName();
        this._name = aValue;
        fireChangedNotification("name",
            -1,
            existing,
            aValue,
            originator);
    }




    /**
     * Resets all three fields to null.
     */
    public void init() {
        _label = null;
        _description = null;
        _name = null;
    }

    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
    {
        super.endConstructionImpl(decoder, parent);
        // The base class finishes first, then construction completes against this class's own
        // local descriptors and their offset.
        ConfigObject.endConstruction(
            SqlResultColumnDecoratorDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
            SqlResultColumnDecoratorDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
            false ,
            this );
    }

    // Initialization-on-demand holder for SqlResultColumnDecorator class Descriptors
    private static class SqlResultColumnDecoratorDescriptorsHolder {
        /**
         * Built only when the holder class is first touched, that is, on the first descriptors
         * request, and the JVM's class initialisation runs it just once.
         */
        private static final DescriptorsContainer
            DESCRIPTORS_CONTAINER = new DescriptorsContainer(SqlResultColumnDecorator.class, null, SqlResultColumnDecorator.makeSqlResultColumnDecoratorDescriptors(), null);
    }

    private static Collection <XMLFieldDescriptor> makeSqlResultColumnDecoratorDescriptors() {
        // Order: Label and Description are optional elements (0 to 1), and name is a required
        // attribute (exactly 1).
        List <XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();

        // <Label>
        l.add(new XMLFieldDescriptor("Label", "xs:string", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        // <Description>
        l.add(new XMLFieldDescriptor("Description", "tmd:Description", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        // <name>
        l.add(new XMLFieldDescriptor("name", "tmd:Name", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
        return l;
    }

    protected static OrderedXMLFieldDescriptors getSqlResultColumnDecoratorDescriptors() {
        return SqlResultColumnDecoratorDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getSqlResultColumnDecoratorDescriptors();
    }

    protected ValidatedValue[] getFieldValuesOfTypeSimple() {
        // Adds description and name to the base class's values; the label is a plain String and is
        // not added.
        Object list = super.getFieldValuesOfTypeSimple();
        if (_description != null) list = LazyList.add(list, _description);
         if (_name != null) list = LazyList.add(list, _name);
        int size = LazyList.size(list);
        // With nothing collected, the shared empty array is returned; a list that is already a
        // ValidatedValue array is returned as is, and otherwise its items are copied into a new
        // array.
        if (size == 0) return EMPTY_SIMPLE_ARRAY;
        if (list instanceof ValidatedValue[]) return (ValidatedValue[])list;
        ValidatedValue [] a = new ValidatedValue [size];
        for (int i = 0; i < size; i++) a[i] = (ValidatedValue)LazyList.get(list, i);
        return a;
    }

    // real methods

    private boolean d_isUnecessary = false;

    public boolean isUnnecessary() {
        // False until isUsed(false) is called.
        return d_isUnecessary;
    }

    /** 
     * @param flag whether this decorator is used
     */
    void isUsed(boolean flag) {
        // Stores the inverse: isUsed(true) makes isUnnecessary false, and isUsed(false) makes it
        // true.
        d_isUnecessary = ! flag;
    }

}

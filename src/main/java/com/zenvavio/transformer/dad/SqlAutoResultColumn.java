/*
 * Describes one output column of an automatic query: a column spec, an optional label and an
 * optional description, with its name and truncatable taken from the column spec. The column spec
 * is reported as a nested config object and the description as a simple validated value. During
 * the design-time build, makePropertyDefinition turns the column into an output property
 * definition with destination, prompt, label and optional type meta-properties. The default label
 * depends on the containing SqlAutoQuery's single-table flag.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.database.dbmetamodel.DbmColumn;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.UserSelectableConfigObject;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.truncation.Truncatable;
import com.zenvavio.util.StringUtils;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlAutoResultColumn extends ConfigObject implements HasDescription, UserSelectableConfigObject
{
  private SqlColumnSpec _columnSpec;

  private String _label;

  private Description _description;

  public SqlColumnSpec getColumnSpec()
  {
    return _columnSpec;
  }

  public void setColumnSpec(SqlColumnSpec aValue, ConfigUpdater originator)
  {
    SqlColumnSpec existing = getColumnSpec();
    // The previous column spec is finished before it is replaced, and a null value clears the
    // spec.
    if (existing != null)
      existing.finished();
    _columnSpec = aValue;
    if (aValue != null)
    {
      aValue.setContainingObject(this, "ColumnSpec");
      setChildState(aValue);
    }
    fireChangedNotification("ColumnSpec", -1, existing, aValue, originator);
  }

  public String getLabel()
  {
    return _label;
  }

  public void setLabel(String aValue, ConfigUpdater originator)
  {
    String existing = getLabel();
    // The label is a plain string, so it needs no containment or child state, only the change
    // notification.
    _label = aValue;
    fireChangedNotification("Label", -1, existing, aValue, originator);
  }

  @Override
  public Description getDescription()
  {
    return _description;
  }

  @Override
  public void setDescription(Description aValue, ConfigUpdater originator)
  {
    Description existing = getDescription();
    _description = aValue;
    fireChangedNotification("Description", -1, existing, aValue, originator);
  }

  @Override
  public void init()
  {
    _columnSpec = null;
    _label = null;
    _description = null;
  }

  @Override
  protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
  {
    super.endConstructionImpl(decoder, parent);

    // ensure all mandatory fields are present
    ConfigObject.endConstruction(SqlAutoResultColumnDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
        SqlAutoResultColumnDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
  } // endConstructionImpl

  // ----------------------------------------------
  // static fields initialized on the Holder class
  // ----------------------------------------------
  private static class SqlAutoResultColumnDescriptorsHolder
  {
    private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(SqlAutoResultColumn.class,
        null, makeSqlAutoResultColumnDescriptors(), null);
  }

  private static Collection<XMLFieldDescriptor> makeSqlAutoResultColumnDescriptors()
  {
    List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
    l.add(new XMLFieldDescriptor("ColumnSpec", "tmd:SqlColumnSpec", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
    l.add(new XMLFieldDescriptor("Label", "xs:string", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
    l.add(new XMLFieldDescriptor("Description", "tmd:Description", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
    return l;
  }

  protected static OrderedXMLFieldDescriptors getSqlAutoResultColumnDescriptors()
  {
    return SqlAutoResultColumnDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }

  @Override
  protected OrderedXMLFieldDescriptors getDescriptors()
  {
    return getSqlAutoResultColumnDescriptors();
  }

  @Override
  protected ConfigObject[] getFieldValuesOfTypeNested()
  {
    // Only the column spec counts as a nested object; the description is reported by
    // getFieldValuesOfTypeSimple, and the label by neither.
    Object list = super.getFieldValuesOfTypeNested();
    if (_columnSpec != null)
      list = LazyList.add(list, _columnSpec);
    int size = LazyList.size(list);
    if (size == 0)
      return EMPTY_NESTEDOBJ_ARRAY;
    if (list instanceof ConfigObject[])
      return (ConfigObject[]) list;
    ConfigObject[] a = new ConfigObject[size];
    for (int i = 0; i < size; i++)
      a[i] = (ConfigObject) LazyList.get(list, i);
    return a;
  }

  @Override
  protected ValidatedValue[] getFieldValuesOfTypeSimple()
  {
    Object list = super.getFieldValuesOfTypeSimple();
    if (_description != null)
      list = LazyList.add(list, _description);
    int size = LazyList.size(list);
    if (size == 0)
      return EMPTY_SIMPLE_ARRAY;
    if (list instanceof ValidatedValue[])
      return (ValidatedValue[]) list;
    ValidatedValue[] a = new ValidatedValue[size];
    for (int i = 0; i < size; i++)
      a[i] = (ValidatedValue) LazyList.get(list, i);
    return a;
  }

  // specific code for SqlAutoResultColumn
  @Override
  public Name getName()
  {
    // Name and truncatable both come from the column spec, so both throw if no spec is set.
    return _columnSpec.getName();
  }

  @Override
  public Truncatable getTruncatable()
  {
    return _columnSpec.getTruncatable();
  }

  // all methods from here on can only be invoked between build DesignTime and
  // unbuildDesignTime

  PropertyDefinition makePropertyDefinition()
  {
    PropertyDefinition pdef = PropertyDefinition.createEmptyNodeSpec(getName(), getDescription(), true);
    // Every result column is marked as a destination and as prompted on creation.
    Property metaP = Property.createBooleanValue("isDestination", Boolean.TRUE);
    pdef.addMetaProperty(metaP, null);
    metaP = Property.createBooleanValue("promptOnCreation", Boolean.TRUE);
    pdef.addMetaProperty(metaP, null);
    String lab = getLabel();
    DbmColumn dbmc = _columnSpec.dgetDbmColumn();
    // A blank label is replaced by a derived one: the qualified column name when no database
    // column is resolved, otherwise the plain column name in a single-table query and the
    // canonical name when several tables are involved.
    if (StringUtils.isBlank(lab))
    {
      if (dbmc == null)
        lab = _columnSpec.getQualifiedColumnName().toString();
      else
      {
        // This reads the flag that SqlAutoQuery.makeSql sets; before makeSql has run it is false,
        // so the canonical name is used.
        if (((SqlAutoQuery) getContainingObject()).d_singleTable)
          lab = dbmc.getName();
        else
          lab = dbmc.getCanonicalName();
      }
    }
    metaP = Property.createLabel(lab);
    pdef.addMetaProperty(metaP, null);
    // The Type meta-property is added only when the column spec has a business object type, and it
    // refers to that type by name.
    BusinessObjectType bot = _columnSpec.dgetBOT();
    if (bot != null)
    {
      DadNodeReference dnr = new DadNodeReference();
      dnr.setBotReference(bot.getName().toString(), null);
      metaP = Property.createDadNodeRefValue("Type", dnr);
      pdef.addMetaProperty(metaP, null);
    }
    return pdef;
  }

} // SqlAutoResultColumn

/*
 * Holds a mapping group's configuration: one PDG_Basis child and optional references to two
 * message definition groups, A and B. These fields are read and written through XML field
 * descriptors that are built on first use. Each setter releases the old value, stores the new one
 * and fires a change notification. In the design-time build, the post-children step resolves both
 * references. It copies them into the effective A and B references, which back the input MDG, the
 * output MDG and the converter base group. It also merges the namespace references of those groups
 * into an extra list, which the effective namespace accessors append after the group's own list.
 * Unbuilding clears the list and both effective references.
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
import com.zenvavio.transformer.configfiles.ErrorReportRecursion;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.smartreferences.DefinitionGroupReference;
import com.zenvavio.transformer.dad.smartreferences.MessageDefinitionGroupReference;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MappingDefinitionGroup 
extends DefinitionGroup
{
  /**
   * The single nested child; the descriptors list it as an element, while the two group references
   * are attributes.
   */
  private PDG_Basis _pDG_Basis;
  /**
   * Declared references as set from config or the setters; lookups of the input and output groups
   * use the effective copies below instead.
   */
  private MessageDefinitionGroupReference _messageDefinitionGroupAReference;
  private MessageDefinitionGroupReference _messageDefinitionGroupBReference;
  /**
   * Effective references, copied from the declared ones only at the end of
   * buildDesignTime1PostChildren and reset to null by unbuildDesignTime; before a build has run
   * they stay null even when the declared references are set.
   */
  private MessageDefinitionGroupReference d_mdgARef;
  private MessageDefinitionGroupReference d_mdgBRef;
  
  public MappingDefinitionGroup() { }
  
  /** See {@link #setPDG_Basis}. */
  public PDG_Basis getPDG_Basis() { return _pDG_Basis; }
  
  /** Setter field for "PDG_Basis" field. */
  public void setPDG_Basis(PDG_Basis aValue, ConfigUpdater originator)
  { 
    // The previous child, if any, is told it is finished before the field is overwritten, and it
    // is still passed to the notification as the old value.
    PDG_Basis existing = getPDG_Basis();
    if (existing != null) { existing.finished(); }
    _pDG_Basis = aValue;
    if (aValue != null) 
    { 
      // Attach the child under the same name the descriptor uses, then record its state; a null
      // value skips both and leaves the field empty.
      aValue.setContainingObject(this, "PDG_Basis"); 
      setChildState(aValue); 
    }
    // The same -1 argument is passed by every single-valued setter in these classes.
    fireChangedNotification("PDG_Basis", -1, existing, aValue, originator);
  }
  
  /** See {@link #setMessageDefinitionGroupAReference}. */
  public MessageDefinitionGroupReference getMessageDefinitionGroupAReference() { return _messageDefinitionGroupAReference; }
  
  /** Setter field for "MessageDefinitionGroupAReference" field. */
  public void setMessageDefinitionGroupAReference(MessageDefinitionGroupReference aValue, ConfigUpdater originator)
  { 
// References must be created with this object as their container, as the String overload does; the
// check runs only when assertions are enabled.
assert aValue == null || aValue.getContainingObject() == this; 
    MessageDefinitionGroupReference existing = getMessageDefinitionGroupAReference();
    if (existing != null) { existing.finished(); }
    _messageDefinitionGroupAReference = aValue;
    setReferenceState(aValue);
    // The notification uses the descriptor name "MessageDefinitionGroupA", not the accessor's
    // name.
    fireChangedNotification("MessageDefinitionGroupA", -1, existing, aValue, originator);
  }
  
  public void setMessageDefinitionGroupAReference(String aName, ConfigUpdater originator)
  {
    MessageDefinitionGroupReference ref = null;
    // A null name clears the reference; any other name builds a new reference owned by this
    // object, which satisfies the assertion in the other overload.
    if (aName != null) { ref = new MessageDefinitionGroupReference(this, aName); }
    setMessageDefinitionGroupAReference(ref, originator);
  }
  
  /** See {@link #setMessageDefinitionGroupBReference}. */
  public MessageDefinitionGroupReference getMessageDefinitionGroupBReference() { return _messageDefinitionGroupBReference; }
  
  /** Setter field for "MessageDefinitionGroupBReference" field. */
  public void setMessageDefinitionGroupBReference(MessageDefinitionGroupReference aValue, ConfigUpdater originator)
  { 
// Same container rule as for reference A.
assert aValue == null || aValue.getContainingObject() == this; 
    MessageDefinitionGroupReference existing = getMessageDefinitionGroupBReference();
    if (existing != null) { existing.finished(); }
    _messageDefinitionGroupBReference = aValue;
    setReferenceState(aValue);
    fireChangedNotification("MessageDefinitionGroupB", -1, existing, aValue, originator);
  }
  
  public void setMessageDefinitionGroupBReference(String aName, ConfigUpdater originator)
  {
    MessageDefinitionGroupReference ref = null;
    if (aName != null) { ref = new MessageDefinitionGroupReference(this, aName); }
    setMessageDefinitionGroupBReference(ref, originator);
  }
  
  /** See {@link Configurable#init}. */
  @Override
  public void init()
  {
    // Only the declared fields are reset here; the effective references and the merged namespace
    // list are cleared by unbuildDesignTime.
    super.init();
    _pDG_Basis = null;
    _messageDefinitionGroupAReference = null;
    _messageDefinitionGroupBReference = null;
  }
  
  /** See {@link Configurable#endConstruction}. */
  @Override
  protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
  throws ConfigFileStructureException
  {
    super.endConstructionImpl(decoder,parent);
    // The superclass finishes the inherited fields first, then only this class's local descriptors
    // are processed, starting at their offset after the inherited ones.
    ConfigObject.endConstruction(MappingDefinitionGroupDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), MappingDefinitionGroupDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
  }
  
  /** Nested class to make construction of fields demand driven. */
  private static class MappingDefinitionGroupDescriptorsHolder
  {
    /**
     * Built when the holder class is first used, which the JVM does once; it combines the
     * inherited DefinitionGroup descriptors with the three local ones.
     */
    private static final DescriptorsContainer DESCRIPTORS_CONTAINER
    = new DescriptorsContainer(MappingDefinitionGroup.class, DefinitionGroup.getDefinitionGroupDescriptors(), makeMappingDefinitionGroupDescriptors(), null);
  }
  
  private static Collection<XMLFieldDescriptor> makeMappingDefinitionGroupDescriptors()
  {
    List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
    // The reference descriptors are named without the "Reference" suffix used by the Java
    // accessors, and those names are what the notifications use.
    l.add(new XMLFieldDescriptor("PDG_Basis", "tmd:PDG_Basis", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
    l.add(new XMLFieldDescriptor("MessageDefinitionGroupA", "tmd:MessageDefinitionGroupReference", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
    l.add(new XMLFieldDescriptor("MessageDefinitionGroupB", "tmd:MessageDefinitionGroupReference", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
    return l;
  }
  
  /** Function to get #descriptors for this Class.
   * Descriptors for the constructor are created in the first call of the method.
   */
  protected static OrderedXMLFieldDescriptors getMappingDefinitionGroupDescriptors()
  {
    return MappingDefinitionGroupDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }
  
  @Override
  protected OrderedXMLFieldDescriptors getDescriptors() { return getMappingDefinitionGroupDescriptors(); }
  
  /** See {@link Tree#getFieldValuesOfTypeNested}. 
   * <p>
   * This implementation adds in the values for fields with field-name "PDG_Basis", if any.
   */
  @Override
  protected ConfigObject[] getFieldValuesOfTypeNested()
  {
    // LazyList.add returns the list to keep using, so the result must be reassigned; the child is
    // appended after the inherited values.
    Object list = super.getFieldValuesOfTypeNested();
    if (_pDG_Basis != null) { list = LazyList.add(list, _pDG_Basis); }
    int size = LazyList.size(list);
    if (size == 0) { return EMPTY_NESTEDOBJ_ARRAY; }
    // When the combined value is already an array of the right type it is returned as is;
    // otherwise the items are copied out one by one.
    if (list instanceof ConfigObject[]) { return (ConfigObject[])list; }
    ConfigObject[] a = new ConfigObject[size];
    for (int i=0; i<size; i++) { a[i] = (ConfigObject)LazyList.get(list,i); }
    return a;
  }
  
  /** See {@link Tree#getFieldValuesOfTypeSmartReference}. */
  @Override
  protected SmartReference[] getFieldValuesOfTypeSmartReference()
  {
    // A is added before B after the inherited references, so with both set and nothing inherited
    // the result is [A, B].
    Object list = super.getFieldValuesOfTypeSmartReference();
    if (_messageDefinitionGroupAReference != null) { list = LazyList.add(list, _messageDefinitionGroupAReference); }
    if (_messageDefinitionGroupBReference != null) { list = LazyList.add(list, _messageDefinitionGroupBReference); }
    int size = LazyList.size(list);
    if (size == 0) { return EMPTY_SMARTREF_ARRAY; }
    if (list instanceof SmartReference[]) { return (SmartReference[])list; }
    SmartReference[] a = new SmartReference[size];
    for (int i=0; i<size; i++) { a[i] = (SmartReference)LazyList.get(list,i); }
    return a;
  }
  
  private List<NamespaceReference> _extraNamespaceReferences = new ArrayList<NamespaceReference>();
  
  @Override
  public MessageDefinitionGroup getInputMDG() 
  {
    // Reads the effective reference, so the result is null until the design-time build has set it;
    // the cast expects the resolved object to be a MessageDefinitionGroup.
    MessageDefinitionGroupReference ref = getEffectiveMDGAReference();
    if (ref == null) { return null; }
    return (MessageDefinitionGroup)ref.getObject(); 
  }
  
  @Override
  public MessageDefinitionGroup getOutputMDG() 
  {
    MessageDefinitionGroupReference ref = getEffectiveMDGBReference();
    if (ref == null) { return null; }
    return (MessageDefinitionGroup)ref.getObject(); 
  }
  
  public MessageDefinitionGroupReference getEffectiveMDGAReference()
  {
    return d_mdgARef;
  }
  
  public MessageDefinitionGroupReference getEffectiveMDGBReference()
  {
    return d_mdgBRef;
  }
  
  @Override
  protected DefinitionGroup getBaseGroupForConverters()
  {
    // Converters are based on the output group B, not the input group A; the result is null when
    // no effective B reference is set.
    if (d_mdgBRef != null) { return (DefinitionGroup)d_mdgBRef.getObject(); }
    return null;
  }

  /** Implement DG member loading. 
   * Ensures Group has namespace-prefix attribute set.
   */
  @Override
  protected void buildDesignTime1PreChildren()
  {
    // Clear the flag first, so a prefix added since the last build removes the error; a missing
    // prefix sets it again before the superclass loads members.
    setHasNonPrimitiveContentError(false);
    if (getNamespacePrefix() == null)
    { setHasNonPrimitiveContentError(true); }
    super.buildDesignTime1PreChildren();
  }
  
  @Override
  public void reportNonPrimitiveProblems(ErrorReportRecursion recursion)
  {
    // Gives the message for the flag set in buildDesignTime1PreChildren, but tests the prefix
    // again at report time instead of reading the flag.
    if (getNamespacePrefix() == null) { recursion.appendErrorMessage("A Group must have a namespace prefix"); }
  }
  
  /** Tidy up links to other Groups. */
  @Override
  protected void unbuildDesignTime()
  {
    super.unbuildDesignTime();
    // Leaves nothing from this build behind, so the next build starts with an empty merged list
    // and no effective references.
    _extraNamespaceReferences.clear();
    d_mdgARef = null;
    d_mdgBRef = null;
  }

  /** Collects the namespace references of MDG A and then MDG B; on a prefix conflict the first one added wins. */
  @Override
  protected void buildDesignTime1PostChildren()
  {
    super.buildDesignTime1PostChildren();
    // The list is rebuilt from scratch on every build; without clearing it, entries from an
    // earlier build would stay and make their prefixes count as already taken.
    _extraNamespaceReferences.clear();
    MessageDefinitionGroup groupA = null;
    MessageDefinitionGroup groupB = null;
    if (_messageDefinitionGroupAReference != null) 
    { 
      // setUsable is called before getObject resolves the target; a reference that does not
      // resolve gives null and contributes no namespaces.
      _messageDefinitionGroupAReference.setUsable();
      groupA = (MessageDefinitionGroup)_messageDefinitionGroupAReference.getObject();
      if (groupA != null) { addNamespaceReferencesForGroup(groupA); }
    }
    if (_messageDefinitionGroupBReference != null) 
    { 
      _messageDefinitionGroupBReference.setUsable();
      groupB = (MessageDefinitionGroup)_messageDefinitionGroupBReference.getObject();
      // When A and B point at the same group, its namespaces are merged only once.
      if (groupB != null && groupB != groupA) { addNamespaceReferencesForGroup(groupB); }
    }
    // Copied only here, so the input, output and converter lookups see the references only once a
    // build reaches this point.
    d_mdgARef = getMessageDefinitionGroupAReference(); 
    d_mdgBRef = getMessageDefinitionGroupBReference(); 
  }
  
  /** Helper function to build namespace reference for a Group. */
  private void addNamespaceReferencesForGroup(DefinitionGroup group)
  {
    // Create new reference for the target group with its prefix
    NamespaceReference targetNr = new NamespaceReference();
    // Names the group by its qualified name and uses its namespace prefix, or its name when it has
    // no prefix; a group named Orders with no prefix is referenced under the prefix Orders.
    targetNr.setProject(getProject());
    targetNr.setGroupReference(DefinitionGroupReference.getQualifiedName(group), null);
    if (group.getNamespacePrefix() != null)
    { targetNr.setNamespacePrefix(new Name(group.getNamespacePrefix().toString()), null); }
    else
    { targetNr.setNamespacePrefix(new Name(group.getName().toString()), null); }
    // The group's own reference is offered before the references it holds, so on a prefix clash
    // the group itself wins.
    addExtraNamespaceReference(targetNr);
    // Copy in all the namespace references of the group
    for (int i=0; i<group.getNamespaceReferenceCount(); i++)
    { 
      NamespaceReference nr = group.getNamespaceReference(i);
      // Null entries are skipped; the others are added as the same objects the group holds.
      if (nr != null) { addExtraNamespaceReference(nr); }
    }
  }
  
  /** Function if we should add a namespace reference, checking if there is a conflict. */
  private void addExtraNamespaceReference(NamespaceReference extra)
  {
    // Check if there is a conflict with the namespace prefix of this group
    Name myPrefix = getEffectiveNamespacePrefix();
    // The three checks run in order against this group's own prefix, its declared namespace
    // references and then the extras merged so far; the first clash drops the new reference and
    // may warn.
    if (myPrefix != null && extra.getNamespacePrefix().strequals(myPrefix))
    {
      // In this case the warning names this group as the current owner of the prefix.
      Name grpRef = new Name(DefinitionGroupReference.getQualifiedName(this));
      printExtraNamespaceConflictWarning(extra.getNamespacePrefix(), extra.getGroupReference(), grpRef);
      return;
    }
    // Check we have a conflict with a namespace reference already set up
    for (int i=getNamespaceReferenceCount()-1; i>=0; i--)
    {
      NamespaceReference existing = getNamespaceReference(i);
      if (extra.getNamespacePrefix().strequals(existing.getNamespacePrefix()))
      {
        printExtraNamespaceConflictWarning(extra.getNamespacePrefix(), extra.getGroupReference(), existing.getGroupReference());
        return; 
      }
    }
    // Check we have a conflict with a namespace reference already added
    for (int i=_extraNamespaceReferences.size()-1; i>=0; i--)
    {
      NamespaceReference existing = _extraNamespaceReferences.get(i);
      if (extra.getNamespacePrefix().strequals(existing.getNamespacePrefix()))
      {
        printExtraNamespaceConflictWarning(extra.getNamespacePrefix(), extra.getGroupReference(), existing.getGroupReference());
        return; 
      }
    }
    // No Conflict - Add it in
    _extraNamespaceReferences.add(extra);
  }
  
  /** Function to display error message in case of conflict. */
  private void printExtraNamespaceConflictWarning(Name prefix, Name extra, Name existing)
  {
    // A clash where both sides name the same group, such as one group reached both directly and
    // through another group's references, is dropped without a warning.
    if (extra.strequals(existing)) { return; } // No need to warn here
    TransformerEnv.printWarning
    ("Namespace conflict in MappingDefinitionGroup '"+getName()+"' : "
    +"Prefix '"+prefix+"' already refers to '"+existing
    +"' - reference to '"+extra+"' is being ignored");
  }
  
  /** Replacement for {@link #getNamespacePrefix}. */
  @Override
  public Name getEffectiveNamespacePrefix()
  {
    // Merging leaves the prefix unchanged; only the reference list is extended.
    return getNamespacePrefix();
  }
  
  /** Replacement for {@link #getNamespaceReferenceCount}. */
  @Override
  public int getEffectiveNamespaceReferenceCount()
  {
    // Declared references come first and merged extras after; 2 declared and 3 extras give a count
    // of 5.
    return getNamespaceReferenceCount()+_extraNamespaceReferences.size();
  }
  
  /** Replacement for {@link #getNamespaceReference}. */
  @Override
  public NamespaceReference getEffectiveNamespaceReference(int index)
  {
    // Indexes below the declared count return declared entries; with 2 declared, index 3 maps to
    // extra index 1.
    if (index < getNamespaceReferenceCount()) 
    { return getNamespaceReference(index); }
    return _extraNamespaceReferences.get(index-getNamespaceReferenceCount());
  }
  
  /**
   * Get the runtime object for a specified config-group call.
   */
  public static MappingDefinitionGroup getMappingDefinitionGroupRunTime(Project project, String groupName)
  throws ConfigFileStructureException, ConfigFileContentException
  {
    // Looks the group up by name among the mapping definition groups of the project; the cast
    // expects the object found to be a MappingDefinitionGroup.
    ConfigObject mdg = project.getRunTimeObject(GroupName.MAPPING_DEFINITION_GROUPS.toString(), groupName);
    return (MappingDefinitionGroup)mdg;
  }
  
  /** See {@link ContainedInConfigFile#getCanonicalConfigFileName}. */
  @Override
  public String getCanonicalConfigFileName()
  {
    // The file name is derived from this object and the mapping definition groups area.
    return ConfigFileNamerUtils.getConfigFileNameForGroupPropertiesObject(this, GroupName.MAPPING_DEFINITION_GROUPS);
  }
}

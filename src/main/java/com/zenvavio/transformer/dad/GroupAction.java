/*
 * Represents an action step that runs a nested list of action steps under an optional label. The
 * label is the only local field, written as an XML attribute and added to the inherited
 * ActionSteps descriptors. It also serves as this step's tag and as its truncatable display text.
 * When the runtime is built, this object installs on its containing ActionStep an executable
 * action that runs the nested steps, indented in the trace whenever detailed tracing is on.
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
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.RepeatException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.truncation.Truncatable;
import com.zenvavio.truncation.TruncatableCollection;
import com.zenvavio.truncation.TruncatableLiteralString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Object representing a list of ActionSteps.
 *
 */
public class GroupAction extends ActionSteps implements ActionStepSpecialization
{
  private String _label;

  public String getLabel()
  {
    return _label;
  }

  /**
   * Sends the old and the new label to listeners together with the originator.
   */
  public void setLabel(String aValue, ConfigUpdater originator)
  {
    String existing = getLabel();
    _label = aValue;
    fireChangedNotification("label",-1,existing,aValue,originator);
  }

  public void init()
  {
    super.init();
    _label = null;
  }


  protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
    throws ConfigFileStructureException
  {
    super.endConstructionImpl(decoder, parent);
    // Finishes only the local label descriptor, which begins at the local offset after the
    // inherited ActionSteps descriptors.
    ConfigObject.endConstruction( GroupActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                     GroupActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
                     false, this);
  }

  /**
   * The container is built when this holder class is first used, combining the ActionSteps
   * descriptors with the label descriptor.
   */
  private static class GroupActionDescriptorsHolder {
    private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(GroupAction.class,
        ActionSteps.getActionStepsDescriptors(),
        makeGroupActionDescriptors(), null);
  }

  private static Collection<XMLFieldDescriptor> makeGroupActionDescriptors()
  {
    List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
    l.add(new XMLFieldDescriptor("label","xs:string",XMLFieldDescriptor.ATTRIBUTE_REP,0,1));
    return l;
  }

  protected static OrderedXMLFieldDescriptors getGroupActionDescriptors()
  {
    return GroupActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }

  protected OrderedXMLFieldDescriptors getDescriptors()
  {
    return getGroupActionDescriptors();
  }

  
  // for Actionstep specialization

  public int[] getApplicableAERScenarios()
  {
    return null;
  }
  
  public ActionExceptionSet getSpecificBaseAERSet()
  {
    // Supplies an empty base set, and the next method reports that set as unchangeable.
    return ActionExceptionSet.getEmptySet();
  }

  public boolean specificAERSetIsImmutable()
  {
    return true;
  }

  /**
   * Holds one literal string for the label, or is an empty collection when there is no label.
   */
  public Truncatable getTruncatable()
  {
    ArrayList<Truncatable> al = new ArrayList<Truncatable>();
    if (_label!=null) al.add(new TruncatableLiteralString(_label));
    return new TruncatableCollection(al.toArray(new Truncatable[al.size()]));
  }

  protected void unbuildDesignTime()
  {
    super.unbuildDesignTime();
  }

  protected void buildDesignTime1PostChildren()
  {
    super.buildDesignTime1PostChildren();
  }

  protected void buildDesignTime2PostChildren()
  {
    super.buildDesignTime2PostChildren();
    checkPrimitiveProblems();
  }

  protected void buildRunTime()
  {
    super.buildRunTime();
    // Expects the containing object to be an ActionStep; any other container makes this cast fail.
    ActionStep step = (ActionStep) getContainingObject();
    step.r_executableAction = new MyExecutableAction();
  }
  
  protected void unbuildRunTime()
  {
    super.unbuildRunTime();
  }

  /**
   * @return the tag object of this Action Step
   */
  public Name getTag()
  {
      return new Name(getLabel());
  }

  /**
   * Adds the description only when it exists and its text is non-null and non-empty, so the list
   * holds at most one entry.
   */
  @Override
  public List<SearchableString> getSearchableStrings() {
    List<SearchableString> strings = new ArrayList<SearchableString>(1);
    Description desc = getDescription();
    if (desc!=null) {
      String descString = desc.getValue();
      if (!(descString==null || descString.isEmpty())) {
        strings.add((new SearchableString(this,descString)).withContextObject(desc));
      }
    }
    return strings;
  }


  /**
   * Being an inner class, it reaches the enclosing group's containing object and its
   * rExecuteActions.
   */
  class MyExecutableAction implements ActionStep.ExecutableAction {

    @Override
    public void execute(ActionRuntime runtime) throws ActionException, RepeatException, ActionRuntime.BreakpointBreak, SkipAction {
      // Indent and unIndent are both guarded by the same trace check, so the trace indentation is
      // changed only when detailed tracing is on.
      if (runtime.isDetailedTraceEnabled()) {
        runtime.trace(getContainingObject().getReportingKey());
        runtime.indent();
      }
      rExecuteActions(runtime);
      if (runtime.isDetailedTraceEnabled()) {
        runtime.unIndent();
      }
    }
  }
}

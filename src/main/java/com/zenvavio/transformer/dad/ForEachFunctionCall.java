/*
 * Configuration node for the query that a for-each step iterates over: it holds one SqlQuery
 * reference and, as a PropertyValueSet, the property values that feed the query. Design-time
 * building runs in two passes. The first pass resolves the referenced SqlQueryDefinition and
 * builds the property set from its input/output definitions. The second pass gathers the
 * non-destination nodespec properties into index-aligned arrays for run time. buildRunTime pushes
 * the nearest enclosing action-exception set onto every NodeSpec beneath this node.
 * rgetBoundVarMomNode, called by ForEach on each execution, reads the inputs, runs the query and
 * maps node failures to exceptions by scenario.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.interfaces.Finishable;
import com.zenvavio.transformer.caller.CaughtSQLException;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigObjectRecursion;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.AER_Action;
import com.zenvavio.transformer.dad.simpletypes.AER_Scenario;
import com.zenvavio.transformer.dad.smartreferences.SqlQueryDefinitionReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.propertyeditors.MappingNodeSpecEditor;
import com.zenvavio.transformer.util.LazyList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ForEachFunctionCall extends PropertyValueSet
{
  private SqlQueryDefinitionReference _sqlQueryReference;

  public SqlQueryDefinitionReference getSqlQueryReference()
  {
    return _sqlQueryReference;
  }

  public void setSqlQueryReference(SqlQueryDefinitionReference aValue, ConfigUpdater originator)
  {
    // The reference must already name this object as its container, which the String overload
    // ensures by constructing it with this.
    assert aValue == null || aValue.getContainingObject() == this;

    SqlQueryDefinitionReference existing = getSqlQueryReference();

    String oldFieldName = "SqlQuery";
    Object existingChoice = null;

    // Only when a reference is added where none existed, outside construction, is a previous
    // choice finished and cleared; its XML name then picks the notification kind.
    if (aValue != null && existing == null && !isUnderConstruction())
    {
      existingChoice = getCurrentChoice();
      if (existingChoice != null)
      {
        oldFieldName = getXmlConfigNameOfCurrentChoice();

        if (existingChoice instanceof Finishable)
        {
          ((Finishable) existingChoice).finished();
        }
        clearAllChoices();
      }
    }

    // The replaced reference is finished before the new one is stored and its reference state is
    // recorded.
    if (existing != null)
    {
      existing.finished();
    }
    _sqlQueryReference = aValue;
    setReferenceState(aValue);

    // A plain change notification is fired when the field name stays SqlQuery; otherwise a
    // choice-replaced notification names both fields and both values.
    if ("SqlQuery".equals(oldFieldName))
    {
      fireChangedNotification("SqlQuery", -1, existing, aValue, originator);
    }
    else
    {
      fireChoiceReplacedNotification(oldFieldName, "SqlQuery", existingChoice, aValue, originator);
    }
  }

  public void setSqlQueryReference(String aName, ConfigUpdater originator)
  {
    // A null name clears the reference through the same path.
    SqlQueryDefinitionReference ref = null;
    if (aName != null)
    {
      ref = new SqlQueryDefinitionReference(this, aName);
    }
    setSqlQueryReference(ref, originator);
  }

  public Object getCurrentChoice()
  {
    // SqlQuery is the only choice, so the current choice is either the reference or null.
    if (getSqlQueryReference() != null)
    {
      return getSqlQueryReference();
    }
    return null;
  }

  public String getXmlConfigNameOfCurrentChoice()
  {
    if (getSqlQueryReference() != null)
    {
      return "SqlQuery";
    }
    return null;
  }

  private void clearAllChoices()
  {
    _sqlQueryReference = null;
  }

  public void init()
  {
    super.init();
    _sqlQueryReference = null;
  }

  protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
  {
    super.endConstructionImpl(decoder, parent);

    ConfigObject.endConstruction
    (
      ForEachFunctionCallDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
      ForEachFunctionCallDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
      true,
      this
    );
  }

  //  DESCRIPTORS

  private static class ForEachFunctionCallDescriptorsHolder
  {
    private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer
    (
      ForEachFunctionCall.class,
      PropertyValueSet.getPropertyValueSetDescriptors(),
      ForEachFunctionCall.makeForEachFunctionCallDescriptors(),
      null
    );
  }

  private static Collection<XMLFieldDescriptor> makeForEachFunctionCallDescriptors()
  {
    List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();

    l.add(new XMLFieldDescriptor("SqlQuery", "tmd:SqlQueryDefinitionReference", XMLFieldDescriptor.ELEMENT_REP, 1, 1));

    return l;
  }

  protected static OrderedXMLFieldDescriptors getForEachFunctionCallDescriptors()
  {
    return ForEachFunctionCallDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }

  protected OrderedXMLFieldDescriptors getDescriptors()
  {
    return getForEachFunctionCallDescriptors();
  }

  //  getFieldValuesOfType*

  protected SmartReference[] getFieldValuesOfTypeSmartReference()
  {
    // Uses the same merge as the other getFieldValuesOfType methods: the reference is appended to
    // the inherited ones, an empty result maps to the shared empty array, and other list forms are
    // copied into a new array.
    Object list = super.getFieldValuesOfTypeSmartReference();

    if (_sqlQueryReference != null)
    {
      list = LazyList.add(list, _sqlQueryReference);
    }

    int size = LazyList.size(list);
    if (size == 0)
    {
      return EMPTY_SMARTREF_ARRAY;
    }
    if (list instanceof SmartReference[])
    {
      return (SmartReference[]) list;
    }
    SmartReference[] a = new SmartReference[size];
    for (int i = 0; i < size; i++)
    {
      a[i] = (SmartReference) LazyList.get(list, i);
    }
    return a;
  }

  // Design-Time Build

  private SqlQueryDefinition d_sqlDef;

  /**
   * The count of source nodespec properties and the matching Property and NodeSpec arrays share
   * the same index; all are filled in buildDesignTime2PostChildren.
   */
  private int d_inputCount;
  private Property[] d_inputProp;
  private NodeSpec[] d_inputMNS;

  protected void unbuildDesignTime()
  {
    // Clears the resolved definition and the input tables so that nothing derived from an earlier
    // build survives.
    d_sqlDef = null;
    super.unbuildDesignTime();

    d_inputCount = 0;
    d_inputProp = null;
    d_inputMNS = null;
  }

  protected void buildDesignTime1PostChildren()
  {
    d_sqlDef = null;
    super.buildDesignTime1PostChildren();

    // An unresolved reference leaves d_sqlDef null and no property set is made here;
    // dgetBoundVarDadNode then returns null.
    if (_sqlQueryReference != null)
    {
      d_sqlDef = (SqlQueryDefinition) _sqlQueryReference.getObject();
      if (d_sqlDef != null)
      {
        d_sqlDef.instantiateAllReferences();
        makePropertySet(d_sqlDef.getInputOutputPropertyDefinitionSet());
      }
    }
  }

  /**
   * Dereferences the reference without a check, so it must be set. It is marked usable first and
   * downgraded only when the referee is malformed.
   */
  protected void buildDesignTime2PostChildren()
  {
    //  Assume the best
    _sqlQueryReference.setUsable();

    d_inputCount = 0;
    d_inputProp = null;
    d_inputMNS = null;

    //  Check that the SqlQueryDefinition file is not malformed
    if (_sqlQueryReference.getState() == SmartReference.REFEREE_ERROR)
    {
      // A malformed definition stops the build here: the inputs stay empty and the superclass
      // second pass is skipped.
      _sqlQueryReference.setUnusable("SqlQueryDefinition file is malformed");
      checkPrimitiveProblems();
      return;
    }

    //  Build the input NodeSpec table
    PropertySet ps = dgetPropertySet();

    int size = ps.size();
    List<Property> inputList = new ArrayList<Property>(size);
    for (int i = 0; i < size; i++)
    {
      PropertyDefinition pdef = ps.getPropertyDefinition(i);
      // Only nodespec-typed properties become inputs, and destinations are left out. For example,
      // [nodespec source A, string, nodespec destination B, nodespec source C] gives d_inputCount
      // 2 with inputs A then C.
      if (pdef.getType().strequals("nodespec"))
      {
        Property p = ps.getEffectiveProperty(i);
        if (MappingNodeSpecEditor.isDestination(pdef))
        {
          //  Nothing for destinations
        }
        else
        {
          d_inputCount++;
          inputList.add(p);
        }
      }
    }

    //  Offline convert to simple arrays for runtime
    d_inputProp = new Property[d_inputCount];
    d_inputMNS = new NodeSpec[d_inputCount];
    inputList.toArray(d_inputProp);

    for (int i = 0; i < d_inputCount; i++)
    {
      // A missing property, or a value that is not a NodeSpec, leaves a null slot that is still
      // passed to the runtime lookup.
      if (d_inputProp[i] == null)
      {
        d_inputMNS[i] = null;
      }
      else
      {
        Object o = d_inputProp[i].getValue();
        if (o instanceof NodeSpec)
        {
          d_inputMNS[i] = (NodeSpec) o;
        }
        else
        {
          d_inputMNS[i] = null;
        }
      }
    }

    // The superclass second pass runs only after the input tables are built, and this node's own
    // problem check follows it.
    super.buildDesignTime2PostChildren();

    //  Look for problems in this node
    checkPrimitiveProblems();
  }

  /**
   * Return the DadNode representing the bound variable for this ForEachFunctionCall,
   * i.e. the result set row DadNode of the referenced SqlQueryDefinition.
   */
  public DadNode dgetBoundVarDadNode()
  {
    return d_sqlDef != null ? d_sqlDef.dgetResultSetRowDadNode() : null;
  }

  // Build Run Time

  protected void buildRunTime() throws ConfigFileStructureException, ConfigFileContentException
  {
    super.buildRunTime();

    //  Push down the list of appropriate exceptions to subnodes of this one

    //  Find out the base AER set by looking for a HasActionExceptions object
    ConfigObject co = this;
    // Climbs containing objects to the nearest one that holds an action-exception set; if there is
    // none, no push-down happens.
    while (co != null && ! (co instanceof HasActionExceptions))
    {
      co = co.getContainingObject();
    }
    if (co != null)
    {
      final ActionExceptionSet baseSet = ((HasActionExceptions) co).getActionExceptionSet();
      //  Callback applied to each applicable node specifier
      ConfigObjectRecursion pushdownAER = new ConfigObjectRecursion()
      {
        public boolean preCallback(ConfigObject origin, ConfigObject branch)
        {
          if (branch instanceof NodeSpec)
          {
            NodeSpec spec = (NodeSpec) branch;
            // Each NodeSpec reached receives the base set; the callback returns true for every
            // branch, whether or not it is a NodeSpec.
            spec.rsetAER(baseSet, false);
          }
          return true;
        }
      };
      //  And go!
      pushdownAER.recurse(this);
    }
  }

  /**
   * Return the MomNode representing the bound variable for this ForEachFunctionCall.
   * This is produced by executing the query.
   * This method is intended for use by ForEach.
   */
  MomNode rgetBoundVarMomNode(ActionRuntime runtime) throws ActionException, SkipAction
  {
    // Create the Object[] with the values for the 'input' parms to the query
    Object[] input = new Object[d_inputCount];

    // d_sqlDef.rexecuteAsQuery requires exceptionMask
    ActionExceptionSet aerset = ActionStep.getActionStep(this).getActionExceptionSet();
    // The mask comes from the enclosing ActionStep's set, and the same set decides below how node
    // failures are handled.
    ExceptionMask exceptionMask = aerset.getExceptionMask();
    try
    {
      //  Populate the input list with the appropriate data
      for (int i = 0; i < d_inputCount; i++)
      {
        // Inputs are read in the order the source nodespec properties appear in the property set.
        input[i] = runtime.getObjectFromNodeSpec(d_inputMNS[i]);
      }

      MomNode result = d_sqlDef.rexecuteAsQuery(input, runtime.getRuntimeForSql(), exceptionMask);
      return result;
    }
    catch (DataException e)
    {
      // Data errors become a DataStateException carrying the original message, and SQL errors are
      // wrapped in CaughtSQLException.
      throw new DataStateException("Data Exception: " + e.getMessage());
    }
    catch (SQLException e)
    {
      throw new CaughtSQLException(e);
    }
    catch (MomNodeException e)
    {
      // A node failure is classified into a scenario and looked up in the set. Skip raises
      // SkipAction, throw raises DataStateException with the scenario, and any other action falls
      // back to an unchecked RuntimeException.
      int scenario = AER_Scenario.getScenario(e);
      int action = aerset.getEffectiveAsInt(scenario);

      switch (action)
      {
        case AER_Action.SKIP_OPERATION:
          throw new SkipAction(runtime, scenario);

        case AER_Action.THROW_EXCEPTION:
          throw new DataStateException(new AER_Scenario(scenario), null, null, e);

        default:
          throw new RuntimeException(e);
      }
    }
  }
}

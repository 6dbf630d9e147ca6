/*
 * Builds an XML Schema document from one or more message definition groups by turning each queued
 * config file's schema component into schema elements. The constructor resolves the primary group,
 * the schema prefix and the target namespace. exportSchema then queues config files and writes the
 * schema head with namespace declarations and imports. Next it serializes each queued component
 * into its own byte buffer through a temporary delegate serializer, replays those buffers in
 * sorted order with separator comments, appends inline simple content restrictions and closes the
 * schema element. Components call back into the add* and serialize* helpers, and getReference can
 * queue further files while the queue is being processed.
 */
package com.zenvavio.transformer.w3c.xmlschema.exporter;

import com.ellaria.translator.schemaexport.NamespaceNotInPoolException;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.RootObject;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.dad.ChildRestrictionShadow;
import com.zenvavio.transformer.dad.ChildType;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.NonXsdShadow;
import com.zenvavio.transformer.dad.TypeSpecification;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.dad.simpletypes.XmlBlock;
import com.zenvavio.transformer.dad.simpletypes.XmlNameForm;
import com.zenvavio.transformer.dad.smartreferences.MessageDefinitionGroupReference;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentReference;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.util.XMLSerializer;
import com.zenvavio.transformer.w3c.xmlschema.components.CanCorrespondToConfigFile;
import com.zenvavio.transformer.w3c.xmlschema.components.InlineSimpleContentRestriction;
import com.zenvavio.transformer.w3c.xmlschema.components.SchemaComponentsDadNode;
import com.zenvavio.util.FileUtils;
import com.zenvavio.util.StringUtils;
import com.zenvavio.w3c.xmlschema.AttributeDeclarationComponent;
import com.zenvavio.w3c.xmlschema.AttributeUseComponent;
import com.zenvavio.w3c.xmlschema.ComponentDerivation;
import com.zenvavio.w3c.xmlschema.ComponentOccurrence;
import com.zenvavio.w3c.xmlschema.ComponentValueConstraint;
import com.zenvavio.w3c.xmlschema.ElementDeclarationComponent;
import com.zenvavio.w3c.xmlschema.NamedSchemaComponent;
import com.zenvavio.w3c.xmlschema.SchemaComponent;
import com.zenvavio.w3c.xmlschema.TypeDefinitionComponent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class ExportSerializer extends XMLSerializer
{

  /**
   * Prefix for namespace declaration attributes; a prefix p is appended to give the attribute name
   * "xmlns:p".
   */
  private static final String NAMESPACE_TAG = "xmlns:";
  private static final String MISSING_FILE_GROUP_ERROR = "Unable to retrieve the configuration file group";

  /**
   * Used with matches(), so the whole line must be exactly a brace, two ASCII letters and a brace,
   * such as "{en}"; "{en} text" does not qualify.
   */
  private static final Pattern LANG_TAG = Pattern.compile("\\{[a-zA-Z][a-zA-Z]}");

  /**
   * Compared by reference (==), so only this exact instance marks a queue entry to be skipped in
   * both the processing and the writing pass; any other empty array counts as ordinary content.
   */
  static final byte[] NC_WITH_MESSAGE_MARKER = new byte[0];

  private final IExporterRequest actionRequest;
  private final ISchemaExportParams params;

  final MessageDefinitionGroup mdg;
  final String messageName;
  final String targetNamespace;
  /**
   * Insertion-ordered, so the primary group stays first and a duplicate additional name collapses
   * into one entry; its size decides whether output mentions one group or several.
   */
  final Set<String> explicitlyRequestedMDGNames;

  /**
   * Holds the schema namespace prefix including its trailing colon; every xsd* name builder and
   * the appinfo element prepend it.
   */
  private final String schemaNSPrefix;
  private final NamespaceMDGPool namespaceMDGPool;
  private final ConfigFileRequestQueue requestQueue;

  /**
   * Serialized restrictions in registration order; an entry's position plus one is the number its
   * restriction was named with.
   */
  private final List<byte[]> inlineSimpleContentRestrictions;

  /**
   * While non-null, startElement, endElement and characters go here instead of the main output; it
   * is set only inside serializeWithDelegate. comment() does not consult it.
   */
  private XMLSerializer delegate;
  /**
   * SAX handler built around this serializer; replayed buffers are parsed into it so their events
   * re-enter the main output.
   */
  private final DefaultHandler dhFacade;
  /**
   * Files that cannot be loaded or are invalid are reported here and skipped instead of stopping
   * the export.
   */
  private final List<String> errors;

  public ExportSerializer(IExporterRequest actionRequest, ISchemaExportParams params, String messageName) throws ExportValidationException
  {
    // The main output is formatted, while per-component buffers are written unformatted and
    // reformatted when replayed.
    super(SERIALIZE_FORMATTED);

    this.actionRequest = actionRequest;
    this.params = params;
    Project project = getProject();

    // ensure we have the message definition group we are exporting
    ConfigFileGroup mdgCfg = MessageDefinitionGroupReference.configFileGroupForName(project.getProjectGroup(),
            params.getMessageDefinitionGroupName());
    // Fails at once when the requested group name does not resolve, before any other state is
    // built.
    if (mdgCfg == null)
    {
      throw new IllegalStateException(MISSING_FILE_GROUP_ERROR);
    }
    mdg = (MessageDefinitionGroup) mdgCfg.getPropertiesObject();
    this.messageName = messageName;
    this.explicitlyRequestedMDGNames = new LinkedHashSet<>();
    this.explicitlyRequestedMDGNames.add(params.getMessageDefinitionGroupName());
    this.explicitlyRequestedMDGNames.addAll(params.getAdditionalMessageDefinitionGroupNames());

    MessageDefinitionGroup schemaMdg = project.getSchemaForSchemasMDG();
    // The prefix is derived from how the primary group refers to the schema-for-schemas group, and
    // the colon is added once here.
    schemaNSPrefix = mdg.dgetNSPrefix(schemaMdg) + ':';

    // Must run after mdg and messageName are assigned, because the namespace lookup reads both.
    targetNamespace = getTargetNamespace();

    requestQueue = new ConfigFileRequestQueue(explicitlyRequestedMDGNames);
    inlineSimpleContentRestrictions = new ArrayList<>();
    // The pool and the facade receive this before the constructor ends; errors is assigned after
    // them.
    namespaceMDGPool = new NamespaceMDGPool(this);
    dhFacade = new DefaultHandlerFacade(this);
    errors = params.getErrors();
  }

  /**
   * Starts from the group's own target namespace and rejects groups whose namespace is inherited.
   * When the namespace is defined by the message and a message name is given, it opens that
   * message's config file and takes the namespace from a MessageDefinition or NamedComponent. Any
   * other object type, or a missing file, leaves the group namespace in place.
   */
  private String getTargetNamespace() throws ExportValidationException
  {
    String namespace = mdg.getTargetNamespace();
    if (mdg.dHasInheritedNamespace())
    {
      throw new ExportValidationException(MessageFormat.format(
              "If the group namespace is ''{0}'', a schema cannot be exported", mdg.getInheritedNamespace()));
    }
    if (mdg.dHasNamespaceDefinedByMessage() && messageName != null)
    {
      // find the message that we have a schema for
      ConfigFile cf = ExportSelection.getConfigFileForMessageName(mdg.getConfigFile().getParent(), messageName);
      if (cf != null)
      {
        // The open here is always paired with the close below, so the file does not stay open
        // after the lookup.
        cf.openWithoutListening(this);
        ConfigObject co = cf.getObject();
        if (co != null)
        {
          co.instantiateAllReferences();
          // get namespace from message definition
          if (co instanceof MessageDefinition)
          {
            namespace = ((MessageDefinition) co).getNamespaceURI();
          }
          else if (co instanceof NamedComponent)
          {
            // get the namespace from a named component
            namespace = ((NamedComponent) co).getNamespaceURI();
          }
        }
        else
        {
          // Only a warning; the group's namespace is kept as the result.
          TransformerEnv.printWarning(MessageFormat.format("Could not get object for ''{0}''.", cf.getName()));
        }
        cf.closeWithoutListening(this);
      }
    }
    return namespace;
  }

  public String schemaPrefix()
  {
    return schemaNSPrefix;
  }

  private Project getProject()
  {
    return params.getProject();
  }

  public String getMessageName()
  {
    return messageName;
  }

  private boolean shouldExportStructuredDescriptions()
  {
    return params.getStructuredDescriptions();
  }

  private void checkForCancellation()
  {
    actionRequest.checkForCancellation();
  }

  private void updateProgressMessage(String s)
  {
    actionRequest.updateMessage(s);
  }

  private void updateProgress(int i)
  {
    actionRequest.updateProgress(i);
  }

  private void setProgressMax(int max)
  {
    actionRequest.setProgressMax(max);
  }

  /**
   * Closes every queued file before reporting, since queued files are held open until processed.
   */
  void fail(String message)
  {
    for (ConfigFile cf : requestQueue.getSortedConfigFiles())
    {
      cf.closeWithoutListening(this);
    }
    actionRequest.fail(message);
  }

  /**
   * Order matters: the head opens the schema element that buffered declarations and inline
   * restrictions are written into, and the tail closes it. Inline restrictions come last because
   * they are collected while components are serialized.
   */
  public Set<ImportedNamespaceDetails> exportSchema() throws SAXException, NamespaceNotInPoolException
  {
    updateProgressMessage("Initializing ...");
    initializeConfigFileRequestQueue();

    updateProgressMessage("Processing ...");
    Set<ImportedNamespaceDetails> importedNamespaceDetails = serializeSchemaHead();
    // Serializes into buffers only; nothing reaches the main output until the writing step.
    processConfigFileRequestQueue();

    updateProgressMessage("Writing ...");
    writeBufferedConfigFileDeclarations();

    processInlineSimpleContent();

    serializeSchemaTail();
    return importedNamespaceDetails;
  }

  /**
   * Without a message name, every message definition, component and component type of each
   * requested group is queued. With a name, only that message's file is queued, and what it
   * references is pulled in later through getReference.
   */
  private void initializeConfigFileRequestQueue()
  {
    if (messageName == null)
    {
      for (String mdgName : explicitlyRequestedMDGNames)
      {
        queueAllInGroup(mdgName, GroupName.MESSAGE_DEFINITIONS);
        queueAllInGroup(mdgName, GroupName.COMPONENTS);
        queueAllInGroup(mdgName, GroupName.COMPONENT_TYPES);
      }
    }
    else
    {
      ConfigFileGroup mdgCFG = ConfigFileGroup.configFileGroupForPropertiesObject(mdg);
      ConfigFile cf = ExportSelection.getConfigFileForMessageName(mdgCFG, messageName);
      // An unknown message name queues nothing, so the output holds only the schema head and tail.
      if (cf != null)
      {
        queueConfigFile(cf);
      }
    }
  }

  private void queueAllInGroup(String mdgName, GroupName folderName)
  {
    // get the given folder of the message definition group
    ConfigFileGroup branch = getProject().getConfigFileGroup(GroupName.MESSAGE_DEFINITION_GROUPS.toString(), mdgName,
            folderName.toString());
    if (branch == null)
    {
      throw new IllegalStateException(MISSING_FILE_GROUP_ERROR);
    }
    // Each file in the folder is queued in the folder map's iteration order.
    for (Object anO : branch.getTreeMap().values())
    {
      queueConfigFile((ConfigFile) anO);
    }
  }

  /**
   * Opens the file and resolves its references; a file that is queued stays open until
   * processConfigFileRequestQueue closes it. A file with no object or one that is not valid is
   * closed at once, logged and left out of the queue.
   */
  private void queueConfigFile(ConfigFile cf)
  {
    cf.openWithoutListening(this);
    ConfigObject co = cf.getObject();
    if (co == null)
    {
      cf.closeWithoutListening(this);
      errors.add(MessageFormat.format("Cannot get object for ''{0}'' - skipping", cf.getName()));
    }
    else
    {
      co.instantiateAllReferences();
      if (cf.isValid())
      {
        requestQueue.addConfigFile(cf);
        // The progress maximum follows the queue size, since the queue can grow during processing.
        setProgressMax(requestQueue.size());
      }
      else
      {
        cf.closeWithoutListening(this);
        errors.add(MessageFormat.format("File ''{0}'' is not valid - skipping", cf.getName()));
      }
    }
  }

  /**
   * The loop re-reads the queue size on every pass, so files queued by getReference while a
   * component serializes are handled in this same loop. Each file is closed once its turn is done,
   * including marked and skipped ones.
   */
  private void processConfigFileRequestQueue() throws SAXException, NamespaceNotInPoolException
  {
    byte[] bufferedContent;
    for (int i = 0; i < requestQueue.size(); i++)
    {
      checkForCancellation();
      ConfigFile cf = requestQueue.getConfigFile(i);
      if (requestQueue.getBuffer(cf) != NC_WITH_MESSAGE_MARKER)
      {
        SchemaComponent sc = getSchemaComponentFromConfigFile(cf);
        // A null component leaves no buffer for this file.
        if (sc != null)
        {
          bufferedContent = serializeWithDelegate(sc);
          requestQueue.setBuffer(cf, bufferedContent);
        }
      }
      updateProgress(i + 1);
      cf.closeWithoutListening(this);
    }
  }

  /**
   * Maps the file's object to the schema component to export. A MessageDefinition gives its
   * element declaration. A NamedComponent is chosen by schema equivalent, for example ATTRIBUTE
   * gives an attribute declaration. A NamedComponentType gives its type definition. Any other
   * equivalent or class throws, and an object that is not a SchemaComponentsDadNode fails the
   * cast.
   */
  private SchemaComponent getSchemaComponentFromConfigFile(ConfigFile cf)
  {
    SchemaComponentsDadNode scd = (SchemaComponentsDadNode) cf.getObject();
    if (scd instanceof MessageDefinition)
    {
      return scd.getElementDeclarationComponent();
    }
    if (scd instanceof NamedComponent)
    {
      NamedComponent nc = (NamedComponent) scd;
      switch (nc.getSchemaEquivalentAsInt())
      {
        case SchemaEquivalent.ELEMENT:
          return nc.getElementDeclarationComponent();
        case SchemaEquivalent.ATTRIBUTE:
          return nc.getAttributeDeclarationComponent();
        case SchemaEquivalent.GROUP:
          return nc.getModelGroupDefinitionComponent();
        case SchemaEquivalent.ATTRIBUTE_GROUP:
          return nc.getAttributeGroupDefinitionComponent();
        default:
          throw new IllegalArgumentException(
                  MessageFormat.format("Unexpected NamedComponent schema equivalent ''{0}''.", scd.getName()));
      }
    }
    else if (scd instanceof NamedComponentType)
    {
      NamedComponentType nct = (NamedComponentType) scd;
      return nct.getTypeDefinitionComponent();
    }
    throw new IllegalArgumentException(MessageFormat.format("Unexpected DadNode class ''{0}''.", scd.getClass().getName()));
  }

  void processInlineSimpleContent() throws SAXException
  {
    if (!inlineSimpleContentRestrictions.isEmpty())
    {
      // A header comment is written only when at least one restriction exists.
      comment(" Additional Simple Content Restrictions");
      for (byte[] buffered : inlineSimpleContentRestrictions)
      {
        serializeFromBuffer(buffered);
      }
    }
  }

  /**
   * Gives the name to write for a reference. A component in the target namespace, or in none,
   * returns its bare local name and queues its file if not yet queued. A component in another
   * namespace with pool prefix p returns "p:name", and one whose namespace has no prefix returns
   * the bare name.
   */
  public String getReference(NamedSchemaComponent nsc)
  {
    // Components in the target namespace are queued for export if not already queued;
    // components in other namespaces get the prefix of their namespace.
    String nsURI = nsc.getTargetNamespace();
    String localName = nsc.getName();
    ConfigFile cf = null;
    if (nsc instanceof CanCorrespondToConfigFile)
    {
      CanCorrespondToConfigFile cctcf = (CanCorrespondToConfigFile) nsc;
      RootObject rootCO = cctcf.getRootObject();
      if (rootCO != null)
      {
        // For components backed by a root object, the local name comes from the namespace pool
        // rather than from the component itself.
        localName = getXMLLocalName(cctcf);
        ConfigObject co = (ConfigObject) rootCO;
        cf = co.getConfigFile();
        // A root object without a config file throws, since the file is needed for queueing.
        if (cf == null)
        {
          throw new IllegalStateException(
                  MessageFormat.format("No ConfigFile for ''{0}'' in ''{1}''.", localName, nsURI));
        }
      }
    }

    if (nsURI == null || nsURI.equals(targetNamespace))
    {
      if (cf != null && !requestQueue.containsConfigFile(cf))
      {
        queueConfigFile(cf);
      }
      return localName;
    }
    String prefixForNS = namespaceMDGPool.getPrefixForNS(nsURI);
    return prefixForNS != null ? prefixForNS + ":" + localName : localName;
  }

  /**
   * Names the restriction by its 1-based position, so the first registered gets 1 and the third
   * gets 3, then serializes it right away into bytes kept for the end of the schema.
   */
  public void addSimpleContentRestriction(InlineSimpleContentRestriction s) throws SAXException
  {
    s.setName(inlineSimpleContentRestrictions.size() + 1);
    byte[] serializedBytes = serializeWithDelegate(s);
    inlineSimpleContentRestrictions.add(serializedBytes);
  }

  /**
   * Saves and restores the previous delegate so nested calls work; a restriction added while a
   * component is being buffered is captured in its own buffer, and the outer buffer resumes
   * afterwards. Each buffer is a complete document because of the start and end document calls.
   */
  private byte[] serializeWithDelegate(SchemaComponent sc) throws SAXException
  {
    XMLSerializer oldDelegate = delegate;
    delegate = new XMLSerializer(XMLSerializer.SERIALIZE_UNFORMATTED);
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    delegate.setOutputByteStream(os);
    delegate.startDocument();
    sc.serialize(this);
    delegate.endDocument();
    delegate = oldDelegate;
    try
    {
      os.close();
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    return os.toByteArray();
  }

  /**
   * Replays each buffer in the queue's sorted order and writes a separator comment whenever the
   * owning group or the config class changes. For example, two message definitions of group A
   * followed by a named component of group A give comments before the first and the third.
   */
  void writeBufferedConfigFileDeclarations() throws SAXException
  {
    // track what we've been writing from file to file, so that a separator comment
    // is written whenever the group or the kind of definition changes
    String lastGroupName = null;
    Class<?> lastDadClass = null;

    // Progress restarts at the queue size; skipped marked entries do not advance the count, so
    // progress can end below the maximum.
    setProgressMax(requestQueue.size());
    int count = 0;
    for (ConfigFile cf : requestQueue.getSortedConfigFiles())
    {
      checkForCancellation();
      byte[] buffer = requestQueue.getBuffer(cf);
      if (buffer == NC_WITH_MESSAGE_MARKER)
      {
        continue;
      }

      boolean needComment = false;
      // Finds the owning group by walking up from the file; a file outside any group throws.
      ConfigFileGroup mdgCFG = ConfigFileGroup.getAncestorWithPropertiesClass(cf, MessageDefinitionGroup.class);
      if (mdgCFG == null)
      {
        throw new IllegalStateException(MISSING_FILE_GROUP_ERROR);
      }
      String groupName = mdgCFG.getRelativeName();
      Class<?> dadClass = cf.getType().getConfigClass();

      if (!groupName.equals(lastGroupName) || dadClass != lastDadClass)
      {
        needComment = true;
        lastGroupName = groupName;
        lastDadClass = dadClass;
      }

      if (needComment)
      {
        String comment = makeSeparatorComment(dadClass, mdgCFG.getPropertiesObject());
        comment(comment);
      }
      serializeFromBuffer(buffer);
      count++; // only if something was written
      updateProgress(count);
    }
  }

  /**
   * Builds the separator text from the config class, for example " Message Definitions ". The
   * group name is appended only when the group is not the primary one (compared by reference) or
   * several groups were requested. Any other class yields only the group part, or an empty
   * comment.
   */
  private String makeSeparatorComment(Class<?> dadClass, ConfigObject mdg)
  {
    StringBuilder sb = new StringBuilder();
    if (dadClass == MessageDefinition.class)
    {
      sb.append(" Message Definitions ");
    }
    else if (dadClass == NamedComponent.class)
    {
      sb.append(" Named Component Definitions ");
    }
    else if (dadClass == NamedComponentType.class)
    {
      sb.append(" Component Type Definitions ");
    }
    if (mdg != this.mdg || explicitlyRequestedMDGNames.size() > 1)
    {
      sb.append("in Message Definition Group ").append(mdg.getName());
    }
    return sb.toString();
  }

  /**
   * Parses the buffer with a parser obtained from TransformerEnv on each call and routes its
   * events through dhFacade into this serializer. I/O errors become UncheckedIOException, and
   * parser configuration errors become RuntimeException.
   */
  void serializeFromBuffer(byte[] buffered) throws SAXException
  {
    try
    {
      SAXParser saxParser = TransformerEnv.getSaxParser(false);
      saxParser.parse(new ByteArrayInputStream(buffered), dhFacade);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    catch (ParserConfigurationException e)
    {
      throw new RuntimeException(e);
    }
  }

  // overrides for the DocumentHandler methods.
  // while a delegate is set, output goes to the delegate instead of this serializer.

  @Override
  public void startElement(String namespaceURI, String localName, String rawName, Attributes att) throws SAXException
  {
    // Output is sent to the delegate while one is set, so a component being buffered never reaches
    // the main document directly.
    if (delegate == null)
    {
      super.startElement(namespaceURI, localName, rawName, att);
    }
    else
    {
      delegate.startElement(namespaceURI, localName, rawName, att);
    }
  }

  @Override
  public void endElement(String rawName) throws SAXException
  {
    if (delegate == null)
    {
      super.endElement(rawName);
    }
    else
    {
      delegate.endElement(rawName);
    }
  }

  @Override
  public void characters(char[] chars, int start, int length) throws SAXException
  {
    if (delegate == null)
    {
      super.characters(chars, start, length);
    }
    else
    {
      delegate.characters(chars, start, length);
    }
  }

  /**
   * Wraps the IOException as unchecked so callers can treat comments like other events; it always
   * writes to this serializer.
   */
  @Override
  public void comment(String text)
  {
    try
    {
      super.comment(text);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Add a string attribute to the object with the given name and value
   *
   * @param atts  the attributes element that will be modified
   * @param name  the name of the attribute to add
   * @param value the value of the attribute to add
   */
  public void addStringAttribute(AttributesImpl atts, String name, String value)
  {
    // Namespace URI and local name are left null; only the qualified name, type and value are set.
    atts.addAttribute(null, null, name, "string", value);
  }

  /**
   * False writes nothing and leaves the XSD default of false in effect; true writes "true".
   */
  public void addBooleanAttribute(AttributesImpl atts, String name, boolean value)
  {
    // only add boolean attributes if true
    if (value)
    {
      addStringAttribute(atts, name, "true");
    }
  }

  public void addNameAttribute(AttributesImpl atts, CanCorrespondToConfigFile sc)
  {
    addNameAttribute(atts, getXMLLocalName(sc));
  }

  /**
   * Uses the pool's local name when the component has a root object, otherwise the component's own
   * name.
   */
  String getXMLLocalName(CanCorrespondToConfigFile sc)
  {
    RootObject rootObject = sc.getRootObject();
    return rootObject != null ? namespaceMDGPool.getXMLLocalName((DadNode) rootObject) : sc.getName();
  }

  public void addNameAttribute(AttributesImpl atts, String value)
  {
    // A null name writes no name attribute, as for anonymous components.
    if (value != null)
    {
      addStringAttribute(atts, "name", value);
    }
  }

  /**
   * No type attribute is written when a substitution group is set, when the type is anonymous (it
   * is inlined instead) or when it is anyType. Otherwise the reference is resolved, which may
   * queue the type's file.
   */
  public void addTypeAttribute(AttributesImpl atts, TypeSpecification ts, TypeDefinitionComponent tdc)
  {
    if (ts.getSubstitutionGroup() != null)
    {
      // no type attribute when a substitution group is set
    }
    else if ((tdc != null) && (tdc.getName() != null))
    {
      // don't create a type attribute for anyType
      if (tdc.getName().equals("anyType"))
      {
        return;
      }
      addStringAttribute(atts, "type", getReference(tdc));
    }
  }

  public void addBaseAttribute(AttributesImpl atts, TypeDefinitionComponent tdc)
  {
    // Anonymous base types produce no base attribute.
    if ((tdc != null) && (tdc.getName() != null))
    {
      addStringAttribute(atts, "base", getReference(tdc));
    }
  }

  public void addValueConstraint(AttributesImpl atts, ComponentValueConstraint vc)
  {
    if (vc != null)
    {
      // The constraint's own flag selects the attribute name, and its string form is the value.
      String type = vc.isDefault() ? "default" : "fixed";
      addStringAttribute(atts, type, vc.toString());
    }
  }

  public void addFormAttribute(AttributesImpl atts, XmlNameForm form)
  {
    if (form != null)
    {
      addStringAttribute(atts, "form", form.toString());
    }
  }

  /**
   * Writes nothing for null or none and "#all" for all. Otherwise it lists the contained
   * derivations in a fixed order (extension, restriction, substitution, list, union), separated by
   * single spaces whatever order they were set in; for example, extension with union gives their
   * two texts with one space between them.
   */
  public void addBlockAttribute(AttributesImpl atts, String blockName, XmlBlock value)
  {
    if (value != null && !value.isNone())
    {
      if (value.isAll())
      {
        addStringAttribute(atts, blockName, "#all");
      }
      else
      {
        String sep = " ";
        StringBuilder sb = new StringBuilder();
        if (value.contains(ComponentDerivation.EXTENSION))
        {
          sb.append(ComponentDerivation.EXTENSION);
        }
        if (value.contains(ComponentDerivation.RESTRICTION))
        {
          if (sb.length() > 0)
          {
            sb.append(sep);
          }
          sb.append(ComponentDerivation.RESTRICTION);
        }
        if (value.contains(ComponentDerivation.SUBSTITUTION))
        {
          if (sb.length() > 0)
          {
            sb.append(sep);
          }
          sb.append(ComponentDerivation.SUBSTITUTION);
        }
        if (value.contains(ComponentDerivation.LIST))
        {
          if (sb.length() > 0)
          {
            sb.append(sep);
          }
          sb.append(ComponentDerivation.LIST);
        }
        if (value.contains(ComponentDerivation.UNION))
        {
          if (sb.length() > 0)
          {
            sb.append(sep);
          }
          sb.append(ComponentDerivation.UNION);
        }
        addStringAttribute(atts, blockName, sb.toString());
      }
    }
  }

  /**
   * Unbounded writes "unbounded"; a value of 1 is omitted because it is the XSD default for
   * occurrence attributes. A value of 0 writes "0" and 5 writes "5", and a null occurrence writes
   * nothing.
   */
  public void addOccurrence(AttributesImpl atts, String name, ComponentOccurrence occ)
  {
    if (occ != null)
    {
      if (occ.isUnbounded())
      {
        addStringAttribute(atts, name, "unbounded");
      }
      else if (occ.getValue() != 1)
      {
        addStringAttribute(atts, name, "" + occ.getValue());
      }
    }
  }

  /**
   * A maximum of zero writes "prohibited" even when required is set; otherwise "required" is
   * written only when required is set, so optional uses stay implicit.
   */
  public void addUseAttribute(AttributesImpl atts, Occurrence max, boolean required)
  {
    if (max.compareTo(Occurrence.OCCURS_ZERO) == 0)
    {
      addStringAttribute(atts, "use", "prohibited");
    }
    else if (required)
    {
      addStringAttribute(atts, "use", "required");
    }
  }

  /**
   * Serialize the schema header into the output stream. This includes the
   * declaration of the target namespace, the schema start tag, defining the
   * imports, and opening the schema element.
   */
  Set<ImportedNamespaceDetails> serializeSchemaHead() throws SAXException
  {
    // The document is started here and ended in serializeSchemaTail.
    startDocument();

    String projectName = getProject().getProjectFile() != null ? getProject().getProjectFile().getContainer()
            .getFileName() : null;
    Date timestamp = new Date(System.currentTimeMillis());

    // The advert lists one group as "MessageDefinitionGroup: X" and several as
    // "MessageDefinitionGroups: A, B", together with the user, a timestamp and, when known, the
    // project file name.
    if (!params.getSkipAdvert())
    {
      String whichMDG;
      if (explicitlyRequestedMDGNames.size() == 1)
      {
        whichMDG = "MessageDefinitionGroup: " + mdg.getName();
      }
      else
      {
        StringBuilder sb = new StringBuilder();
        for (String mdgName : explicitlyRequestedMDGNames)
        {
          if (sb.length() == 0)
          {
            sb.append("MessageDefinitionGroups: ");
          }
          else
          {
            sb.append(", ");
          }
          sb.append(mdgName);
        }
        whichMDG = sb.toString();
      }
      comment(" Exported from Swift Translator by " + System.getProperty("user.name") + " on "
              + DateFormat.getDateTimeInstance().format(timestamp)
              + (projectName == null ? "" : "\n Project: " + projectName) + '\n' + ' ' + whichMDG);
    }

    AttributesImpl atts = new AttributesImpl();
    MessageDefinitionGroup schemaMdg = getProject().getSchemaForSchemasMDG();
    // Declares the schema namespace under the same prefix that every xsd* element name uses.
    addStringAttribute(atts, NAMESPACE_TAG + mdg.dgetNSPrefix(schemaMdg), "http://www.w3.org/2001/XMLSchema");
    if (shouldExportStructuredDescriptions())
    {
      // The tappi prefix is declared only when structured descriptions are exported, because only
      // their appinfo elements use it.
      addStringAttribute(atts, NAMESPACE_TAG + "tappi", "urn:swift.translator:xsd:appinfo");
    }
    if (StringUtils.isNotBlank(targetNamespace))
    {
      // The target namespace is also made the default namespace, so bare names from getReference
      // resolve into it.
      addStringAttribute(atts, "targetNamespace", targetNamespace);
      addStringAttribute(atts, "xmlns", targetNamespace);
      XmlNameForm xmlNF = mdg.getElementFormDefault();
      // Form defaults are written only when they differ from unqualified, which is the XSD
      // default.
      if (xmlNF != null && !xmlNF.equals(XmlNameForm.UNQUALIFIED))
      {
        addStringAttribute(atts, "elementFormDefault", mdg.getElementFormDefault().toString());
      }
      xmlNF = mdg.getAttributeFormDefault();
      if (xmlNF != null && !xmlNF.equals(XmlNameForm.UNQUALIFIED))
      {
        addStringAttribute(atts, "attributeFormDefault", mdg.getAttributeFormDefault().toString());
      }
    }
    XmlBlock blockDefault = mdg.getBlockDefault();
    // Block and final defaults are written only when they are set and not NONE.
    if (blockDefault != null && !blockDefault.equals(XmlBlock.NONE))
    {
      addStringAttribute(atts, "blockDefault", blockDefault.toString());
    }
    XmlBlock finalDefault = mdg.getFinalDefault();
    if (finalDefault != null && !finalDefault.equals(XmlBlock.NONE))
    {
      addStringAttribute(atts, "finalDefault", finalDefault.toString());
    }

    Set<ImportedNamespaceDetails> importedNamespaceDetails = namespaceMDGPool.getImportedNamespacesDetails();

    // Every imported namespace is declared on the schema element, so prefixed references in
    // buffered declarations resolve.
    for (ImportedNamespaceDetails details : importedNamespaceDetails)
    {
      addStringAttribute(atts, NAMESPACE_TAG + details.getPrefix(), details.getNsURI());
    }

    // <schema ...namespaces..., attributes...>
    startElement(null, null, xsdSchema(), atts);

    Description description = mdg.getDescription();
    // The group description becomes a schema-level annotation only when exactly one group is
    // exported.
    if (description != null && explicitlyRequestedMDGNames.size() == 1)
    {
      addAnnotation(description.toString());
    }
    for (ImportedNamespaceDetails details : importedNamespaceDetails)
    {
      // The schema namespace itself is declared but never imported.
      if (!"http://www.w3.org/2001/XMLSchema".equals(details.getNsURI()))
      {
        comment(details.getExplanatoryComment());
        // The attributes object is reused, so it must be cleared of the schema element's
        // attributes before each import.
        atts.clear();
        addStringAttribute(atts, "namespace", details.getNsURI());
        // A filename derived from the namespace takes priority; the configured location style
        // applies only when that yields null. A null result omits schemaLocation.
        String schemaLocation = Optional.ofNullable(getNamespaceFilename(details.getNsURI()))
                .orElse(getSchemaLocation(details.getMdg()));
        if (schemaLocation != null)
        {
          addStringAttribute(atts, "schemaLocation", schemaLocation);
        }
        startElement(null, null, xsdImport(), atts);
        endElement(xsdImport());
      }
    }

    return importedNamespaceDetails;
  }

  public void serializeSchemaTail() throws SAXException
  {
    endElement(xsdSchema());
    endDocument();
  }

  /**
   * Serialize the elements in the output stream.
   */
  public void serializeAttributeDeclaration(AttributeDeclarationComponent sc, AttributesImpl discovered, DadNode dadNode)
          throws SAXException
  {
    AttributesImpl atts = new AttributesImpl();
    if (sc instanceof CanCorrespondToConfigFile)
    {
      addNameAttribute(atts, (CanCorrespondToConfigFile) sc);
    }
    else
    {
      addNameAttribute(atts, sc.getName());
    }
    appendAttributes(atts, discovered);
    addValueConstraint(atts, sc.getValueConstraint());
    startElement(null, null, xsdAttribute(), atts);
    addAnnotation(dadNode);

    TypeDefinitionComponent tdc = sc.getTypeDefinition();
    if (tdc.getName() == null)
    {
      // serialize the inline Type definition
      tdc.serialize(this);
    }
    endElement(xsdAttribute());
  }

  /**
   * Writes attribute groups first, then attribute uses, then the wildcard. Any wildcard child
   * produces one anyAttribute with "##any" and lax processing, regardless of the child's own
   * settings.
   */
  public void serializeAttributeUse(DadNode dad, short treeType) throws SAXException
  {
    // first pass for attributeGroups
    List<DadNode> l = getChildrenList(dad, treeType, SchemaEquivalent.ATTRIBUTE_GROUP);
    if (l != null)
    {
      serializeAttributeGroups(l, xsdAttributeGroup(), treeType);
    }
    // then other attributes
    l = getChildrenList(dad, treeType, SchemaEquivalent.ATTRIBUTE);
    if (l != null)
    {
      for (DadNode au : l)
      {
        if (au instanceof SchemaComponentsDadNode)
        {
          SchemaComponentsDadNode d = (SchemaComponentsDadNode) au;
          // Only children that can produce an attribute use component are written; others are
          // passed over.
          AttributeUseComponent auc = d.getAttributeUseComponent(true);
          if (auc != null)
          {
            auc.serialize(this);
          }
        }
      }
    }
    // then the wildcard
    l = getChildrenList(dad, treeType, SchemaEquivalent.ATTRIBUTE_WILDCARD);
    if (l != null && !l.isEmpty())
    {
      AttributesImpl atts = new AttributesImpl();
      addStringAttribute(atts, "namespace", "##any");
      addStringAttribute(atts, "processContents", "lax");
      startElement(null, null, xsdAnyAttribute(), atts);
      endElement(xsdAnyAttribute());
    }
  }

  /**
   * Returns null instead of an empty list, so callers test for null.
   */
  private static List<DadNode> getChildrenList(DadNode dn, short treeType, int schemaEquiv)
  {
    List<DadNode> children = new ArrayList<>();
    buildChildrenList(children, dn, treeType, schemaEquiv);
    return !children.isEmpty() ? children : null;
  }

  /**
   * Collects the direct children of the complex content whose schema equivalent matches. In the
   * runtime tree it also descends into base and extension content, so inherited children are
   * flattened into the same list. Nodes without complex content contribute nothing.
   */
  private static void buildChildrenList(List<DadNode> children, DadNode dn, short treeType, int schemaEquiv)
  {
    ComplexContentInterface cci = dn.dgetComplexContent(treeType);
    if (cci == null)
    {
      return;
    }
    int childCount = cci.dgetChildCount();
    for (int i = 0; i < childCount; i++)
    {
      DadNode child = cci.dgetChild(i);
      int childTse = child.getSchemaEquivalentAsInt();
      if (childTse == schemaEquiv)
      {
        children.add(child);
      }
      else
      {
        if (treeType == DadNode.RUNTIME_TREE)
        {
          switch (childTse)
          {
            case SchemaEquivalent.BASE_CONTENT:
            case SchemaEquivalent.EXTENSION_CONTENT:
              // these recurse - the code block is the same for both cases
              buildChildrenList(children, child, treeType, schemaEquiv);
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Gathers the use and the value constraint as discovered attributes. Unless the node is a
   * restricted non-XSD shadow, its declaration is replaced by the defining named component's. A
   * named component then yields a ref attribute, while other components write the full declaration
   * with those attributes. A null component or declaration writes nothing.
   */
  public void serializeAttributeUseCompImpl(SchemaComponentsDadNode dn, boolean isRequired,
                                            ComponentValueConstraint valueConstraint) throws SAXException
  {
    AttributesImpl discovered = new AttributesImpl();
    addUseAttribute(discovered, dn.getMaxOccurs(), isRequired);
    addValueConstraint(discovered, valueConstraint);
    AttributeDeclarationComponent attributeDeclaration = dn.getAttributeDeclarationComponent();

    if (!isNonXSDShadowWithRestriction(dn))
    {
      NamedComponent nc = dn.dgetDefiningNamedComponent();
      if (nc != null)
      {
        attributeDeclaration = nc.getAttributeDeclarationComponent();
      }
    }

    ComponentDefinition component = dn.dgetComponentDefinition();

    if (component instanceof NamedComponent && !isNonXSDShadowWithRestriction(dn) && attributeDeclaration != null)
    {
      AttributesImpl atts = new AttributesImpl();
      addStringAttribute(atts, "ref", getReference(attributeDeclaration));
      appendAttributes(atts, discovered);
      startElement(null, null, xsdAttribute(), atts);
      endElement(xsdAttribute());
    }
    else if (component != null && attributeDeclaration != null)
    {
      //restriction shadows
      attributeDeclaration.serialize(this, discovered);
    }

  }

  /**
   * Serialize the elements in the output stream.
   */
  public void serializeElementDeclaration(ElementDeclarationComponent sc, AttributesImpl discovered,
          DadNode originalDadNode) throws SAXException
  {
    // the annotation is taken from the dadnode that produced the declaration
    AttributesImpl atts = new AttributesImpl();
    if (sc instanceof CanCorrespondToConfigFile)
    {
      addNameAttribute(atts, (CanCorrespondToConfigFile) sc);
    }
    else
    {
      addNameAttribute(atts, sc.getName());
    }
    appendAttributes(atts, discovered);
    addValueConstraint(atts, sc.getValueConstraint());
    addBooleanAttribute(atts, "nillable", sc.isNillable());
    addBooleanAttribute(atts, "abstract", sc.isAbstract());
    startElement(null, null, xsdElement(), atts);
    addAnnotation(originalDadNode);

    TypeDefinitionComponent tdc = sc.getTypeDefinition();
    if (tdc.getName() == null)
    {
      // serialize the inline Type definition
      tdc.serialize(this);
    }
    endElement(xsdElement());
  }

  /**
   * Serialize the elements in the output stream.
   */
  public void serializeElementReference(ElementDeclarationComponent sc, AttributesImpl discovered) throws SAXException
  {
    // Writes only a ref with the discovered attributes; the referenced declaration is exported
    // separately, possibly after being queued by getReference.
    AttributesImpl atts = new AttributesImpl();
    // Use the Reference having the namespace prefix
    addStringAttribute(atts, "ref", getReference(sc));
    appendAttributes(atts, discovered);
    startElement(null, null, xsdElement(), atts);
    endElement(xsdElement());
  }


  // Additional Utility methods

  /**
   * Append the given atts with the discovered atts, if not null.
   *
   * @param atts       The resulting atts
   * @param discovered The attributes to append
   */
  public void appendAttributes(AttributesImpl atts, AttributesImpl discovered)
  {
    if (discovered == null)
    {
      return;
    }
    // Copies qualified name, type and value by index; namespace URI and local name are not carried
    // over.
    IntStream.range(0, discovered.getLength()).forEach(i -> {
      String qName = discovered.getQName(i);
      String type = discovered.getType(i);
      String value = discovered.getValue(i);
      atts.addAttribute(null, null, qName, type, value);
    });
  }

  /**
   * A restricted non-XSD shadow is expanded into its own attribute uses instead of a group
   * reference. A restriction shadow with a nonzero minimum uses its underlying definition when its
   * relevance is not BOTH_IMPLICIT, or when it is a non-XSD shadow over a ChildType; a plain
   * ChildType is used directly. The element carries a ref only when the named component has an
   * attribute group definition.
   */
  private void serializeAttributeGroups(List<DadNode> l, String elementName, short treeType) throws SAXException
  {
    for (DadNode d : l)
    {
      // a NonXsdShadow with restrictions is written out as its attribute uses
      if (isNonXSDShadowWithRestriction(d))
      {
        serializeAttributeUse(d, treeType);
        continue;
      }
      ChildType ct = null;
      if ((d instanceof ChildRestrictionShadow) && d.getMinOccurs().getValue() != 0)
      {
        ChildRestrictionShadow crs = (ChildRestrictionShadow) d;
        if (crs.getRelevance() != ChildRestrictionShadow.Relevance.BOTH_IMPLICIT
                || ((crs instanceof NonXsdShadow) && crs.getUnderlyingDefinition() instanceof ChildType))
        {
          ct = (ChildType) crs.getUnderlyingDefinition();
        }
      }
      else if (d instanceof ChildType)
      {
        ct = (ChildType) d;
      }
      if (ct != null)
      {
        AttributesImpl atts = new AttributesImpl();
        NamedComponentReference ncRef = ct.getEffectiveNamedComponentReference();
        NamedComponent nc = ncRef == null ? null : (NamedComponent) ncRef.getObject();
        if (nc != null && nc.getAttributeGroupDefinitionComponent() != null)
        {
          addStringAttribute(atts, "ref", getReference(nc.getAttributeGroupDefinitionComponent()));
        }
        startElement(null, null, elementName, atts);
        endElement(elementName);
      }
    }
  }


  /**
   * Writes an annotation for the dadnode: its description, and with structured descriptions
   * also the format specification traits of its converter and parser as appinfo.
   *
   * @param dadNode the node to annotate
   * @throws SAXException
   */
  public void addAnnotation(DadNode dadNode) throws SAXException
  {
    // Uses the node's description string and passes the node on so its format traits can be added.
    addAnnotation(dadNode.dgetDescriptionString(), dadNode);
  }

  public void addAnnotation(String desc) throws SAXException
  {
    addAnnotation(desc, null);
  }

  /**
   * With structured descriptions an annotation element is always written, even when there is no
   * description and no traits. It holds one documentation entry per language block, then appinfo
   * with converter traits followed by parser traits; parser entries with null values are skipped.
   * Without structured descriptions, a plain documentation element with preserved whitespace is
   * written only when a description is present.
   */
  private void addAnnotation(String desc, DadNode dadNode) throws SAXException
  {
    boolean hasDescription = StringUtils.isValueSpecified(desc);
    if (shouldExportStructuredDescriptions())
    {
      startElement(null, null, xsdAnnotation(), XMLSerializer.EMPTY_ATTS);
      if (hasDescription)
      {
        Collection<DocumentationHolder> docs = parseDocumentation(desc);
        for (DocumentationHolder holder : docs)
        {
          holder.serialize(this);
        }
      }
      if (dadNode != null)
      {
        Converter conv = dadNode.dgetConverter();
        Parser parser = dadNode.dgetParser();

        Map<FormatSpecificationTraitKey, Object> convMap = null;
        Map<FormatSpecificationTraitKey, Object> parseMap = null;
        if (conv != null)
        {
          convMap = conv.getFormatSpecificationTraits();
        }
        if (parser != null)
        {
          parseMap = parser.getFormatSpecificationTraits();
        }
        // Appinfo is written only when the converter or the parser has at least one trait, so
        // empty maps add nothing.
        if ((convMap != null && !convMap.isEmpty()) || (parseMap != null && !parseMap.isEmpty()))
        {
          AttributesImpl aia = new AttributesImpl();
          addStringAttribute(aia, "source", "swift.translator");
          startElement("", "", schemaNSPrefix + "appinfo", aia);

          startElement("", "", "tappi:FormatSpecifications", XMLSerializer.EMPTY_ATTS);
          if (convMap != null)
          {
            Set<Map.Entry<FormatSpecificationTraitKey, Object>> ents = convMap.entrySet();
            for (Map.Entry<FormatSpecificationTraitKey, Object> ent : ents)
            {
              AttributesImpl aim = new AttributesImpl();
              String name = "tappi:" + ent.getKey();
              addStringAttribute(aim, "value", ent.getValue().toString());
              startElement("", "", name, aim);
              endElement(name);
            }
          }
          if (parseMap != null)
          {
            Set<Map.Entry<FormatSpecificationTraitKey, Object>> ents = parseMap.entrySet();
            for (Map.Entry<FormatSpecificationTraitKey, Object> ent : ents)
            {
              AttributesImpl aim = new AttributesImpl();
              if (ent != null && ent.getValue() != null)
              {
                String name = "tappi:" + ent.getKey();
                addStringAttribute(aim, "value", ent.getValue().toString());
                startElement("", "", name, aim);
                endElement(name);
              }
            }
          }
          endElement("tappi:FormatSpecifications");
          endElement(schemaNSPrefix + "appinfo");
        }
      }
      endElement(xsdAnnotation());
    }
    else if (hasDescription)
    {
      startElement(null, null, xsdAnnotation(), XMLSerializer.EMPTY_ATTS);
      startElement(null, null, xsdDocumentation(), XMLSerializer.EMPTY_ATTS);
      startPreserving();
      if (desc != null)
      {
        characters(desc.toCharArray(), 0, desc.length());
      }
      endPreserving();
      endElement(xsdDocumentation());
      endElement(xsdAnnotation());
    }
  }

  /**
   * Chooses the schema location for an import by the configured style. RELATIVE_TO_EXPORTED_XSD
   * resolves against the output file's directory, or against no directory when no output filename
   * is set. FILENAME keeps only the file name of the group's schema location.
   */
  private String getSchemaLocation(MessageDefinitionGroup refMdg)
  {
    switch (params.getSchemaLocationsStyle())
    {
      case OMIT:
        return null;
      case AS_IN_TPJ_FILE:
        return refMdg.getSchemaLocationURLForm(null, false);
      case ABSOLUTE:
        return refMdg.getSchemaLocationURLForm(null, true);
      case RELATIVE_TO_EXPORTED_XSD:
      {
        String outputFilename = params.getOutputFilename();
        File parentFile = org.apache.commons.lang3.StringUtils.isNotBlank(outputFilename)
                ? new File(outputFilename).getParentFile()
                : null;
        return refMdg.getSchemaLocationURLForm(parentFile, false);
      }
      case FILENAME:
        return FileUtils.getFilename(refMdg.getSchemaLocation(false));
      default:
        throw new IllegalStateException("Unknown SchemaLocationsStyle: " + params.getSchemaLocationsStyle());
    }
  }

  // Utility methods used to construct xsd namespace-prefixed XML local names during serialization
  private String xsdAnnotation()
  {
    return schemaNSPrefix + "annotation";
  }

  public String xsdAny()
  {
    return schemaNSPrefix + "any";
  }

  private String xsdAnyAttribute()
  {
    return schemaNSPrefix + "anyAttribute";
  }

  public String xsdAttribute()
  {
    return schemaNSPrefix + "attribute";
  }

  public String xsdAttributeGroup()
  {
    return schemaNSPrefix + "attributeGroup";
  }

  public String xsdComplexContent()
  {
    return schemaNSPrefix + "complexContent";
  }

  public String xsdComplexType()
  {
    return schemaNSPrefix + "complexType";
  }

  public String xsdDocumentation()
  {
    return schemaNSPrefix + "documentation";
  }

  public String xsdElement()
  {
    return schemaNSPrefix + "element";
  }

  public String xsdGroup()
  {
    return schemaNSPrefix + "group";
  }

  public String xsdImport()
  {
    return schemaNSPrefix + "import";
  }

  public String xsdRestriction()
  {
    return schemaNSPrefix + "restriction";
  }

  public String xsdSchema()
  {
    return schemaNSPrefix + "schema";
  }

  public String xsdSimpleContent()
  {
    return schemaNSPrefix + "simpleContent";
  }

  public String xsdSimpleType()
  {
    return schemaNSPrefix + "simpleType";
  }

  /**
   * The recursion follows getBase() until a base that is not a NonXsdShadow returns false, so a
   * shadow counts when it, or any shadow it is based on, differs from its base.
   */
  public static boolean isNonXSDShadowWithRestriction(DadNode dn)
  {
    // Only NonXsdShadows that differ from their base, directly or through their base, are eligible.
    if (!(dn instanceof NonXsdShadow))
    {
      return false;
    }
    ChildRestrictionShadow crs = (ChildRestrictionShadow) dn;
    return crs.hasSpecificDifferencesFromBase() || crs.childrenDifferFromBase()
            || isNonXSDShadowWithRestriction(crs.getBase());
  }

  /**
   * parses a bit of multi-language text and returns a collection of holders, one for each language.  Each language
   * begins with '{ll}' where 'll' is the language-id, so '{en}' means 'english'.  The next line is the 'name' of the
   * documentation, and everything up to the next line starting with '{ll}' is the content for the documentation.
   *
   * @param text the text to parse.
   * @return the holders.
   */
  private static Collection<DocumentationHolder> parseDocumentation(final String text)
  {
    ArrayList<DocumentationHolder> result = new ArrayList<>();
    DocumentationHolder holder = null;
    String lang = null;
    boolean nextLineIsName = true;

    // split the description into lines.

    String[] lines = StringUtils.split(text, '\n');

    for (String line : lines)
    {

      // this approach depends on the fact that a name won't look like a language specifier.

      String tmp = extractLanguageDelimiter(line);

      if (tmp != null)
      {
        if (holder != null)
        {
          result.add(holder);
          holder = null;
        }
        lang = tmp;
        nextLineIsName = true;
      }
      else if (nextLineIsName)
      {
        holder = new DocumentationHolder(lang, line);
        nextLineIsName = false;
      }
      else
      {
        holder.appendDescription(line);
      }
    }

    // add the last one that's in-process.

    if (holder != null)
    {
      result.add(holder);
    }

    return result;
  }

  /**
   * checks for a language tag '{ll}'
   *
   * @return when the line is a language tag, returns the 'll' if found, otherwise null.
   */
  private static String extractLanguageDelimiter(String line)
  {
    // Characters 1 and 2 are the two letters, so "{en}" yields "en".
    return LANG_TAG.matcher(line).matches() ? line.substring(1, 3) : null;
  }

  /**
   * A namespace that parses as a URL gives null. Otherwise the text after the last colon plus
   * ".xsd" is returned, for example "urn:example:orders" gives "orders.xsd" and "orders" gives
   * "orders.xsd". A namespace ending in a colon gives null.
   */
  private static String getNamespaceFilename(String namespace)
  {
    try
    {
      // a namespace in URL format gives no filename
      new URL(namespace);
      return null;
    }
    catch (MalformedURLException e)
    {
      // otherwise use the part after the last ':'
    }

    int i = namespace.lastIndexOf(":");
    // With no colon, i is -1 and the whole namespace is used; with a trailing colon nothing
    // follows it, so the result is null.
    return namespace.length() > i + 1 ? namespace.substring(i + 1).concat(".xsd") : null;
  }

}

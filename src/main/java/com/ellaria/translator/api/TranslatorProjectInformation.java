/*
 * Captures a descriptive snapshot of a translator project: the project's name, version, status,
 * description, build time and metadata from its "Main" prolog, plus the key sets of its messages,
 * conditions, mappings, validation rule sets and enrichment rule sets. The snapshot serializes to
 * indented XML through a Jackson XmlMapper backed by Woodstox. The same object also resolves
 * definitions on demand. The key sets choose what to fetch, the retained project supplies the raw
 * definitions, and each one is wrapped in its Translator*Definition counterpart. Unknown keys in
 * the bulk getters become ProjectInvalidException.
 */
package com.ellaria.translator.api;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.Converter;
import com.fasterxml.jackson.dataformat.xml.XmlFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;
import com.ellaria.translator.api.exceptions.ProjectInvalidException;
import com.ellaria.translator.api.exceptions.UnknownKeyException;
import com.ellaria.translator.api.information.TranslatorConditionDefinition;
import com.ellaria.translator.api.information.TranslatorEnrichmentDefinition;
import com.ellaria.translator.api.information.TranslatorMappingDefinition;
import com.ellaria.translator.api.information.TranslatorMessageDefinition;
import com.ellaria.translator.api.information.TranslatorValidationDefinition;
import com.ellaria.translator.configfiles.prolog.model.LibraryProlog;
import com.ellaria.translator.configfiles.prolog.model.Metadata;
import com.zenvavio.transformer.dad.EnrichmentRuleSet;
import com.zenvavio.transformer.dad.ValidationRuleSet;
import com.zenvavio.util.CalendarUtils;

import java.text.MessageFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.stream.XMLOutputFactory;

@JsonRootName("TranslatorProject")
// Serialize from fields only, not from getters/setters
@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE)
// Fixed order of the xml elements
@JsonPropertyOrder(
    {
        "name",
        "version",
        "status",
        "description",
        "buildTime",
        "metadata",
        "messageKeys",
        "conditionKeys",
        "mappingKeys",
        "validationRuleSetKeys",
        "enrichmentRuleSetKeys"
    }
    )
public class TranslatorProjectInformation {

  // FIELDS ===================================================================

  /** Error message showing unknown key. */
  private static final String ERROR_MESSAGE = "The key ''{0}'' could not be found.";

  /** Project name. */
  private String name;

  /** Project version. */
  private String version;

  /** Project build status. */
  private String status;

  /** Project description. */
  private String description;

  /** Project build timestamp. */
  private String buildTime;

  /** Project metadata. */
  @JsonProperty(value = "metadata")
  @JsonSerialize(converter = MetadataMapSerializer.class)
  private Map<String, String> metadataMap;

  // Each key set is written as one wrapper element containing a repeated child per key. For
  // example, keys {a, b} produce messageKeys holding two messageKey elements, "a" and "b". The
  // same pattern applies to the four key sets below.
  @JsonProperty(value = "messageKey")
  @JacksonXmlElementWrapper(localName = "messageKeys")
  private Set<String> messageKeys;

  @JsonProperty(value = "conditionKey")
  @JacksonXmlElementWrapper(localName = "conditionKeys")
  private Set<String> conditionKeys;

  @JsonProperty(value = "mappingKey")
  @JacksonXmlElementWrapper(localName = "mappingKeys")
  private Set<String> mappingKeys;

  @JsonProperty(value = "validationRuleSetKey")
  @JacksonXmlElementWrapper(localName = "validationRuleSetKeys")
  private Set<String> validationRuleSetKeys;

  @JsonProperty(value = "enrichmentRuleSetKey")
  @JacksonXmlElementWrapper(localName = "enrichmentRuleSetKeys")
  private Set<String> enrichmentRuleSetKeys;

  // Kept only for definition lookups and excluded from XML. It stays null when the no-argument
  // constructor is used, so the lookup methods rely on the package-level constructor.
  @JsonIgnore
  private TranslatorProject project;

  // CONSTRUCTORS =============================================================

  /**
   * Creates an empty instance.
   */
  public TranslatorProjectInformation() {
    // Empty.
  }

  /**
   * Constructs a TranslatorProjectInformation instance.
   *
   * @param translatorProject
   *          the project to describe
   * @throws NullPointerException
   *           will be thrown if Prolog is not defined
   */
  TranslatorProjectInformation(TranslatorProject translatorProject) {
    // Get prologue.
    LibraryProlog libraryProlog =
        translatorProject
        .getInternalProject()
        .getRootContainerOpener("Main")
        .getProlog();

    // A missing prolog is reported with a descriptive message here, before any field is assigned.
    if (libraryProlog == null) {
      throw new NullPointerException("Main Project Prolog not defined");
    }

    project = translatorProject;
    name = libraryProlog.getProjectKey();
    version = libraryProlog.getLibraryVersion();
    description = libraryProlog.getDescription();
    // A LinkedHashMap keeps the prolog's property order in the XML. When a name repeats, the merge
    // function keeps the first value. For example, properties a=1, b=2, a=3 yield {a=1, b=2}.
    metadataMap = libraryProlog
        .getMetadata()
        .getMetadataPropertyList()
        .stream()
        .collect(
            Collectors.toMap(
                Metadata.MetadataProperty::getName,
                Metadata.MetadataProperty::getValue,
                (x, y) -> x,
                LinkedHashMap::new)
            );

    status = libraryProlog.getProjectStatus();
    // The prolog timestamp is parsed with CalendarUtils' formatter and re-rendered with
    // ISO_DATE_TIME. The exposed buildTime is therefore always in ISO form, whatever form the
    // prolog stores.
    buildTime = DateTimeFormatter.ISO_DATE_TIME
        .format(CalendarUtils.FORMATTER_DATE_DMY_TIME_WITH_SLASH.parse(libraryProlog.getTimestamp()));
    // These sets decide which keys the getAll* methods iterate, and in what order.
    messageKeys = translatorProject.getMessageKeys();
    conditionKeys = translatorProject.getConditionKeys();
    mappingKeys = translatorProject.getMappingKeys();
    validationRuleSetKeys = translatorProject.getValidationRuleSetKeys();
    enrichmentRuleSetKeys = translatorProject.getEnrichmentRuleSetKeys();
  }

  // PUBLIC METHODS ===========================================================

  /**
   * Dump information to xml form.
   *
   * @return dumped xml string.
   * @throws ProjectInvalidException
   *           if the serialization fails
   */
  public String toXMLString() throws ProjectInvalidException {
    try {
      // A new mapper is built on every call, so each serialization gets the same fixed
      // configuration.
      ObjectMapper xmlMapper = buildXmlMapper();
      return xmlMapper.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      // Jackson failures are rethrown with the project name attached, so callers only handle
      // ProjectInvalidException.
      throw new ProjectInvalidException(name, e);
    }
  }

  /**
   * Create the XMLMapper based on the jackson-dataformat-xml dependency.
   * 
   * @return the ObjectMapper responsible for reading and writing xml.
   */
  private ObjectMapper buildXmlMapper() {
    // Set "double quotes" as the default quotes
    final XMLOutputFactory ofactory = new WstxOutputFactory();
    // This is a Woodstox-specific property that makes the XML declaration use double quotes
    // instead of Woodstox's default single quotes.
    ofactory.setProperty("com.ctc.wstx.useDoubleQuotesInXmlDecl", true);
    // The Woodstox factory is wrapped so that the XmlMapper below writes through it. The mapper is
    // then configured to emit the XML declaration and indented output.
    final XmlFactory xf = XmlFactory.builder().xmlOutputFactory(ofactory).build();

    // Configure XML mapper
    return XmlMapper.builder(xf)
        .configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true)
        .configure(ToXmlGenerator.Feature.UNWRAP_ROOT_OBJECT_NODE, true)
        .enable(SerializationFeature.INDENT_OUTPUT).build();
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  public String getStatus() {
    return status;
  }

  public String getDescription() {
    return description;
  }

  public String getBuildTime() {
    return buildTime;
  }

  // This getter has no effect on serialization, because getter visibility is NONE. The XML
  // "metadata" element comes from the field and its converter.
  public Map<String, String> getMetadata() {
    return metadataMap;
  }

  public Set<String> getMessageKeys() {
    return messageKeys;
  }

  public Set<String> getConditionKeys() {
    return conditionKeys;
  }

  public Set<String> getMappingKeys() {
    return mappingKeys;
  }

  public Set<String> getValidationRuleSetKeys() {
    return validationRuleSetKeys;
  }

  public Set<String> getEnrichmentRuleSetKeys() {
    return enrichmentRuleSetKeys;
  }

  // Lookup is delegated to the retained project, and any UnknownKeyException from it propagates
  // unchanged. The single-key getters below work the same way.
  public TranslatorMessageDefinition getMessageDefinition(String key)
      throws ProjectInvalidException, UnknownKeyException {
    return new TranslatorMessageDefinition(project.getMessageDefinition(key));
  }

  public TranslatorMappingDefinition getMappingDefinition(String key)
      throws ProjectInvalidException, UnknownKeyException {
    return new TranslatorMappingDefinition(project.getMappingDefinition(key));
  }

  public TranslatorConditionDefinition getConditionDefinition(String key)
      throws ProjectInvalidException, UnknownKeyException {
    return new TranslatorConditionDefinition(project.getConditionDefinition(key));
  }

  // One key yields an array of rule sets. Each one is wrapped in array order, so the list may hold
  // several entries for a single key.
  public List<TranslatorValidationDefinition> getValidationDefinitions(String key)
      throws ProjectInvalidException, UnknownKeyException {
    return Arrays
        .stream(project.getValidationRuleSetDefinitions(key))
        .map(TranslatorValidationDefinition::new)
        .collect(Collectors.toList());
  }

  public List<TranslatorEnrichmentDefinition> getEnrichmentDefinitions(String key)
      throws ProjectInvalidException, UnknownKeyException {
    return Arrays
        .stream(project.getEnrichmentRuleSetDefinitions(key))
        .map(TranslatorEnrichmentDefinition::new)
        .collect(Collectors.toList());
  }

  public List<TranslatorMessageDefinition> getAllMessageDefinitions()
      throws ProjectInvalidException {
    List<TranslatorMessageDefinition> defs = new ArrayList<>();
    // Keys are visited in the set's iteration order, and the first unknown key aborts the whole
    // call. The doubled quotes in ERROR_MESSAGE are MessageFormat escapes, so key abc gives "The
    // key 'abc' could not be found."
    for (String k : messageKeys) {
      try {
        defs.add(getMessageDefinition(k));
      } catch (UnknownKeyException e) {
        throw new ProjectInvalidException(MessageFormat.format(ERROR_MESSAGE, k), e);
      }
    }
    return defs;
  }

  public List<TranslatorMappingDefinition> getAllMappingDefinitions()
      throws ProjectInvalidException {
    List<TranslatorMappingDefinition> defs = new ArrayList<>();
    // Same pattern as the messages: the first unknown mapping key stops collection, and nothing
    // built so far is returned.
    for (String k : mappingKeys) {
      try {
        defs.add(getMappingDefinition(k));
      } catch (UnknownKeyException e) {
        throw new ProjectInvalidException(MessageFormat.format(ERROR_MESSAGE, k), e);
      }
    }
    return defs;
  }

  public List<TranslatorConditionDefinition> getAllConditionDefinitions()
      throws ProjectInvalidException {
    List<TranslatorConditionDefinition> defs = new ArrayList<>();
    // Same pattern for conditions: each key is resolved individually, and an unknown one becomes
    // ProjectInvalidException.
    for (String k : conditionKeys) {
      try {
        defs.add(getConditionDefinition(k));
      } catch (UnknownKeyException e) {
        throw new ProjectInvalidException(MessageFormat.format(ERROR_MESSAGE, k), e);
      }
    }
    return defs;
  }

  public List<TranslatorValidationDefinition> getAllValidationDefinitions()
      throws ProjectInvalidException {
    // Rule sets from all keys are pooled in a HashSet. A rule set that is equal under
    // ValidationRuleSet's own equals and returned for several keys is therefore wrapped only once.
    // The resulting list follows hash order, not key order.
    Set<ValidationRuleSet> vrsSet = new HashSet<>();
    for (String k : validationRuleSetKeys) {
      try {
        vrsSet.addAll(Arrays.asList(project.getValidationRuleSetDefinitions(k)));
      } catch (UnknownKeyException e) {
        throw new ProjectInvalidException(MessageFormat.format(ERROR_MESSAGE, k), e);
      }
    }
    return vrsSet.stream().map(TranslatorValidationDefinition::new).collect(Collectors.toList());
  }

  public List<TranslatorEnrichmentDefinition> getAllEnrichmentDefinitions()
      throws ProjectInvalidException {
    // Enrichment rule sets are deduplicated the same way. Output order is likewise unrelated to
    // the order of enrichmentRuleSetKeys.
    Set<EnrichmentRuleSet> ersSet = new HashSet<>();
    for (String k : enrichmentRuleSetKeys) {
      try {
        ersSet.addAll(Arrays.asList(project.getEnrichmentRuleSetDefinitions(k)));
      } catch (UnknownKeyException e) {
        throw new ProjectInvalidException(MessageFormat.format(ERROR_MESSAGE, k), e);
      }
    }
    return ersSet.stream().map(TranslatorEnrichmentDefinition::new).collect(Collectors.toList());
  }

  /**
   * Serializes the {@link #metadataMap} as a list of name/value
   * properties.
   */
  public static class MetadataMapSerializer implements Converter<Map<String, String>, ObjectNode> {

    @Override
    public ObjectNode convert(Map<String, String> map) {
      // The map becomes {"property": [{"name": k, "value": v}, ...]}, which the XML mapper renders
      // as repeated property elements under metadata. For example, {env=prod} gives one property
      // with name env and value prod. An empty map gives an empty array.
      ArrayNode properties = JsonNodeFactory.instance.arrayNode();
      for (Map.Entry<String, String> entry : map.entrySet()) {
        ObjectNode metadataPair = JsonNodeFactory.instance.objectNode();
        metadataPair.put("name", entry.getKey());
        metadataPair.put("value", entry.getValue());
        properties.add(metadataPair);
      }
      ObjectNode parent = JsonNodeFactory.instance.objectNode();
      parent.set("property", properties);
      return parent;
    }

    @Override
    public JavaType getInputType(TypeFactory typeFactory) {
      // The input type is declared from a raw canonical name, so Jackson sees a plain Map without
      // type parameters. It applies this converter to the Map field accordingly.
      return typeFactory.constructFromCanonical(Map.class.getName());
    }

    @Override
    public JavaType getOutputType(TypeFactory typeFactory) {
      // The output type tells Jackson to serialize the returned ObjectNode as a JSON tree rather
      // than as a bean.
      return typeFactory.constructFromCanonical(ObjectNode.class.getName());
    }
  }

}

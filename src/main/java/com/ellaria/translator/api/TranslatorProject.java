package com.ellaria.translator.api;

import com.ellaria.translator.api.exceptions.BasketException;
import com.ellaria.translator.api.exceptions.ProjectInvalidException;
import com.ellaria.translator.api.exceptions.UnknownKeyException;
import com.ellaria.translator.api.impl.TranslatorValidationErrorBuilder;
import com.ellaria.translator.api.util.KeysDuplicateException;
import com.ellaria.translator.api.util.SimpleMessageType;
import com.ellaria.translator.api.util.TranslatorKeys;
import com.ellaria.translator.mom.MessageProcessingActionApiException;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.configfiles.RuntimeContextImpl;
import com.zenvavio.transformer.configfiles.TransformerProjectManager;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.dad.ConditionDefinition;
import com.zenvavio.transformer.dad.EnrichmentRuleSet;
import com.zenvavio.transformer.dad.MappingDefinition;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.dad.MomNodeBasket;
import com.zenvavio.transformer.dad.NamedConditionDefinition;
import com.zenvavio.transformer.dad.ValidationRuleSet;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MessageProcessingActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.ValidationFailureException;
import com.zenvavio.transformer.plugin.ClasspathProjectManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.ellaria.translator.api.ValidationError.OriginType.APPLY_ENRICHMENT_RULE_SET;
import static com.ellaria.translator.api.ValidationError.OriginType.APPLY_MAPPING;
import static com.ellaria.translator.api.ValidationError.OriginType.APPLY_VALIDATION_RULE_SET;
import static com.ellaria.translator.api.ValidationError.OriginType.EVALUATE_CONDITION;
import static com.ellaria.translator.api.ValidationError.OriginType.PARSE_MESSAGE;
import static com.ellaria.translator.api.exceptions.UnknownKeyException.UnknownIdType.CONDITION;
import static com.ellaria.translator.api.exceptions.UnknownKeyException.UnknownIdType.ENRICHMENT_RULE_SET;
import static com.ellaria.translator.api.exceptions.UnknownKeyException.UnknownIdType.MAPPING;
import static com.ellaria.translator.api.exceptions.UnknownKeyException.UnknownIdType.MESSAGE_DEF;
import static com.ellaria.translator.api.exceptions.UnknownKeyException.UnknownIdType.VALIDATION_RULE_SET;

/**
 * A class which represents a logical Translator project.
 * It's loaded from a byte[] or a project zip file. It provides methods able to parse str form a string or byte[] as DAD format.
 * And it's provides some functions over ParsedMessage and Basket.
 */
public class TranslatorProject {
    private Project project;
    private TranslatorKeys translatorKeys;
    private TranslatorProjectInformation translatorProjectInformation;
    /**
     * The default builder is used unless a constructor that takes a ValidationErrorBuilder
     * replaces it after loading.
     */
    private ValidationErrorBuilder validationErrorBuilder = new TranslatorValidationErrorBuilder();

    /**
     * Create a instance representing a translator project from a Project.
     * @param project
     * @throws ProjectInvalidException
     */
    public TranslatorProject(Project project) throws ProjectInvalidException {
        setProject(project);
    }

    /**
     * Create a instance representing Translator project from the input stream of a jar file.
     * @param project
     * @throws IOException
     * @throws ProjectInvalidException
     * @throws InterruptedException
     */
    public TranslatorProject(InputStream project) throws IOException, ProjectInvalidException, InterruptedException {
        load(new JarProjectClassLoader(project));
    }

    /**
     * Create a instance representing Translator project from the byte[] of a jar file.
     * @param project
     * @throws IOException
     * @throws ProjectInvalidException
     * @throws InterruptedException
     */
    public TranslatorProject(byte[] project) throws IOException, ProjectInvalidException, InterruptedException {
        load(new JarProjectClassLoader(project));
    }

    /**
     * Create a Translator project wrapper with the given Project and ValidationErrorBuilder.
     * ValidationErrorBuilder can be used to create ValidationError representing the results of ParsedMessage parsing and Basket operations.
     *
     * @param project
     * @param validationErrorBuilder
     * @throws ProjectInvalidException
     */
    public TranslatorProject(Project project, ValidationErrorBuilder validationErrorBuilder) throws ProjectInvalidException {
        this(project);
        // The builder is replaced only after this(project) returns, so the default
        // TranslatorValidationErrorBuilder is the one in place during setup.
        this.validationErrorBuilder = validationErrorBuilder;
    }

    /**
     * Create a Translator project wrapper with the given input stream a project jar and ValidationErrorBuilder.
     * ValidationErrorBuilder can be used to create ValidationError representing the results of ParsedMessage parsing and Basket operations.
     *
     * @param project
     * @param validationErrorBuilder
     * @throws ProjectInvalidException
     */
    public TranslatorProject(InputStream project, ValidationErrorBuilder validationErrorBuilder) throws IOException, ProjectInvalidException, InterruptedException {
        this(project);
        this.validationErrorBuilder = validationErrorBuilder;
    }

    /**
     * Create a Translator project wrapper with the given byte[] a project jar and ValidationErrorBuilder.
     * ValidationErrorBuilder can be used to create ValidationError representing the results of ParsedMessage parsing and Basket operations.
     *
     * @param project
     * @param validationErrorBuilder
     * @throws ProjectInvalidException
     */
    public TranslatorProject(byte[] project, ValidationErrorBuilder validationErrorBuilder) throws IOException, ProjectInvalidException, InterruptedException {
        this(project);
        this.validationErrorBuilder = validationErrorBuilder;
    }

    public Project getInternalProject() {
        return project;
    }

    public TranslatorProjectInformation getProjectInformation() {
        return translatorProjectInformation;
    }

    /**
     * Returns all names of message definitions.
     * @return
     */
    public Set<String> getMessageKeys() {
        // This returns the key set of TranslatorKeys' map directly. Whether callers can modify it
        // depends on that map.
        return translatorKeys.getMessageKeyMap().keySet();
    }

    /**
     * Returns all names of validation rule set definitions.
     * @return
     */
    public Set<String> getValidationRuleSetKeys() {
        return translatorKeys.getValidationRuleSetKeyMap().keySet();
    }

    /**
     * Returns all names of enrichment rule set definitions.
     * @return
     */
    public Set<String> getEnrichmentRuleSetKeys() {
        return translatorKeys.getEnrichmentRuleSetKeyMap().keySet();
    }

    /**
     * Returns all names of condition definitions.
     * @return
     */
    public Set<String> getConditionKeys() {
        return translatorKeys.getConditionKeyMap().keySet();
    }

    /**
     * Returns all names of mapping definitions.
     * @return
     */
    public Set<String> getMappingKeys() {
        return translatorKeys.getMappingKeyMap().keySet();
    }

    /**
     * Return a ParsedMessage by parsing the string based on the project message definition named messageKey.
     *
     * @param inputMessage
     * @param messageKey
     * @return
     * @throws ProjectInvalidException
     * @throws ParseException
     * @throws UnknownKeyException
     */
    public ParsedMessage parseMessage(String inputMessage, String messageKey) throws ProjectInvalidException, ParseException, UnknownKeyException {
        MessageDefinition messageDefinition = getMessageDefinition(messageKey);
        // Parse failures are thrown as ParseException from makeMom. Errors recorded on the node
        // itself are returned inside the ParsedMessage as ValidationErrors.
        MomNode momNode = MomNode.makeMom(messageDefinition, inputMessage);

        return new ParsedMessage(momNode, validationErrorBuilder.build(momNode, PARSE_MESSAGE, messageKey));
    }

    /**
     * Return a ParsedMessage by parsing the string based on the type defined by SimpleMessageType.
     *
     * @param inputMessage
     * @param type
     * @return
     * @throws ProjectInvalidException
     */
    public ParsedMessage parseMessage(String inputMessage, SimpleMessageType type) throws ProjectInvalidException {
        try {
            // The simple type is resolved from the project at runtime, and the value is checked
            // against that type's node definition.
            BusinessObjectType bot = BusinessObjectType.getBusinessObjectTypeRunTime(project, type.getType());
            SimpleNode sn = new SimpleNode(bot.getSimpleDadNode());
            // MaskEverything is passed as the exception mask when the value is set. A value that
            // still fails to set raises MomNodeException, which is rethrown below as
            // IllegalStateException.
            sn.setStringValue(inputMessage, ExceptionMask.MaskEverything);

            return new ParsedMessage(sn, validationErrorBuilder.build(sn, PARSE_MESSAGE, type.getType()));
        } catch (ConfigFileStructureException | ConfigFileContentException e) {
            throw new ProjectInvalidException(project.getProperties().getProjectKey(), e);
        } catch (MomNodeException e) {
            // This is an unchecked exception, so the method's signature only declares
            // ProjectInvalidException.
            throw new IllegalStateException("Value '" + inputMessage + "' does not match the type : " + type.getType(), e);
        }
    }

    /**
     * Return a ParsedMessage by parsing the byte[] based on the project message definition named messageKey.
     *
     * @param inputMessage
     * @param messageKey
     * @return
     * @throws ProjectInvalidException
     * @throws ParseException
     * @throws UnknownKeyException
     */
    public ParsedMessage parseMessage(byte[] inputMessage, String messageKey) throws ProjectInvalidException, ParseException, UnknownKeyException {
        MessageDefinition messageDefinition = getMessageDefinition(messageKey);
        MomNode momNode = MomNode.makeMom(messageDefinition, inputMessage);

        return new ParsedMessage(momNode, validationErrorBuilder.build(momNode, PARSE_MESSAGE, messageKey));
    }

    /**
     * Applies (executes) validation rule set with name validationRuleSetKey on parsedMessage.
     *
     * @param parsedMessage
     * @param validationRuleSetKey
     * @return
     * @throws ProjectInvalidException
     * @throws ActionException
     * @throws UnknownKeyException
     */
    public List<ValidationError> applyValidationRuleSet(ParsedMessage parsedMessage, String validationRuleSetKey) throws ProjectInvalidException, ActionException, UnknownKeyException {
        return applyValidationRuleSet(parsedMessage, validationRuleSetKey, new RuntimeContextImpl());
    }

    public List<ValidationError> applyValidationRuleSet(ParsedMessage parsedMessage, String validationRuleSetKey, RuntimeContext runtimeContext) throws ProjectInvalidException, ActionException, UnknownKeyException {
        ValidationRuleSet[] valRuleSets = getValidationRuleSetDefinitions(validationRuleSetKey);
        // Snapshot the node's exceptions before validation, so that only those newly raised by
        // this rule set are reported. Exceptions left over from parsing or earlier rule sets are
        // filtered out by processMomNodeExceptions.
        List<MomNodeException> previousExceptions = getPreviousExceptions(parsedMessage);
        try {
            ValidationRuleSet.validate(parsedMessage.getMomNode(), runtimeContext, valRuleSets);
        } catch (MessageProcessingActionException e) {
            // The cause is cast to ValidationFailureException without a check, so any other cause
            // type here ends in a ClassCastException instead of the API exception.
            throw new MessageProcessingActionApiException((ValidationFailureException)e.getCause(), processMomNodeExceptions(e.getExceptions(), previousExceptions, APPLY_VALIDATION_RULE_SET, validationRuleSetKey));
        }

        // Returns only the exceptions added by this run. If the node held errors A and B before
        // and A, B, C after, the result holds one error built from C.
        return processMomNodeExceptions(parsedMessage.getMomNode().getExceptions(), previousExceptions, APPLY_VALIDATION_RULE_SET, validationRuleSetKey);
    }

    /**
     * Applies (executes) enrichment rule set with name enrichmentRuleSetKey on parsedMessage.
     *
     * @param parsedMessage
     * @param enrichmentRuleSetKey
     * @return
     * @throws ProjectInvalidException
     * @throws ActionException
     * @throws UnknownKeyException
     */
    public List<ValidationError> applyEnrichmentRuleSet(ParsedMessage parsedMessage, String enrichmentRuleSetKey) throws ProjectInvalidException, ActionException, UnknownKeyException {
        return applyEnrichmentRuleSet(parsedMessage, enrichmentRuleSetKey, new RuntimeContextImpl());
    }

    public List<ValidationError> applyEnrichmentRuleSet(ParsedMessage parsedMessage, String enrichmentRuleSetKey, RuntimeContext runtimeContext) throws ProjectInvalidException, ActionException, UnknownKeyException {
        EnrichmentRuleSet[] enrichmentRuleSets = getEnrichmentRuleSetDefinitions(enrichmentRuleSetKey);
        List<MomNodeException> previousExceptions = getPreviousExceptions(parsedMessage);
        try {
            EnrichmentRuleSet.enrich(parsedMessage.getMomNode(), runtimeContext, enrichmentRuleSets);
        } catch (MessageProcessingActionException e) {
            // As with validation, exceptions already present on the node before enrichment are
            // filtered out, so only those raised by this rule set are reported.
            throw new MessageProcessingActionApiException((ValidationFailureException)e.getCause(), processMomNodeExceptions(e.getExceptions(), previousExceptions, APPLY_ENRICHMENT_RULE_SET, enrichmentRuleSetKey));
        }

        // Enrichment errors are read from the node after the run, and those present earlier are
        // filtered out, so errors raised by parsing do not reappear in this list.
        return processMomNodeExceptions(parsedMessage.getMomNode().getExceptions(), previousExceptions, APPLY_ENRICHMENT_RULE_SET, enrichmentRuleSetKey);
    }

    /**
     * Evaluates the condition definition named conditionDefinitionKey on parsedMessage.
     * @param parsedMessage
     * @param conditionDefinitionKey
     * @return
     * @throws ProjectInvalidException
     * @throws ActionException
     * @throws UnknownKeyException
     */
    public boolean evaluateCondition(ParsedMessage parsedMessage, String conditionDefinitionKey) throws ProjectInvalidException, ActionException, UnknownKeyException {
        return evaluateCondition(parsedMessage, conditionDefinitionKey, new RuntimeContextImpl());
    }

    public boolean evaluateCondition(ParsedMessage parsedMessage, String conditionDefinitionKey, RuntimeContext runtimeContext) throws ProjectInvalidException, ActionException, UnknownKeyException {
        ConditionDefinition cd = getConditionDefinition(conditionDefinitionKey);
        MomNodeBasket basket = cd.makeInputBasket();
        // The parsed message is put in basket slot 0. This assumes the condition's input basket
        // takes the message as its first input.
        basket.putNode(parsedMessage.getMomNode(), 0);
        try {
            return cd.evaluate(basket, runtimeContext);
        } catch (MessageProcessingActionException e) {
            throw new MessageProcessingActionApiException((ValidationFailureException)e.getCause(), processMomNodeExceptions(e.getExceptions(), Collections.emptyList(), EVALUATE_CONDITION, conditionDefinitionKey));
        }
    }

    /**
     * Applies the mapping definition named mappingDefinitionKey on parsedMessage and convert it into a DAD message.
     * @param parsedMessage
     * @param mappingDefinitionKey
     * @return
     * @throws ProjectInvalidException
     * @throws ActionException
     * @throws UnknownKeyException
     */
    public ParsedMessage applyMapping(ParsedMessage parsedMessage, String mappingDefinitionKey) throws ProjectInvalidException, ActionException, UnknownKeyException {
        return applyMapping(parsedMessage, mappingDefinitionKey, new RuntimeContextImpl());
    }

    public ParsedMessage applyMapping(ParsedMessage parsedMessage, String mappingDefinitionKey, RuntimeContext runtimeContext) throws ProjectInvalidException, ActionException, UnknownKeyException {
        MappingDefinition mapd = getMappingDefinition(mappingDefinitionKey);
        MomNode output;
        try {
            output = parsedMessage.getMomNode().makeNodeViaMap(mapd, runtimeContext);
        } catch (MessageProcessingActionException e) {
            throw new MessageProcessingActionApiException((ValidationFailureException)e.getCause(), processMomNodeExceptions(e.getExceptions(), Collections.emptyList(), APPLY_MAPPING, mappingDefinitionKey));
        }

        return new ParsedMessage(output, validationErrorBuilder.build(output, APPLY_MAPPING, mappingDefinitionKey));
    }

    private void load(JarProjectClassLoader projectClassLoader) throws ProjectInvalidException, InterruptedException {
        // The project manager is obtained for this jar's class loader, and the project is then
        // looked up by the name that loader reports.
        TransformerProjectManager projectManager = ClasspathProjectManager.getInstance(null, projectClassLoader);
        try {
            setProject(projectManager.getProject(projectClassLoader.getProjectName(), null));
        } catch (ConfigFileStructureException e) {
            throw new ProjectInvalidException(projectClassLoader.getProjectName(), e);
        }
    }

    /**
     * The project is assigned before the keys are built, because TranslatorProjectInformation is
     * given this instance and reads from it while being constructed.
     */
    private void setProject(Project project) throws ProjectInvalidException {
        this.project = project;
        try {
            this.translatorKeys = new TranslatorKeys(project);
            this.translatorProjectInformation = new TranslatorProjectInformation(this);
        } catch (KeysDuplicateException | RuntimeException e) {
            throw new ProjectInvalidException(project.getProperties().getProjectKey(), e);
        }
    }

    /**
     * Turns engine exceptions into ValidationError objects with the given origin. A null array
     * gives an empty list. Entries found in previousExceptions are dropped by equals(), so the
     * result holds only new errors.
     */
    private List<ValidationError> processMomNodeExceptions(MomNodeException[] exceptions, List<MomNodeException> previousExceptions, ValidationError.OriginType originType, String originKey) {
        return Optional.ofNullable(exceptions)
                .map(Arrays::stream)
                .orElse(Stream.empty())
                .filter((Predicate<MomNodeException>) e -> !previousExceptions.contains(e))
                .map(e -> validationErrorBuilder.build(e, originType, originKey))
                .collect(Collectors.toList());
    }

    /**
     * Copies the node's current exceptions into a read-only list. A null array gives an empty
     * list, so callers never need a null check.
     */
    private List<MomNodeException> getPreviousExceptions(ParsedMessage parsedMessage) {
        return Optional.ofNullable(parsedMessage.getMomNode().getExceptions())
                .map(Arrays::asList)
                .map(Collections::unmodifiableList)
                .orElse(Collections.emptyList());
    }

    public Basket applyMapping(Basket basket, String mappingDefinitionKey, RuntimeContext runtimeContext) throws ProjectInvalidException, ActionException, UnknownKeyException, BasketException {
        MappingDefinition mapd = getMappingDefinition(mappingDefinitionKey);
        // The caller's Basket is converted against the mapping's own input layout. A Basket that
        // does not fit is reported as BasketException before the mapping runs.
        MomNodeBasket inputMomNodeBasket = basket.toMomNodeBasket(mapd);
        MomNodeBasket outputMomNodeBasket;
        try {
            outputMomNodeBasket = mapd.makeOutputBasket(inputMomNodeBasket, runtimeContext);
        } catch(MessageProcessingActionException e) {
            throw new MessageProcessingActionApiException((ValidationFailureException)e.getCause(), processMomNodeExceptions(e.getExceptions(), Collections.emptyList(), APPLY_MAPPING, mappingDefinitionKey));
        }
        // Each output node becomes a ParsedMessage whose parse errors are tagged with
        // APPLY_MAPPING and the mapping key, in the same way as the single-message applyMapping.
        return new Basket(outputMomNodeBasket, (MomNode node) -> new ParsedMessage(node, validationErrorBuilder.build(node,  APPLY_MAPPING, mappingDefinitionKey)));
    }

    public Basket applyMapping(Basket basket, String mappingDefinitionKey) throws ProjectInvalidException, ActionException, UnknownKeyException, BasketException {
        return applyMapping(basket, mappingDefinitionKey, new RuntimeContextImpl());
    }

    public boolean evaluateCondition(Basket basket, String conditionDefinitionKey, RuntimeContext runtimeContext) throws ProjectInvalidException, ActionException, UnknownKeyException, BasketException {
       ConditionDefinition cd = getConditionDefinition(conditionDefinitionKey);
       // As with mappings, the Basket is laid out to match the condition's input definition before
       // evaluation.
       MomNodeBasket momNodeBasket = basket.toMomNodeBasket(cd);
       try {
            return cd.evaluate(momNodeBasket, runtimeContext);
       } catch(MessageProcessingActionException e) {
            throw new MessageProcessingActionApiException((ValidationFailureException)e.getCause(), processMomNodeExceptions(e.getExceptions(), Collections.emptyList(), EVALUATE_CONDITION, conditionDefinitionKey));
       }
    }

    public boolean evaluateCondition(Basket basket, String conditionDefinitionKey) throws ProjectInvalidException, ActionException, UnknownKeyException, BasketException {
        return evaluateCondition(basket, conditionDefinitionKey, new RuntimeContextImpl());
    }

    MessageDefinition getMessageDefinition(String key) throws UnknownKeyException, ProjectInvalidException {
        return getSingleDefinition(translatorKeys.getMessageKeyMap(), key, MESSAGE_DEF);
    }

    MappingDefinition getMappingDefinition(String key) throws UnknownKeyException, ProjectInvalidException {
        return getSingleDefinition(translatorKeys.getMappingKeyMap(), key, MAPPING);
    }

    NamedConditionDefinition getConditionDefinition(String key) throws UnknownKeyException, ProjectInvalidException {
        return getSingleDefinition(translatorKeys.getConditionKeyMap(), key, CONDITION);
    }

    ValidationRuleSet[] getValidationRuleSetDefinitions(String key) throws ProjectInvalidException, UnknownKeyException {
        List<ValidationRuleSet> multipleDefinitions = getMultipleDefinitions(translatorKeys.getValidationRuleSetKeyMap(), key, VALIDATION_RULE_SET);
        // The List is converted to an array because the engine's validate call takes rule sets as
        // an array.
        return multipleDefinitions.toArray(new ValidationRuleSet[0]);
    }

    EnrichmentRuleSet[] getEnrichmentRuleSetDefinitions(String key) throws ProjectInvalidException, UnknownKeyException {
        List<EnrichmentRuleSet> multipleDefinitions = getMultipleDefinitions(translatorKeys.getEnrichmentRuleSetKeyMap(), key, ENRICHMENT_RULE_SET);
        return multipleDefinitions.toArray(new EnrichmentRuleSet[0]);
    }

    /**
     * Looks up the project path for a name and loads its runtime object. An unknown name throws
     * UnknownKeyException, and a load failure is wrapped as ProjectInvalidException.
     */
    private <T extends ConfigObject> T getSingleDefinition(Map<String, String> map, String key, UnknownKeyException.UnknownIdType unknownIdType) throws UnknownKeyException, ProjectInvalidException {
        try {
            if (!map.containsKey(key)) {
                throw new UnknownKeyException(key, unknownIdType);
            }
            // The cast is unchecked. The caller's declared return type decides T, and a mismatched
            // map entry only fails where the result is first used as that type.
            return (T) project.getRunTimeObject(map.get(key));
        } catch (ConfigFileStructureException | ConfigFileContentException e) {
            throw new ProjectInvalidException(project.getProperties().getProjectKey(), e);
        }
    }

    /**
     * A single name can map to several rule-set paths. All of them are loaded in list order, and
     * the first one that fails to load aborts the whole lookup.
     */
    private <T extends ConfigObject> List<T> getMultipleDefinitions(Map<String, List<String>> map, String key, UnknownKeyException.UnknownIdType unknownIdType) throws UnknownKeyException, ProjectInvalidException {
        if (map.containsKey(key)) {
            List<String> ruleSetPaths = map.get(key);
            List<T> ruleSets = new ArrayList<>(ruleSetPaths.size());

            for (String ruleSetPath : ruleSetPaths) {
                try {
                    ruleSets.add((T) project.getRunTimeObject(ruleSetPath));
                } catch (ConfigFileStructureException | ConfigFileContentException e) {
                    throw new ProjectInvalidException(project.getProperties().getProjectKey(), e);
                }
            }
            return ruleSets;
        } else {
            // An unknown name is reported the same way as in getSingleDefinition. A known name
            // with an empty path list returns an empty list.
            throw new UnknownKeyException(key, unknownIdType);
        }
    }
}

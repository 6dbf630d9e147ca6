/*
 * Finds supplementary-data elements in a message tree, parses each envelope's embedded Document
 * into a restricted variant type picked by the element it points at, and stores the result on that
 * element as userdata. extractSupplementaryData walks the tree once per root and supplementary
 * document type. isSupplementaryData recognises an element by its shape, and
 * getTargetsForSupplementaryData resolves PlcAndNm as an XPath or falls back to a default node.
 * getTypeForMom derives the variant type name, and parseContent and updateTargetUserdata build and
 * merge the result. All state lives in userdata under UserdataKey, so workers for the same
 * document type share it; problems are recorded as ruleset exceptions only when the calling action
 * tree is a validation rule.
 */
package com.zenvavio.transformer.tbeans.iso20022mappers;

import com.ellaria.translator.mom.ISO20022MomNodeExceptionWrapper;
import com.ellaria.translator.mom.MomNodeExceptionWrapper;
import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.configfiles.InvalidConfigFileRuntimeException;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.InputOutputDefinition;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.TypeSpecification;
import com.zenvavio.transformer.dad.ValidationRule;
import com.zenvavio.transformer.dad.ValidationRuleSet;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;
import com.zenvavio.transformer.mom.ConfigurationRelatedRuntimeException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.MomRecursion;
import com.zenvavio.transformer.mom.RulesetException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.dom.XPathEvaluator;
import com.zenvavio.transformer.tbeans.xmlmappers.CopyWildcard;
import com.zenvavio.util.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

class ExtractSupplementaryDataWorker {

    /**
     * Element names checked by isSupplementaryData; the matching children are then read by
     * position, PlcAndNm as child 0 and the envelope as child 1.
     */
    static final String SPLMTRY_DATA_NAME = "SplmtryData";
    static final String PLC_AND_NM_NAME = "PlcAndNm";
    static final String ENV_NAME = "Envlp";
    /**
     * XML name of the ISO 20022 message root, used both to find the document enclosing a node and
     * to recognise the Document carried inside an envelope.
     */
    public static final String ISO20022_DOCUMENT_ELEMENT = "Document";
    public static final String PROCESS_SPLMTRY_DATA_RULE = "ProcessSupplementaryData";

    /**
     * Serves as the lock and as the holder of the extraction flag; getSupplementaryData rejects
     * targets whose root differs.
     */
    final MomNode rootNode;  //must be root MomNode
    final ActionRuntime runtime;
    final NamedComponentType supplementaryDocType;
    /**
     * Set by addException and addNestedException during this worker's run and copied into the
     * root's userdata when extraction ends, so it reflects only the run that did the extraction.
     */
    private boolean exceptionsAdded;
    /**
     * Rule sets applied to every parsed variant; an empty array means no extension validation.
     */
    private final ValidationRuleSet[] extensionRuleSets;
    /**
     * Target used when an SD element has no PlcAndNm; when null, such an element has no targets.
     */
    private final MomNode defaultPlcAndNmMN;


    /**
     * @param rootNode            any MomNode belonging the current tree to be processed (which might be many generations down)
     * @param runtime             the runtime of the calling action
     * @param supplementaryDocType the SD document to be recognised within the node (usually a "direct" child of {@code rootNode})
     * @param extensionRuleSets   extension rules to check the restricted variants
     * @param defaultPlaceAndName the target used when a Supplementary Data element has no PlcAndNm
     */
    ExtractSupplementaryDataWorker(MomNode rootNode,
                                   ActionRuntime runtime,
                                   NamedComponentType supplementaryDocType,
                                   ValidationRuleSet[] extensionRuleSets,
                                   MomNode defaultPlaceAndName) {
        this.supplementaryDocType = supplementaryDocType;
        // Normalised to the tree root so locking and the userdata flag are per tree, whichever
        // node the caller passed.
        this.rootNode = rootNode.getRoot();
        this.runtime = runtime;
        this.extensionRuleSets = extensionRuleSets;
        this.defaultPlcAndNmMN = defaultPlaceAndName;
    }

    /**
     * Constructor when no extension ruleset are used.
     *
     * @param rootNode              any MomNode belonging the current tree to be processed (which might be many generations down)
     * @param runtime               the runtime of the calling action
     * @param supplementaryDocType the SD document to be recognised within the node (usually a "direct" child of {@code rootNode})
     * @param defaultPlaceAndName   the target used when a Supplementary Data element has no PlcAndNm
     */
    ExtractSupplementaryDataWorker(MomNode rootNode,
                                   ActionRuntime runtime,
                                   NamedComponentType supplementaryDocType,
                                   MomNode defaultPlaceAndName) {
        // An empty array lets extractOneSD test the length without a null check.
        this(rootNode, runtime, supplementaryDocType, new ValidationRuleSet[0], defaultPlaceAndName);
    }

    /**
     * Searches the node tree for Supplementary Data elements, and updates each target with the SD content.
     * <p>
     * If called twice with the same input, the second call does nothing.
     */
    void extractSupplementaryData() {
        synchronized (rootNode) {
            // A fresh key equals every other key with the same supplementaryDocType, so this sees
            // state left by any earlier worker for that type on this tree.
            UserdataKey key = new UserdataKey();

            if (rootNode.getUserdataInternal(key) == null) {
                // The false marker also matters during the walk: updateTargetUserdata calls
                // getSupplementaryData, which would otherwise see null and start a nested
                // extraction.
                rootNode.setUserdataInternal(key, false); //this just saves this object - it will be updated

                MomRecursion processSD = new MomRecursion() {
                    @Override
                    public boolean preCallback(ComplexNode parent, ComplexNode mom) {
                        if (isSupplementaryData(mom)) {
                            extractOneSD(mom);
                            return false; //no need to go deeper
                        }

                        return true;
                    }
                };
                processSD.recurse(rootNode);

                // Replaces the marker with whether this run reported problems; exceptionsWereAdded
                // reads this stored value rather than the field.
                rootNode.setUserdataInternal(key, exceptionsAdded);
            }
        }
    }

    /**
     * Reads the result from root userdata, so it works from a worker other than the one that ran
     * the extraction; while an extraction is still running the marker is already a Boolean false,
     * so it returns false instead of throwing.
     */
    boolean exceptionsWereAdded() {
        boolean exceptionsWereAdded;

        synchronized (rootNode) {
            UserdataKey key = new UserdataKey();
            Object o = rootNode.getUserdataInternal(key);

            if (!(o instanceof Boolean)) {
                throw new IllegalStateException("must call extractSupplementaryData() before exceptionsWereAdded()");
            }

            exceptionsWereAdded = (boolean) o;
        }

        return exceptionsWereAdded;
    }

    /**
     * Handles one recognised SD element: resolves its targets, then for each target finds the
     * extension type, parses the envelope into it, validates it and stores or merges the result.
     * Outside a validation rule failures are not reported and the affected target simply gets no
     * new SD.
     */
    private void extractOneSD(ComplexNode sdNode) {
        ComplexNode envMom = (ComplexNode) sdNode.getChild(1, 0);

        if (envMom == null) {
            return; //not of interest - probably half processed
        }

        List<? extends MomNode> targets = null;
        MomNode plcAndNmNode = sdNode.getChild(0, 0);

        try {
            targets = getTargetsForSupplementaryData(sdNode);

            // An unresolvable PlcAndNm is an error only inside a validation rule; elsewhere the
            // empty list just skips the loop. The exception goes on PlcAndNm when present,
            // otherwise on the SD element.
            if (targets.isEmpty() && inValidationRule()) {
                if (plcAndNmNode != null) {
                    addException("PlcAndNm does not refer to any node in the message", plcAndNmNode);
                } else {
                    addException("Supplementary Data does not refer to any node in the message", sdNode);
                }

                targets = null;
            }
        } catch (XPathExpressionException e) {

            if (inValidationRule()) {
                String exceptionMessage = e.getMessage();

                // When the cause is a TransformerException, its message is reported instead of the
                // outer exception's.
                if (e.getCause() instanceof TransformerException) {
                    exceptionMessage = e.getCause().getMessage();
                }

                addException("PlcAndNm is not a valid XPath expression: " + exceptionMessage,
                        plcAndNmNode == null ? sdNode : plcAndNmNode);
            }
        }

        if (targets != null) {
            for (MomNode target : targets) {
                // Null means the document's group has no extension type named after this target's
                // path.
                NamedComponentType restrictedType = getTypeForMom(target);

                if (restrictedType == null) {
                    if (inValidationRule()) {
                        addPlcAndNmException("which has no defined extensions", plcAndNmNode, target);
                    }

                    continue; //skip to next target
                }

                ComplexNode parsedMom = null;

                try {
                    parsedMom = parseContent(restrictedType, envMom);

                    // Extension rule sets run on the parsed variant before its exceptions are
                    // checked, so their findings are reported together with parse problems.
                    if (extensionRuleSets.length > 0) {
                        ValidationRuleSet.validate(parsedMom, runtime, extensionRuleSets);
                    }

                    // Inside a validation rule a variant with exceptions is reported as one parent
                    // exception on the envelope and discarded; outside one it is stored with its
                    // exceptions.
                    if (inValidationRule() && parsedMom.hasExceptions()) {
                        addNestedException(parsedMom.getExceptions(), envMom);
                        parsedMom = null;
                    }
                } catch (MomNodeException e) {
                    if (inValidationRule()) {
                        addException(e.getMessage(), envMom);
                    }
                } catch (ActionException e) {
                    // As with MomNodeException, an ActionException is reported only inside a
                    // validation rule.
                    if (inValidationRule()) {
                        addException(e.getMessage(), envMom);
                    }
                }

                // Null after a failed parseContent, so that target keeps whatever SD an earlier
                // element stored.
                if (parsedMom != null) {
                    updateTargetUserdata(parsedMom, target, restrictedType);
                }
            }
        }
    }

    /**
     * Stores the parsed variant on the target, or merges it into what an earlier SD element
     * already stored there, so several SD elements naming one node end up in one document. What
     * gets stored is a new restricted-type node filled by copying, not parsedMom itself.
     */
    private void updateTargetUserdata(ComplexNode parsedMom, MomNode target,
                                      NamedComponentType restrictedType) {
        ComplexNode extensionRoot = (ComplexNode) parsedMom.getChild(0, 0);

        if (extensionRoot != null) {   //take note - ENV may have been empty to start with
            // Uses the same userdata key; because the root holds the false marker during
            // extraction, this is a plain lookup, not a new extraction.
            ComplexNode existing = getSupplementaryData(target);

            if (existing != null) {
                ComplexNode existingRoot = (ComplexNode) existing.getChild(0, 0);
                // Merging appends the new root's children after the existing ones for each child
                // definition.
                copyMomContents(existingRoot, extensionRoot);
            } else {
                //get the document ready
                try {
                    ComplexNode restrictedMom = (ComplexNode) MomNode.makeMom(restrictedType);
                    // MaskEverything suppresses structure exceptions while building, so a
                    // MomNodeException here is treated as impossible and rethrown unchecked.
                    ComplexNode restrictedRoot = (ComplexNode) restrictedMom.createChild(0, ExceptionMask.MaskEverything);
                    copyMomContents(restrictedRoot, extensionRoot);

                    target.setUserdataInternal(new UserdataKey(), restrictedMom);
                } catch (MomNodeException e) {
                    throw new IllegalStateException("MaskEverything failed", e);
                }
            }
        }
    }

    /**
     * Copies every child instance of source onto destination by child definition index, which only
     * makes sense when the definitions line up; compareContent with COMPAT_2_TO_1 checks that
     * first, and any other outcome throws. Dynamic structure validation is off while children are
     * appended, and the structure is validated once at the end. Example: two repeats at index 1 in
     * source and one in destination give three at index 1.
     */
    private static void copyMomContents(ComplexNode destination, ComplexNode source) {
        //similar the copy content of two nodes we know are compatible, only the MomNodes are incompatible
        short compat = DadNodeUtils.compareContent(destination.getDadNode(), source.getDadNode(), DadNodeUtils.COMPAT_2_TO_1);

        switch (compat) {
            case DadNodeUtils.CONTENT_IDENTICAL:
            case DadNodeUtils.CONTENT_COMPATIBLE:
                try {
                    destination.setSuppressDynamicStructureValidation(true);
                    ComplexContentInterface cci = source.getComplexContentType();
                    int childDefinitionCount = cci.dgetChildCount();

                    for (int i = 0; i < childDefinitionCount; i++) {
                        // Repeats from source are added on top of what destination already holds,
                        // never replacing it.
                        int additionalRepeats = source.getCurrentRepeats(i);

                        for (int j = 0; j < additionalRepeats; j++) {
                            MomNode additionalMom = source.getChild(i, j);
                            MomNode newMom = destination.createChild(i, ExceptionMask.MaskEverything);
                            newMom.copyFrom(additionalMom);
                        }
                    }

                    destination.validateStructure();
                    destination.setSuppressDynamicStructureValidation(false);
                } catch (MomNodeException e) {
                    throw new IllegalStateException("MaskEverything failed", e);
                }

                break;

            default:
                throw new IllegalStateException("Incompatible definitions: "
                        + destination.getDadNode().getName()
                        + " vs " + source.getDadNode().getName());
        }
    }

    //called when trying to extract customer data which we don't know how to process - this is only a validation error
    private void addPlcAndNmException(String message, MomNode attachmentPoint, MomNode target) {
        // Path from the tree root with position specifiers dropped, so every repeat of an element
        // gives the same text in the message.
        String targetPath = target.stringifier(target.getRoot())
                .withoutPositionSpecifiers()
                .abbreviated()
                .toString();

        if (attachmentPoint != null) {
            addException("PlcAndNm refers to " + targetPath + " " + message, attachmentPoint);
        } else {
            // Without a PlcAndNm, as with the default target, the message is attached to the tree
            // root.
            addException("Extension data found for " + targetPath + " " + message, rootNode);
        }
    }

    /**
     * Derives the extension type name from the target's place inside its ISO 20022 document and
     * looks it up in the group of the document type. Example: document type Foo_doc and target
     * path GrpHdr/Ctrl give Foo_extension_GrpHdr.Ctrl, and the path <ALL> gives
     * Foo_extension_Message. Returns null when no such type exists and throws when one exists but
     * is not a restricted variant of supplementaryDocType.
     */
    private NamedComponentType getTypeForMom(MomNode target) {
        ComplexNode document = getISO20022Document(target);
        MomNode docChild = document.getChild(0, 0);
        DadNode docDad = document.getDadNode();

        // When the Document element has a parent, that parent's definition supplies the type name,
        // project and group instead of the Document's own.
        if (document.getParent() != null) {
            docDad = document.getParent().getDadNode();
        }

        // The path is relative to the Document's single child, so the message element's own name
        // is not part of it.
        String path = target.stringifier(docChild)
                .withoutPositionSpecifiers()
                .abbreviated()
                .toString();
        StringBuilder sb = new StringBuilder();
        //TODO allow the host application to specify the name

        //start building the supplementary data name
        String docType = docDad.dgetDefiningNamedComponentType()
                .getName()
                .toString();

        if (docType.endsWith("_doc")) {
            docType = docType.substring(0, docType.length() - "_doc".length());
        }

        String pathPart = StringUtils.replace(path, "/", ".");

        if ("<ALL>".equals(pathPart)) {
            pathPart = "Message";  //TODO this gets a better name
        }

        sb.append(docType)
                .append("_extension_")
                .append(pathPart);

        Project p = docDad.getProject();

        try {
            String groupName = docDad.getDefiningGroup().getName().toString();
            String typeName = sb.toString();
            NamedComponentType nct = NamedComponentType.getNamedComponentTypeRunTime(p, groupName, typeName);

            if (nct != null) {
                validateIsRestrictedVariant(nct);
            }

            return nct;
        } catch (InvalidConfigFileException e) {
            throw new InvalidConfigFileRuntimeException(e);
        }
    }


    /**
     * Groups several exceptions under one parent that has no message of its own, and points each
     * child at that parent through the wrapper before the parent is attached to the node.
     */
    private void addNestedException(MomNodeException[] nestedExceptions, MomNode momNode) {
        MomNodeException parentException = createRulesetException(null, nestedExceptions);
        MomNodeExceptionWrapper parentExceptionWrapper = new ISO20022MomNodeExceptionWrapper(parentException);
        Arrays.stream(nestedExceptions)
                .forEach(exception -> exception.setParentExceptionWrapper(parentExceptionWrapper));

        momNode.addException(parentException);
        exceptionsAdded = true;
    }

    private void addException(String message, MomNode momNode) {
        momNode.addException(createRulesetException(message, new MomNodeException[0]));
        exceptionsAdded = true;
    }

    /**
     * The exception names the rule set reference as its source and describes this rule together
     * with the rule's target definition reference, which prints as null when the rule has no
     * target definition.
     */
    private RulesetException createRulesetException(String message, MomNodeException[] nestedExceptions) {
        // This cast only succeeds when inValidationRule() is true; callers check it first.
        ValidationRule rule = (ValidationRule) runtime.getRootRuntime().getNamedActionSet();
        InputOutputDefinition targetDefinition = rule.getTargetDefinition();
        SmartReference targetRef = targetDefinition == null ? null : targetDefinition.getRef();

        return new RulesetException(rule.getRuleSetReference().toString(),
                message, "Rule ProcessSupplementaryData of " + targetRef, null, nestedExceptions);
    }

    /**
     * True only when the outermost running action set is a validation rule; this decides whether
     * problems are reported or skipped.
     */
    private boolean inValidationRule() {
        return runtime.getRootRuntime().getNamedActionSet() instanceof ValidationRule;
    }

    /**
     * Converts the envelope's wildcard content into an instance of the restricted variant type;
     * CopyWildcard's return value is used because it may differ from the empty node passed in.
     */
    private ComplexNode parseContent(NamedComponentType restrictedNCT, ComplexNode envMom)
            throws MomNodeException {
        MomNode wildcard = envMom.getChild(0, 0);
        MomNode parsedNode = MomNode.makeMom(restrictedNCT);

        try {
            parsedNode = CopyWildcard.copy(wildcard, parsedNode);

            if (!(parsedNode instanceof ComplexNode)) {
                throw new BadLibraryException("Supplementary Document must be complex " + supplementaryDocType.getConfigFile().getName());
            }

            return (ComplexNode) parsedNode;
        } catch (ConfigurationRelatedActionException e) {
            throw new IllegalStateException("Invalid use of CopyWildcard", e);
        }
    }

    /**
     * Climbs from the node, itself included, to the nearest element named Document, which must be
     * a complex node in the starting node's namespace whose type has one complex child; anything
     * else throws, so every node passed in must sit inside such a document.
     */
    private static ComplexNode getISO20022Document(MomNode nodeInDocument) {
        MomNode mom = nodeInDocument;
        // Captured before climbing, so a Document found in a different namespace from the starting
        // node is rejected.
        String nsURI = nodeInDocument.getNamespaceURI();

        while (mom != null && !ISO20022_DOCUMENT_ELEMENT.equals(mom.getDadNode().getXMLName())) {
            mom = mom.getParent();
        }

        if (mom instanceof ComplexNode && nsURI.equals(mom.getNamespaceURI())) {
            NamedComponentType nct = mom.getDadNode().dgetDefiningNamedComponentType();

            if (nct == null) {
                throw new BadLibraryException("ISO20022 document has no defining NamedComponentType: "
                        + nodeInDocument.getPathString());
            }

            validateIsISO20022DocType(nct);
            return (ComplexNode) mom;
        }

        throw new BadLibraryException("Node is not part of an ISO20022 document: " + nodeInDocument.getPathString());
    }

    /**
     * PlcAndNm is evaluated as XPath with the enclosing Document as context node, so its path is
     * relative to that Document; without PlcAndNm the default node, if set, is the only target.
     * Namespace bindings parsed from the input are used when the root has them.
     */
    private List<? extends MomNode> getTargetsForSupplementaryData(ComplexNode sdNode) throws XPathExpressionException {
        SimpleNode plcAndNm = (SimpleNode) sdNode.getChild(0, 0);
        MomNode root = sdNode.getRoot();
        boolean useParsedBinding = root.getParsedNamespaceBindings() != null;

        if (plcAndNm != null) {
            return XPathEvaluator.selectNodes(getISO20022Document(sdNode), plcAndNm.getXmlStringValue(), useParsedBinding, null);
        }
        else if (defaultPlcAndNmMN != null) {
            return Collections.singletonList(defaultPlcAndNmMN);
        }

        return Collections.emptyList();
    }

    /**
     * Recognises an SD element by name and shape, all of which must hold: exactly two child
     * definitions, the first a String named PlcAndNm and the second Envlp with a single wildcard
     * child, and an actual envelope whose wildcard holds a Document in supplementaryDocType's
     * namespace. SD elements carrying other document types are left to workers for those types.
     */
    private boolean isSupplementaryData(ComplexNode node) {
        if (!SPLMTRY_DATA_NAME.equals(node.getName())) {
            return false;
        }

        ComplexContentInterface cci = node.getComplexContentType();

        if (cci == null || cci.dgetChildCount() != 2) {
            return false;
        }

        DadNode plcAndNmDad = cci.dgetChild(0);

        if (!plcAndNmDad.getName().strequals(PLC_AND_NM_NAME) ||
                !"String".equals(plcAndNmDad.dgetEffectiveBOTName())) {
            return false;
        }

        DadNode envDad = cci.dgetChild(1);
        ComplexContentInterface envCCI = envDad.dgetComplexContent(DadNode.RUNTIME_TREE);

        if (envDad.getName().strequals(ENV_NAME) &&
                envCCI != null && envCCI.dgetChildCount() == 1 &&
                envCCI.dgetChild(0).getSchemaEquivalentAsInt() == SchemaEquivalent.WILDCARD) {
            ComplexNode envMom = (ComplexNode) node.getChild(1, 0);

            if (envMom == null) {
                return false;
            }

            MomNode wildcard = envMom.getChild(0, 0);

            return wildcard != null &&
                    ISO20022_DOCUMENT_ELEMENT.equals(wildcard.getDadNode().getXMLName()) &&
                    supplementaryDocType.getNamespaceURI()
                            .equals(wildcard.getDadNode().getNamespaceURI());
        }

        return false;
    }

    /**
     * Return the Supplementary Data for the specified target node.
     * <p>
     * If the node refers to multiple Supplementary Data, the SD is combined
     * into a single document.
     *
     * @param target a non-null MomNode within the tree passed to the constructor
     * @return the SD, or null if the target node has no SD
     */
    ComplexNode getSupplementaryData(MomNode target) {
        ComplexNode node;

        synchronized (target.getRoot()) {
            // Checked inside the lock, so the userdata read below is taken from this worker's
            // tree.
            if (target.getRoot() != rootNode) {
                throw new IllegalArgumentException("target does not belong to same root node");
            }

            UserdataKey key = new UserdataKey();

            // Extraction runs lazily here; during a running extraction the root holds false, so
            // this is skipped and the lookup sees only what has been stored so far.
            if (rootNode.getUserdataInternal(key) == null) {
                extractSupplementaryData();
            }

            Object o = target.getUserdataInternal(key);

            if (!(o instanceof ComplexNode) && o != null) {
                throw new IllegalStateException("Unexpected userdata class " + o.getClass().getName() + " for " + target.getPathString());
            }

            node = (ComplexNode) o;
        }

        return node;
    }

    /**
     * Requires a complex type with exactly one child definition that is itself complex, the shape
     * getTypeForMom relies on when it treats child 0 as the message element.
     */
    static void validateIsISO20022DocType(NamedComponentType nct) {
        String errorMessage = null;
        ComplexContentInterface cci = nct.dgetComplexContent(DadNode.RUNTIME_TREE);

        if (cci == null) {
            errorMessage = "must be a complex type";
        } else if (cci.dgetChildCount() != 1 ||
                cci.dgetChild(0).dgetComplexContent(DadNode.RUNTIME_TREE) == null) {
            errorMessage = "must have a single complex child";
        }

        if (errorMessage != null) {
            throw new BadLibraryException(nct.getName() + " is not a valid ISO20022 document type -" + errorMessage);
        }
    }

    /**
     * The base must be this worker's supplementaryDocType by identity, and the type must be
     * declared as a restriction marked as a variant.
     */
    void validateIsRestrictedVariant(NamedComponentType nct) {
        TypeSpecification ts = nct.getTypeSpecification();

        if (ts.dgetBaseNamedComponentType() != supplementaryDocType ||
                ts.getNamedType().getComplexTypeRestriction() == null ||
                !ts.getNamedType().getComplexTypeRestriction().getVariant()) {
            throw new BadLibraryException(nct.getName() + " is not a Restricted Variant of " + supplementaryDocType.getName());
        }
    }

    /**
     * Unchecked configuration error for library types that lack the shapes this worker needs.
     */
    static class BadLibraryException extends ConfigurationRelatedRuntimeException {
        BadLibraryException(String message) {
            super(message);
        }
    }

    /**
     * Userdata key whose identity is the supplementary document type: any two keys for the same
     * type are equal, so every worker and every fresh key for that type address the same root flag
     * and target entries. This is what makes a repeated extraction do nothing, even from a
     * different worker.
     */
    class UserdataKey {

        @Override
        public int hashCode() {
            return supplementaryDocType.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof ExtractSupplementaryDataWorker.UserdataKey) {
                ExtractSupplementaryDataWorker.UserdataKey otherKey =
                        (ExtractSupplementaryDataWorker.UserdataKey) other;
                return getSupplementaryDocType().equals(otherKey.getSupplementaryDocType());
            }

            return false;
        }

        private NamedComponentType getSupplementaryDocType() {
            return supplementaryDocType;
        }


    }
}

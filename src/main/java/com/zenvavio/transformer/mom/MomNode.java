package com.zenvavio.transformer.mom;

import com.fasterxml.jackson.core.JsonParseException;
import com.ellaria.translator.json.parserresult.JSONParserResultLocation;
import com.ellaria.translator.tbeans.json.JSONInteroperabilityParser;
import com.ellaria.translator.tbeans.json.serialization.JSONSerializationHandler;
import com.ellaria.translator.tbeans.json.serialization.JSONSerializationHandlerProvider;
import com.ellaria.translator.tbeans.json.serialization.JSONSerializer;
import com.zenvavio.transformer.caller.ForeseenRuntimeException;
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.DelegatedDadNodeAdapter;
import com.zenvavio.transformer.dad.EnrichmentRuleSet;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.MappingDefinition;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.OverriddenDadNode;
import com.zenvavio.transformer.dad.SubstitutedDadNode;
import com.zenvavio.transformer.dad.TypeOverriddenDadNode;
import com.zenvavio.transformer.dad.ValidationRuleSet;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.dad.simpletypes.PathStringifier;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.mom.dom.DomWrapper;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.tbeans.parsers.XMLSerializerProvider;
import com.zenvavio.transformer.util.ErrorMsgCleanup;
import com.zenvavio.transformer.util.MomNodeProvidingXmlDecoderClient;
import com.zenvavio.transformer.util.NamespaceBindings;
import com.zenvavio.transformer.util.XMLDecoder;
import com.zenvavio.transformer.util.XMLSerializer;
import com.zenvavio.w3c.xmlschema.SchemaValidityFailure;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Abstract superclass of {@link SimpleNode} and {@link ComplexNode}.
 */
public abstract class MomNode implements EmulatesMomNode, HasMomNodeUpdateService {
	static final protected Logger APP_EXCEPTION_LOGGER = LoggerFactory.getLogger("com.ellaria.APP.EXCEPTION");
	MomNode _root = this;
	ComplexNode _parent;

	/**
	 * -1 if parent == null, 0..x within parent if a child
	 */
	int _myDefinitionIndex;

	/**
	 * The definition of this node.
	 */
	DadNode _dadNode;
	int _tse = -1;
	boolean _parcelFormatIsCurrent;
	boolean _containsID;
	boolean _containsIDREF;

	public static final short SERIALIZE_UNFORMATTED = 0;
	public static final short SERIALIZE_FORMATTED = 1;

	ArrayList<MomNodeException> _exceptionList;
	boolean _hasEverHadExceptions;

	/**
	 * User data for applications.
	 */
	UserdataStore _userdata;

	private final static Object DEFAULT_USERDATA_KEY = new Object();

	private static final Object PARSED_NSBINDINGS_USERDATA_KEY = new Object();
	private static final Object CURRENT_NSBINDINGS_USERDATA_KEY = new Object();

	/**
	 * Offsets within the RMC of the parcel as found by the parser.
	 */
	int _parcelStart, _parcelEnd;

	/**
	 * Offsets within the RMC of the payload as found by the parser (may be different from the parcel).
	 */
	int _payloadStart, _payloadEnd;

	private Object _parseSideEffect;

	Object _lookaheadGlassSlipper;

	MomRoot _momRoot;

	/*
	 * See ComplexNode and SimpleNode.reinit()
	 */
	void reInit() {
		_containsID = false;
		_containsIDREF = false;
		_dadNode = null;
		_exceptionList = null;
		_hasEverHadExceptions = false;
		_lookaheadGlassSlipper = null;
		_myDefinitionIndex = -1;
		_parcelFormatIsCurrent = false;
		_parent = null;
		_parseSideEffect = null;
		_momRoot = null;
		_root = this;
		_userdata = UserdataStore.EMPTY_STORE;
	}

	public static MomNode makeMom(DadNode definition) throws IncompleteDadNodeException {
		return makeMom(definition, true);
	}

	/**
	 * Chooses the node class from the definition: a BOT means a SimpleNode, complex content a
	 * ComplexNode; a definition with neither is refused.
	 */
	private static MomNode makeMom(DadNode definition, boolean asExpanded) throws IncompleteDadNodeException {
		MomNode mom;
		// Checked before any node is built, so an incomplete definition never yields a node.
		guardSetDadNode(definition);
		if (definition.dgetBOT() != null) {
			mom = new SimpleNode(asExpanded);
		} else if (definition.dgetComplexContent(DadNode.RUNTIME_TREE) != null) {
			mom = new ComplexNode(asExpanded);
		} else {
			throw new IllegalArgumentException("DadNode + '" + definition.getName()
					+ "' is not usable - neither simple nor complex");
		}

		mom.setDadNode(definition);
		return mom;
	}

	public static MomNode makeMom(DadNode definition, ReadableMessageContent content, boolean useDefaults)
			throws ParseException {
		return makeMom(definition, content, useDefaults, definition.dgetParser());
	}

	/**
	 * Externalised so that DOM Wrapper can deliver the parser without breaking this scope.
	 *
	 * @param definition
	 * @param content
	 * @param parser
	 * @return A MOM node
	 * @throws ParseException
	 */
	static MomNode makeMom(DadNode definition, ReadableMessageContent content, boolean useDefaults, Parser parser)
			throws ParseException {
		boolean expandBranches, expandLeaves;
		MessageDefinitionGroup mdg = definition.getDefiningGroup();
		if (mdg == null) {
			throw new IllegalArgumentException("Parsing non-XML messages is not supported  "
					+ " when there is no defining group ");
		}
		// An XML group accepts this path only with a JSON interoperability parser; XML text goes
		// through makeMomFromXML instead.
		if (mdg.isXML() && !(parser instanceof JSONInteroperabilityParser)) {
			throw new IllegalArgumentException("Parsing non-XML (and non-JSON) messages is not supported by XML "
					+ "Message Definition Group '" + definition.getDefiningGroup().getName() + "'");
		}
		// The node is built unexpanded because the parse fills it in from the content.
		MomNode mom = makeMom(definition, false);
		mom._momRoot = new MomRoot();
		mom._momRoot._parseContext = new ParseContext();
		mom._momRoot._parseContext._rmc = content;
		mom._momRoot._parseContext._useDefaults = useDefaults;
		mom._parcelStart = 0;
		mom._parcelEnd = content.size();
		mom._parcelFormatIsCurrent = true;
		FormatSpecifications fs = definition.dgetFormatSpecifications();
		@SuppressWarnings("rawtypes")
		Map props = (fs == null ? Collections.emptyMap() : fs.dgetPropertiesMap());

		// Without a parser the whole content is taken as the payload and nothing is parsed.
		if (parser == null) {
			mom._payloadStart = 0;
			mom._payloadEnd = content.size();
		} else {
			expandBranches = false;
			expandLeaves = false;
			NamedComponentType variantOf = mom._dadNode.isVariantOf();
			DadNode myTrueDad = mom._dadNode;
			// A variant is parsed against its base type, with branches expanded, while keeping the
			// true name, occurrences and format specifications.
			if (variantOf != null) {
				mom.setDadNodeWithoutChecks(new TransientBaseDadNode(myTrueDad, variantOf));
				expandBranches = true;
			}
			try {

				mom._momRoot._parseContext.beginParse(mom);
				// The loop repeats only when a ParseRestart escapes parseNode; each pass rewinds
				// position, start and limit to cover the whole content, so a restarted pass sees
				// the same input as the first one.
				for (;;) {
					content.setPosition(0);
					content.setStart(0);
					content.setLimit(content.size());
					try {
						// A zero result is the only accepted outcome; any other result falls
						// through to the ParseException below, after the finally block has
						// restored the true definition.
						short parserResult = parseNode(definition, parser, props, mom, expandBranches, expandLeaves,
								true, 0);
						if (parserResult == Parser.PRESENT) {
							// The parser can leave the ends as UNKNOWN_END (-1); they are then
							// taken to be the end of the content, e.g. content.size() of 120 gives
							// _payloadEnd = 120.
							if (mom._payloadEnd == UNKNOWN_END) {
								mom._payloadEnd = content.size();
							}
							if (mom._parcelEnd == UNKNOWN_END) {
								mom._parcelEnd = content.size();
							} else if (mom._parcelEnd < content.size()) {
								mom.addException(new UnrecognizedContentException(mom._parcelEnd, content.size()));

								// parseNode thinks that the parcel ended earlier than we do.
								mom._parcelEnd = content.size();
							}
							break;
						} // else
						throw new ParseException("Input data was not a recognizable " + definition.getName(), null,
								definition);
					} catch (ParseContext.ParseRestart parseRestart) {
						// restart the parse from the beginning of the content
					}
				}
			} finally {
				// Runs even when the parse throws, so the node never keeps the
				// TransientBaseDadNode once makeMom returns or fails.
				if (variantOf != null) {
					mom.setDadNodeWithoutChecks(myTrueDad);
				}
			}
			// Reached only after a successful parse; a thrown ParseException skips endParse.
			mom._momRoot._parseContext.endParse(mom);
		}
		return mom;
	}

	public static MomNode makeMom(DadNode definition, ReadableMessageContent content) throws ParseException {
		return makeMom(definition, content, true);
	}

	public static MomNode makeMom(DadNode definition, String content) throws ParseException {
		return makeMom(definition, content, true);
	}

	public static MomNode makeMom(DadNode definition, String content, boolean useDefaults) throws ParseException {
		MessageDefinitionGroup mdg = definition.getDefiningGroup();

		if (mdg == null || mdg.isXML()) {
			try {
				return makeMomFromXML(definition, content, useDefaults);
			} catch (SAXParseException se) {
				throw new ParseException(se, definition);
			} catch (SAXException re) {
				throw new RuntimeException(re);
			}
		}
		// non-XML
		return makeMom(definition, MessageContentFactory.getDefaultRMC(mdg, content), useDefaults);
	}

	public static MomNode makeMom(DadNode definition, byte[] content) throws ParseException {
		return makeMom(definition, content, true);
	}

	public static MomNode makeMomFromXML(DadNode definition, String content, boolean useDefaults) throws SAXException {
		try {
			return MomReaderFromXml.BUILD_FROM_STRING.makeFromXML(definition, content, 0, useDefaults);
		} catch (IOException ioe) {
			throw new RuntimeException("IO Exception during SAX Parse of String", ioe);
		}
	}

	public static MomNode makeMom(DadNode definition, byte[] content, boolean useDefaults) throws ParseException {
		MessageDefinitionGroup mdg = definition.getDefiningGroup();

		if (mdg == null || mdg.isXML()) {
			try {
				return makeMomFromXML(definition, content, useDefaults);
			} catch (SAXParseException se) {
				throw new ParseException(se, definition);
			} catch (SAXException re) {
				throw new RuntimeException(re);
			}
		} else {
			try {
				return makeMom(definition, MessageContentFactory.getDefaultRMC(mdg, content), useDefaults);
			} catch (CharacterCodingException cce) {
				throw new ParseException(cce.getMessage(), null, definition);
			}
		}
	}

	public static MomNode makeMomFromXML(DadNode definition, String content) throws SAXException {
		try {
			return MomReaderFromXml.BUILD_FROM_STRING.makeFromXML(definition, content, 0, true);
		} catch (IOException ioe) {
			throw new RuntimeException("IO Exception during SAX Parse of String", ioe);
		}
	}

	public static MomNode makeMomFromXML(DadNode definition, byte[] content) throws SAXException {
    return makeMomFromXML(definition, content, true);
  }

	public static MomNode makeMomFromXML(DadNode definition, byte[] content, boolean useDefaults) throws SAXException {
		return makeMomFromXML(definition, content, 0, useDefaults);
	}

	public static MomNode makeMomFromXML(DadNode definition, byte[] content, int flags, boolean useDefaults)
      throws SAXException {
		try {
			return MomReaderFromXml.BUILD_FROM_INPUT_SOURCE.makeFromXML(definition, XMLDecoder
					.inputSourceFromBytes(content), flags, useDefaults);
		} catch (IOException ioe) {
			throw new RuntimeException("IO Exception during SAX Parse of byte array", ioe);
		}
	}

	public static MomNode makeMomFromXML(DadNode definition, InputStream stream, int flags)
			throws SAXException, IOException {
		return MomReaderFromXml.BUILD_FROM_STREAM.makeFromXML(definition, stream, flags, true);
	}

  public static MomNode makeMomFromXML(DadNode definition, InputStream stream, int flags, boolean useDefaults)
    throws SAXException, IOException {
    return MomReaderFromXml.BUILD_FROM_STREAM.makeFromXML(definition, stream, flags, useDefaults);
  }

	public static MomNode makeMomFromXML(DadNode definition, Source source, int flags, boolean useDefaults)
			throws SAXException, IOException {
		return MomReaderFromXml.BUILD_FROM_SOURCE.makeFromXML(definition, source, flags, useDefaults);
	}

	public static MomNode makeMomFromXML(DadNode definition, InputSource source, int flags, boolean useDefaults)
			throws SAXException, IOException {
		return MomReaderFromXml.BUILD_FROM_INPUT_SOURCE.makeFromXML(definition, source, flags, useDefaults);
	}

	public static MomNode makeMomFromXML(DadNode definition, String source, int flags, boolean useDefaults)
			throws SAXException, IOException {
		return MomReaderFromXml.BUILD_FROM_STRING.makeFromXML(definition, source, flags, useDefaults);
	}

	static MomNode makeMomWithRootForXmlParsing(DadNode definition) {
		MomNode mom;
		mom = makeMom(definition);
		mom._momRoot = new MomRoot();
		mom._momRoot._parseContext = new ParseContext();
		mom._momRoot._parseContext._parseOrigin = mom;
		return mom;
	}

	void setUpParseContext(String decodable, boolean useDefaults) {
		StringRMC content = new CachedStringRMC(decodable);
		_momRoot = new MomRoot();
		_momRoot._parseContext = new ParseContext();
		_momRoot._parseContext._rmc = content;
		_momRoot._parseContext._useDefaults = useDefaults;
		_parcelStart = 0;
		_parcelEnd = content.size();
		_parcelFormatIsCurrent = true;
	}

	void resetParseOrigin() {
		_momRoot._parseContext._parseOrigin = null;
	}

	public static MomNode makeMomFromJSON(DadNode definition, String content, boolean useDefaults)
			throws ParseException {
		return MomReaderFromJson.BUILD_FROM_JSON_STRING.makeFromJSON(definition, content, useDefaults);
	}

	public static MomNode makeMomFromJSON(DadNode definition, byte[] content, boolean useDefaults)
			throws ParseException {
		return MomReaderFromJson.BUILD_FROM_JSON_BYTE_ARRAY.makeFromJSON(definition, content, useDefaults);
	}

	public static MomNode makeMomFromJSON(DadNode definition, InputStream stream) throws ParseException {
		throw new UnsupportedOperationException("makeMomFromJSON from an InputStream is not yet supported");
	}

	public static MomNode makeMomFromDOM(DadNode definition, Node domNode, int flags, boolean useDefaults)
			throws SAXException, IOException {
		return MomReaderFromXml.BUILD_FROM_DOM.makeFromXML(definition, domNode, flags, useDefaults);
	}

	public static MomNodeProvidingXmlDecoderClient makeDecoderClient(DadNode definition, int flags) {
		MomNode mom = makeMom(definition);
		return new MomNodeXMLDecoderClient(mom, flags);
	}

	/**
	 * Attach this MomNode as a child of the specified ComplexNode. If the MomNode's content comes from an RMC then the
	 * node is expanded and flagged as no longer in the same format as its RMC.
	 */
	synchronized void attachNode(ComplexNode parent, int definitionIndex) {
		// Only a detached node may be attached, and only an attached node may be detached; both
		// non-null throws IllegalStateException.
		if (_parent == null || parent == null) {
			if (_parent == null && parent != null) {
				/*
				 * If there is an RMC backing store, attaching this MomNode must detach it from that store.
				 */
				if (getRmc() != null) {
					expand();
					_parcelFormatIsCurrent = false;
				}
			}
			_parent = parent;
			if (_parent != null) {
				_parent.setParentFlags(this);
				// An attached node shares the parent's root, so the parent root's lock guards it,
				// and its own MomRoot is dropped because getRmc and getParseContext read through
				// _root.
				_root = _parent._root;
				_momRoot = null;
			} else {
				_parent = null;
				// Detaching makes the node its own root again.
				_root = this;
			}
			_myDefinitionIndex = definitionIndex;
		} else {
			throw new IllegalStateException("MomNode cannot be attached when already attached");
		}
	}

        @Override
  public final ComplexNode getParent() {
		return _parent;
	}

        @Override
	public final MomNode getRoot() {
		return _root;
	}

        @Override
	public final DadNode getDadNode() {
		return _dadNode;
	}

	public final int getTse() {
		return _tse;
	}

	public boolean nodeIsMandatory() {
		synchronized (_root) {
			return (_parent == null || (_parent.getMinRepeats(_myDefinitionIndex) > 0));
		}
	}

	public boolean hasPrecedingSiblings() {
		synchronized (_root) {
			if (_parent == null) {
				return false;
			} else if (_parent.cnsRepeatNumberOf(_myDefinitionIndex, this) > 0) {
				return true;
			} else {
				for (int i = 0; i < _myDefinitionIndex; i++) {
					if (_parent.cnsGetRepeatCount(i) > 0) {
						return true;
					}
				}
				return false;
			}
		}
	}

        @Override
	public int getDefinitionIndex() {
		synchronized (_root) {
			return (_parent == null ? -1 : _myDefinitionIndex);
		}
	}

        @Override
	public int getRepeatCount() {
		synchronized (_root) {
			return (_parent == null ? -1 : _parent.cnsRepeatNumberOf(_myDefinitionIndex, this));
		}
	}

	/**
	 * Returns true iff no exceptions were generated AND node is totally empty
	 *
	 * @return boolean true if the Node is empty (may have contained unrecognised content before being trimmed)
	 */
	public abstract boolean nodeIsEmpty();

	/**
	 * Returns true if this node, or any child thereof, has ever contained overridden structure. This is typically
	 * furnished to a {@link ValidationRuleSet} as an aid to composing particular rule checks.
	 *
	 * @return <code>true</code> if this node, or any child thereof, has ever contained overridden structure.
	 *
	 */
	public abstract boolean hasEverContainedOverrides();

	public void convertToCanonicalForm() {
		synchronized (_root) {
			MomRecursion mr = new MomRecursion() {
				@Override
				public void leafCallback(ComplexNode node, SimpleNode leaf) {
					leaf.convertToCanonicalForm();
				}
			};
			mr.recurse(this);
		}
	}

	public final boolean hasExceptions() {
		return hasExceptions(true);
	}

	public final boolean hasExceptions(String rulesetName) {
		return hasExceptions(rulesetName, true);
	}

	public final boolean hasExceptions(ExceptionMask mask) {
		return hasExceptions(mask, true);
	}

	public boolean hasExceptions(boolean recurse) {
		return hasExceptions((ExceptionMask) null, recurse);
	}

	public final boolean hasExceptions(String rulesetName, boolean recurse) {
		return hasExceptions(ExceptionMask.makeInverseMask(new String[] { rulesetName }), recurse);
	}

	public final boolean hasExceptions(ExceptionMask mask, boolean includeChildren) {
		return HAS_EXCEPTIONS_PERFORMER.perform(this, includeChildren, mask).booleanValue();
	}

	/**
	 * Returns the first ParseException held by this node.
	 *
	 * @return the ParseException this Node has, or null
	 */
	ParseException getParseException() {
		MomNodeException[] mn = nodeGetUnmaskedExceptions(ParseException.RevealParseExceptions);
		if (mn != null && mn.length > 0) {
			return (ParseException) mn[0];
		} else {
			return null;
		}
	}

	boolean nodeHasParseException() {
		if (_exceptionList == null) {
			return false;
		} else {
			return nodeHasUnmaskedExceptions(ParseException.RevealParseExceptions);
		}
	}

	boolean nodeHasUnmaskedExceptions(ExceptionMask mask) {
		if (_exceptionList == null || _exceptionList.isEmpty()) {
			return false;
		} else if (mask == null) {
			return true;
		} else {
			for (int i = _exceptionList.size() - 1; i >= 0; i--) {
				if (!mask.masks(_exceptionList.get(i))) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Returns an array of descendants' Exception objects that are visible through the mask, or null if there are no
	 * such objects to give.
	 *
	 * @return MomNodeException[] similar to Collection.toArray()
	 */
	public final MomNodeException[] getExceptions() {
		return getExceptions(true);
	}

	public final MomNodeException[] getExceptions(String rulesetName) {
		return getExceptions(rulesetName, true);
	}

	public final MomNodeException[] getExceptions(ExceptionMask mask) {
		return getExceptions(mask, true);
	}

	public MomNodeException[] getExceptions(boolean includeChildren) {
		return getExceptions((ExceptionMask) null, includeChildren);
	}

	public MomNodeException[] getExceptions(String rulesetName, boolean includeChildren) {
		return getExceptions(ExceptionMask.makeInverseMask(new String[] { rulesetName }), includeChildren);
	}

	public MomNodeException[] getExceptions(ExceptionMask mask, boolean includeChildren) {
		return GET_EXCEPTIONS_PERFORMER.perform(this, includeChildren, mask);
	}

	MomNodeException[] nodeGetUnmaskedExceptions(ExceptionMask mask) {
		if (_exceptionList == null || _exceptionList.isEmpty()) {
			return null;
		} else {
			MomNodeException[] ret;
			if (mask == null) {
				ret = new MomNodeException[_exceptionList.size()];
				_exceptionList.toArray(ret);
			} else {
				ArrayList<MomNodeException> subList = new ArrayList<MomNodeException>();
				appendExceptionsForNode(subList, this, mask);
				if (subList.isEmpty()) {
					return null;
				}
				ret = new MomNodeException[subList.size()];
				subList.toArray(ret);
			}
			return ret;
		}
	}

	static void appendExceptionsForNode(List<MomNodeException> list, MomNode node, ExceptionMask mask) {
		for (int i = 0, totalCount = node._exceptionList.size(); i < totalCount; i++) {
			MomNodeException mne = node._exceptionList.get(i);
			if (mask == null || !mask.masks(mne)) {
				list.add(mne);
			}
		}
	}

	/**
	 *  A human-readable list of descendants' Exception objects that are visible through the mask.
	 *
	 * @return String which is a human-readable list of descendants' Exception objects that are visible through the mask.
	 */
	public final String getExceptionReport() {
		return getExceptionReport(true);
	}

	public final String getExceptionReport(String rulesetName) {
		return getExceptionReport(rulesetName, true);
	}

	public final String getExceptionReport(ExceptionMask mask) {
		return getExceptionReport(mask, true);
	}

	public String getExceptionReport(boolean includeChildren) {
		return getExceptionReport((ExceptionMask) null, includeChildren);
	}

	public String getExceptionReport(String rulesetName, boolean includeChildren) {
		return getExceptionReport(ExceptionMask.makeInverseMask(new String[] { rulesetName }), includeChildren);
	}

	public String getExceptionReport(ExceptionMask mask, boolean includeChildren) {
		return GET_EXCEPTION_REPORT_PERFORMER.perform(this, includeChildren, mask);
	}

	public MomNode makeNodeViaMap(MappingDefinition mappingDefinition) throws ActionException,
			IllegalArgumentException {
		if (!mappingDefinition.canMap(_dadNode)) {
			throw new IllegalArgumentException("The MappingDefinition is incompatible with this node's Dad definition");
		}
		return mappingDefinition.makeNode(this);
	}

    public MomNode makeNodeViaMap(MappingDefinition mappingDefinition, RuntimeContext runtimeContext) throws ActionException,
    IllegalArgumentException {
        if (!mappingDefinition.canMap(_dadNode)) {
            throw new IllegalArgumentException("The MappingDefinition is incompatible with this node's Dad definition");
        }
        return mappingDefinition.makeNode(this,runtimeContext);
    }

	public void updateNodeViaMap(MomNode targetNode, MappingDefinition mappingDefinition)
			throws ActionException, IllegalArgumentException {
		if (!mappingDefinition.canMap(_dadNode, targetNode._dadNode)) {
			throw new IllegalArgumentException("The MappingDefinition is incompatible with  nodes of this type");
		}
		mappingDefinition.updateNode(this, targetNode);
	}

	/**
	 * Adds an exception to the list for this node, and also flags the ancestors as having had exceptions.
	 *
	 * @param mne
	 *            The MomNodeException to be added.
	 *
	 */
	public void addException(MomNodeException mne) {
		synchronized (_root) {
			mne._node = this;
			if (_exceptionList == null) {
				_exceptionList = new ArrayList<MomNodeException>();
			}
			_exceptionList.add(mne);
			MomNode mn = this;
			// Walks upwards only until an ancestor already flagged, since every ancestor of a
			// flagged node was flagged before; this keeps repeated additions cheap.
			for (; mn != null && !mn._hasEverHadExceptions; mn = mn._parent) {
				mn._hasEverHadExceptions = true;
			}

			// Exceptions added while a parse has an origin are not annotated here; annotation uses
			// the root's defining group and is skipped when that group is null.
			ParseContext pc = getParseContext();
			/*
			 * The second test here prevents exceptions loaded during a parse from being annotated here.
			 */
			if (pc == null || pc._parseOrigin == null) {
				MessageDefinitionGroup mdg = _root.getDadNode().getDefiningGroup();
				if (mdg != null) {
					mdg.getExceptionAnnotator().annotateException(mne);
				}
			}
		}
	}

	/**
	 * Remove exceptions belonging to the specified {@link ValidationRuleSet}.
	 *
	 * @param rulesetName
	 *            belonging to the ValidationRuleSet from which the exceptions will be removed from the MOM
	 *
	 */
	public void removeExceptions(String rulesetName) {
		synchronized (_root) {
			// The flag is never cleared, so a node that has never had exceptions can skip the
			// recursion.
			if (!_hasEverHadExceptions) {
				return;
			}
			ExceptionMask mask = ExceptionMask.makeInverseMask(new String[] { rulesetName });
			removeExceptions(mask);
		}
	}

	/**
	 * Remove exceptions not masked by the given filter.
	 *
	 * @param filter
	 *            ExceptionMask to determine which exceptions are to be removed
	 *
	 */
	public void removeExceptions(ExceptionMask filter) {
		synchronized (_root) {
			if (!_hasEverHadExceptions) {
				return;
			}
			new RemoveExceptionsRecursion(filter).recurse(this);
			// Removing structure exceptions invalidates the cached structure validity, so
			// validateStructure runs again next time.
			if (!filter.masks(StructureException.class)) {
				setStructureValidityEstablished(false);
			}
		}
	}

	/**
	 * Removes this node's own exceptions that the filter does not mask.
	 */
	void nodeRemoveExceptions(ExceptionMask filter) {
		if (_exceptionList != null) {
			// Iterates backwards so remove(i) does not shift elements still to be visited.
			for (int i = _exceptionList.size() - 1; i >= 0; i--) {
				MomNodeException mne = _exceptionList.get(i);
				if (!filter.masks(mne)) {
					_exceptionList.remove(i);
				}
			}
		}
	}

	public void invokeValidationRuleSet(ValidationRuleSet ruleSet) throws ActionException {
		ruleSet.validate(this);
	}

	public boolean invokeValidationRuleSet(ValidationRuleSet... ruleSets) throws ActionException {
		return ValidationRuleSet.validate(this, ruleSets);
	}

	public void invokeEnrichmentRuleSet(EnrichmentRuleSet ruleSet) throws ActionException {
		ruleSet.enrich(this);
	}

	/**
	 * Validates the structure of the whole tree, unless its validity is already established, and reconciles IDs
	 * where the tree contains any.
	 */
	public final void validateStructure() {
		synchronized (_root) {
			// Validity is cached on the root's MomRoot; it must be reset through
			// setStructureValidityEstablished(false) after any change for revalidation to happen.
			if (structureValidityIsEstablished()) {
				return; // avoid duplication of the recursive call
			}
			_root.doValidateStructure();
			// ID and IDREF reconciliation runs only when the root is flagged as holding either.
			if (_root._containsID || _root._containsIDREF) {
				_root.getIDReconciler().computeExceptions();
			}
			setStructureValidityEstablished(true);
		}
	}

	abstract void doValidateStructure();

	abstract void doRetrospectiveValidation();

	public abstract void expand();

	abstract void doExpand(boolean all, boolean allLeaves);

	/**
	 * Parses the content at the current RMC position into the given node.
	 *
	 * @param dadNode
	 * @param parser
	 *            null is fine
	 * @param formatProperties
	 *            non-null
	 * @param newNode
	 * @param expandBranches
	 * @param expandLeaves
	 * @param isOnlyValidPossibility
	 * @param depth
	 *            nesting level in decoding
	 * @return the parser result code
	 * @throws ParseException
	 * @throws ParseContext.ParseRestart
	 */
	@SuppressWarnings("rawtypes")
	static short parseNode(DadNode dadNode, Parser parser, Map formatProperties, MomNode newNode,
			boolean expandBranches, boolean expandLeaves, boolean isOnlyValidPossibility, int depth)
			throws ParseException, ParseContext.ParseRestart {
		ParseContext pc = newNode.getParseContext();
		if (pc == null) {
			throw new ParseContext.IllegalParseStateException("Parse Context does not exist");
		}
		ReadableMessageContent rmc = pc._rmc;
		// The node's parcel starts at the current RMC position; the parser sets the end through
		// foundByParser.
		int startPosition = rmc.getPosition();
		newNode._parcelStart = startPosition;
		short parserResult;
		int callNumber = 0;
		if (pc.parseTraceEnabled()) {
			// Numbers enter and exit trace lines so nested calls can be paired by their call
			// number.
			callNumber = ++pc._debugCount;
			StringBuilder loggerSb = new StringBuilder("Enter:#");
			loggerSb.append(callNumber).append(" at line ");
			loggerSb.append(rmc.getLineNumberForOffset(startPosition)).append(" column ");
			loggerSb.append(rmc.getOffsetWithinLine(startPosition)).append(" for ").append(dadNode.getName());
			pc.parseTrace(loggerSb.toString(), depth);
		}

		if (newNode instanceof SimpleNode) {
			parserResult = ((SimpleNode) newNode).parseSimpleNode(dadNode, parser, formatProperties,
					isOnlyValidPossibility, depth);
		} else {
			if (parser == null) {
				parserResult = ((ComplexNode) newNode).parseComplexNodeWithoutParser(expandBranches, expandLeaves,
						isOnlyValidPossibility, depth);
			} else {
				try {
					parserResult = ((ComplexNode) newNode).parseComplexNodeWithParser(dadNode, parser, formatProperties,
							expandBranches, expandLeaves, isOnlyValidPossibility, depth);
				} finally {
					parser.finalizeComplexParse(newNode);
				}
			}
		}
		if (pc.parseTraceEnabled()) {
			StringBuilder loggerSb = new StringBuilder("Exit: #");
			loggerSb.append(callNumber).append(" ");
			loggerSb.append(dadNode.getName()).append(" is ");
			loggerSb.append(Parser.getDescriptionOfResult(parserResult));
			pc.parseTrace(loggerSb.toString(), depth);
		}
		return parserResult;
	}

	/**
	 * Throws the exception or the RuntimeException supplied as a parameter. <P>If it successfully converts the
	 * supplied exception into a ParseException, it loads that ParseException against the MomNode, and throws that.
	 *
	 * @param causeException
	 *            The causing exception
	 * @param dadNode
	 * @param childNode
	 *            the offspring
	 * @param rmc
	 *            The Readable Message Content.
	 * @param depth
	 *            nesting level in decoding
	 * @throws ParseException
	 *             if it successfully converts exception
	 */
	static void throwParseException(Exception causeException, DadNode dadNode, MomNode childNode,
      ReadableMessageContent rmc, int depth) throws ParseException {
		ParseException parseException;
		ParseContext pc = childNode.getParseContext();
		if (pc == null) {
			throw new ParseContext.IllegalParseStateException("Parse Context does not exist");
		}
		// Coding and underflow failures are wrapped; other MomNodeExceptions are wrapped as
		// unhandled; anything else must be a RuntimeException and is rethrown as is, or the cast
		// itself throws ClassCastException.
		if (causeException instanceof CharacterCodingException) {
			parseException = new ParseException("CharacterCodingException", causeException);
		} else if (causeException instanceof ReadableMessageContent.UnderflowException) {
			parseException = new ParseException("Unexpected end of message content", causeException);
		} else if (causeException instanceof ParseException) {
			parseException = (ParseException) causeException;
		} else {
			if (causeException instanceof MomNodeException) {
				parseException = new ParseException("Unhandled exception in parser", causeException);
			} else {
				throw (RuntimeException) causeException;
			}
		}

    if (parseException != null) {
			// For a JSON failure the RMC position is moved to the character offset reported by
			// Jackson, so the recorded offset points at the error rather than where reading
			// stopped.
			if( parseException.getCause() instanceof JsonParseException) {
				final JsonParseException jsonExp = (JsonParseException) parseException.getCause();
				rmc.setPosition((int)jsonExp.getLocation().getCharOffset());
			}
			parseException.setMessage(ErrorMsgCleanup.clean(parseException.getMessage()));
			parseException.setRmcOffset(rmc.getPosition());
			parseException.setRmcLimit(rmc.getLimit());
			// The definition is set before addException so the exception is stored against a node
			// with its proper definition.
			childNode.setDadNode(dadNode);
			childNode.addException(parseException);
			if (pc.parseTraceEnabled()) {
				pc.parseTrace("ParseException: " + parseException.getMessage(), depth);
			}
			throw parseException;
		}
	}

	public abstract boolean isExpanded();

	/**
	 * Convenience method to get the node's {@link DadNode}'s name.
	 */
	public String getName() {
		return getDadNode().getName().toString();
	}

	/**
	 * Convenience method to get the Dad Node's namespace.
	 *
	 * If the Dad Node has no namespace, suitable ancestors are searched; failing that, the target namespace property
	 * of the root's Message Definition Group is used. If there is no such group, an empty String is returned.
	 *
	 */
	public String getNamespaceURI() {
		String ns = _dadNode.getNamespaceURI();
		MomNode mn = this;
		// Climbs the ancestors while no namespace is found, taking an ancestor's namespace only
		// for the listed _tse values; other ancestors are passed through.
		while (ns == null && mn._parent != null) {
			mn = mn._parent;
			switch (mn._tse) {
			case SchemaEquivalent.ELEMENT:
			case SchemaEquivalent.ATTRIBUTE:
			case SchemaEquivalent.WILDCARD:
			case SchemaEquivalent.ATTRIBUTE_WILDCARD:
			case SchemaEquivalent.TYPE:
			case SchemaEquivalent.BASE_CONTENT:
			case SchemaEquivalent.EXTENSION_CONTENT:
				ns = mn._dadNode.getNamespaceURI();
			}

		}
		// With no namespace anywhere and no defining group on the root, the result is the empty
		// string rather than null.
		if (ns == null) {
			MessageDefinitionGroup definingGroup = getRoot().getDadNode().getDefiningGroup();
			if (definingGroup == null) {
				return "";
			} else {
				return definingGroup.getTargetNamespacePropertyValue();
			}
		}
		return ns;
	}

	/**
	 * Convenience method to return the full Path of this node, which is calculated using the subordinate routine
	 * {@link #getSubPath(MomNode, int)}
	 */
	public String getPathString() {
		return getRelativePathString(null);
	}

	public PathStringifier stringifier() {
		return stringifier(null);
	}

	/**
	 * If ancestor is null, {@link #_root} will be used (sometimes referred to as an "absolute path"); if ancestor is
	 * not null, then it must be one of this node's ancestors or this node itself. If ancestor is this node, "&lt;ALL&gt;"
	 * is returned; otherwise the path builds up from the element just under ancestor to this node.
	 *
	 * @param ancestor
	 *            MomNode from which the relative path is to be determined.
	 * @return String which is the relative path of this MomNode
	 *
	 */
	public String getRelativePathString(MomNode ancestor) {
		return stringifier(ancestor).toString();
	}

	/**
	 * Return a PathStringifier relative to ancestor. If ancestor (or {@link #_root}, when ancestor is null) equals
	 * this MomNode, a Path of "&lt;ALL&gt;" is used; otherwise ancestor must be one of this node's ancestors and the
	 * path builds up from the element just under ancestor to this node.
	 *
	 * @param ancestor
	 *            MomNode from which the relative path is to be determined.
	 * @return PathStringifier which is the xml path of this MomNode
	 *
	 */
	public PathStringifier stringifier(MomNode ancestor) {
		Path path;
		int posBase = 1;
		// The context node is the root when ancestor is null; if it is this node, the path is
		// "<ALL>".
		MomNode context = ((ancestor == null) ? _root : ancestor);
		if (context == this) {
			path = new Path("<ALL>");
			path.setContextNode(_dadNode);
		} else {
			StringBuilder sb = new StringBuilder();
			MomNode node = this;
			while (node != context) {
				// Reaching a null parent before the context means the argument was not an
				// ancestor.
				if (node == null) {
					throw new IllegalArgumentException("ancestor parameter was not an ancestor of this node");
				}
				if (sb.length() > 0) {
					sb.insert(0, '/');
				}
				// Built leaf to root by inserting at the front, so the result reads from just
				// under the context down to this node, e.g. "A/B[2]/C".
				sb.insert(0, getSubPath(node, posBase));
				node = node._parent;
			}
			path = new Path(sb.toString());
			path.setContextNode(context._dadNode);
		}
		PathStringifier stringifier = path.stringifier(Path.USAGE_TYPE_NODESET);
		// Only a path taken from the root is marked as carrying its context.
		if (ancestor == null) {
			stringifier.withContext();
		}
		return stringifier;
	}

	/**
	 * Return the sub-path for a given MomNode, adding the given amount to any positional indicator included.
	 *
	 * @param node
	 *            The MomNode from which the sub path should be returned
	 * @param posBase
	 *            int, typically zero or one, that is added to any positional indicator
	 */
	private String getSubPath(MomNode node, int posBase) {
		String part = node.getName();
		if (node._parent != null) {
			// Positions appear only for repeating elements and are one-based here because posBase
			// is 1, e.g. the third repeat gives "[3]".
			if (node._dadNode.getMaxOccurs().isRepeating()) {
				part += '[' + String.valueOf((posBase + node._parent.cnsRepeatNumberOf(node._myDefinitionIndex, node)))
						+ ']';
			}
		}
		return part;
	}

	public final synchronized String dumpAsXML() throws WriteMessageContentException {
		return dumpAsXML(0);
	}

	/**
	 * Similar to {@link #format()}, but intended for diagnostic purposes. If additional values are set in flags,
	 * information about offsets, line numbers, and exceptions will be included. <P>Note: This routine will cause the
	 * MOM content to be expanded.
	 *
	 * @param flags
	 *            int formed from a combination of [{@link #SHOW_OFFSETS} |] [{@link #SHOW_LINENUMBERS} |]
	 *            [{@link #SHOW_EXCEPTIONS}]. Default = 0
	 * @return String containing the XML serialization of this MomNode
	 * @throws WriteMessageContentException
	 *
	 */
	public final synchronized String dumpAsXML(int flags) throws WriteMessageContentException {
		StringWriter writer = new StringWriter();
		dumpAsXML(flags, writer);
		String out = writer.toString();
		// One trailing newline left by the formatted serializer is trimmed; only one is removed.
		if (out.endsWith("\n")) {
			return out.substring(0, out.length() - 1);
		}
		return out;
	}

	public final synchronized byte[] dumpAsXMLToBytes() throws WriteMessageContentException {
		return dumpAsXMLToBytes(0);
	}

	public final synchronized byte[] dumpAsXMLToBytes(int flags) throws WriteMessageContentException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		dumpAsXML(flags, b);
		return b.toByteArray();
	}

	private synchronized void dumpAsXML(int flags, OutputStream stream) throws WriteMessageContentException {
		boolean dumpExceptions = ((flags & SHOW_EXCEPTIONS) != 0);
		boolean showOffsets = ((flags & SHOW_OFFSETS) != 0);
		boolean showLineNumbers = ((flags & SHOW_LINENUMBERS) != 0);
		try {
			synchronized (_root) {
				// expand and validate before dumping so that the dump shows the full content and its exceptions
				expand();
				validateStructure();
				MessageDefinitionGroup mdg = _dadNode.getDefiningGroup();
				XMLSerializer sz = TransformerEnv.getXMLSerializer(SERIALIZE_FORMATTED);
				sz.setOutputByteStream(stream);
				sz.startDocument();
				doDumpAsXML(mdg, dumpExceptions,
						new XMLFormatProcess(sz, true, false, this, 0), showOffsets,
						showLineNumbers, (mdg == null ? null : mdg.rgetFakeNamespaceAtts()));
				sz.endDocument();
				// The shared serializer goes back to TransformerEnv only on success; a
				// SAXException skips this call.
				TransformerEnv.finishedWithXMLSerializer(sz);
			}
		} catch (SAXException se) {
			throw new WriteMessageContentException(se);
		}
	}

	private synchronized void dumpAsXML(int flags, Writer writer) throws WriteMessageContentException {
		boolean dumpExceptions = ((flags & SHOW_EXCEPTIONS) != 0);
		boolean showOffsets = ((flags & SHOW_OFFSETS) != 0);
		boolean showLineNumbers = ((flags & SHOW_LINENUMBERS) != 0);
		try {
			synchronized (_root) {
				// expand and validate before dumping so that the dump shows the full content and its exceptions
				expand();
				validateStructure();
				MessageDefinitionGroup mdg = _dadNode.getDefiningGroup();
				XMLSerializer sz = TransformerEnv.getXMLSerializer(SERIALIZE_FORMATTED);
				sz.setOutputCharStream(writer);
				sz.startDocument();
				doDumpAsXML(_dadNode.getDefiningGroup(), dumpExceptions,
						new XMLFormatProcess(sz, true, false, this, 0), showOffsets,
						showLineNumbers, (mdg == null ? null : mdg.rgetFakeNamespaceAtts()));
				sz.endDocument();
				TransformerEnv.finishedWithXMLSerializer(sz);
			}
		} catch (SAXException se) {
			throw new WriteMessageContentException(se);
		}
	}

	abstract boolean hasXsiAttributes();

	boolean hasXsiTypeOverride() {
		return (_dadNode instanceof TypeOverriddenDadNode || isTypeWrapper());
	}

	/**
	 * If the type of this node is overridden, adds the appropriately qualified xsi:type attribute.
	 *
	 * @param atts
	 *            may be null, in which case a new set of attributes is created when needed
	 * @param context
	 *            NamespaceContext instance.
	 * @return the attributes, possibly null
	 */
	AttributesImpl addXsiTypeToAttributes(AttributesImpl atts, NamespaceContext context) {
		if (hasXsiTypeOverride()) {
			NamedComponentType nct = _dadNode.dgetDefiningNamedComponentType();
			if (atts == null) {
				atts = new AttributesImpl();
			}
			atts.addAttribute(null, null, "xsi:type", "xs:string", DadNodeUtils
					.getXMLQName(nct, context, false));
		}
		return atts;
	}

	abstract void doDumpAsXML(MessageDefinitionGroup mdg, boolean dumpExceptions, XMLFormatProcess context,
			boolean showOffsets, boolean showLineNumbers, AttributesImpl fakeNamespaceAtts) throws SAXException;

	public final String format() throws WriteMessageContentException {
		return format(SERIALIZE_UNFORMATTED);
	}

	/**
	 * Formats this node as XML, JSON or its native message format, depending on its definition.
	 * <P>
	 * If the MomNode has its _parcelFormatIsCurrent flag set, then the original content may be used directly.
	 *
	 * @param format
	 *            One of {@link #SERIALIZE_UNFORMATTED} or {@link #SERIALIZE_FORMATTED}
	 * @return The String result
	 * @throws WriteMessageContentException
	 *             WriteMessageContentException on failure during serialization
	 *
	 */
	public final String format(short format) throws WriteMessageContentException {
		synchronized (_root) {
			// Global groups are written as XML even when the node itself is not XML; JSON next;
			// any other format goes through the node's own writer.
			if (DadNodeUtils.isXML(_dadNode) || DadNodeUtils.isGlobal(_dadNode.getDefiningGroup())) {
				return formatAsXML(format);
			} else {
				if (DadNodeUtils.isJSON(_dadNode)) {
					return formatAsJSON(format);
				}
					return format(false);
			}
		}
	}

	public final void format(OutputStream stream, short format) throws WriteMessageContentException {
		synchronized (_root) {
			if (DadNodeUtils.isXML(_dadNode) || DadNodeUtils.isGlobal(_dadNode.getDefiningGroup())) {
				formatAsXML(stream, format);
			} else {
				if (DadNodeUtils.isJSON(_dadNode)) {
					formatAsJSON(stream, format);
				} else {
					OutputStreamWMC wmc = new OutputStreamWMC(stream);
					FormatContext.beginFormat(this);
					doFormat(wmc, shouldIgnoreParcel(wmc, false));
					FormatContext.endFormat(this);
				}
			}
		}
	}

	public final void format(Writer writer, short format) throws WriteMessageContentException {
		synchronized (_root) {
			if (DadNodeUtils.isXML(_dadNode) || DadNodeUtils.isGlobal(_dadNode.getDefiningGroup())) {
				formatAsXML(writer, format);
			} else {
				if (DadNodeUtils.isJSON(_dadNode)) {
					formatAsJSON(writer, format);
				} else {
					WriterWMC wmc = new WriterWMC(writer);
					FormatContext.beginFormat(this);
					doFormat(wmc, shouldIgnoreParcel(wmc, false));
					FormatContext.endFormat(this);
				}
			}
		}
	}

	/**
	 * format method to use simple text buffer. For structured content, use XMLFormat methods.
	 *
	 * @param ignoreParcel
	 *            Whether the routine should try to avoid outputting a portion of the original test message
	 * @return A String
	 * @throws WriteMessageContentException
	 *             WriteMessageContentException on failure during serialization
	 */
	public String format(boolean ignoreParcel) throws WriteMessageContentException {
		synchronized (_root) {
			WritableMessageContent wmc = MessageContentFactory.getDefaultWMC(this);
			if (wmc.supportsToString()) {
				format(wmc, ignoreParcel);
				return wmc.toString();
			} else {
				throw new ForeseenRuntimeException("format to String not possible for " + getName());
			}
		}
	}

	/**
	 * Format the this MomNode to the specified {@link WritableMessageContent}, <code>wmc</code>, using the original
	 * content of the MomNode where possible if it has not changed since it was parsed.
	 * @param wmc {@link WritableMessageContent} used to write the formatted this MomNode
	 * @throws WriteMessageContentException WriteMessageContentException on failure during serialization
	 */
	public void format(WritableMessageContent wmc) throws WriteMessageContentException {
		format(wmc, false);
	}

	/**
	 * Format the this MomNode to the specified {@link WritableMessageContent}, <code>wmc</code>, passing the value of
	 * <code>ignoreParcel</code> to determine whether the original content of the MomNode should be used if it has not
	 * changed since it was parsed.
	 * @param wmc {@link WritableMessageContent} used to write the formatted this MomNode
	 * @param ignoreParcel Whether the routine should try to avoid duplicating the original (possibly non-UTF8-compatible)
	 * 				content of the parcel
	 * @throws WriteMessageContentException WriteMessageContentException on failure during serialization
	 */
	public void format(WritableMessageContent wmc, boolean ignoreParcel) throws WriteMessageContentException {
		synchronized (_root) {
			FormatContext.beginFormat(this);
			doFormat(wmc, shouldIgnoreParcel(wmc, ignoreParcel));
			FormatContext.endFormat(this);
		}
	}

	public void format(Result result, short format, boolean startAndEndDocument) throws WriteMessageContentException {
		synchronized (_root) {
			if (result instanceof StreamResult) {
				StreamResult sr = (StreamResult) result;
				Writer w = sr.getWriter();
				if (w != null) {
					format(w, format);
				} else {
					OutputStream s = sr.getOutputStream();
					if (s != null) {
						format(s, format);
					} else {
						throw new UnsupportedOperationException("format unsupported StreamResult type");
					}
				}
			} else if (result instanceof SAXResult) {
				SAXResult xr = (SAXResult) result;
				ContentHandler h = xr.getHandler();
				formatAsXML(h, format, startAndEndDocument, 0);
			} else {
				throw new UnsupportedOperationException("format unsupported Result type");
			}
		}
	}

	public byte[] formatToBytes(short szFormat) throws WriteMessageContentException {
		synchronized (_root) {
			if (DadNodeUtils.isXML(_dadNode) || DadNodeUtils.isGlobal(_dadNode.getDefiningGroup())) {
				return formatAsXMLToBytes(szFormat);
			} else {
				if (DadNodeUtils.isJSON(_dadNode)) {
					return formatAsJSONToBytes(szFormat);
				} else {
					return formatToBytes(false);
				}
			}
		}
	}

	public byte[] formatToBytes(boolean ignoreParcel) throws WriteMessageContentException {
		synchronized (_root) {
			WritableMessageContent wmc = MessageContentFactory.getDefaultWMC(this);
			if (wmc.supportsToBytes()) {
				format(wmc, ignoreParcel);
				return wmc.toBytes();
			} else {
				throw new ForeseenRuntimeException("formatToBytes not possible for " + getName());
			}
		}
	}

	/**
	 * This encodes the node back into a message content stream.
	 *
	 *<P>{@link #format(short)} and {@link #format(boolean)} call this method with <code>ignoreParcel</code> set to <code>true</code>
	 * only if the parcel content cannot be used.
	 *
	 * @param wmc
	 *            the WritableMessageContent to be appended to
	 * @param ignoreParcel
	 *            Whether the routine should try to avoid duplicating the original (possibly non-UTF8-compatible)
	 *            content of the parcel
	 * @throws WriteMessageContentException
	 *             WriteMessageContentException on failure during serialization
	 *
	 */
	abstract void doFormat(WritableMessageContent wmc, boolean ignoreParcel) throws WriteMessageContentException;

	/**
	 * The original parcel cannot be copied if the caller asks to ignore it, if the node no longer matches its parcel,
	 * or if the target cannot append from the RMC.
	 */
	private boolean shouldIgnoreParcel(WritableMessageContent wmc, boolean ignoreParcel) {
		// Copying the original parcel is allowed only if not asked to ignore it, the node still
		// matches its parcel, and the target can append from this RMC.
		return (ignoreParcel || !_parcelFormatIsCurrent || !wmc.supportsAppendFromRmc(getRmc()));
	}

	public final String formatAsXML(short szFormat) throws WriteMessageContentException {
		synchronized (_root) {
			StringWriter writer = new StringWriter();
			formatAsXML(writer, szFormat);
			String out = writer.toString();
			if (out.endsWith("\n")) {
				return out.substring(0, out.length() - 1);
			}
			return out;
		}
	}

	public final void formatAsXML(OutputStream stream, short szFormat) throws WriteMessageContentException {
		formatAsXML(stream, szFormat, getDefaultNSFlags());
	}

	public final void formatAsXML(OutputStream stream, short szFormat, int nsFlags) throws WriteMessageContentException {
		synchronized (_root) {
			boolean usingATransformerSerializer = false;
			// Serializer choice order: one from the definition's parser, then a new one for the
			// group's declared XML encoding, then a shared TransformerEnv serializer; only the
			// shared one is handed back after use.
			XMLSerializer sz = getSpecifiedXMLSerializer(szFormat);
			if (sz == null) {
				MessageDefinitionGroup mdg = _dadNode.getDefiningGroup();
				if (mdg != null) {
					String xmlEnc = mdg.getXMLEncoding();
					if (xmlEnc != null) {
						sz = new XMLSerializer(szFormat);
						sz.setEncoding(xmlEnc);
					}
				}
				if (sz == null) {
					sz = TransformerEnv.getXMLSerializer(szFormat);
					usingATransformerSerializer = true;
				}
			}
			sz.setOutputByteStream(stream);
			formatAsXML(sz, szFormat, true, nsFlags);
			if (usingATransformerSerializer) {
				TransformerEnv.finishedWithXMLSerializer(sz);
			}
		}
	}

	public final void formatAsXML(Writer writer, short szFormat) throws WriteMessageContentException {
		formatAsXML(writer, szFormat, getDefaultNSFlags());
	}

	/**
	 * The same flags are added if either this node's group or the root's group consolidates
	 * namespace declarations.
	 */
	private int getDefaultNSFlags() {
		int flags = 0;
		MessageDefinitionGroup mdg = _dadNode.getDefiningGroup();
		if (mdg != null) {
			if (mdg.consolidateNamespaceDeclarations()) {
				flags |= 6;
			}
		}
		mdg = getRoot().getDadNode().getDefiningGroup();
		if (mdg != null) {
			if (mdg.consolidateNamespaceDeclarations()) {
				flags |= 6;
			}
		}
		return flags;
	}

	public final void formatAsXML(Writer writer, short szFormat, int nsFlags) throws WriteMessageContentException {
		synchronized (_root) {
			boolean usingATransformerSerializer = false;
			XMLSerializer sz = getSpecifiedXMLSerializer(szFormat);
			if (sz == null) {
				MessageDefinitionGroup mdg = _dadNode.getDefiningGroup();
				if (mdg != null) {
					String xmlEnc = mdg.getXMLEncoding();
					if (xmlEnc != null) {
						sz = new XMLSerializer(szFormat);
						sz.setEncoding(xmlEnc);
					}
				}
				if (sz == null) {
					sz = TransformerEnv.getXMLSerializer(szFormat);
					usingATransformerSerializer = true;
				}
			}
			sz.setOutputCharStream(writer);
			formatAsXML(sz, szFormat, true, nsFlags);
			if (usingATransformerSerializer) {
				TransformerEnv.finishedWithXMLSerializer(sz);
			}
		}
	}

	/**
	 * Experimental.
	 *
	 * @return The document
	 */
	@SuppressWarnings("deprecation")
	public Document asDocument() {
		return new DomWrapper(this);
	}

	private XMLSerializer getSpecifiedXMLSerializer(short szFormat) {
		XMLSerializer sz = null;
		@SuppressWarnings("deprecation")
		FormatSpecifications fs = _dadNode.dgetFormatSpecifications();
		if (fs != null) {
			Parser parser = fs.dgetParser();
			if (parser instanceof XMLSerializerProvider) {
				XMLSerializerProvider serializerProvider = (XMLSerializerProvider) parser;
				sz = serializerProvider.getSerializer(_dadNode, fs.dgetPropertiesMap(), this, szFormat);
			}
		}
		return sz;
	}

	private void formatAsXML(ContentHandler handler, short szFormat, boolean startAndEndDocument, int nsFlags)
			throws WriteMessageContentException {
		try {
			synchronized (_root) {
				// Expansion comes first so every child is present before events are sent to the
				// handler.
				expand();
				if (startAndEndDocument) {
					handler.startDocument();
					FormatSpecifications fs = _dadNode.dgetFormatSpecifications();
					if (fs != null) {
						Parser parser = fs.dgetParser();
						// Prolog information can only be added when the parser supplies
						// serializers and the handler is an XMLSerializer; a failure there becomes
						// a WriteMessageContentException that keeps only the message.
						if (parser instanceof XMLSerializerProvider && handler instanceof XMLSerializer) {
							XMLSerializerProvider serializerProvider = (XMLSerializerProvider) parser;
							try {
								serializerProvider.addPrologInformation((XMLSerializer) handler, _dadNode, fs
										.dgetPropertiesMap(), this);
							} catch (Exception ex) {
								throw new WriteMessageContentException(
										"Unable to provide prolog information for XML content. "
												+ "Error is " + ex.getMessage());
							}
						}
					}
				}
				MessageDefinitionGroup mdg = _dadNode.getDefiningGroup();
				boolean suppressXsi = false;
				// The xsi attributes are suppressed for formats 2 and 4, and unique prefixes are
				// used for formats 5 and 6.
				if (szFormat == XMLSerializer.SERIALIZE_AS_FRAGMENT || szFormat == XMLSerializer.SERIALIZE_AS_UNFORMATTED_FRAGMENT) {
					suppressXsi = true;
				}
				boolean uniquePrefixMode = false;
				if (szFormat == XMLSerializer.SERIALIZE_FORMATTED_WITH_NO_PREFIX || szFormat == XMLSerializer.SERIALIZE_UNFORMATTED_WITH_NO_PREFIX) {
					uniquePrefixMode = true;
				}
				XMLFormatProcess formatContext = new XMLFormatProcess(handler, suppressXsi, uniquePrefixMode, this,
						nsFlags);

        final AttributesImpl schemaLocationAtts;
        // Schema location attributes are left out for format 2 and when there is no defining
        // group.
        if (mdg != null && szFormat != XMLSerializer.SERIALIZE_AS_FRAGMENT) {
          schemaLocationAtts = mdg.rgetSchemaLocationAtts();
        } else {
          schemaLocationAtts = null;
        }
        formatContext.startPrefixMappingsForTarget( schemaLocationAtts != null);
  			doFormatAsXML(formatContext, mdg,schemaLocationAtts);

				if (startAndEndDocument) {
					handler.endDocument();
				}
			}
		} catch (SAXException se) {
			throw new WriteMessageContentException(se);
		}
	}

	public final byte[] formatAsXMLToBytes(short szFormat) throws WriteMessageContentException {
		synchronized (_root) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			formatAsXML(b, szFormat);
			return b.toByteArray();
		}
	}

	abstract void doFormatAsXML(XMLFormatProcess context, MessageDefinitionGroup mdg, AttributesImpl  schemaLocation)
		throws SAXException;




	/**
	 * Serialises the contents of this MomNode as JSON.
	 *
	 * @param szFormat
	 *            One of {@link #SERIALIZE_UNFORMATTED} or {@link #SERIALIZE_FORMATTED}, which affect the output style
	 * @return The String result
	 * @throws WriteMessageContentException
	 *             WriteMessageContentException on failure during serialization
	 *
	 */
	public final String formatAsJSON(short szFormat) throws WriteMessageContentException {
		synchronized (_root) {
			StringWriter writer = new StringWriter();
			formatAsJSON(writer, szFormat);
			String out = writer.toString();
			if (out.endsWith("\n")) {
				return out.substring(0, out.length() - 1);
			}
			return out;
		}
	}

	public final void formatAsJSON(OutputStream stream, short szFormat) throws WriteMessageContentException {
		synchronized (_root) {
			try {
				JSONSerializationHandler serializationHandler = getJSONSerializationHandler(szFormat);
				serializationHandler.formatAsJSON(this, stream);
			} catch (IOException e) {
				throw new WriteMessageContentException(e);
			}
		}
	}

	public final void formatAsJSON(Writer writer, short szFormat) throws WriteMessageContentException {
		synchronized (_root) {
			try {
				JSONSerializationHandler serializationHandler = getJSONSerializationHandler(szFormat);
				serializationHandler.formatAsJSON(this, writer);
			} catch (IOException e) {
				throw new WriteMessageContentException(e);
			}
		}
	}

	private JSONSerializationHandler getJSONSerializationHandler(short szFormat) {
		@SuppressWarnings("deprecation")
		FormatSpecifications fs = _dadNode.dgetFormatSpecifications();
		if (fs != null) {
			Parser parser = fs.dgetParser();
			if (parser instanceof JSONSerializationHandlerProvider) {
				JSONSerializationHandlerProvider serializerProvider = (JSONSerializationHandlerProvider) parser;
				return serializerProvider.provideJSONSerializationHandler(szFormat);
			}
		}

		// Without a JSON handler provider on the definition's parser, a fresh interoperability
		// parser for this definition supplies the handler.
		JSONInteroperabilityParser jsonInteropParser = new JSONInteroperabilityParser(_dadNode);
		return jsonInteropParser.provideJSONSerializationHandler(szFormat);
	}

	public final byte[] formatAsJSONToBytes(short szFormat) throws WriteMessageContentException {
		synchronized (_root) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			formatAsJSON(b, szFormat);
			return b.toByteArray();
		}
	}

	/**
	 * Encode this node into the JSON serializer.
	 *
	 * @param serializer
	 *            The json serializer
	 *
	 * @throws IOException
	 *             Generic failure to write; generation must be considered to not be completed.
	 */
	abstract void doFormatAsJSON(JSONSerializer serializer) throws IOException;

	public void setGlassSlipper(Object slipper) {
		_lookaheadGlassSlipper = slipper;
	}

	public Object getGlassSlipper() {
		return _lookaheadGlassSlipper;
	}

	public void foundByParser(int parcelEnd, int payloadStart, int payloadEnd) {
		_parcelEnd = parcelEnd;
		_payloadStart = payloadStart;
		_payloadEnd = payloadEnd;
		_parcelFormatIsCurrent = true;
		if (_parent != null) {
			// Once the parser has found the node, its definition is reset to the parent's child
			// definition at its index, dropping any transient one used during the parse.
			setDadNode(_parent._complexDef.dgetChild(_myDefinitionIndex));
		}
	}

	/**
	 * Set offsets based on the JSON parser result location objects
	 *
	 * @param start
	 * @param end
	 */
	public void setPayloadLocation(JSONParserResultLocation start, JSONParserResultLocation end) {
		// Offsets apply only when both locations are known; ends already set to a positive value
		// are kept, while starts are always replaced.
		if (start.getOffset() > -1 && end.getOffset() > -1) {
			this._payloadStart = start.getOffset();
			if (_payloadEnd <= 0) {
				this._payloadEnd = end.getOffset();
			}
			this._parcelStart = start.getOffset();
			if (_parcelEnd <= 0) {
				this._parcelEnd = end.getOffset();
			}
		}
	}

	public int getParcelStart() {
		return _parcelStart;
	}

	public int getParcelEnd() {
		return _parcelEnd;
	}

	public int getPayloadStart() {
		return _payloadStart;
	}

	/**
	 * True if this node has a known payload offset and the tree still matches its RMC
	 *
	 * @return whether offsets into the RMC can be used
	 */
	public boolean hasValidRmcOffset() {
		// Offsets hold only while the whole tree still matches its parcel, since the flag is read
		// from the root.
		return _payloadStart != UNKNOWN_END && _root._parcelFormatIsCurrent && getRmc() != null;
	}

	public int getPayloadEnd() {
		return _payloadEnd;
	}

	/**
	 * Store interim by-product information accruing during the parse with the node, so that it is available to the
	 * creator of the parser, but does not pollute the general-purpose MOM, to be accessed by {@link #getParseSideEffect()}.
	 *
	 * @param obj
	 *            Object of a type known to the parser, but stored in the node
	 */
	public final void setParseSideEffect(Object obj) {
		_parseSideEffect = obj;
	}

	public final Object getParseSideEffect() {
		return _parseSideEffect;
	}

	public void setUserdata(Object userdata) {
		setUserdataInternal(DEFAULT_USERDATA_KEY, userdata);
	}

	public void setUserdata(String key, Object userdata) {
		synchronized (_root) {
			setUserdataInternal(key, userdata);
		}
	}

	public void setUserdataInternal(Object key, Object userdata) {
	  // A null store is treated as empty; put returns the store to keep, which replaces _userdata.
	  UserdataStore tmp = (_userdata == null? UserdataStore.EMPTY_STORE: _userdata);
		_userdata = tmp.put(key, userdata);
	}

	public Object getUserdata() {
		return getUserdataInternal(DEFAULT_USERDATA_KEY);
	}

	public Object getUserdata(String key) {
		synchronized (_root) {
			return getUserdataInternal(key);
		}
	}

	public Object getUserdataInternal(Object key) {
		return ((_userdata==null)?null : _userdata.get(key));
	}

	void setParsedNamespaceBindings(NamespaceBindings nsb) {
		setUserdataInternal(PARSED_NSBINDINGS_USERDATA_KEY,nsb);
	}

	public NamespaceBindings getParsedNamespaceBindings() {
		return (NamespaceBindings) getUserdataInternal(PARSED_NSBINDINGS_USERDATA_KEY);
	}

	void setCurrentNamespaceBindings(NamespaceBindings nsb) {
		setUserdataInternal(CURRENT_NSBINDINGS_USERDATA_KEY, nsb);
	}

	public NamespaceBindings getCurrentNamespaceBindings() {
		return (NamespaceBindings) getUserdataInternal(CURRENT_NSBINDINGS_USERDATA_KEY);
	}

	/**
	 * Assign an update service to this MOM tree. May only be called on the root of the tree; passing null removes
	 * the current service.
	 *
     * @see HasMomNodeUpdateService#setUpdateService(MomNodeUpdateService)
	 */
        @Override
	public void setUpdateService(MomNodeUpdateService updateService) {
		synchronized (_root) {
			if (_root != this) {
				throw new IllegalStateException("Can only call setUpdateService on the root of a MOM tree");
			} else if (updateService != null) {
				if (_momRoot == null) {
					_momRoot = new MomRoot();
				}
				// Setting the same service again is allowed; a different one requires the current
				// one to be removed with null first.
				if (_momRoot._updateService != null && _momRoot._updateService != updateService) {
					throw new IllegalStateException("An update service is already in place");
				} else {
					_momRoot._updateService = updateService;
				}
			} else if (_momRoot != null) {
				_momRoot._updateService = null;
			}
		}
	}

	public boolean isReadOnly() {
		synchronized (_root) {
			return !(_root._momRoot == null || _root._momRoot._readOnlyLock == null);
		}
	}

	/**
	 * Set the MomNode readOnly with a lock that cannot be released.
	 */
	public void setReadOnly() {
		setReadOnly(MomRoot.IRREVOCABLE_READ_LOCK);
	}

	/**
	 * Set the MomNode readOnly and specify a lock token that will require the same lock token to be supplied prior to
	 * making it writable.
	 *
	 * Synchronized to prevent set & unset activities overlapping.
	 *
	 * @param lockToken
	 *            Object
	 */
	public synchronized void setReadOnly(Object lockToken) {
		if (_root != this) {
			throw new IllegalStateException("Can only call setReadOnly on the root of a MOM tree");
		} else if (_momRoot == null) {
			_momRoot = new MomRoot();
		}
		// Setting the same token again does nothing; a different token throws while a lock is
		// held, so locks never stack.
		if (_momRoot._readOnlyLock == lockToken) {
			return;
		} else if (_momRoot._readOnlyLock != null) {
			throw new IllegalStateException("A readonly lock is already in place with a different token");
		} else {
			_momRoot._readOnlyLock = lockToken;
		}
	}

	/**
	 * Unset the MomNode's readOnly so that it may be changed again.
	 *
	 * @param lockToken
	 *            Object that must match the previously supplied lockToken
	 */
	public void unsetReadOnly(Object lockToken) {
		if (_root != this) {
			throw new IllegalStateException("Can only call setReadOnly on the root of a MOM tree");
		} else if (!isReadOnly()) {
			return;
		} else if (_momRoot._readOnlyLock == lockToken) {
			_momRoot._readOnlyLock = null;
		} else {
			throw new IllegalArgumentException("Incorrect token");
		}
	}

	/**
	 * Access synchronized on _root.
	 *
	 * @return true if _momRoot is not null and its _suppressDynamicStructureValidation flag is set
	 */
	final boolean dynamicStructureValidationIsSuppressed() {
		synchronized (_root) {
			return (!(_root._momRoot == null) && _root._momRoot._suppressDynamicStructureValidation);
		}
	}

	/**
	 * Access synchronized on _root.
	 *
	 * @param value
	 *            boolean
	 */
	public final void setSuppressDynamicStructureValidation(boolean value) {
		synchronized (_root) {
			if (value) {
				if (_root._momRoot == null) {
					_root._momRoot = new MomRoot();
				}
				_root._momRoot._suppressDynamicStructureValidation = true;
			} else if (_root._momRoot != null) {
				_root._momRoot._suppressDynamicStructureValidation = false;
			}
		}
	}

	/**
	 * True only if the root has a {@link MomRoot} whose structure validity is established.
	 *
	 * @return boolean
	 */
	final boolean structureValidityIsEstablished() {
		synchronized (_root) {
			return (_root._momRoot != null && _root._momRoot._structureValidityIsEstablished);
		}
	}

	/**
	 * @return Whether dynamic structure validation should be performed
	 */
	final boolean shouldDoDynamicStructureValidation() {
		synchronized (_root) {
			// Dynamic validation still runs while suppressed if structure validity has been
			// established.
			return (_root._momRoot == null || !_root._momRoot._suppressDynamicStructureValidation || _root._momRoot._structureValidityIsEstablished);
		}
	}

	/**
	 * A call with value == false will not fail if the node has never been validated.
	 *
	 * @param value
	 *            boolean
	 */
	final void setStructureValidityEstablished(boolean value) {
		synchronized (_root) {
			if (value) {
				if (_root._momRoot == null) {
					_root._momRoot = new MomRoot();
				}
				_root._momRoot._structureValidityIsEstablished = true;
			} else if (_root._momRoot != null) {
				_root._momRoot._structureValidityIsEstablished = false;
			}
		}
	}

	/**
	 * @param from
	 *            node whose exceptions not masked by the filter are copied to this node
	 * @param filter
	 *            exceptions of this node not masked by the filter are removed first
	 */
	final void nodeReplicateExceptions(MomNode from, ExceptionMask filter) {
		// This node's unmasked exceptions are removed first so the copies replace them rather than
		// add to them.
		if (_exceptionList != null) {
			for (int i = _exceptionList.size() - 1; i >= 0; i--) {
				MomNodeException mne = _exceptionList.get(i);
				if (!filter.masks(mne)) {
					_exceptionList.remove(i);
				}
			}
		}
		if (from._exceptionList != null) {
			int count = from._exceptionList.size();
			for (int i = 0; i < count; i++) {
				MomNodeException mne = from._exceptionList.get(i);
				if (!filter.masks(mne)) {
					// Copies are cloned so the two nodes never share an exception object, and
					// addException rebinds each clone to this node.
					MomNodeException clone = mne.cloneMomNodeException();
					addException(clone);
				}
			}
		}
	}

	public void overrideType(NamedComponentType overridingType, ExceptionMask mask) throws TypeException,
			IllegalTypeChangeException {
		TypeOverriddenDadNode todn = new TypeOverriddenDadNode(_dadNode, overridingType);
		TypeException te = MomNodeUtils.getTypeException(todn);
		if (te == null || mask.masks(te)) {
			narrowDadNode(todn);
		} else {
			throw te;
		}
	}

	public MomNode substituteElement(NamedComponent substitutingElement, ExceptionMask mask) throws TypeException,
			IllegalTypeChangeException {
		SubstitutedDadNode sdn = new SubstitutedDadNode(_dadNode, substitutingElement);
		TypeException te = MomNodeUtils.getTypeException(sdn);
		if (te == null || mask.masks(te)) {
			return narrowDadNode(sdn);
		} else {
			throw te;
		}
	}

	/**
	 * Changes the definition of this MomNode to a narrower one. The definition can only be completely changed if the
	 * current definition is sys:anyNode.
	 *
	 * @param newDadNode
	 * @return replacement MomNode, if any
	 */
	public MomNode narrowDadNode(DadNode newDadNode) {
		guardSetDadNode(newDadNode);
		MomNode out;
		synchronized (_root) {
			// Narrowing is allowed only to an overridden definition or from sys:anyNode; anything
			// else is logged and refused.
			if (newDadNode instanceof OverriddenDadNode || DadNodeUtils.isAnyNode(_dadNode)) {
				// Dynamic validation is suppressed during the change and released on both the old
				// and any replacement node; full validation is rerun only if validity had been
				// established.
				setSuppressDynamicStructureValidation(true);
				out = doNarrowDadNode(newDadNode);
				if (this != out) {
					setSuppressDynamicStructureValidation(false);
				}
				out.setSuppressDynamicStructureValidation(false);
				if (structureValidityIsEstablished()) {
					out.doValidateStructure();
				}
			} else {
				APP_EXCEPTION_LOGGER.error("Attempt to narrowDadNode to {} when existing is {}", (newDadNode == null ? null
						: newDadNode.getName() + " (" + newDadNode.getClass() + ")"),
						(_dadNode == null ? null : _dadNode.getName() + " (" + _dadNode.getClass() + ") "));
				throw new IllegalTypeChangeException(_dadNode, newDadNode,
						"Definition can be narrowed but not completely changed unless current definition is sys:anyNode");
			}
		}
		return out;
	}

	/**
	 * Must have established a <code>_dadNode</code> element before this point.
	 *
	 * @param newDadNode
	 * @return MomNode
	 */
	
	MomNode doNarrowDadNode(DadNode newDadNode) {
		assert newDadNode != null;
		assert _dadNode != null;
		// Narrowing to an equal definition changes nothing.
		if (newDadNode.equals(_dadNode)) {
			return this;
		}
		DadNode oldDad = _dadNode;
		MomNode momNode;
		MomNodeUpdateService mnus = getUpdateService();
		short compat = DadNodeUtils.compareContent(newDadNode, _dadNode, DadNodeUtils.COMPAT_2_TO_1);
		boolean needClone;
		momNode = this;
		switch (compat) {
		case DadNodeUtils.CONTENT_SUPERSET:
		case DadNodeUtils.CONTENT_XSDSUPERSET:
			// For these compatibility results existing content is kept by cloning it and copying
			// it back after the definition changes; other results need no clone, or need the node
			// to be empty.
			needClone = !nodeIsEmpty();
			break;
		case DadNodeUtils.CONTENT_COMPATIBLE:
		case DadNodeUtils.CONTENT_IDENTICAL:
			needClone = false;
			break;
		default:
			if (!nodeIsEmpty()) {
				throw new IllegalTypeChangeException(_dadNode, newDadNode, "already has content which is incompatible");
			}
			needClone = false;
			break;
		}
		if (newDadNode.dgetComplexContent(DadNode.RUNTIME_TREE) != null) {
			if (this instanceof SimpleNode) {
				// A SimpleNode cannot hold complex content, so it is replaced by a new node and
				// the replacement is returned.
				momNode = replaceBecauseOfNarrow(newDadNode, compat);
			} else {
				MomNode clone = null;
				if (needClone) {
					clone = doCloneNode();
					if (_containsID || _containsIDREF) {
						// Existing IDs are withdrawn from the reconciler before the definition
						// changes under them.
						getIDReconciler().adjustForOldValue(this);
					}
				}
				setDadNode(newDadNode);
				if (needClone) {
					copyTarget(compat, clone);
				}
			}
		}
		else {
			if (this instanceof SimpleNode) {

				assert(!needClone);
				setDadNode(newDadNode);
			} else {
				if (!nodeIsEmpty()) {
					throw new IllegalTypeChangeException(_dadNode, newDadNode,
							"already has content which is incompatible");
				}
				// A complex node may become simple only when empty, and then it is replaced as
				// well.
				momNode = replaceBecauseOfNarrow(newDadNode, compat);
			}
		}
		// The update service is told old and new node and definitions, even when the node was
		// kept.
		if (mnus != null) {
			mnus.nodeNarrowed(this, momNode, oldDad, momNode._dadNode);
		}
		return momNode;
	}

	static void guardSetDadNode(DadNode dn) {
		if (DadNodeUtils.isIncompleteDadNode(dn)) {
			throw new IncompleteDadNodeException(dn);
		}
                if( dn != null) {
                    dn.getProject().getProjectEarmarkHandler().checkEarmarkInformation();
                }
	}

	private MomNode replaceBecauseOfNarrow(DadNode newDadNode, short compat) {
		MomNode momNode;
		momNode = makeMom(newDadNode);
		// The replacement keeps only history exceptions, replicated from this node.
		momNode.nodeRemoveExceptions(ExceptionMask.RevealHistoryExceptionsOnly);
		momNode.nodeReplicateExceptions(this, ExceptionMask.RevealHistoryExceptionsOnly);
		if (!nodeIsEmpty()) {
			momNode.copyTarget(compat, this);
		}
		if (_parent != null) {
			try {
				// MaskEverything means replaceChild should not fail; a failure is wrapped as a
				// RuntimeException.
				_parent.replaceChild(this, momNode, ExceptionMask.MaskEverything);
			} catch (MomNodeException mne) {
				throw new RuntimeException("MaskEverything failed", mne);
			}
		}
		return momNode;
	}

	/**
	 * Sets the definition of this node, removing substitution exceptions of the previous definition and adding type
	 * exceptions for failed overrides and abstract elements or types.
	 */
	void setDadNode(DadNode dadNode) {
		if (dadNode == _dadNode) {
			return;
		}
		// Substitution exceptions belong to the old definition, so they are cleared before it is
		// replaced.
		if (_dadNode != null) {
			// clear up any substitution errors
			removeExceptions("SUBSTITUTION");
		}

		int tse = dadNode.getSchemaEquivalentAsInt();
		// Definitions with _tse 8 or 9 are wrapped in an UndefinedDadNode bound to this node, and
		// _tse is reread from the wrapper.
		if (tse == SchemaEquivalent.WILDCARD || tse == SchemaEquivalent.ATTRIBUTE_WILDCARD) {
			dadNode = new UndefinedDadNode(dadNode, this);
			tse = dadNode.getSchemaEquivalentAsInt();
		}
		_dadNode = dadNode;
		_tse = tse;
		if (dadNode instanceof OverriddenDadNode) {
			SchemaValidityFailure svf = ((OverriddenDadNode) dadNode).getValidityFailure();
			if (svf != null) {
				addException(new TypeException(svf));
			}
			ComplexNode parent = _parent;
			// Marks ancestors upwards and stops at the first already marked, as in addException.
			for (; parent != null && !parent._hasEverContainedOverrides; parent = parent._parent) {
				parent._hasEverContainedOverrides = true;
			}
		}
		// Abstract element and abstract type checks apply only when _tse is 0, each adding its own
		// TypeException.
		if (_tse == SchemaEquivalent.ELEMENT) {
			NamedComponent nc = _dadNode.dgetDefiningNamedComponent();
			if (nc != null && nc.getAbstract()) {
				SchemaValidityFailure svf = SchemaValidityFailure.makeAbstractElementFailure(nc.getName().toString());
				addException(new TypeException(svf));
			}
			NamedComponentType nct = _dadNode.dgetDefiningNamedComponentType();
			if(nct != null && nct.getAbstract()) {
				SchemaValidityFailure svf = SchemaValidityFailure.makeAbstractTypeFailure(nct.getName().toString());
				addException(new TypeException(svf));
			}
		}
	}

	abstract void setDadNodeWithoutChecks(DadNode xsdNode);

	/**
	 * @return true if the definition is a MessageDefinition whose content has a type wrapper message
	 */
	boolean isTypeWrapper() {
		return (_dadNode instanceof MessageDefinition)
				&& ((MessageDefinition) _dadNode).getMessageContent().getTypeWrapperMessage() != null;
	}

	/**
	 * @return An independent copy of this node, with no back-links to the parent
	 */
	public MomNode cloneNode() {
		MomNode node;
		synchronized (_root) {
			node = doCloneNode();
		}
		return node;
	}

	private MomNode doCloneNode() {
		MomNode clone = makeMom(_dadNode);
		// A clone with IDs or IDREFs needs a real MomRoot for its reconciler; otherwise the shared
		// TEMP_ROOT is used only during the copy and dropped afterwards.
		boolean needRealRoot = clone._containsID || clone._containsIDREF;
		if (!needRealRoot) {
			clone._momRoot = MomRoot.TEMP_ROOT;
		}
		clone.copyTarget(DadNodeUtils.CONTENT_CLONE, this);
		if (!needRealRoot) {
			clone._momRoot = null;
		}
		return clone;
	}

	/**
	 * Copies the contents of from into this node, or into a node whose definition is overridden to match.
	 *
	 * @param from
	 *            The source MomNode.
	 * @return The MomNode that received the content
	 */
	public MomNode copyFrom(MomNode from) {
		MomNode destination;
		synchronized (_root) {
			// Both roots are locked, this one first; copying between two trees in opposite
			// directions at once can therefore deadlock.
			synchronized (from._root) {
				// The destination may be a different node whose definition was overridden to match
				// from; the result must be used, not this.
				destination = MomNodeUtils.maybeOverrideFromCopy( from, this);
				if( destination._dadNode instanceof UndefinedDadNode) {
					((UndefinedDadNode) destination._dadNode).ensureNamespaceBindingsDeclared( from);
				}
				short compat = DadNodeUtils.compareContent(destination._dadNode, from._dadNode, DadNodeUtils.COMPAT_2_TO_1);
				// Compatibility 9 and 10 refuse the copy; all others copy with dynamic validation
				// suppressed.
				switch (compat) {
				case DadNodeUtils.CONTENT_COMMONANCESTOR_INCOMPATIBLE:
				case DadNodeUtils.CONTENT_UNRELATED:
					throw new IllegalCopyException(from, this);
				default:
					destination.setSuppressDynamicStructureValidation(true);
					destination.copyTarget(compat, from);
					destination.setSuppressDynamicStructureValidation(false);
					if( destination._dadNode instanceof UndefinedDadNode) {
						((UndefinedDadNode) destination._dadNode).trimUnnecessaryBindings();
					}
					break;
				}
			}
		}
		return destination;
	}

	/**
	 * Copies the content of all the components that are common to <code>from</code> into <code>this</code>.
	 *
	 * @param from
	 *            The source MomNode.
	 * @param removeExistingContent
	 *            Whether to remove all existing children of <code>this</code> before copying, if it is a
	 *            ComplexNode
	 * @throws IllegalCopyException
	 *             if the content of the two nodes is incompatible
	 *
	 */
	public void copyCommonComponents(MomNode from, boolean removeExistingContent) throws IllegalCopyException {
		synchronized (_root) {
			synchronized (from._root) {
				short compatibility = DadNodeUtils.compareContent(getDadNode(), from.getDadNode(), DadNodeUtils.COMPAT_2_TO_1);
				switch (compatibility) {
				case DadNodeUtils.CONTENT_COMMONANCESTOR_INCOMPATIBLE:
				case DadNodeUtils.CONTENT_UNRELATED:
					throw new IllegalCopyException(from, this);
				default:
					setSuppressDynamicStructureValidation(true);
					if (this instanceof ComplexNode && removeExistingContent) {
						ComplexNode cnOut = (ComplexNode) this;
						cnOut.removeAllChildren();
					}
					copyTarget(compatibility, from);
					setSuppressDynamicStructureValidation(false);
					break;
				}
			}
		}
	}

	abstract void copyTarget(short compatability, MomNode from);

	void serializeExceptions(XMLFormatProcess context) throws SAXException {
		if (_exceptionList != null && !_exceptionList.isEmpty()) {
			for (MomNodeException except : _exceptionList) {
				// Exceptions that hold nested ones are written only as their nested exceptions.
				if (except.getNestedExceptions().length > 0) {
					for (MomNodeException nestedException : except.getNestedExceptions()) {
						nestedException.serialize(context.getHandler(), false, false);
					}
				} else {
					except.serialize(context.getHandler(), false, false);
				}
			}
		}
	}

	void serializeOffsetsAndLineNumbers(XMLFormatProcess context, boolean showOffsets, boolean showLineNumbers)
			throws SAXException {
		// Offsets are written only while the tree still matches its RMC.
		if (!_root._parcelFormatIsCurrent) {
			return;
		}
		ReadableMessageContent rmc = getRmc();
		if (rmc == null) {
			return;
		}
		// With line numbers, offsets are given within the line; without them, offsets are
		// absolute.
		if (showLineNumbers) {
			AttributesImpl lines = new AttributesImpl();
			int parcelStartNum = rmc.getLineNumberForOffset(getParcelStart());
			lines.addAttribute(null, null, "parcelStart", null, String.valueOf(parcelStartNum));
			int parcelEndNum = rmc.getLineNumberForOffset(getParcelEnd());
			lines.addAttribute(null, null, "parcelEnd", null, String.valueOf(parcelEndNum));
			int payloadStartNum = rmc.getLineNumberForOffset(getPayloadStart());
			lines.addAttribute(null, null, "payloadStart", null, String.valueOf(payloadStartNum));
			int payloadEndNum = rmc.getLineNumberForOffset(getPayloadEnd());
			lines.addAttribute(null, null, "payloadEnd", null, String.valueOf(payloadEndNum));
			context.startElement("Lines", lines);
			context.endElement("Lines");
			if (showOffsets) {
				AttributesImpl offsets = new AttributesImpl();
				offsets.addAttribute(null, null, "parcelStart", null, String.valueOf(rmc
						.getOffsetWithinLine(getParcelStart())));
				offsets.addAttribute(null, null, "parcelEnd", null, String
						.valueOf(rmc.getOffsetWithinLine(getParcelEnd())));
				offsets.addAttribute(null, null, "payloadStart", null, String.valueOf(rmc
						.getOffsetWithinLine(getPayloadStart())));
				offsets.addAttribute(null, null, "payloadEnd", null,
						String.valueOf(rmc.getOffsetWithinLine(getPayloadEnd())));
				context.startElement("Offsets", offsets);
				context.endElement("Offsets");
			}
		} else if (showOffsets) {
			AttributesImpl offsets = new AttributesImpl();
			offsets.addAttribute(null, null, "parcelStart", null, String.valueOf(getParcelStart()));
			offsets.addAttribute(null, null, "parcelEnd", null, String.valueOf(getParcelEnd()));
			offsets.addAttribute(null, null, "payloadStart", null, String.valueOf(getPayloadStart()));
			offsets.addAttribute(null, null, "payloadEnd", null, String.valueOf(getPayloadEnd()));
			context.startElement("Offsets", offsets);
			context.endElement("Offsets");
		}
	}

	final ComplexNode makeComplexNode() {
		ParseContext pc = getParseContext();
		// Reuses one spare node kept by the parse context, else a new one; the spare is taken out
		// so it is never handed out twice.
		if (pc == null || pc._spareComplex == null) {
			return new ComplexNode(false); // no content
		} else {
			ComplexNode spare = pc._spareComplex;
			pc._spareComplex = null;
			return spare;
		}
	}

	final void spareNode(ComplexNode spare) {
		ParseContext pc = getParseContext();
		if (pc != null) {
			pc._spareComplex = spare;
			// A spared node is reset before reuse; without a parse context it is simply dropped.
			spare.reInit();
		}
	}

	final SimpleNode makeSimpleNode() {
		ParseContext pc = getParseContext();
		if (pc == null || pc._spareSimple == null) {
			return new SimpleNode(false); // no content
		} else {
			SimpleNode spare = pc._spareSimple;
			pc._spareSimple = null;
			return spare;
		}
	}

	final void spareNode(SimpleNode spare) {
		ParseContext pc = getParseContext();
		if (pc != null) {
			pc._spareSimple = spare;
			spare.reInit();
		}
	}

	public final ReadableMessageContent getRmc() {
		return (!(_root._momRoot == null || _root._momRoot._parseContext == null)) ? _root._momRoot._parseContext._rmc : null;
	}

	public final ParseContext getParseContext() {
		return (_root._momRoot == null ? null : _root._momRoot._parseContext);
	}
        @Override
	public final FormatContext getFormatContext() {
		return (_root._momRoot == null ? null : _root._momRoot._formatContext);
	}

	/**
	 * Getter for this MOM tree's update service, if any - held on the root of a MOM.
	 *
	 * Synchronized on _root
	 */
        @Override
	public final MomNodeUpdateService getUpdateService() {
		synchronized (_root) {
			return (_root._momRoot == null ? null : _root._momRoot._updateService);
		}
	}

	final HashMap getAbsentParsers(int startPos) {
		// Assumes a MomRoot with a parse context exists; it is called only during a parse.
		if (_root._momRoot._parseContext._absentParserInfo == null) {
			return null;
		} else {
			return (HashMap) _root._momRoot._parseContext._absentParserInfo.get(startPos);
		}
	}

	/**
	 * Records that the given parser is absent at the given position in the parse context.
	 *
	 * @param startPos
	 *            position at which the parser was found absent
	 * @param absentParser
	 *            the parser identifier
	 */
	final void putAbsentParser(int startPos, Object absentParser) {
		ParseContext pc = getParseContext();
		if (pc != null) {
			if (pc._absentParserInfo == null) {
				pc._absentParserInfo = new HashMap<>();
			}
			Integer i = Integer.valueOf(startPos);
			// The outer map is keyed by position and the inner map by parser, so several parsers
			// can be absent at one position.
			HashMap firstButOnlyInnerMap = (HashMap) pc._absentParserInfo.get(i);
			if (firstButOnlyInnerMap == null) {
				firstButOnlyInnerMap = new HashMap<>();
				pc._absentParserInfo.put(i, firstButOnlyInnerMap);
			}
			firstButOnlyInnerMap.put(absentParser, "absent");
		}
	}

	final MomNode getLookaheadNode(int startPos) {
		ParseContext pc = getParseContext();
		if (pc == null || pc._lookaheadInfo == null) {
			return null;
		} else {
			return (MomNode) pc._lookaheadInfo.get(startPos);
		}
	}

	/**
	 * Stores a lookahead node for the given position in the parse context.
	 *
	 * @param startPos
	 *            position the node was parsed from
	 * @param node
	 *            the lookahead node
	 */
	final void setLookaheadNode(int startPos, MomNode node) {
		ParseContext pc = getParseContext();
		if (pc != null) {
			if (pc._lookaheadInfo == null) {
				pc._lookaheadInfo = new HashMap<>();
			}
			Integer i = Integer.valueOf(startPos);
			pc._lookaheadInfo.put(i, node);
		}
	}

	/**
	 * Removes the lookahead node stored for the given position, if any.
	 *
	 * @param startPos
	 *            int
	 */
	final void clearLookaheadNode(int startPos) {
		ParseContext pc = getParseContext();
		if ((pc != null) && (pc._lookaheadInfo != null)) {
			Integer i = Integer.valueOf(startPos);
			pc._lookaheadInfo.remove(i);
		}
	}

	final IDReconciler getIDReconciler() {
		// MomRoot and reconciler are created lazily on the root on first need.
		if (_root._momRoot == null) {
			_root._momRoot = new MomRoot();
		}
		if (_root._momRoot._idReconciler == null) {
			_root._momRoot._idReconciler = new IDReconciler(_root._momRoot);
		}
		return _root._momRoot._idReconciler;
	}

	/**
	 * Presents the base type of a variant while keeping the name, parent, occurrences and format specifications of
	 * the true definition; used while parsing a variant.
	 */
	protected static class TransientBaseDadNode extends DelegatedDadNodeAdapter  {
		private DadNode _trueNode;

		TransientBaseDadNode(DadNode trueNode, NamedComponentType baseNode) {
			super(baseNode);
			_trueNode = trueNode;
		}

		@Override
		public Name getName() {
			return _trueNode.getName();
		}

		@Override
		public DadNode getParentDadNode() {
			return _trueNode.getParentDadNode();
		}

		@Override
		public Occurrence getMaxOccurs() {
			return _trueNode.getMaxOccurs();
		}

		@Override
		public Occurrence getMinOccurs() {
			return _trueNode.getMinOccurs();
		}

		@Override
		public FormatSpecifications dgetFormatSpecifications() {
			return _trueNode.dgetFormatSpecifications();
		}
	}

  /**
   * @return this
   */
  public MomNode get() {
    return this;
  }

  /**
   * @param exceptions
   *  ExceptionMask
   * @throws UnsupportedOperationException
   *  always, since this already is a MomNode
   */
  public MomNode getOrCreate( ExceptionMask exceptions) {
    throw new UnsupportedOperationException("Cannot setMomNode when the context is already a MomNode");
  }

  /**
   * @throws UnsupportedOperationException
   *  always, since this already is a MomNode
   */
  public void remove( ExceptionMask ignoredExceptions) {
    throw new UnsupportedOperationException("Cannot removeMomNode when the context is a MomNode");
  }

	private static class RemoveExceptionsRecursion extends MomRecursion {
		private ExceptionMask _mask;

		RemoveExceptionsRecursion(ExceptionMask mask) {
			// Passes false to MomRecursion; branches and leaves each drop their own unmasked
			// exceptions, and preCallback returns true so the recursion carries on.
			super(false);
			_mask = mask;
		}

		@Override
		public boolean preCallback(ComplexNode root, ComplexNode branch) {
			branch.nodeRemoveExceptions(_mask);
			return true;
		}

                @Override
		public void leafCallback(ComplexNode root, SimpleNode leaf) {
			leaf.nodeRemoveExceptions(_mask);
		}

	}

	private static final HasExceptionsPerformer HAS_EXCEPTIONS_PERFORMER = new HasExceptionsPerformer();
	private static final GetExceptionsPerformer GET_EXCEPTIONS_PERFORMER = new GetExceptionsPerformer();
	private static final GetExceptionReportPerformer GET_EXCEPTION_REPORT_PERFORMER = new GetExceptionReportPerformer();

	public static final boolean EXCLUDE_CHILDREN = false;
	public static final boolean INCLUDE_CHILDREN = true;

  /**
   * Flag to pass to {@link #dumpAsXML(int)} to include exceptions
   */
	public static final int SHOW_EXCEPTIONS = 0x1;

  /**
   * Flag to pass to {@link #dumpAsXML(int)} to show offsets
   */
	public static final int SHOW_OFFSETS = 0x2;

  /**
   * Flag to pass to {@link #dumpAsXML(int)} to show line numbers
   */
	public static final int SHOW_LINENUMBERS = 0x4;

	public static final boolean IGNORE_PARCEL = true;
	public static final boolean CONSIDER_PARCEL = false;

	public static final int ANY_ROOT_ELEMENT = 1;

	public static final int STORE_POSITIONS = 2;

	public static final int USE_DEFAULT_VALUES = 4;

	/**
	 * Offset value that means the end, or start, is not yet known.
	 */
	public static final int UNKNOWN_END = -1;
}

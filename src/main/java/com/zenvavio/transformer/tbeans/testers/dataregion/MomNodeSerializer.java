/*
 * Turns a MomNode into a serialized form and parses that form back, with one private subclass per
 * combination of format and node serializability. Callers get a serializer from getSerializer,
 * which classifies the DadNode as a DadNodeSerializability and combines it with a
 * MomNodeSerializationInstruction. serializeAdjusted runs the subclass's serializeUnadjusted and
 * then applies the shared SerializationProperties to String or byte[] results, and parseData takes
 * the same kind of object back. Any-nodes get a wrapper that picks the real serializer from each
 * MomNode's own DadNode and then encodes the result to bytes.
 */
package com.zenvavio.transformer.tbeans.testers.dataregion;

import com.ellaria.translator.tbeans.json.serialization.JSONSerializer;
import com.ellaria.translator.tbeans.testers.dataregion.JSONSerializationInstruction;
import com.zenvavio.transformer.caller.ForeseenRuntimeException;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeSerializability;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MessageContentFactory;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.testers.UnparseableInputDataException;
import com.zenvavio.transformer.util.CharsetHelper;
import com.zenvavio.transformer.util.XMLEncodingDetector;
import com.zenvavio.transformer.util.XMLSerializer;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.xml.sax.SAXException;

/**
 * Determines the rules for converting the output data into a valid parseable
 * representation of the MomNode state. In other words, every supported parseable
 * format must have its own subclass of MomNodeSerializer to manage the serialization
 * and de-serialization.
 * <p>
 * For a particular MomNode, each MomNodeSerializer does the
 * same functions with different rules applied:
 * <ul>
 * <li> Determines the format rules of the entire File Region
 * <li> Determines the means by which the entire File Region can be turned into a MomNode
 * <li> Determines the means by which the MomNode can be turned into the File Region
 * </ul>
 */
public abstract class MomNodeSerializer {
  /**
   * DadNode the serializer was chosen for; the parsing subclasses build their MomNodes against it.
   */
  protected final DadNode _dadNode;
  /**
   * Instruction the serializer was built with. It is null for both internal serializers, and
   * AnyNodeSerializer reuses it to pick the real serializer for each node.
   */
  protected final MomNodeSerializationInstruction _serializationInstruction;
  /**
   * End-of-line and encoding-basis rules that serializeAdjusted applies and
   * getSerializationEncodingBasis reports; each subclass passes one of the shared constants.
   */
  protected SerializationProperties _serializationProperties;

  protected MomNodeSerializer(DadNode dadNode, SerializationProperties serializationProperties, MomNodeSerializationInstruction serializationInstruction) {
    _dadNode = dadNode;
    _serializationProperties = serializationProperties;
    _serializationInstruction = serializationInstruction;
  }

  public SerializationProperties getSerializationProperties() {
    return _serializationProperties;
  }

  public MomNodeSerializationInstruction getSerializationInstruction() {
    return _serializationInstruction;
  }

  public DadNode getDadNode() {
    return _dadNode;
  }

  /**
   * Any-nodes get AnyNodeSerializer, which delays the choice until it sees a concrete MomNode.
   * Every other node is classified once and then dispatched on format and serializability.
   */
  public static MomNodeSerializer getSerializer(DadNode dn, MomNodeSerializationInstruction format) {
    if (DadNodeUtils.isAnyNode(dn)) {
      return new AnyNodeSerializer(dn, format);
    } else {
      DadNodeSerializability serializability = DadNodeSerializability.forDadNode(dn);
      return getSerializer(format, serializability, dn);
    }
  }

  /**
   * Picks the concrete serializer in two steps. First a RAW instruction is upgraded to formatted
   * XML for GLOBAL or XML nodes and to formatted JSON for JSON nodes. Then the Type of the
   * possibly replaced format, together with the serializability, selects the subclass. For
   * example, RAW with a JSON node becomes JSON and yields AsJSON, while RAW with a RAW_TEXT node
   * stays RAW and yields RawText.
   */
  protected static MomNodeSerializer getSerializer(MomNodeSerializationInstruction format, DadNodeSerializability serializability, DadNode dadNode) {
    // Raw defers to more specific format choice
    if (format.getType() == MomNodeSerializationInstruction.Type.RAW) {
      switch (serializability) {
        case GLOBAL: //Fall through
        case XML:
          format = new XMLSerializationInstruction(XMLSerializer.SERIALIZE_FORMATTED);
          break;
        case JSON:
          format = new JSONSerializationInstruction(JSONSerializer.SERIALIZE_FORMATTED);
          break;
        // Other serializabilities keep the RAW instruction; the RAW branch below then picks by
        // serializability and throws for any value it does not list.
        default:
          // Use raw, but generate different serialization types based on serializability
      }
    }
    // Now specific format choice is confirmed, return the matching serializer
    switch (format.getType()) {
      case INTERNAL:
        // A DadNode with no complex content in the runtime tree is written as its simple string
        // value; otherwise the node tree is dumped. Only the complex branch casts, so a complex
        // node needs an InternalSerializationInstruction.
        return dadNode.dgetComplexContent(DadNode.RUNTIME_TREE) == null ? new SimpleInternal(dadNode) : new ComplexInternal(dadNode, (InternalSerializationInstruction) format);
      case RAW:
        switch (serializability) {
          case BINARY_BOT:
            return new BinaryBOT(dadNode, format);
          case TEXT_BOT:
            return new TextBOTRaw(dadNode, format);
          case RAW_BINARY:
            return new RawBinary(dadNode, format);
          case RAW_TEXT:
            return new RawText(dadNode, SerializationProperties.RAW_TEXT, format);
          case RAW_EXPLICITLY_ENCODED:
            return new RawText(dadNode, SerializationProperties.RAW_EXPLICITLY_ENCODED, format);
          default:
            throw new IllegalStateException("Unexpected argument" + serializability);
        }
      case XML:
        // Binary and text BOT nodes get value serializers even under XML. Every other
        // serializability gets AsXML, which casts the instruction to XMLSerializationInstruction.
        switch (serializability) {
          case BINARY_BOT:
            return new BinaryBOT(dadNode, format);
          case TEXT_BOT:
            return new TextBOTXML(dadNode, format);
          default:
            return new AsXML((XMLSerializationInstruction) format, dadNode);
        }
      case JSON:
        // Same split as XML, except that a text BOT node is written as its plain string value
        // rather than through getXmlStringValue.
        switch (serializability) {
          case BINARY_BOT:
            return new BinaryBOT(dadNode, format);
          case TEXT_BOT:
            return new TextBOTRaw(dadNode, format);
          default:
            return new AsJSON((JSONSerializationInstruction) format, dadNode);
        }
      default:
        throw new IllegalStateException("Unexpected format type " + format.getType());
    }
  }

  /**
   * Returns the MomNode's serialized representation (with representations that match the basis and
   * unadjusted for external requirements).
   */
  public abstract Object serializeUnadjusted(MomNode mn) throws WriteMessageContentException;

  /**
   * Serializes the MomNode (unadjusted), then applies the Serialization Properties (e.g., EOLs and charset)
   */
  public Object serializeAdjusted(MomNode mn) throws WriteMessageContentException {
    // Only byte[] and String results are adjusted; any other object, or null, is returned
    // unchanged.
    Object o = serializeUnadjusted(mn);
    if (o instanceof byte[]) {
      // For example, with RAW_TEXT properties line ends are preserved, while with XML properties
      // they are normalized.
      o = SerializationUtils.adjustAfterFormat((byte[]) o, _serializationProperties);
    } else if (o instanceof String) {
      o = SerializationUtils.adjustAfterFormat((String) o, _serializationProperties);
    }
    return o;
  }

  /**
   * Rebuilds a MomNode from the form the serialize methods produce. The subclasses pass
   * useDependentPhase to the MomNode factory methods, and only AsXML also passes skipOption; the
   * BOT serializers use neither.
   */
  public abstract MomNode parseData(Object dataToParse, boolean useDependentPhase, int skipOption) throws ParseException;

  /**
   * Among the serializers here only ComplexInternal overrides this; it returns whether its dump
   * shows exceptions.
   */
  public boolean serializedFormIncludesErrorReport() {
    return false;
  }

  /**
   * Null passes through so that each caller can report its own message. Any input that is not a
   * String means the wrong serializer was chosen and throws IllegalStateException.
   */
  protected String getStringDataToParse(Object dataToParse) {
    if (dataToParse == null) {
      return null;
    } else if (dataToParse instanceof String) {
      return (String) dataToParse;
    } else {
      throw new IllegalStateException("Illegally requested String data");
    }
  }

  /**
   * Byte counterpart of getStringDataToParse: null passes through, and any input that is not a
   * byte[] throws IllegalStateException.
   */
  protected byte[] getByteDataToParse(Object dataToParse) {
    if (dataToParse == null) {
      return null;
    } else if (dataToParse instanceof byte[]) {
      return (byte[]) dataToParse;
    } else {
      throw new IllegalStateException("Illegally requested byte data");
    }
  }

  /**
   * Value-based serializers need a SimpleNode; a complex MomNode reaching them throws with the
   * node's name.
   */
  private static SimpleNode getSimpleNode(MomNode mn) {
    if (mn instanceof SimpleNode) {
      return (SimpleNode) mn;
    } else {
      throw new IllegalStateException("Using Simple MomNodeSerializer for wrong " + mn.getName());
    }
  }

  /**
   * AnyNodeSerializer.encodeFragment switches on this value to turn the real serializer's output
   * into bytes.
   */
  public RegionEncodingBasis getSerializationEncodingBasis() {
    return _serializationProperties.getRegionEncodingBasis();
  }

  private static class AsJSON extends MomNodeSerializer {
    /**
     * Copied from the JSON instruction at construction and passed to formatAsJSON on each call.
     */
    private short _format;

    AsJSON(JSONSerializationInstruction format, DadNode dadNode) {
      super(dadNode, SerializationProperties.JSON, format);
      _format = format._format;
    }

    @Override
    public Object serializeUnadjusted(MomNode mn) throws WriteMessageContentException {
      return mn.formatAsJSON(_format);
    }

    @Override
    public MomNode parseData(Object dataToParse, boolean useDependentPhase, int skipOption) throws ParseException {
      // Null and empty text are both rejected with UnparseableInputDataException before any parse
      // is tried.
      String jsonRep = getStringDataToParse(dataToParse);
      if (jsonRep == null) {
        throw new UnparseableInputDataException("JSON representation cannot be null");
      } else if (jsonRep.isEmpty()) {
        throw new UnparseableInputDataException("JSON representation cannot be empty");
      } else {
        return MomNode.makeMomFromJSON(_dadNode, jsonRep, useDependentPhase);
      }
    }
  }

  private static class AsXML extends MomNodeSerializer {
    private short _format;

    AsXML(XMLSerializationInstruction format, DadNode dadNode) {
      super(dadNode, SerializationProperties.XML, format);
      // Copied from the XML instruction's format option and passed to formatAsXML on each call.
      _format = format._formatOption;
    }

    @Override
    public Object serializeUnadjusted(MomNode mn) throws WriteMessageContentException {
      return mn.formatAsXML(_format);
    }

    @Override
    public MomNode parseData(Object dataToParse, boolean useDependentPhase, int skipOption) throws ParseException {
      // As for JSON, null and empty text are rejected before the SAX parse.
      String xmlRep = getStringDataToParse(dataToParse);
      if (xmlRep == null) {
        throw new UnparseableInputDataException("XML representation cannot be null");
      } else if (xmlRep.isEmpty()) {
        throw new UnparseableInputDataException("XML representation cannot be empty");
      } else {
        try {
          return MomNode.makeMomFromXML(_dadNode, xmlRep, skipOption, useDependentPhase);
        } catch (SAXException saxException) {
          // On a SAX failure, the parser's own message is kept when the text still looks like XML.
          // Otherwise a plain not-XML message is raised, so input in another format gets a clearer
          // error.
          if (XMLEncodingDetector.isXml(xmlRep)) {
            throw new ParseException(saxException.getMessage(), saxException);
          } else {
            throw new ParseException("Test input does not appear to be XML.", null);
          }

        } catch (IOException e) {
          // Not expected when parsing in-memory data.
          throw new RuntimeException("IO Exception during SAX Parse of byte array", e);
        }
      }
    }
  }

  /**
   * Raw serializers write the MomNode through a default WritableMessageContent and differ only in
   * whether they take the result as text or as bytes.
   */
  private static abstract class AsRaw extends MomNodeSerializer {
    protected AsRaw(DadNode dadNode, SerializationProperties serializationProperties, MomNodeSerializationInstruction rawSerializationInstruction) {
      super(dadNode, serializationProperties, rawSerializationInstruction);
    }

    @Override
    public Object serializeUnadjusted(MomNode mn) throws WriteMessageContentException {
      WritableMessageContent wmc = MessageContentFactory.getDefaultWMC(mn);
      ExceptionMask inverseMask = ExceptionMask.makeInverseMask(new String[]{"PARSE", "UNRECOGNIZED_DATA"});
      // The second argument to format is true only when mn has no exceptions under the inverse
      // mask of PARSE and UNRECOGNIZED_DATA.
      mn.format(wmc, !mn.hasExceptions(inverseMask));
      return getResultFromWMC(wmc);
    }

    /**
     * Extracts the written content: RawText returns it as a String, and RawBinary returns it as
     * bytes through toBytes, which may throw WriteMessageContentException.
     */
    protected abstract Object getResultFromWMC(WritableMessageContent wmc) throws WriteMessageContentException;
  }

  /**
   * Text raw serializer for both RAW_TEXT and RAW_EXPLICITLY_ENCODED; only the properties, and so
   * the encoding basis, differ between the two.
   */
  private static class RawText extends AsRaw {
    protected RawText(DadNode dadNode, SerializationProperties sp, MomNodeSerializationInstruction rawSerializationInstruction) {
      super(dadNode, sp, rawSerializationInstruction);
    }

    @Override
    protected Object getResultFromWMC(WritableMessageContent wmc) {
      return wmc.toString();
    }

    @Override
    public MomNode parseData(Object dataToParse, boolean useDependentPhase, int skipOption) throws ParseException {
      String text = getStringDataToParse(dataToParse);
      // Null is rejected, but empty text is passed on to makeMom, unlike in the XML and JSON
      // parsers.
      if (text == null) {
        throw new UnparseableInputDataException("Input message representation cannot be null");
      } else {
        return MomNode.makeMom(_dadNode, text, useDependentPhase);
      }
    }
  }

  /**
   * Raw serializer for RAW_BINARY nodes; both its output and its parse input are byte arrays.
   */
  private static class RawBinary extends AsRaw {

    protected RawBinary(DadNode dadNode, MomNodeSerializationInstruction rawSerializationInstruction) {
      super(dadNode, SerializationProperties.RAW_BINARY, rawSerializationInstruction);
    }

    @Override
    protected Object getResultFromWMC(WritableMessageContent wmc) throws WriteMessageContentException {
      return wmc.toBytes();
    }

    @Override
    public MomNode parseData(Object dataToParse, boolean useDependentPhase, int skipOption) throws ParseException {
      byte[] bytes = getByteDataToParse(dataToParse);
      // Null bytes are rejected, but an empty array is passed on to makeMom.
      if (bytes == null) {
        throw new UnparseableInputDataException("Input message representation cannot be null");
      } else {
        return MomNode.makeMom(_dadNode, bytes, useDependentPhase);
      }
    }
  }

  /**
   * Internal format for simple nodes. The output is the node's string value, and parsing is
   * unsupported, so this serializer only writes.
   */
  private static class SimpleInternal extends MomNodeSerializer {
    SimpleInternal(DadNode dadNode) {
      // No instruction is kept, so getSerializationInstruction returns null for this serializer.
      super(dadNode, SerializationProperties.SIMPLE_INTERNAL, null);
    }

    @Override
    public Object serializeUnadjusted(MomNode mn) throws WriteMessageContentException {
      return getSimpleNode(mn).getStringValue();
    }

    @Override
    public MomNode parseData(Object dataToParse, boolean useDependentPhase, int skipOption) throws ParseException {
      throw new UnsupportedOperationException("Cannot create MomNode for Internal format");
    }
  }

  /**
   * Internal format for nodes with complex runtime content. The node is dumped as XML using the
   * instruction's flags, and parsing is unsupported.
   */
  private static class ComplexInternal extends MomNodeSerializer {
    private InternalSerializationInstruction _format;

    private ComplexInternal(DadNode dadNode, InternalSerializationInstruction format) {
      super(dadNode, SerializationProperties.COMPLEX_INTERNAL, null);
      _format = format;
    }

    @Override
    public Object serializeUnadjusted(MomNode mn) throws WriteMessageContentException {
      return mn.dumpAsXML(_format.getFlags());
    }

    @Override
    public MomNode parseData(Object dataToParse, boolean useDependentPhase, int skipOption) throws ParseException {
      throw new UnsupportedOperationException("Cannot create MomNode for Internal format");
    }

    @Override
    public boolean serializedFormIncludesErrorReport() {
      // Tells callers that the dump already carries the exception report when the instruction
      // asked to show exceptions.
      return _format._showExceptions;
    }
  }

  /**
   * Value serializer for binary BOT nodes, chosen under every format Type except INTERNAL; the
   * node's byte value is the whole serialized form.
   */
  private static class BinaryBOT extends MomNodeSerializer {
    protected BinaryBOT(DadNode dadNode, MomNodeSerializationInstruction rawSerializationInstruction) {
      super(dadNode, SerializationProperties.BINARY_BOT, rawSerializationInstruction);
    }

    @Override
    public Object serializeUnadjusted(MomNode mn) throws WriteMessageContentException {
      return getSimpleNode(mn).getByteValue();
    }

    @Override
    public MomNode parseData(Object dataToParse, boolean useDependentPhase, int skipOption) throws ParseException {
      // Parsing creates an empty MomNode for the DadNode and sets its byte value with every
      // exception masked. A MomNodeException therefore means the mask did not hold, and it is
      // raised as IllegalStateException. A null input is handed straight to setByteValue.
      MomNode mn = MomNode.makeMom(_dadNode);
      try {
        getSimpleNode(mn).setByteValue(getByteDataToParse(dataToParse), ExceptionMask.MaskEverything);
      } catch (MomNodeException e) {
        throw new IllegalStateException("MaskEverything failed", e);
      }
      return mn;
    }
  }

  /**
   * Text BOT value serializer used under RAW and JSON formats; the string value is written and
   * read back as is.
   */
  private static class TextBOTRaw extends MomNodeSerializer {
    protected TextBOTRaw(DadNode dadNode, MomNodeSerializationInstruction rawSerializationInstruction) {
      super(dadNode, SerializationProperties.TEXT_BOT_RAW, rawSerializationInstruction);
    }

    @Override
    public Object serializeUnadjusted(MomNode mn) throws WriteMessageContentException {
      return getSimpleNode(mn).getStringValue();
    }

    @Override
    public MomNode parseData(Object dataToParse, boolean useDependentPhase, int skipOption) throws ParseException {
      // Same masked-set pattern as BinaryBOT, but with the string value.
      MomNode mn = MomNode.makeMom(_dadNode);
      try {
        getSimpleNode(mn).setStringValue(getStringDataToParse(dataToParse), ExceptionMask.MaskEverything);
      } catch (MomNodeException e) {
        throw new IllegalStateException("MaskEverything failed", e);
      }
      return mn;
    }
  }

  /**
   * Text BOT serializer under XML format. Output comes from getXmlStringValue, while parsing sets
   * the plain string value, so the two directions use different accessors.
   */
  private static class TextBOTXML extends MomNodeSerializer {
    protected TextBOTXML(DadNode dadNode, MomNodeSerializationInstruction rawSerializationInstruction) {
      super(dadNode, SerializationProperties.TEXT_BOT_XML, rawSerializationInstruction);
    }

    @Override
    public Object serializeUnadjusted(MomNode mn) throws WriteMessageContentException {
      return getSimpleNode(mn).getXmlStringValue();
    }

    @Override
    public MomNode parseData(Object dataToParse, boolean useDependentPhase, int skipOption) throws ParseException {
      MomNode mn = MomNode.makeMom(_dadNode);
      try {
        getSimpleNode(mn).setStringValue(getStringDataToParse(dataToParse), ExceptionMask.MaskEverything);
      } catch (MomNodeException e) {
        throw new IllegalStateException("MaskEverything failed", e);
      }
      return mn;
    }
  }

  /**
   * Serializes an any-node by delegating to the serializer for the actual DadNode of the MomNode,
   * then encoding the result as bytes.
   */
  private static class AnyNodeSerializer extends MomNodeSerializer {
    protected AnyNodeSerializer(DadNode dadNode, MomNodeSerializationInstruction serializationInstruction) {
      // BINARY_BOT gives the wrapper a BINARY encoding basis, which matches the byte[] that
      // encodeFragment returns. The overridden serializeAdjusted applies the real serializer's
      // properties, not these.
      super(dadNode, SerializationProperties.BINARY_BOT, serializationInstruction);
    }

    @Override
    public Object serializeAdjusted(MomNode mn) throws WriteMessageContentException {
      // The real serializer adjusts its own output first, for example its line ends, and only then
      // is the result encoded to bytes by the real serializer's basis.
      MomNodeSerializer realSerializer = getRealSerializer(mn);
      Object o = realSerializer.serializeAdjusted(mn);
      return encodeFragment(o, realSerializer);
    }


    @Override
    public Object serializeUnadjusted(MomNode mn) throws WriteMessageContentException {
      // The unadjusted path skips the real serializer's adjustment but still encodes the result to
      // bytes.
      MomNodeSerializer realSerializer = getRealSerializer(mn);
      Object o = realSerializer.serializeUnadjusted(mn);
      return encodeFragment(o, realSerializer);
    }

    @Override
    public MomNode parseData(Object dataToParse, boolean useDependentPhase, int skipOption) throws ParseException {
      // An any-node gives no concrete DadNode to parse against, so parsing is refused.
      throw new ForeseenRuntimeException("Cannot create MomNode for anyNode");
    }

    private MomNodeSerializer getRealSerializer(MomNode mn) {
      DadNode dn = mn.getDadNode();
      // Classifies the MomNode's own DadNode, not the any-node's, and reuses the wrapper's
      // instruction. The three-argument getSerializer skips the any-node check, and a new
      // serializer is built on each call.
      return getSerializer(_serializationInstruction, DadNodeSerializability.forDadNode(dn), dn);
    }

    /**
     * Turns the real serializer's output into bytes by its encoding basis. Binary output is
     * returned as is, XML and implied-charset text use the test-data encode order, JSON uses
     * UTF-8, and message-content-factory text uses the charset set for the node's defining group.
     * Null stays null, while TEXT_COMPOSITE or a missing group charset throws
     * IllegalStateException.
     */
    private static byte[] encodeFragment(Object o, MomNodeSerializer realSerializer) {
      if (o == null) return null;
      switch (realSerializer.getSerializationEncodingBasis()) {
        case BINARY:
          // The cast relies on a BINARY basis coming with byte[] output, as produced by RawBinary
          // and BinaryBOT.
          return (byte[]) o;
        // An implied charset is encoded with the test-data charset order and no explicit charset.
        case TEXT_CHARSET_IMPLIED: // Fall Through
        case TEXT_XML:
          return CharsetHelper.encode((String) o, null, CharsetHelper.TESTDATA_ENCODE_ORDER).getContent();
        // JSON is always UTF-8, as in ContentRegion.getExplicitCharset.
        case TEXT_JSON:
          return CharsetHelper.encodeString(StandardCharsets.UTF_8, (String) o);
        case TEXT_CHARSET_MESSAGE_CONTENT_FACTORY:
          // The charset comes from the real serializer's DadNode, so two nodes in different groups
          // may encode the same text differently.
          Charset charset = MessageContentFactory.getSpecifiedCharset(realSerializer._dadNode.getDefiningGroup());
          if (charset == null) throw new IllegalStateException("Cannot decode for this RegionEncodingBasis");
          return CharsetHelper.encodeString(charset, (String) o);
        default:
          throw new IllegalStateException("Cannot decode for this RegionEncodingBasis");
      }
    }
  }
}

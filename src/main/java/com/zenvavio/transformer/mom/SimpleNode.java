package com.zenvavio.transformer.mom;

import com.ellaria.translator.tbeans.json.serialization.JSONSerializer;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.DefaultValue;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.dad.smartreferences.ConverterInfoReference;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.util.TruncationUtils;
import com.zenvavio.transformer.util.XMLSerializer;
import com.zenvavio.w3c.xmlschema.WhitespaceNormalization;
import com.zenvavio.w3c.xmlschema.XmlWhitespace;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.CharacterCodingException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * SimpleNode represents components whose content
 * cannot be further decomposed.  These might be
 * of xs:simpleType or of more complex origin.
 */
public class SimpleNode extends MomNode {

  /**
   * Returns TRUE if no value is set, and no BotConstructionException exists.
   */

  public @Override boolean nodeIsEmpty() {
    synchronized(_root) {
      return _objectValue == null && !nodeHasBotException();
    }
  }

  /**
   * Return true if any overrides have existed at any time during this 
   * nodes lifetime 
   *
   */

  public @Override boolean hasEverContainedOverrides() {
    return false;
  }

  void reInit() {
    super.reInit();
    _objectValue = null;
    _stringValue = null;
    _byteValue = null;
    _stringIsCurrent = false;
    _xmlStringIsCurrent = false;
    _bytesIsCurrent = false;
    _isExpanded = false;
  }

  final void setDadNode(DadNode dadNode) {
    assert dadNode != null;
    // Override from MomNode impl to prime the ID/IDREF cache
    short compatibility = DadNodeUtils.CONTENT_UNRELATED;
    // The old and new definitions are compared only when the node already holds content;
    // compatibility stays 10 for an empty node or a first assignment, so no repopulation happens.
    if (_dadNode != null && !nodeIsEmpty())  {
      compatibility = DadNodeUtils.compareContent(dadNode, _dadNode, DadNodeUtils.COMPAT_2_TO_1);
    }
    super.setDadNode(dadNode);
    _containsID   = false;
    _containsIDREF = false;

    if (DadNodeUtils.isXML(_dadNode)) {
      _isXmlDefinition = true;
      FormatSpecifications fs = _dadNode.dgetFormatSpecifications();
      if (fs != null) {
        ConverterInfoReference cir = fs.dgetEffectiveConverterReference();
        if (cir != null )  {
          if (cir.strequals("ID")) {
            _containsID = true;
            // Each ancestor is marked up to the first one already flagged; above that point the
            // chain is assumed to be flagged already, which keeps the walk short.
            for (ComplexNode parent = _parent; parent != null && !parent._containsID; parent = parent._parent) {
              parent._containsID = true;
            }
          } else if (cir.strequals("IDREF")) {
            _containsIDREF = true;
            for (ComplexNode parent = _parent; parent != null && !parent._containsIDREF; parent = parent._parent) {
              parent._containsIDREF = true;
            }
          }
        }
      }
    } else {
      _isXmlDefinition = false;
    }
    // With compatibility 2 the existing value is run through the new definition's converter again;
    // populateFrom(this, false) re-sets it rather than copying fields.
    if (compatibility == DadNodeUtils.CONTENT_COMPATIBLE) {
      populateFrom(this, false);
    }
  }

  final void setDadNodeWithoutChecks(DadNode newDadNode) {
    _dadNode = newDadNode;
  }


  /**
   * Constructs a SimpleNode without a DadNode, optionally
   * marking it as already expanded.
   */

  SimpleNode(boolean asExpanded) {
    if (asExpanded)   _isExpanded = true;
    else              _isExpanded = false;
  }
  
  public SimpleNode(DadNode dadNode) {
    guardSetDadNode(dadNode);
    setDadNode(dadNode);
    _isExpanded =  true;
  }


  /**
   * Return TRUE if the value of this SimpleNode has been
   * expanded from its payload
   */

  public boolean isExpanded() {
    synchronized(_root) {
      return _isExpanded;
    }
  }

  /**
   * If this SimpleNode has a content, but has not yet constructed 
   * (not inititated construction) a payload representation and/or 
   * an object representation then it fixes this.
   */

  public final void expand() {
    synchronized(_root) {
      doExpand(false, false);
    }
  }
  
   public String getValueFragment() {
    String data = getStringValue();
    data = (data == null) ? "<NULL value>" : TruncationUtils.truncateValueFragment(data);
    return data;
  }

  
  final void doExpand(boolean expandBranches, boolean expandLeaves) {
    // Expansion happens at most once, and a node with a parse exception is never expanded, so its
    // payload is never reconverted.
    if (_isExpanded) return;
    if (nodeHasParseException())  return;

    // Precedence: a pending string, then pending bytes, then the payload region, then the default
    // value. Every conversion failure is recorded on the node instead of being thrown.
    if (_stringValue != null) {
      try {
        setStringValue(_stringValue, ExceptionMask.MaskEverything);
      } catch (MomNodeException e) {
        addException(e);
      }
    } else if (_byteValue != null) {
      try {
        setByteValue(_byteValue, ExceptionMask.MaskEverything);
      } catch (MomNodeException e) {
        addException(e);
      }
    } else if (_payloadStart >= 0 && _payloadEnd > _payloadStart) {
      ReadableMessageContent rmc = getRmc();
      if (rmc == null) {
        ParseException pe = new ParseException("No Message content",
          new IllegalStateException("ReadableMessageContent is null"));
        addException(pe);
        return;
      }

      try {
        // Bytes are read only when offsets count bytes and the converter prefers binary; otherwise
        // the region is read as a string.
        if (rmc.offsetIsMeasuredIn(byte.class) && getConverter().prefersBinaryContent()) {
          setByteValue(rmc.peekBytes(_payloadStart, _payloadEnd), ExceptionMask.MaskEverything);
        } else {
          setStringValue(rmc.peekString(_payloadStart, _payloadEnd), ExceptionMask.MaskEverything);
        }
      } catch (CharacterCodingException e) {
         ParseException pe = new ParseException("CharacterCodingException during expand", e);
       addException(pe);
      } catch (ReadableMessageContent.UnderflowException e) {
         ParseException pe = new ParseException("UnderflowException during expand", e);
       addException(pe);
      } catch (ReadableMessageContent.RegionEncodingException e) {
         ParseException pe = new ParseException("RegionEncodingException during expand", e);
       addException(pe);
      } catch (MomNodeException e) {
        addException(e);
      }
    } else {
      ParseContext pc = getParseContext();
      if (pc != null && pc._useDefaults) {
        DefaultValue defVal = _dadNode.getDefaultValue();
        if (defVal != null) {
          try {
            // The origin is set after the value, because setValue resets it to EXPLICIT.
            setObjectValue(defVal.rgetDefaultObject(), ExceptionMask.MaskEverything);
            
            setValueOrigin(defVal.determineValueOrigin());
          } catch (MomNodeException ex) {
            // MaskEverything should deal with this.
            addException(ex);
          }
        }
      }
    }
    // This is set even after a failure was recorded, so a failing node is not expanded again on
    // every read.
    _isExpanded = true;
  }
 
  /**
   * Parses this SimpleNode using the given parser, registering any
   * exceptions.  Does not continue into any subnodes.
   */

  final short parseSimpleNode(DadNode dadNode, Parser parser, Map formatProperties, boolean isOnlyValidPossibility, int depth) throws ParseException {
    ParseContext pc = getParseContext();
    if (pc == null) throw new ParseContext.IllegalParseStateException("Parse Context does not exist");
    ReadableMessageContent rmc = pc._rmc;

    if (parser == null) throw new IllegalStateException("SimpleNode has no parser");

    short parserResult = Parser.ABSENT;
    try {
      parserResult = parser.parse(dadNode, formatProperties, this, rmc, isOnlyValidPossibility);
    } catch (Exception e) {
      throwParseException(e, dadNode, this, rmc, depth);
    }

    // An absent value is acceptable when a default value can be applied
    if (    parserResult == Parser.SKIP_EMPTY_PARCEL
        &&  pc._useDefaults
        &&  _dadNode.getDefaultValue() != null) parserResult = Parser.PRESENT;
    return parserResult;
  }

  /**
   * Returns the String-based representation of this 
   * SimpleNode value, creating it at the direction of
   * its Converter if necessary. Returns null when no
   * value is available.
   *
   @see #getXmlStringValue()
   */

  // Is synchronized with expand and setXXXValue
  public final String getStringValue() {
    synchronized(_root) {
      // _stringValue holds either the plain or the XML form; the two currency flags are never both
      // true, so asking for one form may regenerate it from the object value and overwrite the
      // other.
      if (!_stringIsCurrent) {
        if (!_isExpanded) expand();
        if (!_stringIsCurrent) {
          if (_objectValue != null) {
            _stringValue = getConverter().stringFromObject(_objectValue);
          } else {
            // With no object value, the cached XML text is returned only while a construction
            // exception is present, because that text is then the only record of the input.
            if (_xmlStringIsCurrent ) return nodeHasBotException() ? _stringValue : null;
            _stringValue = null;
          }
          _stringIsCurrent = true;
          _xmlStringIsCurrent = false;
        }
      }
      return _stringValue;
    }
  }

  /**
   * Returns the String-based XML representation of this 
   * SimpleNode value (ie, Schema whitespace collapsed or
   * replaced).  If no XML representation is available, 
   * it creates one at the direction of its Converter
   * if necessary
   *
   @see #getStringValue()
   @see XmlWhitespace
   */

  // Is synchronized with expand and setXXXValue
  public final String getXmlStringValue() {
    synchronized(_root) {
      // For XML definitions the plain and XML string forms are the same.
      if (_isXmlDefinition)  return getStringValue();
      if (!_xmlStringIsCurrent) {
        if (!_isExpanded) expand();
        if (!_xmlStringIsCurrent) {
          if (_objectValue != null) {
            _stringValue = getConverter().xmlStringFromObject(_objectValue);
          } else {
            if (_stringIsCurrent ) return nodeHasBotException() ? _stringValue : null;
            _stringValue = null;
          }
          _xmlStringIsCurrent = true;
          _stringIsCurrent = false;
        }
      }
      return _stringValue;
    }
  }

  // Synchronized with expand and setXXXValue
  public final Object getObjectValue() {
    synchronized(_root) {
      if (!_isExpanded) expand();
      return _objectValue;
    }
  }

  /**
   * Returns the byte[] representation of this SimpleNode value.
   * If no current byte[] representation exists it is created
   * from the object value by the Converter.
   */

  // Synchronized with expand and setXXXValue
  public final byte[] getByteValue() {
    synchronized(_root) {
      if (!_bytesIsCurrent) {
        if (!_isExpanded) expand();
        if (!_bytesIsCurrent) {
          if (_objectValue == null) {
            _byteValue = null;
          } else {
            Converter converter = getConverter();
            _byteValue = converter.bytesFromObject(_objectValue);
          }
          _bytesIsCurrent = true;
        }
      }
      return _byteValue;
    }
  }

  /**
   * Puts a String value into the internal buffer without
   * use of a Converter.  No validation occurs.
   */

  public void setPayloadDirectly(String payload) {
    _stringValue = payload;
    _stringIsCurrent = true;
  }

  /**
   * Puts a byte[] value into the internal buffer without
   * use of a Converter and no validation occurs.
   */

  public void setPayloadDirectly(byte[] payload) {
    // Keep a private copy of the caller's array
    _byteValue = payload.clone();
    _bytesIsCurrent = true;
  }

  /**
   * Adds or removes the nil value constraint exception
   * according to the current content of this node.
   */

  void doRetrospectiveValidation () {
    ConverterConstraintException existingNilValueCce = null;
    // Only a nil-value constraint exception is tracked here, so it can be added once or removed
    // once it is stale; other constraint exceptions are left alone.
    if (nodeHasConverterConstraintException()) {
      ConverterConstraintException cce = getConverterConstraintException();
      if (cce != null && CVT_NIL_VALUE.equals(cce.getConstraintName())) {
        existingNilValueCce = cce;
      }
    }
    if ( nodeIsEmpty()
      && !_dadNode.isNillable()
      && !nodeHasParseException()) {
      if (existingNilValueCce == null) {
        ConverterConstraintException cce =  new ConverterConstraintException (
          CVT_NIL_VALUE, MSG_NIL_VALUE);
        addException(cce);
      }
    } else if (existingNilValueCce != null) {
      // remove stale nil exception if value set without
      // any other reason to re-validate
      _exceptionList.remove(existingNilValueCce);
    }
  }

  /**
   * Returns true if this node carries an unmasked BotConstructionException.
   *
   * None of the data converter methods should be used unless this returns false.
   */

  boolean nodeHasBotException() {
    if (_exceptionList == null) return false;
    return nodeHasUnmaskedExceptions(BotConstructionException.RevealBotConstructionException);
  }

  /**
   * Returns a BotConstructionException exception associated with this node,
   * if one exists and is not masked
   */

  public BotConstructionException getBotException() {
    synchronized(_root) {
      if (_exceptionList != null) {
        MomNodeException mn[] = getExceptions(
          BotConstructionException.RevealBotConstructionException, false);
        if (mn != null && mn.length > 0)  return (BotConstructionException)mn[0];
      }
      return null;
    }
  }

  /**
   * Returns true if this node carries an unmasked ConverterConstraintException.
   */

  boolean nodeHasConverterConstraintException() {
    if (_exceptionList == null) return false;
    return nodeHasUnmaskedExceptions(ConverterConstraintException.RevealConverterConstraintException);
  }

  /**
   * Returns a ConstraintException exception associated with this node,
   * if one exists and is not masked
   */

  public ConverterConstraintException getConverterConstraintException() {
    synchronized(_root) {
      if (_exceptionList != null) {
        MomNodeException mn[] = getExceptions(
          ConverterConstraintException.RevealConverterConstraintException, false);
        if (mn != null && mn.length > 0)  return (ConverterConstraintException)mn[0];
      }
      return null;
    }
  }


  /**
   * Copies the content of <code>from</code> into this node according
   * to the given compatibility of their definitions.
   */

  final void copyTarget(short compatibility, MomNode from) {
    if (from == null) {
      try {
        setObjectValue(null, ExceptionMask.MaskEverything);
      } catch (MomNodeException ex) {
        // to shut up the compiler...:(
        throw new IllegalStateException("MaskEverything failed");
      }

    }
    else if (from != this) {
      from.doExpand(false, false);

      switch (compatibility) {
        case DadNodeUtils.CONTENT_IDENTICAL:
          break;

        case DadNodeUtils.CONTENT_COMPATIBLE:
          // Compatibility 2 re-converts the value and skips the shared populateFrom below; 1 and
          // 11 copy the fields directly.
          populateFrom((SimpleNode)from, false);
          return;

        case DadNodeUtils.CONTENT_XSDSUBSET:   // ie a content extension
          MomNode baseContent = MomNodeUtils.getBaseOfXsdExtension(from, _dadNode, false);
          if (baseContent == null) throw new IllegalStateException("Base Content does not exist");

          // Using base content DadNode compare
          compatibility = DadNodeUtils.compareContent(_dadNode, baseContent._dadNode, DadNodeUtils.COMPAT_2_TO_1);
          copyTarget(compatibility, baseContent);
          return;

        case DadNodeUtils.CONTENT_CLONE:
          _userdata = from._userdata;
          nodeReplicateExceptions(from, ExceptionMask.RevealHistoryExceptionsOnly);
          break;

        default:
          throw new IllegalArgumentException(
            "copyTarget called on SimpleNode with invalid  compatibility " + compatibility);
      }

      populateFrom((SimpleNode)from, true);
    }
  }

  /**
   * Copies the objectValue (eagerly), the string value (lazily) and the exceptionList of
   * <code>from</code> to this.  If the componentDefinitions are not copyCompatible, this SimpleNode
   * value is set again from <code>from's</code> values.
   */

  private void populateFrom (SimpleNode from, boolean identicalContentDef) {
    // Copying a node onto itself with identical definitions does nothing, but a non-identical self
    // copy still re-converts the value.
    if (identicalContentDef && from == this) return;

    nodeRemoveExceptions(ExceptionMask.RevealContentExceptionsOnly);

    // Values are re-set through the setters when the definitions differ, or when ID/IDREF
    // bookkeeping must see the change; otherwise the fields are copied directly, with the object
    // adapted and the bytes cloned.
    if (!identicalContentDef || _containsID || _containsIDREF) {
      try {
        if ( from._objectValue != null) setObjectValue(from._objectValue, ExceptionMask.MaskEverything);
        else if (from._stringValue != null) setStringValue(from._stringValue, ExceptionMask.MaskEverything);
        else if (from._byteValue != null) setByteValue(from._byteValue, ExceptionMask.MaskEverything);
        else setObjectValue(null, ExceptionMask.MaskEverything);
      } catch (MomNodeException e) {
        // to shut up the compiler
        throw new IllegalStateException("MaskEverything failed");
      }
    } else {
      _objectValue =  from._objectValue == null ? null :
        getBOTValueAdapter().objectFromObject(from._objectValue);
      _stringValue = from._stringValue;
      _byteValue = from._byteValue == null ? null : from._byteValue.clone();
      _stringIsCurrent = from._stringIsCurrent;
      _xmlStringIsCurrent = from._xmlStringIsCurrent;
      _bytesIsCurrent = from._bytesIsCurrent;

      nodeReplicateExceptions(from, ExceptionMask.RevealContentExceptionsOnly);
    }
  }
  
  /**
   * This override of the MomNode.doDumpAsXML method is necessary because 
   * SimpleNodes do not have any subcomponents, may be nillable or have
   * a value.
   */

  final void doDumpAsXML(MessageDefinitionGroup rootMDG, boolean dumpExceptions,
    XMLFormatProcess context, boolean showOffsets, boolean showLineNumbers, AttributesImpl simpleAtts)
    throws SAXException {

    if (simpleAtts == null) simpleAtts = new AttributesImpl();
    MomNodeUtils.addPseudoAttributesForDump(this, simpleAtts, context);
    String value = getStringValue();

    String name;
    // For _tse values 8 and 9 the node is assumed to carry an UndefinedDadNode; its own name and
    // namespace become attributes, and the element takes the delegate's name.
    if (_tse == SchemaEquivalent.WILDCARD || _tse == SchemaEquivalent.ATTRIBUTE_WILDCARD) {
      UndefinedDadNode udn = (UndefinedDadNode)_dadNode;
      simpleAtts.addAttribute(null, null, "name", "xs:string", getName());
      simpleAtts.addAttribute(null, null, "namespaceURI", "xs:string", getNamespaceURI());
      name = udn.getDelegate().getName().toString();
    } else {
      name = getName();
    }

    if (value == null) {
      simpleAtts.addAttribute(null, null, "xsi:nil", "xs:boolean", "true");
      context.startElement(name, simpleAtts);
      if (dumpExceptions)  serializeExceptions(context);
      serializeOffsetsAndLineNumbers(context, showOffsets, showLineNumbers);
      context.endElement(name);
    } else {
      context.startElement(name, simpleAtts);
      
      // Convert non-printing characters to C-style escapes
      String out = convertHexCharacters(value);

      // Whenever offsets, line numbers or exceptions are also written, the value is wrapped in a
      // Value element so it stays apart from the extra information.
      if (showOffsets || showLineNumbers || dumpExceptions) {

        // value goes into its own element beside the extra information
        context.startElement("Value", XMLSerializer.EMPTY_ATTS);
        context.characters(out.toCharArray(), 0, out.length());
        context.endElement("Value");
      } else {
        context.characters(out.toCharArray(), 0, out.length());
      }
      if (dumpExceptions) serializeExceptions(context);
      serializeOffsetsAndLineNumbers(context, showOffsets, showLineNumbers);
      context.endElement(name);
    }
  }
  
   /*
    * Formats this SimpleNode by either appending its parse image or its converted value.
    */
  
  final void doFormat(WritableMessageContent wmc, boolean ignoreParcel) throws WriteMessageContentException {
    // When the parcel is current and ignoreParcel is false, the original bytes of the parse region
    // are copied as they stand, with no reformatting.
    if ( ignoreParcel
      || !_parcelFormatIsCurrent) {
      
      Parser parser = _dadNode.dgetParser();
      if (parser != null) {
        FormatSpecifications fs = _dadNode.dgetFormatSpecifications();
        parser.format(_dadNode, fs == null ? null : fs.dgetPropertiesMap(), this, wmc);
      } else {
        if (wmc.supportsAppendBytes() && getConverter().prefersBinaryContent()) {
          wmc.append(getByteValue());
        } else {
          wmc.append(getStringValue());
        }
      }
    } else {
      ReadableMessageContent rmc = getRmc();
      if (rmc != null) {
        wmc.append(rmc, _parcelStart, _parcelEnd);
      }
    }
  }

  /**
   * A SimpleNode is always a leaf; that is, it never contains any
   * child MomNodes. Depending on its type this creates an element
   * with character contents or only the character contents.
   * If no value has been set on the node, an element is generated
   * with an <b>xsi:nil</b> attribute.
   */

  final void doFormatAsXML(XMLFormatProcess formatContext, MessageDefinitionGroup rootMDG, AttributesImpl atts) throws SAXException {

    Object nsPrefixesBound = formatContext.maybePush(this, null);
    String value = getXmlStringValue();
    // _tse values 0 and 11 produce an element, with xsi:nil when there is no value; 1, 2 and 10
    // produce bare text, and any other value cannot be written as XML.
    switch (_tse) {
    case SchemaEquivalent.ELEMENT:
    case SchemaEquivalent.TYPE:
      String name = DadNodeUtils.getXMLQName(_dadNode, formatContext, formatContext.ignorePrefix());
      atts = addXsiTypeToAttributes(atts, formatContext);
      if (atts == null) {
        formatContext.startElement(name, (value == null) ? XMLSerializer.NIL_VALUE_ATTS : XMLSerializer.EMPTY_ATTS);
      } 
      else {
        if (value == null) atts.addAttribute(null, null, "xsi:nil", "xs:boolean", "true");
        formatContext.startElement(name, atts);
      } 
      if (value != null) {
        formatContext.characters(value.toCharArray(), 0, value.length());
      }

      formatContext.endElement(name);

      break;

    case SchemaEquivalent.ATTRIBUTE:
    case SchemaEquivalent.SIMPLE_CONTENT:
    case SchemaEquivalent.TEXT:
      if (value != null) formatContext.characters(value.toCharArray(), 0, value.length());

      break;

    default:
      throw new NonSerializableXMLException(_tse);
    }
    formatContext.pop(nsPrefixesBound);
  }  
  
  boolean hasXsiAttributes() {
  
    return hasXsiTypeOverride() || getXmlStringValue() == null;
  }
  
  void doFormatAsJSON(JSONSerializer serializer) 
      throws IOException {
    serializer.writeSimpleValue(extractJSONValue());
  }

  /**
   * Returns the value adapter of the BOT bound to this node's DadNode.
   */

  public BOTValueAdapter getBOTValueAdapter() {
    return _dadNode.dgetBOT().getBOTValueAdapter();
  }

  /**
   * Returns a value from the {@link SimpleNode} or the nil equivalent of a BOT.
   */
  public Object extractJSONValue() {
    Object value = getObjectValue();

    /*
     * If the SimpleNode is nillable and the BOT value is extracted as a null reference,
     * return null explicitly.
     */
    if ((value == null) && getDadNode().isNillable())
      return null;

    /*
     * Strings, numbers and booleans are returned as they are; all other
     * BOT types are returned as their string representation.
     */
    if ((value instanceof String) ||
        (value instanceof BigDecimal) ||
        (value instanceof BigInteger) ||
        (value instanceof Boolean))
      return value;
    
    return getStringValue();
  }

  final Converter getConverter() {
    // Without a converter, fall back to one that yields null values
    Converter c = _dadNode.dgetConverter();
    return c == null ? NULL_CONVERTER : c;
  }
  
  private static class NullConverter extends Converter {
  
    public String getBOTName() { return "String"; }
  
    public Object  objectFromString(String s) {
      return null;
    }

    public Object  objectFromXmlString(String value) {
      return null;
    }
    
    
    public Object objectFromBytes(byte[] b) {
      return null;
    }

    public void validate(SimpleNode sm) {
      return;
    }


    // Extraction methods

    public String stringFromObject(Object o) {
      return null;
    }

    public String xmlStringFromObject(Object o) {
      return null;
    }

    public byte[] bytesFromObject(Object o) {
      return null;
    }

    public WhitespaceNormalization getXmlWhitespaceNormalization() {
      return WhitespaceNormalization.COLLAPSE;
    }
  }
  
  private static final Converter NULL_CONVERTER = new NullConverter();
  
  private String convertHexCharacters(String input) {
    StringBuilder sb = new StringBuilder();
    // NumberFormat.getInstance uses the default locale, so the digit characters may vary with
    // locale.
    NumberFormat nf = NumberFormat.getInstance();
    nf.setMinimumIntegerDigits(2);
    nf.setMaximumIntegerDigits(2);
    
    int codePoint = 0;
    for (int i = 0; i < input.length(); ++i) {
      codePoint = input.codePointAt(i);
      
      // Convert non-printing characters to C-style escapes
      if (codePoint < 0x20
              && codePoint != '\r'
              && codePoint != '\n'
              && codePoint != '\t') {
        sb.append("\\x");
        sb.append(nf.format(codePoint));
      }
      else {
        sb.append(input.substring(i, i + 1));
      }
    }

    return sb.toString();
  }

  /**
   * Returns the origin for this simple node (e.g. default)
   */

  public byte getValueOrigin() {
    return _valueOrigin;
  }

  /**
   * Sets the origin for simple node value (e.g. default).
   */

  void setValueOrigin(byte newValue) {
    // Only the E, D and F origins are accepted; setValue always resets the origin to EXPLICIT, so
    // a default origin must be set after the value.
    if ( EXPLICIT != newValue
      && DEFAULT != newValue
      && FIXED != newValue) throw new IllegalStateException("Origin Value cannot be set to " + newValue);
    _valueOrigin = newValue;
  }

  // Synchronized with expand and externally callable public setter methods
  // Used to implement the public set methods

  private void setValue(
    String newString, String newXmlString, Object  newObject, byte newBytes[], ArrayList<MomNodeException> newExceptions, ExceptionMask mask)
    throws MomNodeException {

    // Reject a duplicate ID before any state is changed
    if (_root != this
      && _containsID
      && !mask.masks(ConverterConstraintException.class)
      && _root._containsID
     ) {
      // The duplicate check runs before any field is touched, so a rejected ID leaves the node
      // unchanged; the cast assumes an ID node holds its value as a String object.
      if (getIDReconciler().getElementWithID((String)newObject) != null) {
        DuplicateIDException idException = new DuplicateIDException((String)newObject);
        throw new ConverterConstraintException(idException);
      }
    }

    // Snapshot of every field setValue may change, so an unmasked ConverterConstraintException can
    // put the node back exactly as it was before the call.
    boolean wasExpanded = _isExpanded;
    boolean stringWasCurrent = _stringIsCurrent;
    boolean xmlStringWasCurrent = _xmlStringIsCurrent;
    boolean bytesWasCurrent = _bytesIsCurrent;
    String oldString = _stringValue;
    Object  oldPrimitive = _objectValue;
    byte[] oldBytes = _byteValue;
    ArrayList<MomNodeException> oldExceptions = _exceptionList;

    // Explicitly set _isExpanded to true so that validation methods don't
    // invoke expansion (which in turn would invoke validation...)
    _isExpanded = true;

    if (newString != null) {
      _stringValue = newString;
      _stringIsCurrent = true;
      _xmlStringIsCurrent = false;
    } else if (newXmlString != null) {
      _stringValue = newXmlString;
      _stringIsCurrent = false;
      _xmlStringIsCurrent = true;
    } else { // no string representation supplied
      _stringValue = null;
      _stringIsCurrent = false;
      _xmlStringIsCurrent = false;
    }
    _objectValue = newObject;
    _byteValue = newBytes;
    _bytesIsCurrent = _byteValue != null;
    _valueOrigin = EXPLICIT;
    nodeRemoveExceptions(ExceptionMask.RevealContentExceptionsOnly);

    if (newExceptions != null) {
      for (MomNodeException newException : newExceptions )addException(newException);
    }

    try {
      if (_objectValue != null) {
        getConverter().validate(this);

        DefaultValue dv = _dadNode.getDefaultValue();
        if (dv != null) {
          Literal l = dv.getFixedConstant();
          if (l != null && !l.toString().equals(_objectValue.toString())) {
            throw new ConverterConstraintException(CVT_FIXED_VALUE,
              "Value \"" +_objectValue +"\" differs from specified fixed value \"" +l.toString() +"\"");
          }
        }
      } else {
        if (!_dadNode.isNillable() && nodeIsEmpty()) {
          throw new ConverterConstraintException(CVT_NIL_VALUE, MSG_NIL_VALUE);
        }
      }
    }  catch (ConverterConstraintException e) {
      if (!mask.masks(e)) {
        // restore state entirely prior to Exception
        _isExpanded = wasExpanded;
        _stringValue = oldString;
        _objectValue = oldPrimitive;
        _byteValue = oldBytes;
        // The currency flags are restored as well, so an unexpanded node still derives its old
        // value from the payload on the next expand.
        _stringIsCurrent = stringWasCurrent;
        _xmlStringIsCurrent = xmlStringWasCurrent;
        _bytesIsCurrent = bytesWasCurrent;
        // The exception list is swapped back as a whole reference, which drops both the removed
        // content exceptions and any exceptions added above.
        _exceptionList = oldExceptions;
        throw e;
      }
      addException(e);
    }

    // Edits made during expansion must not invalidate the parcel; only a change to an already
    // expanded node marks this node and its ancestors as needing reformatting. The walk stops at
    // the first ancestor already marked stale.
    if (wasExpanded) {
      for (MomNode node = this; node != null && node._parcelFormatIsCurrent; node = node._parent) {
        node._parcelFormatIsCurrent = false;
      }
    }

    if (_containsID
      || _containsIDREF
      ) {
      // Keep prior _objectValue/_stringValue to be able to adjust them
      // for _contains state
      IDReconciler reconciler = getIDReconciler();
      // The reconciler receives the previous string representation and the freshly derived one, so
      // it can drop the old ID or IDREF entry and register the new one.
      String newId = getStringValue();
      reconciler.adjustForChangeInValue(this, oldString, newId);
    }
  }

  // The following public setXXX methods simply re-route through
  // setValue (above).
  //
  // Note that setValue carefully preserves previous value states
  // prior to Exception.

  /**
   * Sets this SimpleNode to the value specified
   * by a String object encoding.
   */

  public final void setStringValue(String newValue)
  throws MomNodeException {
     setStringValue(newValue, ExceptionMask.MaskNothing);
  }

  /**
   * Sets this SimpleNode to the value specified
   * by a String object encoding.  Exceptions are managed according to the <b>mask</b>.
   */

  public final void setStringValue(String newValue, ExceptionMask mask)
  throws MomNodeException {
    synchronized(_root) {
      Object  newObject = null;
      ArrayList<MomNodeException> newExceptions = null;
      // A null string clears the value and skips conversion; a masked conversion failure still
      // stores the string, with the exception attached.
      if (newValue != null) {
        try {
          newObject = getConverter().objectFromString(newValue);
        } catch (MomNodeException e) {
          if (!mask.masks(e)) throw e;
          newExceptions = new ArrayList<MomNodeException>();
          newExceptions.add(e);
        }
      }
      setValue(newValue, null, newObject, null, newExceptions, mask);
    }
  }

  final void normalizeAndSetXmlString(CharSequence sb, boolean applyDefault) throws MomNodeException {
    // An empty or null input with applyDefault set takes the default value and its origin; without
    // a default, a null input leaves the node unchanged.
    if (applyDefault && (sb == null || sb.length() == 0)) {
      DefaultValue dv = _dadNode.getDefaultValue();
      if (dv != null) {
        setObjectValue(dv.rgetDefaultObject(), ExceptionMask.MaskEverything);
        setValueOrigin(dv.determineValueOrigin());
        return;
      }
    }

    if (sb == null) return;
    
    String value;
    switch (getConverter().getXmlWhitespaceNormalization()) {
    case COLLAPSE: 
      value = XmlWhitespace.collapse(sb);
      break;
      
    case REPLACE: 
      value = XmlWhitespace.replace(sb);
      break;
      
    default: 
      value = sb.toString();
    }
    
    setXmlStringValue(value, ExceptionMask.MaskEverything);
  }
  
  /**
   * Sets this simple node to the value specified by an XML String
   * encoding.
   */

  public final void setXmlStringValue(String newXmlValue) throws MomNodeException {
    setXmlStringValue(newXmlValue, ExceptionMask.MaskNothing);
  }

  /**
   * Sets this simple node to the value specified by an XML String
   * encoding.  Exceptions are managed by <b>mask</b>.
   *
   @see #setXmlStringValue(String)
   */

  public final void setXmlStringValue(String newXmlValue, ExceptionMask mask) throws MomNodeException {
    synchronized(_root) {
      Object  newObject = null;
      ArrayList<MomNodeException> newExceptions = null;
      if (newXmlValue != null) {
        try {
          newObject = getConverter().objectFromXmlString(newXmlValue);
        } catch (MomNodeException e) {
          if (!mask.masks(e)) throw e;
          newExceptions = new ArrayList<MomNodeException>();
          newExceptions.add(e);
        }
      }
      // An XML definition keeps the text as its plain string form, so both getters return it.
      if (_isXmlDefinition)
        setValue(newXmlValue, null, newObject, null, newExceptions, mask);
      else
        setValue(null, newXmlValue, newObject, null, newExceptions, mask);
    }
  }

  /**
   * Sets this SimpleNode to the value specified
   * by a byte[] object encoding.
   */

  public final void setByteValue(byte[] newValue, ExceptionMask mask) throws MomNodeException {
    synchronized(_root) {
      Object  newObject = null;
      ArrayList<MomNodeException> newExceptions = null;
      if (newValue != null) {
        try {
          newObject = getConverter().objectFromBytes(newValue);
        } catch (MomNodeException e) {
          if (!mask.masks(e)) throw e;
          newExceptions = new ArrayList<MomNodeException>();
          newExceptions.add(e);
        }
      }
      setValue(null, null, newObject, newValue, newExceptions, mask);
    }
  }

  /**
   * Sets this SimpleNode directly to an object, adapted through
   * the BOT value adapter of this node.  Exceptions are managed
   * by <b>mask</b>.
   */

  public final void setObjectValue(Object newObject, ExceptionMask mask) throws MomNodeException {
    synchronized(_root) {
      Object  convertedObject = null;
      if (newObject != null) {
        // A non-null object is first adapted to this node's BOT class, so a value of a foreign
        // type may be converted or rejected there.
        convertedObject = getBOTValueAdapter().objectFromObject(newObject);
      }
      
      setValue(null, null, convertedObject, null, null, mask);
    }
  }

  /** 
   * Use only when absolutely certain of the correct BOT class being passed in.
   *
   @see #setObjectValue(Object, ExceptionMask)
   */

  public final void setObjectValue(Object newObject) throws MomNodeException {
    setObjectValue(newObject, ExceptionMask.MaskNothing);
  }

  // implementation
  
  /**
   * Re-derives the string representation from the object value
   * so that it is held in canonical form.
   */
   
  public void convertToCanonicalForm() {
    Object o = getObjectValue();
    // Canonicalizing happens only when a string form is current; a value that is already canonical
    // is not re-set, which keeps setValue from clearing caches and marking the parcel stale.
    if (o != null && (_stringIsCurrent || _xmlStringIsCurrent)) {
      String s = getConverter().stringFromObject(_objectValue);
      // String.valueOf makes two nulls compare equal as "null".
      if (!String.valueOf(s).equals(String.valueOf(_stringValue))) {
        try {
          setStringValue(s, ExceptionMask.MaskEverything);
        } catch (MomNodeException ignored) {
          throw new IllegalStateException("MaskEverything failed");
        }
      }
    }
  }

  void doValidateStructure() {
    doExpand(false, false);
    // Expansion comes before validation so that a lazily held payload counts as content.
    doRetrospectiveValidation();
  }

  // String or XML string representation of the value
  private String _stringValue;

  private byte[] _byteValue;
  private Object _objectValue;
  
  private boolean _stringIsCurrent     = false;
  private boolean _xmlStringIsCurrent  = false;
  private boolean _bytesIsCurrent      = false;
  private boolean _isXmlDefinition     = false;
  private boolean _isExpanded;
  private byte _valueOrigin;
  
  // Value origins
  public static final byte EXPLICIT = 'E';
  public static final byte DEFAULT  = 'D';
  public static final byte FIXED    = 'F';
  
  /**
   * Constraint names used for ConverterConstraintExceptions
   * raised by this node.
   */

  public final static String CVT_FIXED_VALUE = "Fixed Value";
  public final static String CVT_NIL_VALUE = "Nil Value";

  private final static String MSG_NIL_VALUE =
    "Component must be given a value";

}

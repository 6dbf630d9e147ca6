/*
 * Pairs an end-of-line rule with a RegionEncodingBasis for each kind of serializer, and because
 * the constructor is private, the shared constants are the only instances. XML, JSON, both
 * internal forms and TEXT_BOT_XML normalize line ends. The raw forms, BINARY_BOT and TEXT_BOT_RAW
 * preserve them.
 */
package com.zenvavio.transformer.tbeans.testers.dataregion;

public class SerializationProperties {
  public static enum EndOfLineType {NORMALIZED, PRESERVED}

  public final EndOfLineType _eolType;
  public final RegionEncodingBasis _charsetApplicability;

  public static final SerializationProperties XML = new SerializationProperties(EndOfLineType.NORMALIZED, RegionEncodingBasis.TEXT_XML);
  public static final SerializationProperties JSON = new SerializationProperties(EndOfLineType.NORMALIZED, RegionEncodingBasis.TEXT_JSON);
  public static final SerializationProperties RAW_TEXT = new SerializationProperties(EndOfLineType.PRESERVED, RegionEncodingBasis.TEXT_CHARSET_IMPLIED);
  public static final SerializationProperties RAW_BINARY = new SerializationProperties(EndOfLineType.PRESERVED, RegionEncodingBasis.BINARY);
  public static final SerializationProperties RAW_EXPLICITLY_ENCODED = new SerializationProperties(EndOfLineType.PRESERVED, RegionEncodingBasis.TEXT_CHARSET_MESSAGE_CONTENT_FACTORY);
  public static final SerializationProperties SIMPLE_INTERNAL = new SerializationProperties(EndOfLineType.NORMALIZED, RegionEncodingBasis.TEXT_CHARSET_IMPLIED);

  /**
   * These names reuse existing instances, so, for example, BINARY_BOT and RAW_BINARY are the same
   * object and compare equal by identity.
   */
  public static final SerializationProperties COMPLEX_INTERNAL = XML;
  public static final SerializationProperties BINARY_BOT = RAW_BINARY;
  public static final SerializationProperties TEXT_BOT_RAW = RAW_TEXT;
  public static final SerializationProperties TEXT_BOT_XML = SIMPLE_INTERNAL;

  private SerializationProperties(EndOfLineType eolType, RegionEncodingBasis charsetApplicability) {
    _eolType = eolType;
    _charsetApplicability = charsetApplicability;
  }

  public RegionEncodingBasis getRegionEncodingBasis() {
    return _charsetApplicability;
  }
}

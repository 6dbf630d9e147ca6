package com.zenvavio.transformer.tbeans.testers.dataregion;

/**
 * Describes how a Region's data is to be encoded: as binary, as XML or JSON text,
 * as text in an implied charset or a charset from the message content factory,
 * or as composite text.
 */
public enum RegionEncodingBasis {
  BINARY,
  TEXT_XML,
  TEXT_JSON,
  TEXT_CHARSET_IMPLIED,
  TEXT_CHARSET_MESSAGE_CONTENT_FACTORY,
  TEXT_COMPOSITE;

  /**
   * Binary is compatible only with binary; any text basis is compatible with any other text basis.
   *
   * @return true if two things can be serialized/de-serialized using the same rules
   */
  public boolean isCompatibleWith(RegionEncodingBasis other) {
    // Worked example: TEXT_XML with TEXT_JSON gives true, while BINARY with TEXT_XML gives false.
    if (this == BINARY) {
      return other == BINARY;
    } else {
      return other != BINARY;
    }
  }
}

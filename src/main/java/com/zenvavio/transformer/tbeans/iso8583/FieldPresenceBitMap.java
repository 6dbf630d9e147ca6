package com.zenvavio.transformer.tbeans.iso8583;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.converters.AbstractBase16Converter;

import java.nio.charset.CharacterCodingException;

/**
 * Field Presence Bit Map (FPBM) for ISO 8583 Format
 * 
 * The FPBM records the presence/absence status of the fields in an ISO 8583
 * message.
 */
public class FieldPresenceBitMap
{
  /**
   * Three 8-byte segments: primary, secondary and tertiary, 192 bits in all.
   */
  private static final int MAP_SIZE = 24; // FPBM size (bytes)
  private static final int SEGMENT_BYTES = 8;  // Size of each primary, secondary etc. map (bytes)
  private static final int SEGMENT_CHARS = SEGMENT_BYTES*2; // Size of each primary, secondary etc. map (chars)
  /**
   * Bit 1 of a segment (its most significant bit) flags that the next segment follows.
   */
  private static final int FIRST_BIT = 0x80;
  /**
   * Field 1 flags the secondary segment and field 65 the tertiary one, which is why setPresent
   * sets them for fields above 64 and 128.
   */
  private static final int SECONDARY_BITMAP_FIELD = 1;
  private static final int TERTIARY_BITMAP_FIELD = 65;
  public static final int PRIMARY_MAC_FIELD = 64;
  public static final int SECONDARY_MAC_FIELD = 128;
  public static final int TERTIARY_MAC_FIELD = 192;
  public static final int MAX_FIELDS = 3*8*8; // 192
  
  /**
   * Bit n-1 of this array, counted MSB first, holds field n; unloaded segments stay zero.
   */
  private byte [] _map = new byte [MAP_SIZE];
  
  /** Initialise the map from a message content binary stream */
  public void fromRMCAsBinary(ReadableMessageContent rmc) throws ParseException
  {
    // Load the primary bitmap
    int offset = 0;
    // Segments are read in order, each only if the previous one's first bit is set; loading stops
    // at the tertiary.
    byte [] currentMap = loadBinarySegmentToMap(rmc, offset);
    // If the primary says we need a secondary, get that too
    if (firstBitPresent(currentMap))
    {
      // Offset tracks the position in _map, not in the message, which the reader advances by
      // itself.
      offset += SEGMENT_BYTES;
      currentMap = loadBinarySegmentToMap(rmc, offset);
    }
    // Tertiary if we need it
    if (firstBitPresent(currentMap))
      loadBinarySegmentToMap(rmc, offset+SEGMENT_BYTES);
  }
  
  /**
   * Initialise the map from a message content hex-based stream
   * This assumes that the segments are Hex encoded as strings and hence * 2
   */
  public void fromRMCAsHex(ReadableMessageContent rmc) throws ParseException
  {
    // Index for storing each segment within the map
    int mapOffset = 0;
    // Load the primary
    byte [] currentMap = loadHexSegmentToMap(rmc, mapOffset);
    // Secondary if we need it
    if (firstBitPresent(currentMap))
    {
      // Same rule as the binary case: the offset counts bytes in _map even though the stream holds
      // twice as many hex characters.
      mapOffset += SEGMENT_BYTES;
      currentMap = loadHexSegmentToMap(rmc, mapOffset);
    }
    // Tertiary if we need it
    if (firstBitPresent(currentMap))
      loadHexSegmentToMap(rmc, mapOffset+SEGMENT_BYTES);
  }
  
  /**
   * Query the presence of a given ISO field number
   */
  public boolean isPresent(int iso)
  {
    // Example: field 66 becomes index 65, so byte 8, mask 0x40.
    --iso;  // We're zero-based, but "iso" starts from 1
    // Field numbers outside 1..192 report absent instead of indexing past the array.
    if (iso < 0 || iso >= MAX_FIELDS)
      return false;
    int mapSubOffset = iso / 8;
    iso %= 8;
    int bitMask = 0x80 >> iso; // MSB first
    return (_map [mapSubOffset] & bitMask) == bitMask;
  }
  
  /**
   * Query the presence of a MAC field.
   */
  public boolean isMACPresent()
  {
    // The MAC sits in the last field of the last segment in use: 64, 128 or 192.
    if (!isPresent(SECONDARY_BITMAP_FIELD))
      return isPresent(PRIMARY_MAC_FIELD);
    if (!isPresent(TERTIARY_BITMAP_FIELD))
      return isPresent(SECONDARY_MAC_FIELD);
    return isPresent(TERTIARY_MAC_FIELD);
  }
  
  /**
   * Writes the necessary bytes to the given message content sink - binary variety
   */
  public void toWMCAsBinary(WritableMessageContent wmc)
  {
    int offset = 0;
    // Write the data out to the message content
    writeMapToBinarySegment(wmc, offset);
    
    // Writes only as many segments as the continuation bits announce, matching what the readers
    // expect.
    if (isPresent(SECONDARY_BITMAP_FIELD))
    {
      offset += SEGMENT_BYTES;
      writeMapToBinarySegment(wmc, offset);
      if (isPresent(TERTIARY_BITMAP_FIELD))
      {
        offset += SEGMENT_BYTES;
        writeMapToBinarySegment(wmc, offset);
      }
    }
  }
  
  /**
   * Writes the necessary bytes to the given message content sink - hex variety
   */
  public void toWMCAsHex(WritableMessageContent wmc)
  {
    int offset = 0;
    // Write the data out to the message content
    writeMapToHexSegment(wmc, offset);
    
    // Each secondary or tertiary case assumes that the appropriate bits have been set
    if (isPresent(SECONDARY_BITMAP_FIELD))
    {
      offset += SEGMENT_BYTES;
      writeMapToHexSegment(wmc, offset);
      if (isPresent(TERTIARY_BITMAP_FIELD))
      {
        offset += SEGMENT_BYTES;
        writeMapToHexSegment(wmc, offset);
      }
    }
  }
  
  /**
   * Sets the presence of a particular field.
   */
  public void setPresent(int iso)
  {
    // Out-of-range fields are ignored without error.
    if (iso < 1 || iso > MAX_FIELDS)
      return;
    setFieldBit(iso);
    // Turn on secondary and (maybe) tertiary bitmap bits if needed
    if (iso > 64)
    {
      // Keeps the continuation bits consistent so toWMC writes the segment holding this field.
      setFieldBit(SECONDARY_BITMAP_FIELD);
      if (iso > 128)
        setFieldBit(TERTIARY_BITMAP_FIELD);
    }
  }
  
  /**
   * Sets the presence of a MAC field.
   */
  public void setMACPresent()
  {
    // Must run after all other fields are set, or a later higher field would add a segment and
    // move the MAC position.
    if (isPresent(TERTIARY_BITMAP_FIELD))
      setFieldBit(TERTIARY_MAC_FIELD);
    else if (isPresent(SECONDARY_BITMAP_FIELD))
      setFieldBit(SECONDARY_MAC_FIELD);
    else
      setFieldBit(PRIMARY_MAC_FIELD);
  }
  
  private boolean firstBitPresent(byte [] b)
  {
    // A null segment counts as having no continuation.
    if (b == null)
      return false;
    return (b [0] & FIRST_BIT) == FIRST_BIT;
  }
  
  /**
   * Load a given set of binary data into the map.
   */
  private byte [] loadBinarySegmentToMap(ReadableMessageContent rmc, int offset) throws ParseException
  {
    byte [] bitmapData = rmc.readBytes(SEGMENT_BYTES);
    // A short read means the message ended inside the bitmap.
    if (bitmapData.length != SEGMENT_BYTES)
      throw new ParseException("Bitmap data incomplete", null);
    System.arraycopy(bitmapData, 0, _map, offset, SEGMENT_BYTES);
    return bitmapData;
  }
  
  /**
   * Load a given set of hex-based data into the map.
   * @return The primary, secondary or tertiary loaded
   */
  private byte [] loadHexSegmentToMap(ReadableMessageContent rmc, int offset) throws ParseException
  {
    try
    {
      // Get a primary, secondary or tertiary worth
      String hexBitmap = rmc.readString(SEGMENT_CHARS);
      // Checked before decoding so a truncated hex bitmap fails as incomplete rather than as bad
      // characters.
      if (hexBitmap.length() != SEGMENT_CHARS)
        throw new ParseException("Bitmap data incomplete", null);
      byte [] bitmapData = AbstractBase16Converter.decodeBase16(hexBitmap);
      System.arraycopy(bitmapData, 0, _map, offset, SEGMENT_BYTES);
      return bitmapData;
    }
    catch (CharacterCodingException e)
    {
      // Both decoding failures are reported to callers as one parse error.
      throw new ParseException("Unrecognised bitmap data", e);
    }
    catch (BotConstructionException e)
    {
      throw new ParseException("Unrecognised bitmap data", e);
    }
  }
  
  /**
   * Writes a segment of the map to the given message content stream in binary form
   * The position of the map segment to write, is controlled by offset.
   */
  private void writeMapToBinarySegment(WritableMessageContent wmc, int offset)
  {
    byte [] segment = new byte [SEGMENT_BYTES];
    System.arraycopy(_map, offset, segment, 0, SEGMENT_BYTES);
    wmc.append(segment);
  }
  
  /**
   * Writes a segment of the map to the given message content stream in hexadecimal text form
   * The position of the map segment to write, is controlled by offset.
   */
  private void writeMapToHexSegment(WritableMessageContent wmc, int offset)
  {
    byte [] segment = new byte [SEGMENT_BYTES];
    System.arraycopy(_map, offset, segment, 0, SEGMENT_BYTES);
    String output = AbstractBase16Converter.encodeBase16(segment);
    // A shorter encoding would desynchronise the fixed 16-character layout on reading back.
    if (output.length() < SEGMENT_CHARS)
      throw new WriteMessageContentException("Truncated bitmap data found", null);
    wmc.append(output);
  }
  
  /**
   * Sets the bit in the map for a given one-based ISO field
   */
  private void setFieldBit(int iso)
  {
    --iso;  // We're zero-based, but "iso" starts from 1
    int mapSubOffset = iso / 8;
    iso %= 8;
    int bitMask = 0x80 >> iso; // MSB first
    _map [mapSubOffset] |= bitMask;
  }
}

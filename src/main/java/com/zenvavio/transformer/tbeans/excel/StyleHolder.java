package com.zenvavio.transformer.tbeans.excel;

import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.tbeans.propertytypes.EnumPropertyValue;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * This Class holds style characteristics
 * <p>
 * The first few properties here use indexes from the IndexedColors list to determine 
 * the colour
 * <li>BackgroundColor. Sets the background colour of the node.</li>
 * <p>
 * The following properties specify characteristics of the font to be used:
 * <li>FontSize. The height of the font in points.</li>
 * <li>FontColor. Indexed colour from IndexedColors for the colour of the font.</li>
 * <li>BoldFontStyle. (Boolean) Whether the text is boldfaced or not.</li>
 * <li>ItalicFontStyle. (Boolean) Whether the text is italic or not.</li>
 * <li>FontName. The name of the font that is used to draw the text.</li>
 * <li>Underline. (Boolean) Whether the text is underlined or not.</li>
 * <p>
 * This group of properties specify the characteristics of the four borders that surround a cell,
 * specified using the BorderStyle enumeration list. The characteristics of these borders are:
 * <li>TopBorder.</li>
 * <li>LeftBorder</li>
 * <li>BottomBorder</li>
 * <li>RightBorder</li>
 * <li>BorderColor. Specifies the indexed colour of the borders, which are all the same colour.</li>
 * <p>
 * This group of alignment properties give information on the alignment of text in a cell which is 
 * wider or taller than the text:
 * <li>HorizontalAlignment. A HorizontalAlignment enumeration value.</li>
 * <li>VerticalAlignment. A VerticalAlignment enumeration value.</li>
 * <li>WrapText. (Boolean) Whether the text is too long to fit in the
 * cell (or contains new lines) and thus needs to be wrapped into multiple lines.</li>
 * <li>Rotation. The rotation to be applied to the text so that it no longer runs from left to right 
 * but at an angle.</li>
 * <li>Indentation. The indentation to put at the start of the text.</li>
 */
@SuppressWarnings("preview")
public class StyleHolder {

  /**
   * The name of the property FontSize
   */
  public static final String FONT_SIZE = "FontSize";
  
  /**
   * The name of the property FontColor
   */
  public static final String FONT_COLOR = "FontColor";
  
  /**
   * The name of the property BoldFontStyle
   */
  public static final String BOLD_FONT_STYLE = "BoldFontStyle";
  
  /**
   * The name of the property ItalicFontStyle
   */
  public static final String ITALIC_FONT_STYLE = "ItalicFontStyle";
  
  /**
   * The name of the property FontName
   */
  public static final String FONT_NAME = "FontName";
  
  /**
   * The name of the property Underline
   */
  public static final String UNDERLINE_TEXT = "Underline";
  
  /**
   * The name of the property BackgroundColor
   */
  public static final String BACKGROUND_COLOR = "BackgroundColor";
  
  /**
   * The name of the property TopBorder
   */
  public static final String TOP_BORDER = "TopBorder";
  
  /**
   * The name of the property LeftBorder
   */
  public static final String LEFT_BORDER = "LeftBorder";
  
  /**
   * The name of the property BottomBorder
   */
  public static final String BOTTOM_BORDER = "BottomBorder";
  
  /**
   * The name of the property RightBorder
   */
  public static final String RIGHT_BORDER = "RightBorder";
  
  /**
   * The name of the property BorderColor
   */
  public static final String BORDER_COLOR = "BorderColor";

  /**
   * The name of the property HorizontalAlignment
   */
  public static final String HORIZONTAL_ALIGNMENT = "HorizontalAlignment";
  
  /**
   * The name of the property VerticalAlignment
   */
  public static final String VERTICAL_ALIGNMENT = "VerticalAlignment";
  
  /**
   * The name of the property WrapText
   */
  public static final String WRAP_TEXT = "WrapText";
  
  /**
   * The name of the property Rotation
   */
  public static final String ROTATION = "Rotation";
  
  /**
   * The name of the property Indentation
   */
  public static final String INDENTATION = "Indentation";
  
  
  /**
   * A value of -1 (or false or null) means unset, and the workbook or base font value is used
   * instead.
   */
  protected short _fontSize = (short) -1;
  protected short _fontColor = (short) -1;
  protected short _bkgColor = (short) -1;
  protected boolean _boldFontStyle = false;
  protected boolean _italicFont = false;
  protected boolean _underline = false;
  protected String _fontName;
  protected short _topBorder = (short) -1;
  protected short _leftBorder = (short) -1;
  protected short _bottomBorder = (short) -1;
  protected short _rightBorder = (short) -1;
  protected short _borderColor = (short) -1;
  protected short _hAlignment = (short) -1;
  protected short _vAlignment = (short) -1;
  protected boolean _wrapText = false;
  /**
   * Rotation and indentation are ints but share the same -1 unset marker as the short fields.
   */
  protected int _rotation = (short) -1;
  protected int _indent = (short) -1;
  
  /**
   * Sets the style from the properties.
   * @param configuration the TBeanConfiguration containing properties & references to be set
   * @return true if any of the properties has been set
   */
  public boolean setStyleFromProperties(TBeanConfiguration configuration) {
    return setStyleFromProperties("", configuration);
  }
  
  
  /**
   * Sets the style from the properties whose names start with the given prefix.
   * @param prefix the String to put in front of property names as part of the name of the Field that the property belongs to.
   * @param configuration the TBeanConfiguration containing properties & references to be set
   * @return true if any of the properties has been set
   */
  @SuppressWarnings("preview")
  public boolean setStyleFromProperties(String prefix, TBeanConfiguration configuration) {
    // Each property is read again on every call. Values are overwritten, never merged, so a holder
    // reused with a different prefix keeps nothing from the earlier call.
    boolean rtn = false;
    _fontColor = setColourProperty(configuration, prefix + FONT_COLOR);
    if (_fontColor != (short) -1) rtn = true;
    _bkgColor = setColourProperty(configuration, prefix + BACKGROUND_COLOR);
    if (_bkgColor != (short) -1) rtn = true;
    _fontSize = ExcelParser.setShortProperty(configuration, prefix + FONT_SIZE);
    if (_fontSize != (short) -1) rtn = true;
    _boldFontStyle = ExcelParser.setBooleanProperty(configuration, prefix + BOLD_FONT_STYLE);
    if (_boldFontStyle) rtn = true;
    _italicFont = ExcelParser.setBooleanProperty(configuration, prefix +  ITALIC_FONT_STYLE);
    if (_italicFont) rtn = true;
    _underline = ExcelParser.setBooleanProperty(configuration, prefix + UNDERLINE_TEXT);
    if (_underline) rtn = true;
    _fontName = (String) configuration.getPropertyValue(prefix + FONT_NAME);
    if (_fontName != null) rtn = true;
    _topBorder = setBorderStyleProperty(configuration, prefix + TOP_BORDER);
    if (_topBorder != (short) -1) rtn = true;
    _leftBorder = setBorderStyleProperty(configuration, prefix + LEFT_BORDER);
    if (_leftBorder != (short) -1) rtn = true;
    _bottomBorder = setBorderStyleProperty(configuration, prefix + BOTTOM_BORDER);
    if (_bottomBorder != (short) -1) rtn = true;
    _rightBorder = setBorderStyleProperty(configuration, prefix + RIGHT_BORDER);
    if (_rightBorder != (short) -1) rtn = true;
    _borderColor = setColourProperty(configuration, prefix + BORDER_COLOR);
    if (_borderColor != (short) -1) rtn = true;
    else { 
      // When no BorderColor is given, the default of black is stored but rtn is left unchanged, so
      // a border colour alone never reports that a style was set.
      _borderColor = IndexedColors.BLACK.getIndex(); // default border colour
    }
    // Alignment properties
    EnumPropertyValue hAlignProp = (EnumPropertyValue) configuration.getPropertyValue(prefix + HORIZONTAL_ALIGNMENT);
    if (hAlignProp != null) {
      HorizontalAlignment al = (HorizontalAlignment) (Object) hAlignProp.getEnumValue();
      if (al != null) {
        // The alignment is stored as the enum ordinal and turned back into an enum in
        // adjustCellStyle with forInt. The two stay in step only while the ordinal equals the POI
        // code.
        _hAlignment = (short) al.ordinal();
        rtn = true;
      }
    }
    EnumPropertyValue vAlignProp = (EnumPropertyValue) configuration.getPropertyValue(prefix + VERTICAL_ALIGNMENT);
    if (vAlignProp != null) {
      VerticalAlignment al = (VerticalAlignment) (Object) vAlignProp.getEnumValue();
      if (al != null) {
        _vAlignment = (short) al.ordinal();
        rtn = true;
      }
    }
    Boolean wrapValue = (Boolean) configuration.getPropertyValue(prefix + WRAP_TEXT);
    // A missing WrapText property counts as false.
    _wrapText = (wrapValue == null) ? false : wrapValue.booleanValue();
    if (_wrapText) rtn = true;
    _rotation = ExcelParser.setIntegerProperty(configuration, prefix + ROTATION);
    if (_rotation != -1) rtn = true;
    _indent = ExcelParser.setIntegerProperty(configuration, prefix + INDENTATION);
    if (_indent != -1) rtn = true;
    return rtn;
  }
  
  
  

  /**
   * Finds an existing font specified by its characteristics, or creates a new one if no match exists
   * @param workbook the Workbook to find the font in
   * @param base the CellStyle whose font acts as the basis for the search. 
   * @return the matching or newly created Font
   */
  @SuppressWarnings("preview")
  public Font getOrCreateFont(Workbook workbook, CellStyle base) {
    // Unset values (-1 or null) fall back to the base style's font, so the result inherits from
    // the cell's current style.
    Font baseFont = workbook.getFontAt(base.getFontIndex());
    boolean bold = isBoldFont();
    short color = getFontColor();
    if (color == (short) -1) {
      color = baseFont.getColor();
    }
    // Points are converted to twentieths of a point, so FontSize 12 gives a height of 240. An
    // unset size of -1 becomes -20, which is why the next check compares against -20 rather than
    // -1.
    short height = (short)(getFontSize() * 20);
    if (height == (short) -20) {
      height = baseFont.getFontHeight();
    }
    String fontName = getFontName();
    if (fontName == null) {
      fontName = baseFont.getFontName();
    }
    final boolean italic = isItalicFont(); 
    // The lookup key must match what adjustFont applies to a new font (bold, colour, height, name,
    // italic, underline), or a later call would never find the font and would create another one.
    Font f = workbook.findFont(bold, color, height, fontName, italic, false, Font.SS_NONE, isUnderline() ? Font.U_SINGLE : Font.U_NONE);
    if (f == null) {
      f = workbook.createFont();
      // A newly created font starts with default attributes. Every attribute is therefore copied
      // here, either from this style or from the base font, so it matches the search key above.
      adjustFont(f, baseFont);
    }
    return f;
  }

  
  /**
   * Adjusts the font to match the features set by this style
   * @param f the font to be adjusted
   * @param baseFont the font which acts as the base of the adjuster
   */
  public void adjustFont(Font f, Font baseFont) {
    if (getFontName() != null) {
      f.setFontName(getFontName());
    } else {
      f.setFontName(baseFont.getFontName());
    }
    if (getFontColor() != (short) -1) {
      f.setColor(getFontColor());
    } else {
      f.setColor(baseFont.getColor());
    }
    if (getFontSize() != -1) {
      // The stored size is in points, while the base height is already in twentieths, hence the
      // two different setters.
      f.setFontHeightInPoints(getFontSize());
    } else {
      f.setFontHeight(baseFont.getFontHeight());
    }
    f.setBold(isBoldFont());
    f.setItalic(isItalicFont());
    if (isUnderline()) {
      f.setUnderline(Font.U_SINGLE);
    } else {
      f.setUnderline(Font.U_NONE);
    }
  }



  /**
   * Adds any requested style attributes to the cell
   * @param cs the CellStyle to be adjusted
   */
  public void adjustCellStyle(CellStyle cs) {
    // Each border colour is set only for sides that have a border style, so sides left unset keep
    // their existing style and colour.
    if (getTopBorder() != (short) -1) {
      cs.setTopBorderColor(getBorderColor());
      cs.setBorderTop(BorderStyle.valueOf(getTopBorder()));
    }
    if (getLeftBorder() != (short) -1) {
      cs.setLeftBorderColor(getBorderColor());
      cs.setBorderLeft(BorderStyle.valueOf(getLeftBorder()));
    }
    if (getBottomBorder() != (short) -1) {
      cs.setBottomBorderColor(getBorderColor());
      cs.setBorderBottom(BorderStyle.valueOf(getBottomBorder()));
    }
    if (getRightBorder() != (short) -1) {
      cs.setRightBorderColor(getBorderColor());
      cs.setBorderRight(BorderStyle.valueOf(getRightBorder()));
    }
    if (getBkgColor() != (short) -1) {
      // A solid fill is needed, or the foreground colour would not show as a background.
      cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
      cs.setFillForegroundColor(getBkgColor());
    }
    if (getHorizontalAlignment() != -1) {
      cs.setAlignment(HorizontalAlignment.forInt(getHorizontalAlignment()));
    }
    if (getVerticalAlignment() != -1) {
      cs.setVerticalAlignment(VerticalAlignment.forInt(getVerticalAlignment()));    
    }
    // Always applied, so a holder without WrapText clears any wrapping already present on the cell
    // style.
    cs.setWrapText(isWrapText());
    if (getRotation() != -1) {
      cs.setRotation((short) getRotation());
    }
    if (getIndent() != -1) {
      cs.setIndention((short) getIndent());
    }    
  }

  
  /**
   * @return the _fontSize
   */
  public short getFontSize() {
    return _fontSize;
  }

  /**
   * @return the _fontColor
   */
  public short getFontColor() {
    return _fontColor;
  }

  /**
   * @return the _bkgColor
   */
  public short getBkgColor() {
    return _bkgColor;
  }

  /**
   * @return the _boldFontStyle
   */
  public boolean isBoldFont() {
    return _boldFontStyle;
  }

  /**
   * @return the _italicFont
   */
  public boolean isItalicFont() {
    return _italicFont;
  }

  /**
   * @return the _underline
   */
  public boolean isUnderline() {
    return _underline;
  }

  /**
   * @return the _fontName
   */
  public String getFontName() {
    return _fontName;
  }

  /**
   * @return the _topBorder
   */
  public short getTopBorder() {
    return _topBorder;
  }

  /**
   * @return the _leftBorder
   */
  public short getLeftBorder() {
    return _leftBorder;
  }

  /**
   * @return the _bottomBorder
   */
  public short getBottomBorder() {
    return _bottomBorder;
  }

  /**
   * @return the _rightBorder
   */
  public short getRightBorder() {
    return _rightBorder;
  }

  /**
   * @return the _borderColor
   */
  public short getBorderColor() {
    return _borderColor;
  }

  /**
   * @return the _hAlignment
   */
  public short getHorizontalAlignment() {
    return _hAlignment;
  }

  /**
   * @return the _vAlignment
   */
  public short getVerticalAlignment() {
    return _vAlignment;
  }

  /**
   * @return the _wrapText
   */
  public boolean isWrapText() {
    return _wrapText;
  }

  /**
   * @return the _rotation
   */
  public int getRotation() {
    return _rotation;
  }

  /**
   * @return the _indent
   */
  public int getIndent() {
    return _indent;
  }

  
  /**
   * Returns the colour's index, or -1 when the property is absent or holds no enum value. -1 is
   * the unset marker used by every field here.
   */
  protected short setColourProperty(TBeanConfiguration configuration, String name) {
    EnumPropertyValue colourProp = (EnumPropertyValue) configuration.getPropertyValue(name);
    if (colourProp != null) {
      IndexedColors color = (IndexedColors) colourProp.getEnumValue();
      if (color != null) {
        return color.getIndex();
      }
    }
    return -1;
  }

  
  /**
   * Returns -1 when the property is absent or empty, and the ordinal otherwise.
   */
  protected short setBorderStyleProperty(TBeanConfiguration configuration, String name) {
    EnumPropertyValue borderProp = (EnumPropertyValue) configuration.getPropertyValue(name);
    if (borderProp != null) {
      BorderStyle bs = (BorderStyle) (Object) borderProp.getEnumValue();
      if (bs != null) {
        // The border style is stored as its ordinal, and adjustCellStyle turns it back with
        // BorderStyle.valueOf(short). That round trip relies on the ordinal matching the POI code.
        return (short) bs.ordinal();
      }
    }
    return -1;
  }
  
}

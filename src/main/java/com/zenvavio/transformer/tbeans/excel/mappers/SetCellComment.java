package com.zenvavio.transformer.tbeans.excel.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;
import com.zenvavio.transformer.tbeans.excel.CommentStore;
import com.zenvavio.transformer.tbeans.propertytypes.EnumPropertyValue;
import com.zenvavio.util.StringUtils;

import java.util.Map;

import org.apache.poi.ss.usermodel.IndexedColors;

/**
 * Function to set a comment against an Excel cell.
 * 
 * The first input is the comment author (may be blank) and the second input is the comment text.
 * If an author is given, the text is prefixed with the author followed by a colon and a line break.
 * 
 */
public class SetCellComment extends AER_Aware_ActionFunction
{
  /**
   * -1 marks "not set"; any configured value replaces it.
   */
  private short _fontColor = -1;      // use default color
  private int _fontSize = -1;                 // use default font size
  private boolean _boldFontStyle;          // default font style is normal
  private boolean _italicFont;        // default font style is normal
  private String _fontName;           // use the default font
  
  /* (non-Javadoc)
   * @see com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction#setProperties(com.zenvavio.transformer.configfiles.ConfigObject, java.util.Map, com.zenvavio.transformer.dad.TBeanConfiguration)
   */
  @SuppressWarnings("nls")
  @Override
  public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
  {
    // Only properties that are present change the defaults, so an unset property keeps the
    // default.
    EnumPropertyValue c = (EnumPropertyValue)configuration.getPropertyValue("FontColor");
    if (c != null)
    {
      IndexedColors color = (IndexedColors)c.getEnumValue();
      if (color != null)
        _fontColor = color.getIndex();
    }
    Integer fontSize = (Integer)configuration.getPropertyValue("FontSize");
    if (fontSize != null)
      _fontSize = fontSize.shortValue();
    Boolean bold = (Boolean)configuration.getPropertyValue("BoldFontStyle");
    if (bold != null)
      _boldFontStyle = bold.booleanValue();
    Boolean italic = (Boolean)configuration.getPropertyValue("ItalicFontStyle");
    if (italic != null)
      _italicFont = italic.booleanValue();
    // Assigned without a null check, so an unset FontName leaves null, meaning the default font.
    _fontName = (String)configuration.getPropertyValue("FontName");
  }

  /* (non-Javadoc)
   * @see com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction#getValidObject(com.zenvavio.transformer.dad.NodeSpec, com.zenvavio.transformer.dad.ActionRuntime)
   */
  @Override
  protected Object getValidObject(NodeSpec mns, ActionRuntime runtime) throws ActionException, StructureException, ParseException, SkipAction
  {
    return runtime.getStringFromNodeSpec(mns);
  }
  
  @Override
  protected final Object[] makeInputArray(int inputCount) {
    // A String array is used so that doWork can cast the inputs to String[]; this relies on
    // getValidObject returning strings.
    return new String[inputCount];
  }
  
  /* (non-Javadoc)
   * @see com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction#doWorkAffectsDestination()
   */
  @Override
  protected boolean doWorkAffectsDestination()
  {
    return false;
  }

  /* (non-Javadoc)
   * @see com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction#doWork(java.lang.Object, java.lang.Object, com.zenvavio.transformer.dad.ActionRuntime)
   */
  @Override
  protected Object doWork(Object input, Object destination, ActionRuntime runtime) throws MomNodeException, SkipAction, ActionException
  {
    String[] inputs = (String[])input;
    // Expects at least two inputs, author then text; with fewer, an ArrayIndexOutOfBoundsException
    // is thrown.
    String author = inputs[0];
    String text = inputs[1];
    SimpleNode sn = (SimpleNode)destination;
    CommentStore cs = new CommentStore();
    // A blank author is neither stored nor prefixed, for example author "Ann" with text "Check"
    // gives "Ann:\r\nCheck".
    if (!StringUtils.isBlank(author))
    {
      cs.setAuthor(author);
      cs.setText(author + ":\r\n" + text); //$NON-NLS-1$
    }
    else
    {
      cs.setText(text);
    }
    cs.setBoldFont(_boldFontStyle);
    cs.setFontColor(_fontColor);
    cs.setFontName(_fontName);
    cs.setFontSize(_fontSize);
    cs.setItalicFont(_italicFont);
    // A fresh CommentStore replaces any comment already stored on the node under this key.
    sn.setUserdata(getUserdataKey(), cs);
    return null;
  }

  /**
   * Subclasses return a different key so that header comments are stored separately from cell
   * comments.
   */
  protected String getUserdataKey()
  {
    return "ExcelCommentKey";
  }
  
  /* (non-Javadoc)
   * @see com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction#updateDestination(java.lang.Object, java.lang.Object, java.lang.Object, com.zenvavio.transformer.dad.ActionRuntime)
   */
  @Override
  protected void updateDestination(Object input, Object destination, Object output,
      ActionRuntime runtime) throws MomNodeException
  {
    return;
  }
}

/*
 * Takes the definition name from one numbered field of a delimited message. Fields are parsed one
 * after another with a CsvParser built from the same properties, and the value of the last field
 * parsed becomes the name. Configuration requires a field number of at least 1 and a one-character
 * separator. setProperties must run first, since it creates the parser. A parse failure part-way
 * through is reported as an unrecognized message naming the field sought.
 */
package com.zenvavio.transformer.tbeans.messagetypeidentifiers;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.configfilegroups.BusinessObjectTypes;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.tbeans.parsers.CsvParser;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

/** 
 * The CSVMessageFinder class obtains the Message Definition Name through the
 * configured field index. It then takes the field contents as the Message Definition.
 */
public class CSVMessageFinder extends DefaultMessageTypeIdentifier
{
   // Property Names
   private static final String   NAME_FIELD_NUMBER    = "FieldNumber";
   
   private static final String   NAME_SEPARATOR       = "Separator";
   
   /**
    * One-based index of the field holding the type.
    */
   private int                   _fieldNumber;
   private CsvParser             _parser;
   
   public void validateConfiguration (ConfigObject owner, TBeanConfiguration configuration)
   {
      Integer fieldNumber = (Integer) configuration.getPropertyValue(NAME_FIELD_NUMBER);
      if (fieldNumber == null)
         configuration.setPropertyUnusable(NAME_FIELD_NUMBER, "not defined");
      else
         if (fieldNumber.intValue() < 1)
            configuration.setPropertyUnusable(NAME_FIELD_NUMBER, " must be greater then zero");
      
      String separatorStr = (String) configuration.getPropertyValue(NAME_SEPARATOR);
      if (separatorStr == null)
         configuration.setPropertyUnusable(NAME_SEPARATOR, "not defined");
      else
         if (separatorStr.length() != 1)
            configuration.setPropertyUnusable(NAME_SEPARATOR, " must be one character long");
   }
   
   public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
   {
      super.setProperties(owner, properties, configuration);
      
      _fieldNumber = ((Integer) properties.get(NAME_FIELD_NUMBER)).intValue();
      _parser = new CsvParser();
      _parser.setProperties(owner, properties, configuration);
   }

   protected final ConfigFile doGetMessage (MessageDefinitionGroup owner, ReadableMessageContent content) throws UnrecognizedMessageException
   {
      // Counts the fields parsed so far and is reported in the error if parsing stops early.
      int fldNum = 0;
      // A scratch node of the project's String business object type receives each parsed field,
      // and the same node is reused for every field.
      BusinessObjectTypes types = BusinessObjectTypes.getBusinessObjectTypes(owner.getProject());
      BusinessObjectType stringBOT = types.getBOTForName("String");
      DadNode dn = stringBOT.getSimpleDadNode();
      SimpleNode sn = (SimpleNode) MomNode.makeMom(dn);
      String msgType = null;
      try
      {
         // Example: FieldNumber 3 on A,B,C runs three times and leaves msgType as C, because
         // earlier values are overwritten.
         while (fldNum < _fieldNumber)
         {
            int start = content.getPosition();
            short res = _parser.parseField(sn, content);
            fldNum++;
            if (res == Parser.PRESENT)
            {
               msgType = sn.getStringValue();
               // When the node holds no string value, the raw characters from the field start to
               // the payload end are used instead.
               if (msgType == null)
               {
                  int payloadEnd = sn.getPayloadEnd();
                  msgType = content.peekString(start, payloadEnd);
               }
            }
            else
               msgType = null;
            int parcelEnd = sn.getParcelEnd();
            // Moving to the parcel end puts the content at the start of the next field for the
            // following iteration.
            content.setPosition(parcelEnd);
         }
      }
      catch (CharacterCodingException e)
      {
         throw new UnrecognizedMessageException(e.getMessage());
      }
      catch (MomNodeException me)
      {
         throw new UnrecognizedMessageException("Cannot find field " + _fieldNumber + ". Last field is " + fldNum);
      }
      return getMessageDef(owner, msgType);
   }
}

package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.util.XMLSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.xml.sax.helpers.AttributesImpl;

/**
 * This class handles the instance type of the complex list type. This serves to
 * provide a complex list property. 
 */
public class ListPropertyValue implements ConfigDecodable
{
   public static final String ENUMERATION_ELEMENT = "Enumeration";
   
   
   // The list of properties making up this list.
   private List<Object> propertyList;

   /**
    * Shared by every instance, so it must never be modified.
    */
   public static final AttributesImpl EMPTY_ATTRS = new AttributesImpl();

   /**
    * Construct a complex property value for the list.
    */
   public ListPropertyValue()
   {
      propertyList = new ArrayList<Object>();
   }


   /**
    * The list decodes its own Enumeration children, so it returns itself; any other element
    * returns null.
    */
   public ConfigDecodable getHandler(String qName)
   {
      if (ENUMERATION_ELEMENT.equals(qName))
      {
         return this;
      }
      return null;
   }


   /**
    * Get the list of objects making up this changeable list.
    * @return the list of objects making up this changeable list.
    */
   public List<Object> getList()
   {
      return propertyList;
   }


   /**
    * Get the list of objects making up this changeable list represented as a
    * corresponding list of strings from the toString() method of each object in
    * the list.
    * @return the list of objects making up this changeable list.
    */
   public List<String> getListOfStrings()
   {
      List<String> values = new ArrayList<String>(propertyList.size());
      for (Object o : propertyList)
      {
         // A null entry throws NullPointerException here, although encodeAsXML skips nulls.
         values.add(o.toString());
      }
      return values;
   }


   /**
    * Set a list as the list for this changeable list. 
    * @param list the list of objects to make this Changeable list.
    */
   public void setList(List<Object> list)
   {
      // Keeps the caller's list itself, so later changes made through either side affect both.
      propertyList = list;
   }


   /**
    * Set values into the list of values for this ListPropertyValue
    */
   public void setListValues(Collection<? > values)
   {
      // Clears first, so a null collection leaves the list empty.
      propertyList.clear();
      if (values != null)
      {
         propertyList.addAll(values);
      }
   }


   /**
    * Add a list of values to the set.
    * @param objects
    */
   public void addValuesToList(Object... objects)
   {
      if (objects != null)
         propertyList.addAll(Arrays.asList(objects));
   }
   

   public void beginConstruction(ConfigDecodableDecoder decoder,
         ConfigDecodable parent) throws ConfigFileStructureException
   {
      // A new list
      propertyList = new ArrayList<Object>();      
   }

   public void endConstruction(ConfigDecodableDecoder decoder, 
         ConfigDecodable parent) throws ConfigFileStructureException
   {
      // Nothing to do
   }


   public void setObjectValue(String qName, Object value)
   {
      throw new UnsupportedOperationException(
            "ListPropertyValue cannot contain nested complex elements");
   }


   public void setStringValue(String qName, String value)
   {
      if (!ENUMERATION_ELEMENT.equals(qName))
      {
         throw new IllegalStateException("Enumeration element not found");
      }
      propertyList.add(value);         
   }


   public void encodeAsXML(String elementName, XMLSerializer serializer)
         throws Exception
   {
      serializer.startElement(null, null, elementName, EMPTY_ATTRS);

      for (Object o : propertyList)
      {
         // Null entries are dropped, so a decoded list can be shorter than the one encoded.
         if (o != null)
         {
            String s = o.toString();
            serializer.startElement(null, null, ENUMERATION_ELEMENT, 
                  EMPTY_ATTRS);
            serializer.characters(s.toCharArray(), 0, s.length());
            serializer.endElement(null, null, ENUMERATION_ELEMENT);
         }
      }
      serializer.endElement(null, null, elementName);
   }
   
   
   /**
    * Compares entries by toString in order, so Integer 1 equals String "1".
    */
   public boolean equals(Object o)
   {
      if (o instanceof ListPropertyValue)
      {
         ListPropertyValue other = (ListPropertyValue)o;
         int count = propertyList.size();
         if (count == other.propertyList.size())
         {
            for (int i = 0; i < count; i++)
            {
               Object entry = propertyList.get(i);
               Object otherEntry = other.propertyList.get(i);
               if (entry == null || otherEntry == null)
               {
                  if (otherEntry != null || entry != null)
                  {
                     return false;
                  }
               }
               else
               {
                  if (!entry.toString().equals(otherEntry.toString()))
                  {
                     return false;
                  }
               }
            }
            return true;
         }
      }
      return false;
   }
   
   public int hashCode()
   {
      // Hashing only the first entry stays consistent with equals only when that entry's hashCode
      // agrees with its toString; for example Integer 1 and "1" are equal lists but hash
      // differently.
      if (propertyList.isEmpty())
      {
         return 0;
      }
      Object firstEntry = propertyList.get(0);
      if (firstEntry == null)
      {
         return 0;
      }
      // TODO: this is not a fantastic hashCode implementation, but it will 
      // have to do given the need to implement one to allow the implementation
      // of equals to be consistent
      return firstEntry.hashCode();
   }

   public String toString()
   {
      if (propertyList.isEmpty())
      {
         return "Empty List";
      }
      // Shows at most three entries; a list of [a,b,c,d] gives "List (a,b,c,...)".
      final int maxSize = 3;
      int size = Math.min(propertyList.size(), maxSize);
      StringBuilder sb = new StringBuilder("List (");
      for (int i = 0; i < size; i++)
      {
         sb.append(propertyList.get(i));
         if (i < size - 1)
         {
            sb.append(",");
         }
      }
      if (propertyList.size() > maxSize)
      {
         sb.append(",...");
      }
      sb.append(")");
      return sb.toString();
   }
}

package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.util.XMLSerializer;

/**
 * <P>
 * This interface has to be implemented by classes which implement user defined data objects 
 * and which must be initialised from XML. 
 * </P>
 *
 */

public interface ConfigDecodable {


	/**
	 * <P>
	 * This method must return an object capable of handling the specified element 
	 * and any of its sub-elements. Normally, this will be <CODE>this</CODE>, but the 
	 * client may specify a list of other objects to delegate the decoding work.
	 * </P>
	 *
	 * @param qName the QName of the element as encountered in the XML document.
	 * @throws Exception  for any kind of error 
	 * @return  a reference to the appropriate ConfigDecodable object to 
	 * handle the current (child) element. This return value becomes the ConfigDecodable
	 * object for the duration of the element. If no delegation has been configured, 
	 * this method simply returns <CODE>this</CODE>.
	 */
	ConfigDecodable  getHandler (String  qName)	throws Exception ;



	/**
	 * <P>
	 * Called just before parsing of this object starts
	 * </P>
	 *
	 * @param decoder  - the ConfigDecodableDecoder that is decoding this object
	 * @param parent   - the parent object of this object
	 * @throws ConfigFileStructureException  if the object cannot be initialised
	 */
	void beginConstruction (ConfigDecodableDecoder decoder, ConfigDecodable parent) 
		throws ConfigFileStructureException;


	
	/**
	 * <P>
	 * Called when this object is encountered as a sub-element of another
	 * object and parsing of the sub-element is complete.
	 * </P>
	 *
	 * @param decoder  - the ConfigDecodableDecoder that is decoding this object
	 * @param parent   - the parent object of this object
	 *        
	 * @throws ConfigFileStructureException  if the object cannot be initialised
	 */
	void endConstruction (ConfigDecodableDecoder decoder, ConfigDecodable parent) 
		throws ConfigFileStructureException;




	/**
	 * <P>
	 * This method is called by ConfigDecodableDecoder when parsing 
	 * a parent element and a sub-element of that parent has just been 
	 * constructed and has to be connected as an attribute of the parent
	 * object. Note that the sub-element object may have been 
	 * constructed using a different ConfigDecodable class.
	 * </P>
	 *
	 * @param name  the attribute name.
	 *
	 * @param value  the constructed sub-element object
	 *
	 * @throws Exception in many situations - the method should throw an exception
	 * if the field is not recognised or if the value is not legal.
	 */
	void setObjectValue (String name, Object value) throws Exception;


	/**
	 * <P>
	 * This method is called by ConfigDecodableDecoder when a data node
	 * has been seen within the current element, or for each attribute of an element.
	 * Note that several consecutive data nodes may be concatenated before a call is made here.
	 * </P>
	 *
	 *  @param name  the attribute name.
	 *
	 * @param value  the character data that has been included between the
	 * element tags. Weird XML escape sequences will be de-escaped before
	 * this method is called.
	 *
	 * @throws Exception in many situations - the method should throw an exception
	 * if the field is not recognised or if the value is not legal.
	 */
	void setStringValue (String name, String value) throws Exception;


	/**
	 * <P>
	 * This method encodes this object into XML and writes it to the 
	 * <CODE>XMLSerializer</CODE> object.
	 * </P>
	 *
	 * @param elementName  - the QName of the element which is to encompass this object
	 * @param serializer  - the serializer to write to
	 * @throws Exception  for any kind of error 
	 */
	void encodeAsXML (String elementName, XMLSerializer serializer) throws Exception;


}

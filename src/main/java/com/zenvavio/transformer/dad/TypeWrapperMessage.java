/*
 * Holds a single configuration field: a reference to a named component type, read from and written
 * to XML as one attribute. Both setters end in the reference-based one, which finishes the old
 * reference, stores the new one, updates the reference state and fires a change notification. The
 * field descriptors are built inside a nested holder class and are used by endConstructionImpl
 * after the superclass has finished its own step. getFieldValuesOfTypeSmartReference adds this
 * reference to those collected by the superclass.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentTypeReference;

/**
 * Represents the usage of named complex type components to define
 * an input or output message.
 */
public class TypeWrapperMessage
	extends com.zenvavio.transformer.configfiles.ConfigObject
{
	public NamedComponentTypeReference getTypeReference()
	{
		return _typeReference;
	}


	public void setTypeReference( NamedComponentTypeReference aValue, ConfigUpdater originator )
	{
		// The new reference must already name this object as its container; null clears the field.
		assert( aValue == null  ||  aValue.getContainingObject() == this );
		NamedComponentTypeReference existing = getTypeReference();
		// The previous reference is finished before it is replaced, yet it is still passed as the
		// old value in the notification below.
		if ( existing != null )
			existing.finished();
		_typeReference = aValue;
		setReferenceState( aValue );
		fireChangedNotification
			( "typeReference", -1, existing, aValue, originator );
	}


	public void setTypeReference( String aName, ConfigUpdater originator )
	{
		NamedComponentTypeReference ref = null;
		// A null name gives a null reference, so the field is cleared through the other setter,
		// which still fires a notification.
		if ( aName != null )
			ref = new NamedComponentTypeReference( this, aName );
		setTypeReference( ref, originator );
	}


	/**
	 * Implements superclass hook method, Variables are initialized as appropriate.
	 */
	public void init()
	{
		// Starts with no type reference until decoding or a setter supplies one.
		_typeReference = null;
	}


	/**
	 * Implements superclass hook method.
	 */
	protected void endConstructionImpl( ConfigDecodableDecoder decoder, ConfigDecodable parent )
		throws com.zenvavio.transformer.configfiles.ConfigFileStructureException
	{
		// The superclass step runs first, and then construction finishes for the descriptors that
		// this class declares locally.
		super.endConstructionImpl( decoder, parent );
		ConfigObject.endConstruction
			(
			 TypeWrapperMessageDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
			 TypeWrapperMessageDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this
			);
	}


	////////////////////////////////////////////////////////////////
	// Static fields and methods

	private static class TypeWrapperMessageDescriptorsHolder
	{
		/**
		 * Built when the holder class is first initialized, which happens the first time a
		 * descriptor accessor runs rather than when TypeWrapperMessage is loaded.
		 */
		private static final com.zenvavio.transformer.configfiles.DescriptorsContainer DESCRIPTORS_CONTAINER =
			new com.zenvavio.transformer.configfiles.DescriptorsContainer
				( TypeWrapperMessage.class, null, makeTypeWrapperMessageDescriptors(), null );
	}


	private static java.util.Collection<com.zenvavio.transformer.configfiles.XMLFieldDescriptor> makeTypeWrapperMessageDescriptors()
	{
		java.util.List<com.zenvavio.transformer.configfiles.XMLFieldDescriptor> l =
			new java.util.ArrayList<com.zenvavio.transformer.configfiles.XMLFieldDescriptor>();
		l.add( new com.zenvavio.transformer.configfiles.XMLFieldDescriptor( "typeReference", "tmd:NamedComponentTypeReference", com.zenvavio.transformer.configfiles.XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1 ));
		return l;
	}


	protected static com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors getTypeWrapperMessageDescriptors()
	{
		return TypeWrapperMessageDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}


	protected com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors getDescriptors()
	{
		return getTypeWrapperMessageDescriptors();
	}
	////////////////////////////////////////////////////////////////


	//---------------------------------------------------------
	// Methods implementing SmartReference support
	//---------------------------------------------------------

	protected com.zenvavio.transformer.configfiles.SmartReference[] getFieldValuesOfTypeSmartReference()
	{
		// References from the superclass come first, followed by this object's type reference if
		// it is set.
		Object list = super.getFieldValuesOfTypeSmartReference();
		if ( _typeReference != null )
			list = com.zenvavio.transformer.util.LazyList.add( list, _typeReference );
		int size = com.zenvavio.transformer.util.LazyList.size( list );
		// With no references, the shared empty array is returned and no new array is allocated.
		if ( size == 0 )
			return com.zenvavio.transformer.configfiles.ConfigObject.EMPTY_SMARTREF_ARRAY;
		// A list that is already a SmartReference array is returned as it is; otherwise its
		// elements are copied into a new array of exactly size entries.
		if ( list instanceof com.zenvavio.transformer.configfiles.SmartReference[] )
			return (com.zenvavio.transformer.configfiles.SmartReference[])list;
		// For example, with no inherited references and a type reference set, size is 1, and the
		// array holds just that reference.
		com.zenvavio.transformer.configfiles.SmartReference[] a = new com.zenvavio.transformer.configfiles.SmartReference[ size ];
		for ( int i = 0; i < size; i++ )
			a[ i ] = (com.zenvavio.transformer.configfiles.SmartReference)com.zenvavio.transformer.util.LazyList.get( list, i );
		return a;
	}


	////////////////////////////////////////////////////////////////
	// Instance fields
	// Use only the java types that the schema maps to - i.e., use Integer instead of int
	//
	private com.zenvavio.transformer.dad.smartreferences.NamedComponentTypeReference
		_typeReference;
	////////////////////////////////////////////////////////////////
}

package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One ORDER BY entry: an owned column spec plus a sort direction.
 */
public class SqlOrderByColumn extends ConfigObject {

	private SqlColumnSpec _columnSpec;
	private boolean _descending;

	public SqlColumnSpec getColumnSpec() {
		return _columnSpec;
	}
	public void setColumnSpec(SqlColumnSpec aValue,ConfigUpdater originator) {
		SqlColumnSpec existing;
		existing = getColumnSpec();
		// The previous column spec is finished before the new one is adopted as the child named
		// "ColumnSpec".
		if (existing != null) existing.finished();
		_columnSpec = aValue;
		if ( aValue != null ) {
			aValue.setContainingObject(this,"ColumnSpec");
			setChildState(aValue);
		}
		fireChangedNotification("ColumnSpec",-1,existing,aValue,originator);
	}

	public boolean getDescending() {
		return _descending;
	}
	public void setDescending(boolean aValue,ConfigUpdater originator) {
		boolean existing;
		existing = getDescending();
		_descending = aValue;
		// The booleans are boxed because change notifications carry objects.
		fireChangedNotification("Descending",-1,Boolean.valueOf(existing),Boolean.valueOf(aValue),originator);
	}

	public void init() {
		// Initialise the simple types - this also ensure that the next usage will use the default.
		_columnSpec = null;
		// Defaults to ascending order.
		_descending = false;
	}

	/**
	 * This is called once fromBytes and decoding of all children complete.
	 * @throws ConfigFileStructureException If structure problems are discovered.
	 */
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
		super.endConstructionImpl(decoder, parent);
		endConstruction(SqlOrderByColumnDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),SqlOrderByColumnDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),false,this);
	}

	/** This holds the XML field definitions for this class only, created
 	* lazily on first use.
 	*/
	private static class SqlOrderByColumnDescriptorsHolder {
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(SqlOrderByColumn.class,null,makeSqlOrderByColumnDescriptors(),null);
	}
	/**
 	* The XML field descriptors (for the reflection-based lookup) for this class only, ie.
 	* custom written for this class rather than inherited.
 	*/
	private static Collection<XMLFieldDescriptor> makeSqlOrderByColumnDescriptors() {
		List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
		l.add(new XMLFieldDescriptor("ColumnSpec","tmd:SqlColumnSpec",XMLFieldDescriptor.ELEMENT_REP,1,1));
		l.add(new XMLFieldDescriptor("Descending","xs:boolean",XMLFieldDescriptor.ELEMENT_REP,1,1));
		return l;
	}
	protected static OrderedXMLFieldDescriptors getSqlOrderByColumnDescriptors() {
		return SqlOrderByColumnDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}
	protected OrderedXMLFieldDescriptors getDescriptors() {
		return getSqlOrderByColumnDescriptors();
	}
	/**
	 * Add any existing nested values to the superclass values. {@link ConfigObject} uses this
	 * to generate the containment iterator and the got count.
	 */
	protected ConfigObject[] getFieldValuesOfTypeNested() {
		Object list = super.getFieldValuesOfTypeNested();
		if ( _columnSpec != null ) {
			list = LazyList.add(list,_columnSpec);
		}
		int size = LazyList.size(list);
		if (size == 0) return EMPTY_NESTEDOBJ_ARRAY;
		if ( list instanceof ConfigObject[] ) {
			return (ConfigObject[]) list;
		}
		ConfigObject[] array = new ConfigObject[size];
		for (int i=0; i<size; i++) {
			array[i] = (ConfigObject) LazyList.get(list,i);
		}
		return array;
	}

	/**
	 * The column spec must be set, or this throws a NullPointerException.
	 */
	public void generateSql(boolean singleTable, StringBuilder stringBuilder) {
		String orderBy = "";
		if ( _descending ) {
			orderBy = " DESC";
		}
		_columnSpec.generateSql(singleTable, stringBuilder);
		// A space is always appended before the suffix. This gives "col " for ascending and "col
		// DESC", with two spaces, for descending.
		stringBuilder.append(' ').append(orderBy);
	}
}

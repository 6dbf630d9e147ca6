/*
 * Represents one SQL result column, named by a qualified column name read from a config file, and
 * resolves it at design time against the database metamodel of the enclosing query definition. The
 * post-children build step looks the name up in the metamodel and derives a business object type
 * from the column's SQL type or Java class. It marks the name unusable when any of these steps
 * fails, and unbuildDesignTime clears the derived fields. generateSql, getTruncatable and
 * dgetConverter then read the resolved column and type, and fall back to nothing or the raw name
 * when resolution did not happen. Many of the remaining accessors return fixed values or null.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.database.ResultSetPage;
import com.zenvavio.database.dbmetamodel.DbmColumn;
import com.zenvavio.database.dbmetamodel.DbmDatabase;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.configfiles.configfilegroups.BusinessObjectTypes;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.truncation.Truncatable;
import com.zenvavio.truncation.TruncatableLiteralString;
import com.zenvavio.validation.ValidatedValue;
import com.zenvavio.w3c.xmlschema.XmlNameUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlColumnSpec extends ConfigObject implements ValidatedValue,DadNode,HasExampleData {
	private Literal _qualifiedColumnName; /* 1..1 */
	/**
	 * Derived from the qualified column name in buildDesignTime1PreChildren and cleared by
	 * unbuildDesignTime.
	 */
	private Name d_name;
	/**
	 * Resolved metamodel column; stays null when the query has no database, the name is not an
	 * NCName, or the lookup finds nothing.
	 */
	private DbmColumn d_dbmColumn;
	/**
	 * Business object type for the column's data type; null until resolution succeeds.
	 */
	private BusinessObjectType d_bot;


	public Literal getQualifiedColumnName()
	{
		return _qualifiedColumnName;
	}

	public void setQualifiedColumnName(Literal aValue,ConfigUpdater originator)
	{
		// The old value is read before assignment so the change notification carries both the old
		// and the new value.
		Literal existing=getQualifiedColumnName();
		_qualifiedColumnName=aValue;
		fireChangedNotification("QualifiedColumnName",-1,existing,aValue,originator);
	}


	@Override
	public void init()
	{
		_qualifiedColumnName=null;
	}

	@Override
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
	throws ConfigFileStructureException
	{
		super.endConstructionImpl(decoder,parent);
		endConstruction(
			SqlColumnSpecDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
			SqlColumnSpecDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset()
			,false
			,this
		);
	}

	/**
	 * Nested holder class, so the descriptor container is built on first use of the holder rather
	 * than when SqlColumnSpec loads; null is passed where SqlComparison passes its superclass
	 * descriptors.
	 */
	private static class SqlColumnSpecDescriptorsHolder {
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER
		=new DescriptorsContainer(
			SqlColumnSpec.class,
			null,
			makeSqlColumnSpecDescriptors(),
			null
		);
	}
	private static Collection<XMLFieldDescriptor> makeSqlColumnSpecDescriptors()
	{
		List<XMLFieldDescriptor> l=new ArrayList<XMLFieldDescriptor>();
		// A single element field that must occur exactly once (min 1, max 1).
		l.add(new XMLFieldDescriptor("QualifiedColumnName","tmd:Literal",XMLFieldDescriptor.ELEMENT_REP,1,1));
		return l;
	}

	protected static OrderedXMLFieldDescriptors getSqlColumnSpecDescriptors()
	{
		return SqlColumnSpecDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	// ConfigObjectSupport Implementation

    protected OrderedXMLFieldDescriptors getDescriptors()
    {
        return getSqlColumnSpecDescriptors();
    }

    protected ValidatedValue[] getFieldValuesOfTypeSimple()
    {
        // Extends the superclass's lazy list and adds the name only when it is set; for example,
        // an empty superclass list plus a set name gives size 1, which is copied into a
        // one-element array.
        Object list=super.getFieldValuesOfTypeSimple();
        if(_qualifiedColumnName!=null) list=LazyList.add(list,_qualifiedColumnName);
        int size=LazyList.size(list);
        if(size==0)
        {
            // A shared empty array is returned instead of allocating one when there are no values.
            return EMPTY_SIMPLE_ARRAY;
        }
        if(list instanceof ValidatedValue[])
        {
            return (ValidatedValue[])list;
        }
        ValidatedValue[] a=new ValidatedValue[size];
        for(int i=0;i<size;i++)
        {
            a[i]=(ValidatedValue)LazyList.get(list,i);
        }
        return a;
    }

    public String getExampleData()
    {
    	// Assumes the root object is a SqlQueryDefinition and that its origin and auto query are
    	// present; a different root fails the cast.
    	SqlQueryDefinition def=(SqlQueryDefinition) _rootObject;
    	ResultSetPage rsp=def.dgetTestResultsPage();
    	SqlAutoQuery autoQ=def.getSqlOrigin().getSqlAutoQuery();
    	int columnIndex=-1;
    	// Finds this spec's position among the auto query's result columns using equals; if this
    	// spec is the third result column, columnIndex becomes 2.
    	for(int i=0;i<autoQ.getSqlAutoResultColumnCount();i++)
    	{
    		SqlAutoResultColumn resCol=autoQ.getSqlAutoResultColumn(i);
    		if(this.equals(resCol.getColumnSpec()))
    		{
    			columnIndex=i;
    			break;
    		}
    	}
    	String result=null;
    	// The result is null when there is no test page, the page has no rows, the column was not
    	// found, or the first-row cell is null.
    	if(rsp!=null && rsp.getRowCount()>0 && columnIndex>-1)
        {
    		Object resultObject=rsp.getValueAt(0, columnIndex);
    		if(resultObject!=null)
    		{
    			result=resultObject.toString();
    		}
        }
    	return result;
    }

    public ComponentDefinition dgetComponentDefinition()
    {
    	return null;
    }

    public Name getName()
    {
        return d_name;
    }

    public boolean isValid()
    {
        return !isInError();
    }

    public String getValidationMessage()
    {
        // Requires _qualifiedColumnName to be non-null.
        return _qualifiedColumnName.getValidationMessage();
    }

    public Truncatable getTruncatable()
    {
    	// A root that is not a SqlQueryDefinition leaves oneTable false, so the canonical name is
    	// used.
    	boolean oneTable=false;
    	ConfigObject root=getRootObject();
    	if(root instanceof SqlQueryDefinition)
    	{
    		oneTable
    		=((SqlQueryDefinition)root).getSqlOrigin().getSqlAutoQuery().hasOneTable();
    	}
    	// The raw literal text is the fallback when the column was not resolved.
    	String result=_qualifiedColumnName.toString();
    	if(d_dbmColumn!=null)
    	{
    		result
    		=oneTable
    			?d_dbmColumn.getName()
    			:d_dbmColumn.getCanonicalName()
    		;
    	}
    	return new TruncatableLiteralString(result);
    }

	@Override
	protected void buildDesignTime1PreChildren()
	{
		// Requires _qualifiedColumnName to be set, so it must run after decoding.
		d_name=new Name(_qualifiedColumnName.toString());
	}

	@Override
	protected void unbuildDesignTime()
	{
		// Clearing all three derived fields makes the next build resolve from scratch rather than
		// reuse a stale column or type.
		d_name=null;
		d_bot=null;
		d_dbmColumn=null;
	}

	@Override
	protected void buildDesignTime2PostChildren()
	{
		// Called before the checks below, each of which may call setUnusable with its own message.
		_qualifiedColumnName.setUsable();
		if(_qualifiedColumnName.isValid())
		{
			if(XmlNameUtils.isNCName(_qualifiedColumnName.toString()))
			{
				SqlQueryDefinition def=(SqlQueryDefinition) getRootObject();
				DbmDatabase dbm=def.dgetDbm();
				// Without a database metamodel no lookup happens and no error is set, so
				// d_dbmColumn stays null.
				if(dbm!=null)
				{
					d_dbmColumn=dbm.getColumn(_qualifiedColumnName.toString());
					if(d_dbmColumn==null)
					{
						_qualifiedColumnName.setUnusable("Column name not recognized");
					}
					else
					{
				 	   BusinessObjectTypes types
				 	   =BusinessObjectTypes.getBusinessObjectTypes(getProject());
				 	   	int type=d_dbmColumn.getDataType();
						// The SQL type mapping is tried first; the Java class mapping is used only
						// when that mapping gives null.
						d_bot=types.getBOTForSqlType(type);
						if(d_bot==null)
						{
							Class columnClass=d_dbmColumn.getJavaClass();
							d_bot=types.getBOTForClass(columnClass);
						}
						// A type named "Unknown" counts as unrecognized, but d_bot keeps that
						// value.
						if(d_bot==null || d_bot.getName().strequals("Unknown"))
						{
							_qualifiedColumnName.setUnusable("Column data type not recognized");
						}
					}
				}
			}
			else
			{
				_qualifiedColumnName.setUnusable("Column name contains unsupported characters");
			}
	   }
		// Runs on every path, including after the name has been marked unusable.
		checkPrimitiveProblems();
	}

	public void generateSql(boolean singleTable, StringBuilder sb)
	{
		// The leading space is always written, even when the column is unresolved and nothing
		// follows; with singleTable true the output is a space then the plain column name.
		sb.append(' ');
		if(d_dbmColumn!=null)
		{
			if(singleTable)
			{
				sb.append(d_dbmColumn.getName());
			}
			else
			{
				sb.append(d_dbmColumn.getCanonicalName());
			}
		}
	}

	public BusinessObjectType dgetBOT()
	{
		return d_bot;
	}

	public String dgetDefinedBOTName()
	{
		// Gives the same value as dgetEffectiveBOTName, since both read d_bot.
		return d_bot==null?null:d_bot.getName().toString();
	}

	public String dgetEffectiveBOTName()
	{
		return d_bot==null?null:d_bot.getName().toString();
	}

	public boolean isNillable()
	{
		return true;
	}

	public DbmColumn dgetDbmColumn()
	{
		return d_dbmColumn;
	}

	public Converter dgetConverter()
	{
		if(d_bot!=null)
		{
			// Null when the type was not resolved.
			return d_bot.getConverterForLiteral();
		}
		return null;
	}

	public Parser dgetParser()
	{
		// Uses the parser shared through SqlQueryDefinition rather than one derived from this
		// column.
		return SqlQueryDefinition.getParser();
	}

	public MessageDefinitionGroup getDefiningGroup()
	{
		DefinitionGroup dg=DefinitionGroup.getGroupForObject(this);
		// Null when the object belongs to no definition group.
		return (dg!=null)?dg.getUnqualifiedMDG(this):null;
	}

	/**
	 * Null when getDefiningGroup returns null.
	 */
	public String getNamespaceURI()
	{
		MessageDefinitionGroup mdg = getDefiningGroup();
		return ((mdg != null) ? mdg.getTargetNamespace() : null);
	}

	public ConfigObject getDefiningConfigObject()
	{
		return this;
	}

	public DadNode getParentDadNode()
	{
		SqlQueryDefinition sqld=(SqlQueryDefinition) getRootObject();
		SqlOrigin sqlo=sqld.getSqlOrigin();
		SqlAutoQuery autoq=sqlo.getSqlAutoQuery();
		// Null when the origin has no auto query, though the root must still be a
		// SqlQueryDefinition with an origin.
		return (autoq!=null)?autoq.getDadNode():null;
	}

	public Occurrence getMaxOccurs()
	{
		return Occurrence.OCCURS_ONCE;
	}

	public Occurrence getMinOccurs()
	{
		return Occurrence.OCCURS_ONCE;
	}

	public boolean isEmptiable()
	{
		return false;
	}

	public ComplexContentInterface dgetComplexContent(short usage)
	{
		return null;
	}

	public Description getDescription()
	{
		return null;
	}

	public FormatSpecifications dgetFormatSpecifications()
	{
		return null;
	}

	public NamedComponentType isVariantOf()
	{
		return null;
	}

	public DefaultValue getDefaultValue()
	{
		return null;
	}

	public Object getDomAttribute(String namespaceURI, String localName, String parentsNamespaceURI)
	{
		return null;
	}

	public Object getDomAttribute(String transformerName)
	{
		return null;
	}

	public Object getDomChildren(String namespaceURI, String localName, String parentsNamespaceURI)
	{
		return null;
	}

	public Object getDomChildren(String transformerName)
	{
		return null;
	}

	public Object getDomInvisible(String transformerName)
	{
		return null;
	}

	public Object getDefaultableDomAttributes()
	{
		return null;
	}

	public String getNameAndTag()
	{
		return getReportingKey();
	}

	public int getSchemaEquivalentAsInt()
	{
		return SchemaEquivalent.ELEMENT;
	}

	public TypeSpecification getDefinedTypeSpecification()
	{
		return null;
	}

	public TypeSpecification getEffectiveTypeSpecification()
	{
		return null;
	}

	public NamedComponent dgetDefiningNamedComponent()
	{
		return null;
	}

	public NamedComponentType dgetDefiningNamedComponentType()
	{
		return null;
	}

	public boolean useQualifiedXMLName()
	{
		return false;
	}

	public String dgetDescriptionString()
	{
		// getDescription returns null here, so this also returns null.
		return getDescription()==null?null:getDescription().getValue();
	}

	public String getXMLName()
	{
		// Depends on d_name, which exists only between buildDesignTime1PreChildren and
		// unbuildDesignTime.
		return getName().toString();
	}
}

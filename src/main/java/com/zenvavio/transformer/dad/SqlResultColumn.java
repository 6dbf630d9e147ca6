/*
 * Models one result column of a manual SQL query as a DadNode, built from a column name, a
 * business object type and the owning SqlQueryDefinition. Label and description are not stored
 * here but in a SqlResultColumnDecorator, which is created on the first setLabel or setDescription
 * call and registered with the definition's SqlManualQuery; later calls go straight to that
 * decorator. Many node methods return fixed answers or null. Example data comes from the first row
 * of the definition's test results page, and makePropertyDefinition turns the column into a
 * property definition.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.database.ResultSetPage;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.factories.SqlQueryObjectFactory;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.validation.ValidatedValue;

/** Column in an SqlManualQuery. */
public class SqlResultColumn implements HasDescription, ValidatedValue, DadNode, HasExampleData {
    private Name _name;
    private BusinessObjectType  _bot;
    /**
     * Stays null until setLabel or setDescription creates it or setDecorator assigns it; getLabel
     * and getDescription return null while it is null.
     */
    private SqlResultColumnDecorator _decorator;
    /**
     * Most lookups reach the manual query through _def.getSqlOrigin().getSqlManualQuery(), so they
     * depend on the origin holding a manual query rather than an auto query.
     */
    private SqlQueryDefinition _def;

    /**
     * Arguments are checked in the order bot, name, def; if bot and name are both null, the bot
     * message is thrown and shows the name as the text "null".
     */
    public SqlResultColumn(String columnName, BusinessObjectType bot, SqlQueryDefinition def) {
        if (bot == null) {
            throw new IllegalArgumentException("Error creating SqlResultColumn '"
                                               + columnName +
                                               "': Business Object Type cannot be null.");
        }
        if (columnName == null) {
            throw new IllegalArgumentException("Column name cannot be null.");
        }
        if (def == null) {
            throw new IllegalArgumentException("Error creating SqlResultColumn '"
                                               + columnName +
                                               "': SqlQueryDefinition cannot be null.");
        }
        _name = new Name(columnName);
        _bot = bot;
        _def = def;
    }

    public void setDescription(Description desc, ConfigUpdater originator) {
        // On the first call the decorator is built under this column's name and given the
        // description with a null originator, and the caller's originator goes to
        // addSqlResultColumnDecorator instead; later calls pass the originator straight to the
        // decorator.
        if (_decorator == null) {
            Name columnName = getName();
            _decorator = SqlQueryObjectFactory.makeSqlResultColumnDecorator(columnName);
            _decorator.setDescription(desc, null);
            _def.getSqlOrigin().getSqlManualQuery().addSqlResultColumnDecorator(_decorator, originator);
        }
        else _decorator.setDescription(desc, originator);
    }

    public Description getDescription() {
        if (_decorator == null) return null;
        return _decorator.getDescription();
    }

    public String getValidationMessage() {
        // Checks run in order: a name problem is reported first, then a type named "Unknown" gets
        // a fixed message, and only then is the type's own error report returned.
        if (!_name.isValid()) return _name.getValidationMessage();
        if ("Unknown".equals(_bot.getName().toString())) {
            return "Column data type not recognized";
        }
        return _bot.getErrorReport();
    }

    /**
     * Valid when the name is valid and the type is not in error.
     */
    public boolean isValid() {
        return (_name.isValid()
                && ! _bot.isInError());
    }
    

    /**
     * <p>Get this column's value from the first row of the test results page, if there is one.</p>
     * <p> @return the String corresponding to example data</p>
     */
    public String getExampleData() {
    	ResultSetPage rsp = _def.dgetTestResultsPage();
    	SqlManualQuery manQ = _def.getSqlOrigin().getSqlManualQuery();
    	// Returns null before any column search when there is no results page or it has no rows.
    	if (rsp == null || rsp.getRowCount() <= 0)
    		return null;
    	// -1 marks "not found"; if this column is not among the manual query's columns, no value
    	// is read and null is returned.
    	int columnIndex = -1;
    	// The column position is found by equals over the manual query's columns: with columns A,
    	// B and C and this being B, the index is 1 and the value at row 0, column 1 is read.
    	for (int i = 0; i < manQ.dgetSqlResultColumnCount(); i++) {
    		SqlResultColumn resCol = manQ.dgetSqlResultColumn(i);
    		if (this.equals(resCol)) {
    			columnIndex = i;
    			break;
    		}
    	}
    	if (columnIndex > -1) {
    		Object result = rsp.getValueAt(0, columnIndex);
    		if (result != null) {
    			return result.toString();
    		}
    	}
    	return null;
    }
    
    public ComponentDefinition dgetComponentDefinition() {
        return null;
    }

    public TypeSpecification getDefinedTypeSpecification() {
        return null;
    }

    public TypeSpecification getEffectiveTypeSpecification() {
        return null;
    }

    public NamedComponent dgetDefiningNamedComponent() {
        return null;
    }

    public NamedComponentType dgetDefiningNamedComponentType() {
        return null;
    }

    public  String dgetDescriptionString() {
        // Null-safe: with no decorator or no description the result is null rather than an
        // exception.
        return ((getDescription() == null) ? null : getDescription().getValue());
    }

    public  ComplexContentInterface dgetComplexContent(short usage) {
        return null;
    }

    public  int getSchemaEquivalentAsInt() {
        return SchemaEquivalent.ELEMENT;
    }

    public  DadNode getParentDadNode() {
        // The parent node is the node of the manual query that owns the columns.
        SqlManualQuery manQ = _def.getSqlOrigin().getSqlManualQuery();
        return manQ.getDadNode();
    }

    public  FormatSpecifications dgetFormatSpecifications() {
        return null;
    }

    public  NamedComponentType isVariantOf() {
        return null;
    }

    public  Converter dgetConverter() {
        // Conversion uses the business type's literal converter, while parsing uses the single
        // parser obtained from SqlQueryDefinition.
        return _bot.getConverterForLiteral();
    }

    public  Parser dgetParser() {
        return SqlQueryDefinition.getParser();
    }

    public  Occurrence getMaxOccurs() {
        // The column always occurs exactly once, so min and max occurrence are both OCCURS_ONCE.
        return Occurrence.OCCURS_ONCE;
    }

    public  Occurrence getMinOccurs() {
        return Occurrence.OCCURS_ONCE;
    }

    public  boolean isEmptiable() {
        return false;
    }

    public  Object getDomChildren(String transformerName) {
        return null;
    }

    public  Object getDomChildren(String namespaceURI, String localName,
            String parentsNamespaceURI) {
        return null;
    }

    public  Object getDomAttribute(String transformerName) {
        return null;
    }

    public  Object getDomAttribute(String namespaceURI, 
            String localName,
            String parentsNamespaceURI) {
        return null;
    }

    public  Object getDomInvisible(String transformerName) {
        return null;
    }

    public  Object getDefaultableDomAttributes() {
        return null;
    }

    public  String getXMLName() {
        return getName().toString() ;
    }

    public  boolean useQualifiedXMLName() {
        return false;
    }

    public  MessageDefinitionGroup getDefiningGroup() {
        // With no definition group for the query definition there is no message definition group,
        // and getNamespaceURI then also returns null.
        DefinitionGroup dg = DefinitionGroup.getGroupForObject(_def);
        return ((dg != null) ? dg.getUnqualifiedMDG(_def) : null );
    }

    public  String getNamespaceURI() {
        // getDefiningGroup can return null, and then there is no namespace.
        MessageDefinitionGroup mdg = getDefiningGroup();
        return ((mdg != null) ? mdg.getTargetNamespace() : null);
    }

    public  ConfigObject getDefiningConfigObject() {
        return _def.getSqlOrigin().getSqlManualQuery();
    }

    public  DefaultValue getDefaultValue() {
        return null;
    }

    public  String getNameAndTag() {
        return getName().toString();
    }

    public  Project getProject() {
        return _def.getProject();
    }

    public  Name getName() {
        return _name;
    }

    public  BusinessObjectType dgetBOT() {
        return _bot;
    }

    public  String dgetDefinedBOTName() {
        return _bot.getName().toString() ;
    }

    public  String dgetEffectiveBOTName() {
        return _bot.getName().toString();
    }

    public  boolean isNillable() {
        return true;
    }

    public String getLabel() {
        if (_decorator == null) return null;
        return _decorator.getLabel();
    }

    public void setLabel(String label, ConfigUpdater originator) {
        // Same lazy creation as setDescription: the first call creates and registers the
        // decorator, later calls update it.
        if (_decorator == null) {
            Name columnName = getName();
            _decorator = SqlQueryObjectFactory.makeSqlResultColumnDecorator(columnName);
            _decorator.setLabel(label, null);
            _def.getSqlOrigin().getSqlManualQuery().addSqlResultColumnDecorator(_decorator, originator);
        }
        else _decorator.setLabel(label, originator);
    }

    public String toString() {
        return getName().toString();
    }
    
    /**
     * Package-private; replaces the decorator directly, without registering it with the manual
     * query or firing any notification.
     */
    void setDecorator(SqlResultColumnDecorator decorator) { 
    	_decorator = decorator; 
    }

    public SqlResultColumnDecorator getDecorator() {
    	return _decorator; 
    }

    public boolean hasDecorator() {
    	return _decorator != null; 
    }

    /** Make the Property Definition for this column. */
    public PropertyDefinition makePropertyDefinition() {
        // Starts from an empty node spec built from the name and description, with replacement
        // allowed.
        PropertyDefinition pdef
            = PropertyDefinition.createEmptyNodeSpec(getName(), getDescription(), /*replaceOK: */true);
        
        // Is Destination
        Property metaP = Property.createBooleanValue("isDestination", Boolean.TRUE);
        pdef.addMetaProperty(metaP, null);
        
        //promptOnCreation
        metaP = Property.createBooleanValue("promptOnCreation", Boolean.TRUE);
        pdef.addMetaProperty(metaP, null);
        
        // Label
        String lab = getLabel();
        // With no label set, the column name is used, so a column "CUST_ID" without a decorator
        // gets the label "CUST_ID".
        if (lab == null) lab = getName().toString();
        metaP = Property.createLabel(lab);
        pdef.addMetaProperty(metaP, null);
        // Type
        BusinessObjectType bot = dgetBOT();
        if (bot != null) {
            // The type is recorded as a DadNode reference to the business type by name, under the
            // "Type" meta property.
            DadNodeReference dnr = new DadNodeReference();
            dnr.setBotReference(bot.getName().toString(), null);
            metaP = Property.createDadNodeRefValue("Type", dnr);
            pdef.addMetaProperty(metaP, null);
        }
        return pdef;
    }

}

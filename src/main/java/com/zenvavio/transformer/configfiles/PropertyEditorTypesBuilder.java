/*
 * Fills the shared PropertyEditorManager table that maps type-system type names to the editor
 * classes that handle them. registerEditors is the only entry point and is static. It makes 53
 * registrations, with StringEditor registered under both "string" and "text". Editors come from
 * both the zenvavio and ellaria packages, and all of them land in the same table.
 */
package com.zenvavio.transformer.configfiles;

import com.ellaria.translator.tbeans.propertyeditors.BooleanFacetEditor;
import com.ellaria.translator.tbeans.propertyeditors.JsonPatternFacetEditor;
import com.ellaria.translator.tbeans.propertyeditors.LibraryNameEditor;
import com.ellaria.translator.tbeans.propertyeditors.MetadataPropertyNameEditor;
import com.ellaria.translator.tbeans.propertyeditors.MetadataPropertyValueEditor;
import com.ellaria.translator.tbeans.propertyeditors.ObjectEnumFacetEditor;
import com.zenvavio.transformer.tbeans.crest.CrestFormatEditor;
import com.zenvavio.transformer.tbeans.ctm.CTMFormatEditor;
import com.zenvavio.transformer.tbeans.ogd.OGDFormatEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.BigIntEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.BooleanEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.ComparableFacetEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.DataSourceNameEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.DateEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.DateTimeEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.DecimalEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.DiskFileEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.EnrichmentRulesetEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.EnumEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.EnumFacetEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.ExternalObjectManagerDefinitionReferenceEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.IntEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.IntFacetEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.JavaClassNameEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.ListEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.LookupTableEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.MappingNodeSpecEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.MappingReferenceEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.NamedComponentReferenceEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.NamedComponentTypeReferenceEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.NamedConditionReferenceEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.NamedEnrichmentReferenceEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.NamedLookupTableReferenceEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.NestedMapEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.NodeTypeEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.OptionEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.PathEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.PatternFacetEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.PropertyDefinitionEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.PropertyEditorManager;
import com.zenvavio.transformer.tbeans.propertyeditors.RegexpEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.RootContainerDefinitionEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.RulesetEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.SqlQueryDefinitionReferenceEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.StoredProcedureEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.StringEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.TestFileEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.TestOutputFileEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.TimeEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.WhitespaceFacetEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.XmlBlockEditor;
import com.zenvavio.transformer.tbeans.swift.SwiftFormat2006Editor;
import com.zenvavio.transformer.tbeans.swift.SwiftFormat2007Editor;

/**
 * Registers property editor classes for the Type System. 
 */
public class PropertyEditorTypesBuilder {

	/**
	 * Throwing here means the class cannot be instantiated, even through reflection that reaches
	 * this private constructor; it is meant to be used only through registerEditors.
	 */
	private PropertyEditorTypesBuilder()
	{
	    throw new IllegalStateException("Non-instantiable class");	    
	}
	
	/**
	 * Each call registers every pair again in the fixed order below, so a name only becomes
	 * available once this method has run. Keys are passed exactly as written here, mixing
	 * lowercase and camel case (for example "datetime" next to "dataSource"), so a new entry must
	 * use the exact spelling by which the type is looked up.
	 */
	public static void registerEditors()
	{
		// This group covers scalar value types: strings, numbers, booleans, dates, times and
		// options.
		PropertyEditorManager.registerEditorClass("string", StringEditor.class);
		PropertyEditorManager.registerEditorClass("decimal", DecimalEditor.class);
		PropertyEditorManager.registerEditorClass("integer", IntEditor.class);
        PropertyEditorManager.registerEditorClass("biginteger", BigIntEditor.class);
        PropertyEditorManager.registerEditorClass("boolean", BooleanEditor.class);
		PropertyEditorManager.registerEditorClass("date", DateEditor.class);
		PropertyEditorManager.registerEditorClass("datetime", DateTimeEditor.class);
		PropertyEditorManager.registerEditorClass("time", TimeEditor.class);
		// "text" reuses StringEditor, so the two type names are edited the same way; giving "text"
		// its own editor means changing only this line.
		PropertyEditorManager.registerEditorClass("text", StringEditor.class);
		PropertyEditorManager.registerEditorClass("option", OptionEditor.class);
		
		// This group covers rulesets, paths, collections such as lists, lookup tables and nested
		// maps, and references to named items such as conditions, mappings, enrichments,
		// components, node types and root containers.
		PropertyEditorManager.registerEditorClass("ruleset", RulesetEditor.class);
		PropertyEditorManager.registerEditorClass("enruleset", EnrichmentRulesetEditor.class);
		PropertyEditorManager.registerEditorClass("path", PathEditor.class);
		PropertyEditorManager.registerEditorClass("list", ListEditor.class);
        PropertyEditorManager.registerEditorClass("lookuptable", LookupTableEditor.class);
        PropertyEditorManager.registerEditorClass("nestedmap", NestedMapEditor.class);
        // "namedlookuptable" and "lookuptable" are separate keys with different editors: one for a
        // reference to a named table and one for a table held inline.
        PropertyEditorManager.registerEditorClass("namedlookuptable", NamedLookupTableReferenceEditor.class);
        PropertyEditorManager.registerEditorClass("condition", NamedConditionReferenceEditor.class);
        PropertyEditorManager.registerEditorClass("mapping", MappingReferenceEditor.class);
        PropertyEditorManager.registerEditorClass("enrichment", NamedEnrichmentReferenceEditor.class);
        PropertyEditorManager.registerEditorClass("namedcomponent", NamedComponentReferenceEditor.class);
        PropertyEditorManager.registerEditorClass("namedcomponenttype", NamedComponentTypeReferenceEditor.class);
		PropertyEditorManager.registerEditorClass("nodetype", NodeTypeEditor.class);
		PropertyEditorManager.registerEditorClass("regexp", RegexpEditor.class);
		PropertyEditorManager.registerEditorClass("rootcontainer", RootContainerDefinitionEditor.class);

		// This group covers files, external objects, test data, and the message-format pattern
		// editors.
		PropertyEditorManager.registerEditorClass("diskfile", DiskFileEditor.class);
		PropertyEditorManager.registerEditorClass("externalobject", ExternalObjectManagerDefinitionReferenceEditor.class);
		PropertyEditorManager.registerEditorClass("testdatafile", TestFileEditor.class);
		PropertyEditorManager.registerEditorClass("testoutputfile", TestOutputFileEditor.class);
		// Two SWIFT pattern keys exist side by side, each bound to its own editor class, so both
		// formats stay registered at the same time.
		PropertyEditorManager.registerEditorClass("SWIFTpattern", SwiftFormat2006Editor.class);
        PropertyEditorManager.registerEditorClass("SWIFTpattern2007", SwiftFormat2007Editor.class);
        PropertyEditorManager.registerEditorClass("CRESTpattern", CrestFormatEditor.class);
        PropertyEditorManager.registerEditorClass("OGDpattern", OGDFormatEditor.class);
        PropertyEditorManager.registerEditorClass("CTMpattern", CTMFormatEditor.class);
        PropertyEditorManager.registerEditorClass("nodespec", MappingNodeSpecEditor.class);
		// This group covers data-source, stored-procedure, XML-block, library-name and SQL-query
		// editors.
		PropertyEditorManager.registerEditorClass("dataSource", DataSourceNameEditor.class);
		PropertyEditorManager.registerEditorClass("storedProcedure", StoredProcedureEditor.class);
		PropertyEditorManager.registerEditorClass("XmlBlock", XmlBlockEditor.class);
		PropertyEditorManager.registerEditorClass("libraryName", LibraryNameEditor.class);
		PropertyEditorManager.registerEditorClass("sqlQuery", SqlQueryDefinitionReferenceEditor.class);
        // The facet editors follow, one key per facet kind; several of these classes come from the
        // ellaria package.
        PropertyEditorManager.registerEditorClass("whiteSpaceFacet", WhitespaceFacetEditor.class);
        PropertyEditorManager.registerEditorClass("patternFacet", PatternFacetEditor.class);
        PropertyEditorManager.registerEditorClass("enumerationFacet", EnumFacetEditor.class);
        PropertyEditorManager.registerEditorClass("objectEnumerationFacet", ObjectEnumFacetEditor.class);
        PropertyEditorManager.registerEditorClass("comparableFacet", ComparableFacetEditor.class);
        PropertyEditorManager.registerEditorClass("intFacet", IntFacetEditor.class);
        PropertyEditorManager.registerEditorClass("booleanFacet", BooleanFacetEditor.class);
        // The last keys cover property definitions, Java class names, enums, JSON pattern facets,
        // and metadata property names and values.
        PropertyEditorManager.registerEditorClass("propertydefinition", PropertyDefinitionEditor.class);
        PropertyEditorManager.registerEditorClass("javaClass", JavaClassNameEditor.class);
        PropertyEditorManager.registerEditorClass("enum", EnumEditor.class);
        PropertyEditorManager.registerEditorClass("JSONPatternFacet", JsonPatternFacetEditor.class);
        PropertyEditorManager.registerEditorClass("metadataPropertyName", MetadataPropertyNameEditor.class);
        PropertyEditorManager.registerEditorClass("metadataPropertyValue", MetadataPropertyValueEditor.class);
	}
}

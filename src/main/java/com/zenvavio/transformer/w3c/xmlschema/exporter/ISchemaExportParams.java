package com.zenvavio.transformer.w3c.xmlschema.exporter;

import com.zenvavio.transformer.dad.HasProject;

import java.util.List;

/**
 * Interface required to allow for a parameterized schema export
 * request.
 *
 */
public interface ISchemaExportParams extends HasProject
{
	/**
	 * Style of generated XSD file SchemaLocations.
	 */
	public enum SchemaLocationsStyle
	{
		/**
		 * Omit the xsd filename entirely.
		 */
		OMIT,

		/**
		 * Take the schemaLocations exactly as stored in the TPJ file.
		 */
		AS_IN_TPJ_FILE,

		/**
		 * Use the file's absolute name reference wherever possible.
		 */
		ABSOLUTE,

		/**
		 * References to files in the same directory as the exported XSD file
		 * are just the filename.
		 */
		RELATIVE_TO_EXPORTED_XSD,

		/**
		 * Same as {@link #RELATIVE_TO_EXPORTED_XSD}
		 * except that the filename extension ".xsd" is removed.
		 */
		FILENAME,
	}

	/**
	 * Return the name of the MessageDefinitionGroup
	 * named by the requestor.
	 *
	 * @return MessageDefinitionGroup name.
	 */
	public String getMessageDefinitionGroupName();

	/**
	 * Return a list of the names of requested
	 * message (definitions).
	 *
	 * @return Names of sub-elements.
	 */
	public List<String> getMessagesNames();

	/**
	 * Return a list of the names of the Message Definition Groups in which
	 * full export of all element, components and types is requested.
	 * 
	 * @return 0 to many MessageDefinitionGroups specified as import references
	 */
	public List<String> getAdditionalMessageDefinitionGroupNames();

	/**
	 * Name of the file into which the schema should be written.
	 *
	 * @return Output File name.
	 */
	public String getOutputFilename();

	/**
	 * Write simple one line comments into the exported
	 * XSD file as text or structured documentation tags.
	 *
	 * @return true if schema element descriptions should be
	 * be written out as Structured descriptions, false to
	 * write out as comments.
	 */
	public boolean getStructuredDescriptions();

	/**
	 * Determine whether or not the exporter
	 * should skip the scan to generate the
	 * advert element.
	 *
	 * @return true if the advert element should
	 * not be added to the XSD file, false if
	 * it should be added.
	 */
	public boolean getSkipAdvert();

	/**
	 * @return a non-null String List of any error messages that the
	 * request view wished to log explaining why the attempted export request
	 * failed. Generally the presence of one or more elements indicates that
	 * no action was (or will) be taken.
	 */
	public List<String> getErrors();

	/**
	 * Determine the style that any schemaLocations for imported xsd files
	 * should be formatted.
	 * 
	 * @return Style of schemalocation.
	 */
	public SchemaLocationsStyle getSchemaLocationsStyle();
}

package com.zenvavio.transformer.w3c.xmlschema.exporter;

import com.zenvavio.transformer.dad.MessageDefinitionGroup;

public class ImportedNamespaceDetails
{
	ImportedNamespaceDetails(
		String                prefix,
		String                namespace,
		String                messageName,
		MessageDefinitionGroup mdg,
		String                explanatoryComment)
	{
		this.prefix = prefix;
		nsURI = namespace;
		this.messageName = messageName;
		this.mdg = mdg;
		this.explanatoryComment = explanatoryComment;
	}

	/**
	 * Compare two imported namespace details objects by
	 * namespace URI exclusively. This works because all
	 * ImportedNamespaceDetails XSD nodes within the schema
	 * must have a unique URI.
	 *
	 * @param obj Other object to compare this to.
	 *
	 * @return True if they represent the same namespace.
	 */
	@Override
      public boolean equals(Object obj)
	{
		if (obj instanceof ImportedNamespaceDetails)
		{
			ImportedNamespaceDetails other = (ImportedNamespaceDetails)obj;

			// Equality depends on the namespace URI alone, so prefix, message and group are
			// ignored. A null URI throws here.
			return nsURI.equals(other.nsURI);
		}

		return false;
	}

	
	@Override
	public int hashCode() { return 31 * nsURI.hashCode(); } 

	String getPrefix() {return prefix;}

	public String getNsURI() { return nsURI; }

	public String getMessageName() { return messageName; }

	public MessageDefinitionGroup getMdg() { return mdg; }

	String getExplanatoryComment() { return explanatoryComment; }

	private final String prefix; // Prefix used for this namespace in the export
	private final String nsURI; // Namespace URI.
	/**
	 * Null means the whole MDG is imported rather than one message.
	 */
	private final String messageName; // Name of MESSAGE if not the whole mdg
	private final MessageDefinitionGroup mdg;
	private final String explanatoryComment;
}

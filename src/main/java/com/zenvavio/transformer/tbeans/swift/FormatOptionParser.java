package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertySet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.FormatMatch;
import com.zenvavio.transformer.tbeans.propertyeditors.ListPropertyValue;

import java.nio.charset.CharacterCodingException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/*****************************************************************
 * FormatOptionParser converts a letter into a tag and qualifier
 * to match sibling fields.  This only works in a Choice
 * of Format Options, where one equals the specified Format Option below.
 *****************************************************************/
public class FormatOptionParser extends FieldParser {

	/*** Configuration ***/

	/**
	 * Letter of the tag this Parser is supposed to replace.
	 * If equals NO_OPTION, implies tag equals field parser stripped of any configured format option character.
	 * Otherwise replaces the last character of the parent tag, or is the whole tag if the parent has none.
	 */
	protected String _option;

	/**
	 * This sentinel FormatOption value means the parent's trailing 'a' is dropped and no letter
	 * replaces it.
	 */
	public static final String NO_OPTION = "NOLETTER";

	/**
	 * Checks that FormatOption is set and that the parent Field has a tag ending in 'a'.
	 */
	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {

        Object o = configuration.getPropertyValue("FormatOption");
        if (o == null) {
            configuration.setReferenceUnusable("Format Option parser requires a value for Format Option");
        } else {
            if (!(o instanceof String))
            configuration.setPropertyUnusable("FormatOption", "must be a string");
        }

        DadNode ownerNode = ComponentDefinition.getDadNode(owner);
        if (ownerNode == null)
            configuration.setReferenceUnusable("Cannot be selected as a Default Parser");
        else {
            // The do/while(false) loop lets each passing case break out before the single failure
            // report at the bottom.
            do {
                if (ownerNode instanceof NamedComponentType)
                    break;      // Element named reference

                DadNode ownersParentNode = ownerNode.getParentDadNode();
                if (ownersParentNode != null) {
                    FormatSpecifications formatSpecs = ownersParentNode.dgetFormatSpecifications();
                    if (formatSpecs != null) {
                        PropertySet propertySet = formatSpecs.dgetPropertySet();
                        int idx = propertySet.indexForName("Tag");
                        String tag = null;
                        if (idx != -1) {
                            Property prop = propertySet.getEffectiveProperty(idx);
                            if (prop != null) {
                                // This casts directly; a non-String Tag would throw here.
                                tag = (String) prop.getValue();
                                if (tag.endsWith("a"))
                                    break;  // All good
                            }
                        }
                        // A named parent with no Tag may be a reference to a Complex Field, so it
                        // passes.
                        if (ownersParentNode instanceof NamedComponentType && tag == null)
                            break;      // Parent could be reference to Complex Field
                    }
                }
                configuration.setReferenceUnusable("Format Option must be child of Field containing tag ending in 'a'");
            } while(false);
        }
	}
	
	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {

		_option = (String) properties.get("FormatOption");

		// Tag and qualifier are not set here. They come from the parent on every parse.
		_format = (FormatMatch) properties.get("Format");
	}

	/*** Attempt to parse ***/

	@Override
	public synchronized short parse(DadNode owner, Map properties, MomNode newNode,
			ReadableMessageContent messageContent, boolean isOnlyValidPossibility) throws MomNodeException, CharacterCodingException {
			
		// Get tag, qual & exclusions out of parent and hand it all up.
		PropertySet ps = getParentPropertySet(newNode);

		// These must be set before super.parse, which reads the fields directly.
		setTag(getTagFromParent(ps));
		setQualifier(getQualFromParent(ps), getExclusionsFromParent(ps));
		
		return super.parse(owner, properties, newNode, messageContent,isOnlyValidPossibility);
	}
	
	/*** Format, etc ***/

	@Override
	public void formatBeforeChildren(DadNode owner, Map properties, ComplexNode node,
			WritableMessageContent messageContent) throws WriteMessageContentException {
			
		formatHead(owner, node, messageContent);
	}

	@Override
	public void format(DadNode owner, Map properties, SimpleNode node,
			WritableMessageContent messageContent) throws WriteMessageContentException {
			
		formatHead(owner, node, messageContent);
		SwiftStatic.formatSimpleValue(messageContent, node, _format);
	}

	/**
	 * @return Tag to use for displaying the Element in a GUI
	 */
	@Override
	public String getTagForDisplay(FormatSpecifications fs) {
		Map ph = (fs == null) ? Collections.EMPTY_MAP : fs.dgetPropertiesMap();
		Object prop = ph.get("FormatOption");

		if (prop instanceof String)
			return (String) prop;
		return null;
	}

	/*** Internal methods ***/

	private PropertySet getParentPropertySet(MomNode node) {

		// This assumes the node has a parent; it is only valid as a child of the option field.
		DadNode dad = node.getParent().getDadNode();
		FormatSpecifications fs = dad.dgetFormatSpecifications();
		return (fs == null) ? PropertySet.EMPTY_SET : fs.dgetPropertySet();
	}

	private Object getEffectivePropertyByName(PropertySet ps, String name) {

		Object value = null;
		int idx = ps.indexForName(name);
		if (idx != -1) {
			Property prop = ps.getEffectiveProperty(idx);
			if (prop != null) {
				value = prop.getValue();
			}
		}
		return value;
	}

	private String getTagFromParent(PropertySet ps) {

		String tag = (String) getEffectivePropertyByName(ps, "Tag");
		if (tag != null) {
			// For a parent tag "A20a" with option "C", this gives "A20C". With NO_OPTION it gives
			// "A20". The last character is replaced even if it is not 'a'.
			if (_option.equals(NO_OPTION))
				tag = tag.substring(0, tag.length() - 1);
			else {
				tag = tag.substring(0, tag.length() - 1) + _option;
			}
		} else {
			// A parent with no Tag makes the option letter serve as the whole tag.
			tag = _option;
		}
		
		return tag;
	}
	
	private String getQualFromParent(PropertySet ps) {
		
		return (String) getEffectivePropertyByName(ps, "Qualifier");
	}
		
	private ListPropertyValue getExclusionsFromParent(PropertySet ps) {
		
		return (ListPropertyValue) getEffectivePropertyByName(ps, "Exclusions");
	}

	/**
	 * Format <code>Tag</code> and any <code>Qualifier</code>; the qualifier's
	 * closing slash is left out when a DSS parser follows.
	 */
	private synchronized void formatHead(DadNode owner, MomNode node, WritableMessageContent wmc)
			throws WriteMessageContentException {
			
		PropertySet ps = getParentPropertySet(node);

		String tag = getTagFromParent(ps);
		String qualifier = getQualFromParent(ps);
		ListPropertyValue lpv = getExclusionsFromParent(ps);
		List<String> exclusions = (lpv == null) ? null : lpv.getListOfStrings();

		formatFieldHead(dssParserFollows(owner), wmc,
										tag, getMyQualifier(node, qualifier, exclusions));
	}
}

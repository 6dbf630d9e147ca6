/*
 * Builds a string by filling each % placeholder of a format string with the replacement inputs in
 * order, and can append the result to the current destination text after a separator. A literal
 * format string is parsed once in setProperties; one supplied as an input is parsed on every call.
 * setProperties also works out where the Separator and FormatString values sit in the input array
 * and how many replacement values are set, and mapString depends on those cached values, so it
 * must run afterwards.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertySet;
import com.zenvavio.transformer.dad.PropertyValueSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.StringMapperFunction;
import com.zenvavio.transformer.tbeans.propertyeditors.MappingNodeSpecEditor;
import com.zenvavio.transformer.util.PlaceholderStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TextFormatter extends StringMapperFunction {

	public static final String SEPARATOR_PROPERTY_NAME = "Separator";
	public static final String APPEND_PROPERTY_NAME = "Append";
	public static final String FORMAT_STRING_PROPERTY_NAME = "FormatString";

	public TextFormatter() {
		super();
	}

	// FormatString is of the form "dsfgdsfgsdfgf%dsfgdsfgdfsgds %sdfsdfdsgfdsgdf %dsfgdfg"

	private String _separator;
	private boolean _append;
	/**
	 * Format pieces split around the placeholders of a literal FormatString; null when the format
	 * comes from a node, in which case mapString parses it per call.
	 */
	private List<String> _literalPieces;
	/**
	 * Positions in the input array, or -1 when no such input property exists.
	 */
	private int _separatorPropertyIndex;
	private int _formatStringPropertyIndex;
	/**
	 * Number of replacement properties that have a value; N/A properties are not counted.
	 */
	private int _replacementVariableCount;

	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
		super.validateConfiguration(owner, configuration);

		Object o = configuration.getPropertyValue(FORMAT_STRING_PROPERTY_NAME);

		if (o instanceof NodeSpec) {
			NodeSpec ns = (NodeSpec) o;
			String literalFormatString = ns.getLiteral() == null ? null : ns.getLiteral().getInterpolatedString();
			validateReplacements(owner, configuration, literalFormatString, FORMAT_STRING_PROPERTY_NAME, new ArrayList<String>());
		} else {
			configuration.setReferenceUnusable("Incompatible tra file - no FormatString");
		}
	}

	/**
	 * Counts the set replacement properties, ignoring destinations, Separator, Append, the format
	 * property and any names in propertiesToIgnore. A set value after an N/A one marks that
	 * property unusable, because values are consumed in order.
	 */
	public static void validateReplacements(ConfigObject owner, TBeanConfiguration configuration, String formatString, String formatStringProperty, List<String> propertiesToIgnore) {
		PropertyValueSet pvs = (PropertyValueSet) owner;
		PropertySet ps = pvs.dgetPropertySet();
		int replacements = 0;
		boolean seenNA = false;
		for (int i = 0; i < ps.size(); i++) {
			PropertyDefinition pdef = ps.getPropertyDefinition(i);
			if (!MappingNodeSpecEditor.isDestination(pdef)) {
				String name = pdef.getName().toString();
				if (name.equals(TextFormatter.SEPARATOR_PROPERTY_NAME) || name.equals(TextFormatter.APPEND_PROPERTY_NAME) || name.equals(formatStringProperty) || propertiesToIgnore.contains(name)) {
					continue;
				}
				Property p = ps.getEffectiveProperty(i);
				if (p == null || p.getValue() == null) {
					seenNA = true;
				} else {
					if (seenNA) {
						configuration.setPropertyUnusable(name, "Cannot specify " + pdef.getLabel() + " when previous values are N/A");
					}
					replacements++;
				}
			}
		}
		if (formatString != null) {
			List pieces = PlaceholderStringUtils.parseFormatString(formatString);
			// There is one piece more than there are placeholders; e.g. 3 pieces with 1 value
			// gives "2 % signs but 1 value". A format string not known as a literal skips this
			// check.
			if ((pieces.size() - 1) != replacements) {
				configuration.setPropertyUnusable(formatStringProperty, String.valueOf(pieces.size() - 1) + " % signs but " + replacements + " value" + (replacements == 1 ? "" : "s"));
			}
		}
	}

	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		super.setProperties(owner, properties, configuration);
		PropertyValueSet pvs = (PropertyValueSet) owner;
		PropertySet ps = pvs.dgetPropertySet();

		_append = ((Boolean) (properties.get(APPEND_PROPERTY_NAME))).booleanValue();
		NodeSpec ns = (NodeSpec) properties.get(FORMAT_STRING_PROPERTY_NAME);
		if (ns.getLiteral() != null) {
			_literalPieces = PlaceholderStringUtils.parseFormatString(ns.getLiteral().getInterpolatedString());
		}

		_separatorPropertyIndex = -1;
		_formatStringPropertyIndex = -1;

		// Starts at -1 so the first input node spec gets index 0, matching the order of values in
		// the input array; N/A properties still take a slot.
		int inputMnsCount = -1;
		for (int i = 0; i < ps.size(); i++) {
			PropertyDefinition pd = ps.getPropertyDefinition(i);
			if (pd.getType().strequals("nodespec") && !MappingNodeSpecEditor.isDestination(pd)) {
				inputMnsCount++;
				if (pd.getName().strequals(SEPARATOR_PROPERTY_NAME)) {
					_separatorPropertyIndex = inputMnsCount;
				} else if (pd.getName().strequals(FORMAT_STRING_PROPERTY_NAME)) {
					_formatStringPropertyIndex = inputMnsCount;
				} else {
					if (ps.getEffectiveProperty(i) == null || ps.getEffectiveProperty(i).getValue() == null) {
						// this is N/A
					} else {
						_replacementVariableCount++;
					}
				}
			}
		}
	}

	public String mapString(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) throws MomNodeException, SkipAction, ActionException {

		StringBuffer sb = new StringBuffer();

		String[] inputs = (String[]) input;

		List<String> pieces;
		if (_literalPieces != null) {
			pieces = _literalPieces;
		} else {
			pieces = PlaceholderStringUtils.parseFormatString(inputs[_formatStringPropertyIndex]);
		}

		sb.append(pieces.get(0));
		int replacementsToDo = _replacementVariableCount;
		// i walks the input array and j the pieces; Separator and FormatString slots are skipped
		// without using a piece. E.g. pieces "Hi ", ", ", "!" with inputs name, format, title and
		// format index 1 give "Hi name, title!".
		for (int i = 0, j = 1; j < pieces.size(); i++) {

			if (i == _separatorPropertyIndex || i == _formatStringPropertyIndex) {
				continue;
			}

			// Once the set values run out, remaining placeholders are written back as a literal %.
			if (replacementsToDo-- <= 0) {
				sb.append('%');
			} else {
				sb.append(inputs[i]);
			}
			sb.append(pieces.get(j++));
		}

		String s = sb.toString();

		if (_append) {
			// Append mode reads the output node's current text and joins the new text to it with
			// the Separator input.
			NodeSpec mns = owner.dgetSingleOutputMNS();
			String dest = runtime.getStringFromNodeSpec(mns);
			s = StrAppend.doAppend(dest, s, inputs[_separatorPropertyIndex]);
		}
		return s;
	}

}

package com.zenvavio.transformer.tbeans.xmlmappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.MomNodeUtils;
import com.zenvavio.transformer.mom.MomTreeNamespaceContext;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.UndefinedDadNode;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.NodeMapperFunction;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * <p>
 * Title: Trace
 * </p>
 * <p>
 * Description: Copy of WILDCARD componnts, either from source to destination
 * or from destination to source.
 * </p>
 */
public abstract class CopyWildcard extends NodeMapperFunction {
	// used by CopyFromWildcard and CopyToWildcard
	protected static final String INPUT = "Input";
	protected static final String OUTPUT = "Output";
	private static final String ERRMSG = " must have XML Equivalent of WILDCARD or ATTRIBUTE_WILDCARD";

	/**
	 * Returns the DadNode of the given node property, marking the property
	 * unusable if it is missing or has no DadNode.
	 * 
	 * @param which         - name of the node property
	 * @param configuration
	 */
	protected final DadNode getValidDadNode(String which, TBeanConfiguration configuration) {
		// Anything other than a NodeSpec marks the reference unusable and returns null; a spec
		// with no DadNode marks the property unusable and returns null.
		Object o = configuration.getPropertyValue(which);
		if (o instanceof NodeSpec) {
			NodeSpec ns = (NodeSpec) o;
			DadNode dad = ns.dgetDadNode();
			if (dad == null) {
				configuration.setPropertyUnusable(which, which + ERRMSG);
			}
			return dad;
		}
		configuration.setReferenceUnusable(which + " Must Be Specified");
		return null;
	}

	/**
	 * Enforces target is compatible with WILDCARD or ATTRIBUTE_WILDCARD.
	 * If not compatible, TBeanConfiguration.setPropertyUnusable(realIs, error)
	 * 
	 * @param wild          - compatible with WILDCARD or ATTRIBUTE_WILDCARD
	 * @param wildIs
	 * @param real          - the other end of the copy instruction
	 * @param realIs
	 * @param configuration
	 */
	protected void checkWildCompatibility(DadNode wild, String wildIs, DadNode real, String realIs, TBeanConfiguration configuration) {
		// The wild side must be schema equivalent 8 or 9, or 11 when untyped; otherwise only
		// wildIs is flagged and the real side is left unchecked.
		switch (wild.getSchemaEquivalentAsInt()) {
			case SchemaEquivalent.WILDCARD :
			case SchemaEquivalent.ATTRIBUTE_WILDCARD :
				break;
			case SchemaEquivalent.TYPE :
				if (((NamedComponentType)wild).isUntyped())
					break;
				// typed: falls through
			default :
				configuration.setPropertyUnusable(wildIs, wildIs + ERRMSG);
				return;
		}
		// Incomplete dad nodes are tolerated only when the real side is the input.
		String error = getCompatibilityError(wild, real, INPUT.equals(realIs));
		if (error != null)
			configuration.setPropertyUnusable(realIs, error);
	}

	/**
	 * Static help for source nodeset to source attribute set
	 * 
	 * @param wild        - compatible with WILDCARD or ATTRIBUTE_WILDCARD
	 * @param real        - the other end of the copy instruction
	 * @param realIsInput - incomplete dad nodes are tolerated only when true
	 * @return error message - or null if OK
	 */
	public static String getCompatibilityError(DadNode wild, DadNode real, boolean realIsInput) {
		switch (wild.getSchemaEquivalentAsInt()) {
			case SchemaEquivalent.TYPE :
				if (!((NamedComponentType)wild).isUntyped())
					return ERRMSG;
				// untyped: falls through
			case SchemaEquivalent.WILDCARD :
				// Element-style wildcards accept real kinds 0, 8 and 11, but incomplete output
				// nodes are rejected.
				switch (real.getSchemaEquivalentAsInt()) {
					case SchemaEquivalent.ELEMENT :
					case SchemaEquivalent.WILDCARD :
					case SchemaEquivalent.TYPE :
						if (!realIsInput && DadNodeUtils.isIncompleteDadNode(real)) {
							break;
						}
						return null;
					default :
						break;
				}
				return "To be compatible with WILDCARD, target must be either ELEMENT or WILDCARD";
			case SchemaEquivalent.ATTRIBUTE_WILDCARD :
				// Attribute wildcards accept only real kinds 1 and 9.
				switch (real.getSchemaEquivalentAsInt()) {
					case SchemaEquivalent.ATTRIBUTE :
					case SchemaEquivalent.ATTRIBUTE_WILDCARD :
						return null;
					default :
						return "To be compatible with ATTRIBUTE_WILDCARD, target must be either ATTRIBUTE or ATTRIBUTE_WILDCARD";
				}
			default :
				return ERRMSG;
		}
	}

	@Override
	public void mapNode(FunctionCall owner, Map properties, ActionRuntime runTime, MomNode input, MomNode output)
			throws MomNodeException, SkipAction, ActionException {
		// A different node returned by copy replaces the output in the tree.
		MomNode copied = copy(input, output);
		if (copied != output)
			replaceOutput(output, copied, runTime);
	}

	/**
	 * Do the work
	 * 
	 * @throws ParseException if the input cannot be parsed as the output
	 */
	public static MomNode copy(MomNode input, MomNode output) throws ConfigurationRelatedActionException, MomNodeException {
		DadNode inDad = input.getDadNode();
		DadNode outDad = output.getDadNode();
		int outTSE = outDad.getSchemaEquivalentAsInt();
		int inTSE = inDad.getSchemaEquivalentAsInt();

		// Kind 1 always needs matching names, and kind 0 does too unless the input is kind 11; a
		// mismatch is a configuration error.
		boolean needSameName = (outTSE == SchemaEquivalent.ELEMENT && inTSE != SchemaEquivalent.TYPE) || outTSE == SchemaEquivalent.ATTRIBUTE;
		if (needSameName && !MomNodeUtils.haveSameName(input, output))
			throw new ConfigurationRelatedActionException("Input & Output names are incompatible: \n\n" + input.getNamespaceURI() + " : "
					+ inDad.getXMLName() + "\n\n" + output.getNamespaceURI() + " : " + outDad.getXMLName());
		switch (outTSE) {
			case SchemaEquivalent.ATTRIBUTE:
				break;
			case SchemaEquivalent.ATTRIBUTE_WILDCARD:
				// For kind 9 output, the attribute is renamed to the input's namespace and local
				// name, and a namespace declaration is added only when no prefix is already in
				// scope.
				UndefinedDadNode udDad = (UndefinedDadNode) outDad;
				String inNamespace = input.getNamespaceURI();
				String prefix = MomTreeNamespaceContext.getPrefix(output, false, inNamespace);
				if (prefix == null) {
					String inPrefix;
					if (inDad instanceof UndefinedDadNode) {
						inPrefix = inDad.getName().getNamespaceName();
					} else {
						MessageDefinitionGroup g = inDad.getDefiningGroup();
						Name prefixAsName = g == null ? null : g.getEffectiveNamespacePrefix();
						inPrefix = prefixAsName == null ? null : prefixAsName.toString();
					}
					if (inPrefix != null)
						udDad.setNamespaceDeclaration(inPrefix, inNamespace, false);
				}
				((UndefinedDadNode) outDad).setName(inNamespace, inDad.getName().getXMLLocalName());
				break;
			default:
				// serialize the input and parse it again as the output definition
				String inString;
				try {
					StringWriter writer = new StringWriter();
					// Re-parsing serialized XML lets the input take on the output definition's
					// structure; a parse failure becomes a ParseException tied to the output
					// definition.
					input.formatAsXML(writer, MomNode.SERIALIZE_UNFORMATTED, 2);
					inString = writer.toString();
				} catch (WriteMessageContentException e) {
					throw new RuntimeException("Write Error in format() should not happen.", e);
				}
				try {
                    // The mode argument is 0 when names must match and 1 otherwise.
                    MomNode outMom = MomNode.makeMomFromXML(outDad, inString, needSameName ? 0 : MomNode.ANY_ROOT_ELEMENT,
                            true);
                    return outMom;
				} catch (SAXParseException e) {
					throw new ParseException(e, outDad);
				} catch (IOException e) {
					throw new RuntimeException(e); // string source, not actual I/O problem
				} catch (SAXException e) {
					throw new RuntimeException(e);
				}
		}
		// Copy scalar Mom value
		SimpleNode sin = (SimpleNode) input;
		SimpleNode sout = (SimpleNode) output;
		sout.setStringValue(sin.getStringValue());
		return sout;
	}
}

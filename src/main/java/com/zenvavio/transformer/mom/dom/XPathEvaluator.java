/*
 * Runs XPath 1.0 queries through the JAXP XPath API against a DOM view of a MomNode tree and maps
 * the matched DOM nodes back to MomNodes. Each public entry point builds a DomWrapper around the
 * context node and compiles the expression via getEvaluator. getEvaluator binds namespace prefixes
 * taken from the context node and a variable resolver backed by the caller's map. Evaluation then
 * starts at the wrapper's document element. An unbound variable surfaces from the resolver as an
 * unchecked exception during evaluation and is converted to XPathExpressionException, so callers
 * only see the checked type.
 */
package com.zenvavio.transformer.mom.dom;

import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomTreeNamespaceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathVariableResolver;

import org.w3c.dom.NodeList;

public class XPathEvaluator {
	
	/**
	 * Prevent instantiation
	 */
	private XPathEvaluator() {
		throw new UnsupportedOperationException("non-instantiable");
	}
	
	/**
	 * Shorthand for the four-argument form with no variables map, so any $variable in the
	 * expression makes evaluation fail with XPathExpressionException.
	 */
	public static List<MomNode> selectNodes(MomNode context, String xPathExpression, boolean useParsedBindings)
	throws XPathExpressionException {
		return selectNodes(context, xPathExpression, useParsedBindings, null);
	}
		
	public static List<MomNode> selectNodes(MomNode context, String xPathExpression, boolean useParsedBindings,
			Map<String, Object> variables) throws XPathExpressionException {
		// The compiled expression is evaluated against this wrapper's document element, not
		// against the MomNode directly.
		DomWrapper dw = new DomWrapper(context, useParsedBindings, true, false);
		XPathExpression xpe = getEvaluator(context, xPathExpression, useParsedBindings, variables);
		try {
			NodeList nodeList = (NodeList) xpe.evaluate(dw.getDocumentElement(), XPathConstants.NODESET);
			int count = nodeList.getLength();
			// Sized to the node-set length, which is an upper bound because filtered nodes are
			// dropped.
			List<MomNode> selectedNodes = new ArrayList<MomNode>(count);
			for (int i = 0; i < count; i ++) {
				// The cast assumes every node the wrapper exposes is a NodeImpl.
				NodeImpl n = (NodeImpl )nodeList.item(i);
				// Spoof nodes and the wrapper itself are left out, so the result holds only nodes
				// that findMom maps back to MomNodes; e.g. matches [wrapper, a, b] yield [mom(a),
				// mom(b)].
				if (!n.isSpoof() && (n != dw)) {
					selectedNodes.add(dw.findMom(n));
				}
			}
			return selectedNodes;
		} catch (UnboundVariableException e) {
			// pseudo checked
			throw new XPathExpressionException(e.getMessage());
		}
	}
	
	public static boolean evaluateBooleanExpression(MomNode context, String xPathExpression,
			boolean useParsedBindings, Map<String, Object> variables) throws XPathExpressionException {
		DomWrapper dw = new DomWrapper(context, useParsedBindings, true, false);
		XPathExpression xpe = getEvaluator(context, xPathExpression, useParsedBindings, variables);
		try {
			// XPath boolean() rules apply: a non-empty node-set, a non-zero number or a non-empty
			// string yields true.
			return ((Boolean) xpe.evaluate(dw.getDocumentElement(), XPathConstants.BOOLEAN)).booleanValue();
		} catch (UnboundVariableException e) {
			// pseudo checked
			throw new XPathExpressionException(e.getMessage());
		}
	}
	
	public static void validateExpression(MomNode context, String xPathExpression, boolean useParsedBindings,
			Map<String, Object> variables) throws XPathExpressionException {
			
		// Compiles and discards the result, so only errors raised by compiling or by namespace
		// setup are reported; the expression is never evaluated.
		getEvaluator(context, xPathExpression, useParsedBindings, variables);
	}

	private static XPathExpression getEvaluator(MomNode context, String xPathExpression, boolean useParsedBindings,
			final Map<String, Object> variables)
	throws XPathExpressionException {
		// Prefixes in the expression resolve against the namespace bindings in scope at the
		// context node.
		NamespaceContext namespaceContext = MomTreeNamespaceContext.getNamespaceBindingsAtTarget(context,
				useParsedBindings, false);
		XPath xPath = TransformerEnv.getXPath();
		xPath.setNamespaceContext(namespaceContext);
		xPath.setXPathVariableResolver(new XPathVariableResolver() {
			public Object resolveVariable(QName variableName) {
				// The lookup key is QName.toString(): $total looks up "total", while a prefixed
				// variable bound to URI u looks up "{u}total". A key mapped to null counts as
				// unbound.
				Object value = variables == null ? null : variables.get(variableName.toString());
				// Thrown unchecked because resolveVariable cannot throw checked exceptions;
				// selectNodes and evaluateBooleanExpression convert it.
				if (value == null) {
					throw new UnboundVariableException("Variable " + variableName
							+ " appears in the expresssion but no value has been defined");
				}
				return value;
			}
		});
		return xPath.compile(xPathExpression);
	}
	
	// Thrown by the variable resolver and rethrown as XPathExpressionException by the callers
	private static class UnboundVariableException extends RuntimeException {
		UnboundVariableException(String s) {super(s);}
	}
}

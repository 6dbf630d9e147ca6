/*
 * Adds wildcard handling to the JSON parser in both directions. Going out, attribute-compositor
 * content is extracted as an object, and wildcard content becomes a map keyed by child name, with
 * "@" marking attribute-wildcard children and a lone text child reduced to its value. Coming in,
 * strings bound for a wildcard that has a "#text" child are wrapped as {"#text": value}, "@"-keys
 * among additional properties go to the attribute wildcard with the prefix stripped, and other
 * keys go to the element wildcard. Undefined children created under a wildcard take the JSON field
 * name, which is the name the extraction side reads back.
 */
package com.ellaria.translator.tbeans.json;

import com.ellaria.translator.json.parserresult.JSONParserResult;
import com.ellaria.translator.json.parserresult.JSONParserResultList;
import com.ellaria.translator.json.parserresult.JSONParserResultMap;
import com.ellaria.translator.json.parserresult.JSONParserResultNull;
import com.ellaria.translator.json.parserresult.JSONParserResultString;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DomChildOrAttribute;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.UndefinedDadNode;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON parser variant that maps wildcard content, "@"-prefixed attribute names and "#text" values.
 */
public class JSONInteroperabilityParser extends JSONParser {

    /**
     * All setup runs through setProperties, so the wildcard-based additionalPropertiesAllowed flag
     * is already set once construction ends.
     */
    public JSONInteroperabilityParser(DadNode dn) {
        setProperties(dn);
    }

    @Override
    public JSONParser getParser(DadNode dn) {
        // Child parsers come from this method, so returning this subclass keeps the wildcard
        // mapping in force for nested nodes.
        return new JSONInteroperabilityParser(dn);
    }

    @Override
    protected void setProperties(DadNode dn) {
        // The base setup runs first because the next lines read domChildren after it.
        super.setProperties(dn);
        if (dn != null && dn.dgetComplexContent(DadNode.RUNTIME_TREE) != null) {
            // This replaces the flag only when runtime complex content exists: extra JSON keys are
            // allowed only if an element or attribute wildcard can take them.
            additionalPropertiesAllowed = domChildren.hasWildcard() || domChildren.hasAttributeWildcard();
        }
    }


    @Override
    protected Object extractComplexValue(final DadNode dadNode, final ComplexNode cn, Map<DadNode, Object> domChildrenTree) {
        if (cn.getComplexContentType().rgetCompositorType() == Compositor.ATTRIBUTES) {
            // Content whose compositor is ATTRIBUTES is extracted as a plain object rather than by
            // the base rule.
            return extractComplexObject(dadNode, domChildrenTree);
        } else if (dadNode.getSchemaEquivalentAsInt() == SchemaEquivalent.WILDCARD) {
            return extractWildcard(domChildrenTree);
        } else {
            return super.extractComplexValue(dadNode, cn, domChildrenTree);
        }
    }

    /**
     * Builds a map in child order, with values under the same field name merged through
     * LazyList.add. If the map holds exactly one key and a TEXT child was seen, the last text
     * value is returned alone, so a single "#text" child holding "hi" gives "hi" rather than
     * {"#text": "hi"}.
     */
    private Object extractWildcard(Map<DadNode, Object> domChildrenTree) {
        Map<String, Object> resultMap = new LinkedHashMap<>();
        Object text = null;
        for (Map.Entry<DadNode, Object> domChild : domChildrenTree.entrySet()) {
            DadNode childDadNode = domChild.getKey();
            String fieldName = getWildcardChildName(childDadNode);
            Object value = extractSingleMomNode(childDadNode, domChild.getValue());
            if (childDadNode.getSchemaEquivalentAsInt() == SchemaEquivalent.TEXT) {
                text = value;
            }
            resultMap.put(fieldName, LazyList.add(resultMap.get(fieldName), value));
        }
        if (resultMap.size() == 1 && text != null) {
            return text;
        } else {
            return resultMap;
        }

    }

    private String getWildcardChildName(DadNode dadNode) {
        // Only an UndefinedDadNode whose delegate is the attribute wildcard gets the "@" prefix,
        // so attribute "id" becomes "@id"; populateAdditionalProperties strips that prefix on the
        // way in.
        String fieldName = dadNode.getName().getLocalName();
        if (dadNode instanceof UndefinedDadNode
                && ((UndefinedDadNode) dadNode).getDelegate().getSchemaEquivalentAsInt() == SchemaEquivalent.ATTRIBUTE_WILDCARD) {
            fieldName = "@" + fieldName;
        }
        return fieldName;
    }


    @Override
    protected void appendChild(ComplexNode complexNode, DomChildOrAttribute dc, JSONParserResult jsonParserResult, String fieldName) throws MomNodeException {
        // A wildcard with a "#text" child takes scalar strings as text content, so they are
        // rewrapped before the base append.
        if (dc.dadNode.getSchemaEquivalentAsInt() == SchemaEquivalent.WILDCARD
                && dc.dadNode.getDomChildren("#text") != null) {

            super.appendChild(complexNode, dc, transformResult(jsonParserResult), fieldName);
        } else {
            super.appendChild(complexNode, dc, jsonParserResult, fieldName);
        }
    }

    @Override
    protected MomNode createChild(ComplexNode complexNode, DomChildOrAttribute dc, String fieldName, int level) throws MomNodeException {
        MomNode child = super.createChild(complexNode, dc, fieldName, level);
        // Renames only undefined nodes under a wildcard parent, so the JSON key becomes the node
        // name that getWildcardChildName later reads.
        if (child.getDadNode() instanceof UndefinedDadNode && complexNode.getDadNode().getSchemaEquivalentAsInt() == SchemaEquivalent.WILDCARD) {
            ((UndefinedDadNode) child.getDadNode()).setName(fieldName);
        }
        return child;
    }

    /**
     * Strings become {"#text": s}; a list is changed in place element by element, with non-string
     * items left as they are, so ["a", {...}] becomes [{"#text": "a"}, {...}]. Other result types
     * pass through unchanged.
     */
    private static JSONParserResult transformResult(JSONParserResult jsonParserResult) {
        if (jsonParserResult instanceof JSONParserResultString) {
            return textToMap((JSONParserResultString) jsonParserResult);
        } else if (jsonParserResult instanceof JSONParserResultList) {
            JSONParserResultList<JSONParserResult> list = (JSONParserResultList) jsonParserResult;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) instanceof JSONParserResultString) {
                    list.set(i, textToMap((JSONParserResultString) list.get(i)));
                }
            }
        }
        return jsonParserResult;
    }

    private static JSONParserResultMap textToMap(JSONParserResultString text) {
        JSONParserResultMap map = new JSONParserResultMap();
        map.put("#text", text);
        return map;
    }

    @Override
    protected void populateAdditionalProperties(ComplexNode complexNode, JSONParserResultMap additionalProperties) throws MomNodeException {
        for (Map.Entry<String, JSONParserResult> entry: additionalProperties.entrySet()) {
            // An "@" key goes to the attribute wildcard only when one exists; otherwise it falls
            // through to the element wildcard with its "@" kept. A key that neither wildcard can
            // take is recorded as an exception on the node, and the loop continues.
            if (entry.getKey().startsWith("@") && domChildren.hasAttributeWildcard()) {
                // substring(1) turns "@id" into the attribute name "id".
                appendChild(
                    complexNode,
                    (DomChildOrAttribute) domChildren.getDomAttrWildcard(),
                    toList(entry.getValue()),
                    entry.getKey().substring(1)
                );
            } else if (domChildren.hasWildcard()) {
                appendChild(
                    complexNode,
                    (DomChildOrAttribute) domChildren.getDomObjectWildcard(),
                    toList(entry.getValue()),
                    entry.getKey()
                );
            } else {
                complexNode.addException(
                    makeParseException("The field '" + entry.getKey() + "' is not expected here.", entry.getValue())
                );
            }

        }
    }

    /**
     * A single value is wrapped in a one-element list, so populateMomNode takes its list branch
     * even for one occurrence.
     */
    private static JSONParserResultList<JSONParserResult> toList(JSONParserResult result) {
        if (result instanceof JSONParserResultList) {
            return (JSONParserResultList) result;
        } else {
            JSONParserResultList<JSONParserResult> list = new JSONParserResultList<>();
            list.add(result);
            return list;
        }

    }

    @Override
    protected void populateMomNode(DomChildOrAttribute dc, MomNode momNode, ComplexNode parentMomNode, JSONParserResult jsonParserResult, String fieldName) throws MomNodeException {
        DadNode dadNode = momNode.getDadNode();

        // A JSON null sets only the payload location on a nillable node; on any other node it adds
        // an exception and leaves the node unpopulated.
        if (jsonParserResult instanceof JSONParserResultNull) {
            if (dadNode.isNillable()) {
                momNode.setPayloadLocation(jsonParserResult.getStart(), jsonParserResult.getEnd());
            } else {
                momNode.addException(makeUnrecognizedContentException("Node not nillable", jsonParserResult));
            }
        } else if (jsonParserResult instanceof JSONParserResultList) {
            // dc is needed below to create sibling nodes for later list items.
            if (dc == null) {
                throw new IllegalStateException("No DomChild found.");
            }
            // multiple occurrences of this element/attribute
            Iterator<JSONParserResult> iter = ((JSONParserResultList) jsonParserResult).iterator();
            // The given node takes the first item, and a new sibling is created before each later
            // one, so three items fill the given node plus two new ones. An empty list creates
            // nothing and leaves the node unpopulated.
            while (iter.hasNext()) {
                populateSingleMomNode(momNode, iter.next());
                if (iter.hasNext()) {
                    momNode = createChild(parentMomNode, dc, fieldName, 0);
                }
            }
        } else {
            populateSingleMomNode(momNode, jsonParserResult);
        }
    }

    @Override
    protected Object extractMomNodes(final DadNode dadNode, final Object momNodes) {
        // For a repeating node, each occurrence is extracted and NONE_CHOICE results are dropped,
        // so [x, NONE_CHOICE] gives [x].
        if (isRepeating(dadNode)) {
            List<Object> tempList = new ArrayList<>();
            for (int i = 0;i < LazyList.size(momNodes);i++) {
                Object o = extractSingleMomNode(dadNode, LazyList.get(momNodes, i));
                if (o != NONE_CHOICE) {
                    tempList.add(o);
                }
            }
            if (dadNode.isNillable()) {
                //nil when the list is empty or holds only a single null
                if (tempList.isEmpty() || (tempList.size() == 1 && tempList.get(0) == null)) {
                    return null;
                }else{
                    return tempList;
                }
            } else {
                return tempList;
            }
        } else {
            Object o = extractSingleMomNode(dadNode, momNodes);
            // A NONE_CHOICE result turns into null only on a nillable node; otherwise the marker
            // is passed on to the caller.
            if(o==NONE_CHOICE) {
                if (dadNode.isNillable()) {
                    return null;
                } else {
                    return o;
                }
            }else{
                return o;
            }
        }
    }

    @Override
    protected Object extractComplexChoice(final DadNode dadNode, final Map<DadNode, Object> domChildrenTree) {
        // A choice is extracted the same way as an object, through the base object extraction,
        // bypassing any override of it in the base parser.
        return super.extractComplexObject(dadNode, domChildrenTree);
    }
}

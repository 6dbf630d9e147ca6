/*
 * Exposes an in-memory MomNode tree as a W3C DOM Document without copying it. Wrapper nodes
 * (ElementImpl, TextImpl, AttrImpl) are made lazily as callers navigate, and paired maps cache
 * them so each MomNode keeps one wrapper per role and repeated walks return the same objects. The
 * package-private methods take the wrapper node as an argument and answer for it, usually by
 * resolving it to its MomNode through findMom and reading that node's names, values and children.
 * Nodes with no MomNode behind them, called spoof nodes, carry xmlns declarations, xsi:type and
 * schemaLocation attributes and the text children holding simple and spoof attribute values.
 * Navigation has to start at getDocumentElement, because a wrapper can only be resolved after this
 * document has created and mapped it.
 */
package com.zenvavio.transformer.mom.dom;

import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.TypeOverriddenDadNode;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeUtils;
import com.zenvavio.transformer.mom.MomTreeNamespaceContext;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.util.INamespaceContext;
import com.zenvavio.transformer.util.NamespaceBindings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Document node for the wrapped tree; only the root MomNode is given, and every other wrapper is
 * built on demand as callers walk down from getDocumentElement.
 */
public class DomWrapper extends DocumentImpl {

    /**
     * When true, prefixes, qualified names and spoof xmlns attributes come from the bindings
     * recorded at parse time; when false, from the current bindings.
     */
    private final boolean _useParsedNamespaceBindings;
    /**
     * When true, getNamespaceURI reports null for a namespace whose in-scope prefix is empty, so
     * default-namespace content looks unqualified.
     */
    private final boolean _treatImpliedNsAsUnqualified;
    /*
     * The createSpoofAttributes flag provides a way to avoid allocating large numbers of objects when you know
     * you wont be using them.
     * Make sure you know what you're doing if you set it to false.
     */
    private final boolean _createSpoofAttributes;

    /**
     * Root of the wrapped tree; getDocumentElement wraps it, getParentNode maps it to this
     * document, and only its element gets the bindings in scope at target and the schema location
     * spoofs.
     */
    private MomNode _rootMom;
    private MessageDefinitionGroup _mdg;

    /**
     * Paired maps keep wrapper and MomNode linked both ways: a MomNode's wrapper is reused on
     * every visit, and a wrapper resolves back through findMom. Entries are only ever added, so
     * the maps grow with the part of the tree visited.
     */
    private HashMap<ElementImpl, MomNode> _domElementToMom = new HashMap<>();
    private HashMap<MomNode, ElementImpl> _momToDomElement = new HashMap<>();
    private HashMap<TextImpl, MomNode> _domTextToMom = new HashMap<>();
    private HashMap<MomNode, TextImpl> _momToDomText = new HashMap<>();
    private HashMap<AttrImpl, MomNode> _domAttrToMom = new HashMap<>();
    private HashMap<MomNode, AttrImpl> _momToDomAttr = new HashMap<>();
    /**
     * Spoof attributes made for each element MomNode, searched by name in makeSpoofAttribute and
     * scanned in getParentMom to find a spoof attribute's owner.
     */
    private HashMap<MomNode, ArrayList<AttrImpl>> _momToSpoofAttr = new HashMap<>();
    /**
     * Links each spoof attribute to its single text child; the reverse map lets that text read its
     * value from the attribute and report the attribute as its parent.
     */
    private HashMap<AttrImpl, TextImpl> _spoofAttrToSpoofText = new HashMap<>();
    private HashMap<TextImpl, AttrImpl> _spoofTextToSpoofAttr = new HashMap<>();
    /**
     * Names and URIs that spoof attributes carry; getNamespaceURI matches spoof attribute names
     * against them to supply their namespaces.
     */
    private static final String XMLNS = "xmlns";
    private static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";
    private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSI_SL = "xsi:schemaLocation";
    private static final String XMLNS_XSI = "xmlns:xsi";
    private static final String XSI_TYPE = "xsi:type";
    // Filter bits for findMom: which DOM node types may be resolved to a MomNode
    private static final int IS_ELEMENT = 1;
    /**
     * Combined as a bit mask: IS_ELEMENT | IS_ATTR is 3, which lets elements and attributes
     * resolve while text nodes get null; ANYTHING_GOES covers every flag.
     */
    private static final int IS_ATTR = 2;
    private static final int IS_TEXT = 4;
    private static final int ANYTHING_GOES = 15;

    /**
     * Uses current rather than parsed bindings, keeps implied namespaces qualified and creates
     * spoof attributes.
     */
    public DomWrapper(MomNode mn) {
        this(mn, false, false, true);
    }

    /**
     * mn must be non-null, because the constructor reads mn.getDadNode() to find the root's
     * defining group.
     */
    public DomWrapper(MomNode mn, boolean useParsedNamespaceBindings, boolean treatImpliedNsAsUnqualified, boolean createSpoofAttributes) {
        _useParsedNamespaceBindings = useParsedNamespaceBindings;
        _treatImpliedNsAsUnqualified = treatImpliedNsAsUnqualified;
        _createSpoofAttributes = createSpoofAttributes;

        super.storeMum(this);
        _rootMom = mn;
        //  Defining group of the root, used for its schemaLocation attributes
        _mdg = mn.getDadNode().getDefiningGroup();
    }

    /* ------- methods delegated to the backroom --------- */

    String getNodeName(NodeImpl n) {
        // Only elements and attributes backed by a MomNode get a name here; text nodes, the
        // document and spoof attributes fall through to null.
        MomNode mn = findMom(n, IS_ELEMENT | IS_ATTR);
        String nam = null;
        if (mn != null) {
            nam = MomNodeUtils.getXMLQName(mn, _useParsedNamespaceBindings);
        }
        return nam;
    }

    /**
     * The cast assumes a mapped attribute or text wraps a SimpleNode. A spoof text made for a
     * simple node is also in the text map and takes this branch, while a spoof text under a spoof
     * attribute has no MomNode and borrows the attribute's value.
     */
    String getNodeValue(NodeImpl n) {
        MomNode mn = findMom(n, IS_ATTR | IS_TEXT);
        if (mn != null) {
            return ((SimpleNode) mn).getXmlStringValue();
        } else if (n.getNodeType() == Node.TEXT_NODE && n.isSpoof()) {
            return _spoofTextToSpoofAttr.get(n).getNodeValue();
        }
        return null;
    }

    /**
     * Fixed as the document type so that findMom and the delegated methods take their document
     * branches when this object is passed in.
     */
    @Override
    public short getNodeType() {
        return Node.DOCUMENT_NODE;
    }

    /**
     * The parent is the nearest exposed element above the node's MomNode, found in the element
     * map; for a mapped attribute that is its owner element. Two cases have no parent MomNode:
     * spoof text under a spoof attribute returns that attribute, and the root element returns this
     * document.
     */
    Node getParentNode(NodeImpl n) {
        MomNode parentMom = getParentMom(n);
        if (parentMom == null) {
            if (n.getNodeType() == Node.TEXT_NODE && n.isSpoof()) {
                return _spoofTextToSpoofAttr.get(n);
            } else {
                //	The root element's parent is the document
                MomNode mom = _domElementToMom.get(n);
                if (mom == _rootMom) {
                    return this;
                }
            }
        }
        // Relies on the parent's element wrapper already existing, which holds for nodes reached
        // by walking down from it; otherwise the lookup yields null.
        return parentMom == null ? null : _momToDomElement.get(parentMom);
    }

    /**
     * A fresh list is built on each call, but its items come from the wrapper caches, so the same
     * child objects appear every time. The document's only child is the root element; a complex
     * node's children come from getDomChildren, and each position becomes that wrapper's sibling
     * index when it is first made.
     */
    NodeList getChildNodes(NodeImpl n) {
        MyChildNodeList myNodes = new MyChildNodeList();
        if (hasChildNodes(n)) {
            if (n.getNodeType() == Node.DOCUMENT_NODE) {
                myNodes.addItem(getDocumentElement());
            } else {
                MomNode mn = findMom(n, IS_ELEMENT | IS_ATTR);
                if (mn != null) {
                    if (mn instanceof ComplexNode) {
                        List<MomNode> al = ((ComplexNode) mn).getDomChildren();
                        for (int i = 0; i < al.size(); i++) {
                            Node child = makeDomChild(al.get(i), i);
                            myNodes.addItem(child);
                        }
                    } else {
                        //  A simple node has a single spoof text child holding its value
                        Node tx = maybeMakeSpoofTextNode((SimpleNode) mn);
                        // A simple node whose value is null gets no text child, so the list stays
                        // empty.
                        if (tx != null) {
                            myNodes.addItem(tx);
                        }
                    }
                } else if (n.getNodeType() == Node.ATTRIBUTE_NODE && n.isSpoof()) {
                    // A spoof attribute has no MomNode, so its value text is a separate spoof node
                    // linked through the spoof maps.
                    Node tx = maybeMakeSpoofTextNodeForSpoof(n);
                    if (tx != null) {
                        myNodes.addItem(tx);
                    }
                }
            }
        }

        return myNodes;
    }

    /**
     * hasChildNodes runs first, so an element's complex node has a non-empty child list and
     * size()-1 is at least 0; with three children, first gives index 0 and last gives index 2.
     */
    Node getFirstOrLastChild(NodeImpl n, boolean first) {
        if (hasChildNodes(n)) {
            if (n.getNodeType() == Node.DOCUMENT_NODE) {
                return getDocumentElement();
            }

            MomNode mn = findMom(n, IS_ELEMENT | IS_ATTR);
            if (mn != null) {
                if (mn instanceof ComplexNode) {
                    List<MomNode> al = ((ComplexNode) mn).getDomChildren();
                    int ix = first ? 0 : al.size() - 1;
                    return makeDomChild(al.get(ix), ix);
                } else {
                    //  A simple node has a single spoof text child holding its value
                    return maybeMakeSpoofTextNode((SimpleNode) mn);
                }
            } else if (n.getNodeType() == Node.ATTRIBUTE_NODE && n.isSpoof()) {
                return maybeMakeSpoofTextNodeForSpoof(n);
            }
        }

        return null;
    }

    /**
     * Only elements and texts have siblings; attributes, the document and spoof text under a spoof
     * attribute return null.
     */
    Node getNextOrPreviousSibling(NodeImpl n, boolean next) {
        int ty = n.getNodeType();
        if (ty == Node.ELEMENT_NODE || ty == Node.TEXT_NODE) {
            MomNode parent = getParentMom(n);
            if (parent != null) {
                if (parent instanceof SimpleNode) { //  As in a text node
                    return null;
                }
                // Uses the index stored when the wrapper was created rather than searching the
                // parent's list. Example: a wrapper at index 2 asking for next gets 3, which is
                // returned only if the parent has at least four DOM children; index 0 asking for
                // previous gets -1 and null.
                int whichOne = n.getMyIndexAsChild();
                whichOne = next ? whichOne + 1 : whichOne - 1;

                List<MomNode> al = ((ComplexNode) parent).getDomChildren();
                if (whichOne >= 0 && whichOne < al.size()) {
                    MomNode child = al.get(whichOne);
                    // Tse 10 and 2 children become text wrappers here; every other child becomes an
                    // element wrapper, matching makeDomChild.
                    if (child.getTse() == SchemaEquivalent.TEXT || child.getTse() == SchemaEquivalent.SIMPLE_CONTENT) {
                        TextImpl childText = _momToDomText.get(child);
                        if (childText == null) {
                            childText = new TextImpl(this);
                            childText.setMyIndexAsChild(whichOne);
                            addToTextMap(childText, child);
                        }
                        return childText;
                    } else {
                        ElementImpl childElement = _momToDomElement.get(child);
                        if (childElement == null) {
                            childElement = new ElementImpl(this);
                            childElement.setMyIndexAsChild(whichOne);
                            addToElementMap(childElement, child);
                        }
                        return childElement;
                    }
                }
            }
        }
        return null;
    }

    NamedNodeMap getAttributes(NodeImpl n) {
        return makeDomAttributes(n);
    }

    boolean hasChildNodes(NodeImpl n) {
        // The document has a child exactly when a root MomNode was given.
        if (n.getNodeType() == Node.DOCUMENT_NODE) {
            return _rootMom != null;
        }
        if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
            //  All attributes have a value as a text child
            return true;
        }
        // Only elements are resolved here, so text nodes report no children.
        MomNode mn = findMom(n, IS_ELEMENT);
        if (mn != null) {
            if (mn instanceof ComplexNode) {
                return !((ComplexNode) mn).getDomChildren().isEmpty();
            } else {
                return ((SimpleNode) mn).getStringValue() != null;
            }
        }

        return false;
    }

    /**
     * A spoof attribute has no MomNode, so its local name is split out of its qualified node name
     * by Name; backed elements and attributes use the XML name of their dad node.
     */
    String getLocalName(NodeImpl n) {
        MomNode mn = findMom(n, IS_ELEMENT | IS_ATTR);
        if (mn == null && n.getNodeType() == Node.ATTRIBUTE_NODE && n.isSpoof()) {
            Name name = new Name(n.getNodeName());
            return name.getLocalName();
        } else {
            return mn == null ? null : mn.getDadNode().getXMLName();
        }
    }

    /**
     * Builds the full attribute map just to count it, so spoof attributes count too, and an
     * element whose only attributes are spoof declarations still reports true.
     */
    boolean hasAttributes(NodeImpl n) {
        NamedNodeMap nnm = makeDomAttributes(n);
        return nnm != null && nnm.getLength() != 0;
    }

    /**
     * Elements and attributes resolve through their maps; text nodes, the document and unmatched
     * spoof attributes give null.
     */
    String getNamespaceURI(NodeImpl n) {
        MomNode mn = null;

        if (n.getNodeType() == Node.ELEMENT_NODE) {
            mn = _domElementToMom.get(n);
        } else if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
            // A null result means a spoof attribute, because every other attribute wrapper is
            // entered into this map when it is made.
            mn = _domAttrToMom.get(n);
            if (mn == null) {
                // Spoof namespace declarations and xsi attributes get their well-known namespaces
                if (compareNames(XMLNS, n.getLocalName()) || compareNames(XMLNS, n.getPrefix())) {
                    return XMLNS_URI;
                } else if (compareNames(XSI_TYPE, n.getNodeName()) || compareNames(XSI_SL, n.getNodeName())) {
                    return XSI_NS;
                }
            }
        }

        if (mn != null) {
            String nsURI = mn.getNamespaceURI();
            // DOM uses null, not the empty string, for no namespace.
            if (nsURI == null || nsURI.length() == 0) {
                return null;
            }

            if (_treatImpliedNsAsUnqualified) {
                // We compute what the prefix should be for this namespace given the current and parsed
                // namespace bindings. If the prefix is empty, the namespace is "unqualified", a.k.a.
                // implied. So we return null for namespace URI.
                String prefix = MomTreeNamespaceContext.getPrefix(mn, _useParsedNamespaceBindings, nsURI);
                if (prefix == null || prefix.length() == 0) {
                    return null;
                }
            }
            return nsURI;
        }

        return null;
    }

    String getPrefix(NodeImpl n) {
        MomNode mn = findMom(n, IS_ELEMENT | IS_ATTR);
        // Spoof attributes take the namespace part of their qualified name as prefix; backed nodes
        // map an empty prefix to null, as DOM expects.
        if (mn == null && n.getNodeType() == Node.ATTRIBUTE_NODE && n.isSpoof()) {
            Name name = new Name(n.getNodeName());
            return name.getNamespaceName();
        } else {
            String s = mn == null ? null : MomNodeUtils.getNSPrefix(mn, _useParsedNamespaceBindings);
            return ("".equals(s)) ? null : s;
        }
    }

    /**
     * Concatenates the values of all text descendants in document order, starting with n itself if
     * it is text; attributes are not children of an element, so their values are left out of an
     * element's content.
     */
    String getTextContent(NodeImpl n) throws DOMException {
        StringBuffer sb = new StringBuffer();
        scoopText(n, sb);
        return sb.toString();
    }

    /**
     * Walks through the public Node methods, so spoof texts and lazily made wrappers are included.
     * Example: an element with text children "a" and "b" yields "ab".
     */
    private void scoopText(Node nod, StringBuffer sb) {
        if (nod.getNodeType() == Node.TEXT_NODE) {
            sb.append(nod.getNodeValue());
        }
        if (nod.hasChildNodes()) {
            for (Node child = nod.getFirstChild(); child != null; child = child.getNextSibling()) {
                scoopText(child, sb);
            }
        }
    }

    /**
     * isSameNode is an identity test, not a value test.
     * Two wrapper nodes are the same when they wrap the same MomNode. Without a MomNode, only the
     * document, or two spoof attributes of the same name, can be the same.
     */
    boolean isSameNode(Node other, NodeImpl n) {
        boolean same = false;
        if (other instanceof NodeImpl) {
            int ty1 = n.getNodeType();
            int ty2 = other.getNodeType();

            if (ty1 == ty2) {
                // Same type, lets look for their MomNode guys
                NodeImpl n2 = (NodeImpl) other;
                MomNode mn1 = findMom(n, ANYTHING_GOES);
                MomNode mn2 = findMom(n2, ANYTHING_GOES);

                // Different MomNodes, including one null and one not, are never the same.
                if (mn1 == mn2) {
                    // Example: two attribute wrappers with no MomNode, both named xmlns:a, are the
                    // same only if both are spoof; a text wrapper with no MomNode never matches,
                    // since only documents and spoof attributes pass the test below.
                    same = mn1 != null;
                    if (!same) {
                        //  They could be attributes (which are not mums and therefore always spoof)
                        same = n.getNodeName().compareTo(n2.getNodeName()) == 0;
                        if (same) {
                            //  Both have to be spoofy
                            same = ty1 == Node.DOCUMENT_NODE || ((ty1 == Node.ATTRIBUTE_NODE) && n.isSpoof() && n2.isSpoof());
                        }
                    }
                }
            }
        }

        return same;
    }

    /*
     *  Javadoc says ...
     * Look up the prefix associated to the given namespace URI, starting from this node. 
     * The default namespace declarations are ignored by this method.
     */
    String lookupPrefix(String namespaceURI, NodeImpl n) {
        // A null or empty URI has no prefix, so the result stays null. Elements search themselves
        // and their ancestors; attributes ask their owner element, the document asks its root
        // element and other nodes ask their parent.
        String lup = null;
        if (namespaceURI != null && namespaceURI.length() > 0) {
            switch (n.getNodeType()) {
                case Node.ELEMENT_NODE:
                    lup = lookupNamespacePrefix(namespaceURI, n, n);
                    break;
                case Node.ATTRIBUTE_NODE:
                    Element e = ((Attr) n).getOwnerElement();
                    if (e != null) {
                        lup = e.lookupPrefix(namespaceURI);
                    }
                    break;
                case Node.DOCUMENT_NODE:
                    lup = ((org.w3c.dom.Document) n).getDocumentElement().lookupPrefix(namespaceURI);
                    break;
                default:
                    Node parent = n.getParentNode();

                    if (parent != null) {
                        lup = parent.lookupPrefix(namespaceURI);
                    }
                    break;
            }
        }
        return lup;
    }

    /**
     * Called from lookupPrefix for elements. Finds a prefix bound to the namespace URI, looking at the
     * element's own name, then its xmlns attributes, then its ancestor elements.
     */
    private String lookupNamespacePrefix(String namespaceURI, Node n, Node origNode) {
        // The node's own prefix wins when its namespace matches and that prefix still resolves to
        // the same URI from origNode, so a prefix redeclared closer to origNode is not returned.
        String nsu = n.getNamespaceURI();
        String nsp = n.getPrefix();
        // does the current node have a name that matches, in which case use the name and return

        if (nsu != null && nsu.compareTo(namespaceURI) == 0 && nsp != null
                && origNode.lookupNamespaceURI(nsp).compareTo(namespaceURI) == 0) {
            return nsp;
        }
        // Look through the node attributes
        if (n.hasAttributes()) {
            NamedNodeMap nnm = n.getAttributes();
            for (int i = 0; i < nnm.getLength(); i++) {
                Node it = nnm.item(i);

                // String.valueOf turns a missing local name or prefix into "null", so the
                // compareTo calls below do not fail on them.
                String itLocal = String.valueOf(it.getLocalName());

                // Matches declarations of the form xmlns:p whose value is the URI and whose local
                // name resolves back to it; the first such attribute in map order wins.
                if (XMLNS.compareTo(String.valueOf(it.getPrefix())) == 0 && it.getNodeValue().compareTo(namespaceURI) == 0 &&
                        // Can't assume the local name is the prefix
                        origNode.lookupNamespaceURI(itLocal).compareTo(namespaceURI) == 0) {
                    return it.getLocalName();
                }
            }
        }
        // Climbs only through element parents; reaching the document ends the search with null.
        // The current node becomes the next call's origNode.
        Node parent = n.getParentNode();
        if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
            return lookupNamespacePrefix(namespaceURI, parent, n);
        } else {
            return null;
        }
    }

    /**
     * Javadoc says ...
     * This method checks if the specified namespaceURI is the default namespace or not. 
     */
    boolean isDefaultNamespace(String namespaceURI, NodeImpl n) {
        // Stays false unless some branch below decides otherwise, for example when no element on
        // the chain answers.
        boolean b = false;
        switch (n.getNodeType()) {
            case Node.ELEMENT_NODE: {
                Element e = (Element) n;
                // An unprefixed element's own namespace is the default one. String.valueOf makes
                // two nulls match, so an unprefixed element with no namespace reports true for
                // isDefaultNamespace(null).
                if (e.getPrefix() == null) {
                    b = String.valueOf(e.getNamespaceURI()).equals(String.valueOf(namespaceURI));
                } else {
                    // A prefixed element looks for its own xmlns attribute by name, then defers to
                    // its parent element.
                    Attr attr = e.getAttributeNode(XMLNS);
                    if (attr != null) {
                        b = String.valueOf(attr.getValue()).equals(String.valueOf(namespaceURI));
                    } else {
                        Node parent = e.getParentNode();
                        if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
                            b = parent.isDefaultNamespace(namespaceURI);
                        }
                    }
                }
                break;
            }

            case Node.ATTRIBUTE_NODE:
                Element e = ((Attr) n).getOwnerElement();
                if (e != null) {
                    b = e.isDefaultNamespace(namespaceURI);
                }
                break;
            case Node.DOCUMENT_NODE:
                b = ((org.w3c.dom.Document) n).getDocumentElement().isDefaultNamespace(namespaceURI);
                break;
            default:
                Node parent = n.getParentNode();
                if (parent != null) {
                    b = parent.isDefaultNamespace(namespaceURI);
                }
                break;
        }
        return b;
    }

    /*
     *  Javadoc says ...
     * Look up the namespace URI associated to the given prefix, 
     * starting from this node. Use lookupNamespaceURI(null) to 
     * lookup the default namespace
     */

    String lookupNamespaceURI(String prefix, NodeImpl n) {
        String nsu = null;
        // A null prefix becomes the string "null", which then matches an element with no prefix,
        // and the bare xmlns test below checks prefix == null directly.
        String nsp = String.valueOf(prefix);
        switch (n.getNodeType()) {
            case Node.ELEMENT_NODE:
                String ens = n.getNamespaceURI();
                boolean resolved = false;
                // Example: lookupNamespaceURI("a") on element a:item in namespace U finds matching
                // prefixes and returns U without reading attributes; a null prefix on an
                // unprefixed element with a namespace returns that namespace.
                if (ens != null && String.valueOf(n.getPrefix()).compareTo(nsp) == 0) {
                    resolved = true;
                    nsu = ens;
                } else if (n.hasAttributes()) {
                    NamedNodeMap nnm = n.getAttributes();
                    // The loop has no break, so when several declarations match, the last one in
                    // map order is kept. An attribute with prefix xmlns answers its local name as
                    // prefix, and one whose local name is xmlns answers a null prefix.
                    for (int i = 0; i < nnm.getLength(); i++) {
                        Node it = nnm.item(i);

                        String itLocal = String.valueOf(it.getLocalName());

                        if (XMLNS.compareTo(String.valueOf(it.getPrefix())) == 0 && itLocal.compareTo(nsp) == 0) {
                            nsu = it.getNodeValue();
                            resolved = true;
                        } else if (XMLNS.compareTo(itLocal) == 0 && prefix == null) {
                            nsu = it.getNodeValue();
                            resolved = true;
                        }
                    }
                }
                // Unresolved lookups climb through element parents only; at the document the
                // result stays null.
                if (!resolved) {
                    Node parent = n.getParentNode();

                    if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
                        nsu = parent.lookupNamespaceURI(prefix);
                    }
                }
                break;
            case Node.ATTRIBUTE_NODE:
                Element e = ((Attr) n).getOwnerElement();
                if (e != null) {
                    nsu = e.lookupNamespaceURI(prefix);
                }
                break;
            case Node.DOCUMENT_NODE:
                // The document defers to its root element, so lookups from the document see the
                // root's declarations.
                nsu = ((org.w3c.dom.Document) n).getDocumentElement().lookupNamespaceURI(prefix);
                break;
            default:
                Node parent = n.getParentNode();
                if (parent != null) {
                    nsu = parent.lookupNamespaceURI(prefix);
                }
                break;
        }

        return nsu;
    }

    /*
     * Node.isEqualNode()
     * javadoc says ...
     * Tests whether two nodes are equal. This method tests for equality of nodes, not sameness ( i.e., whether
     * the two nodes references are identical which can be tested with "=") . This method tests 
     * for equality of nodes, not sameness (i.e., whether the two nodes are references to the same object) which
     * can be tested with  Node.isSameNode(). All nodes that are the same will also be equal, though not vice
     * versa.
     */
    boolean isEqualNode(Node arg, Node n) {
        // Assume that the DTD's are the same
        boolean eq = false;
        // Compares the node's own properties with compareNames, so null equals null; node values
        // take part too, so two texts must hold the same string.
        int ty = n.getNodeType();

        if (arg != null && ty == arg.getNodeType() && // attributes get tested in this method
                compareNames(n.getNodeName(), arg.getNodeName()) && compareNames(n.getLocalName(), arg.getLocalName())
                && compareNames(n.getNamespaceURI(), arg.getNamespaceURI())
                && compareNames(n.getPrefix(), arg.getPrefix())

                && compareNames(n.getNodeValue(), arg.getNodeValue())) {
            eq = true;
            // Elements also need the same number of attributes, each matched first by name and
            // then, for namespaced ones, by namespace and local name; a missing partner arrives as
            // null and fails the arg != null test.
            if (ty == Node.ELEMENT_NODE) {
                NamedNodeMap nnm1 = n.getAttributes();
                NamedNodeMap nnm2 = arg.getAttributes();

                int len = nnm1.getLength();
                if (len == nnm2.getLength()) {
                    // chk attributes by name
                    for (int i = 0; i < len; i++) {
                        Node at1 = nnm1.item(i);
                        Node at2 = nnm2.getNamedItem(at1.getNodeName());
                        if (!isEqualNode(at2, at1)) {
                            eq = false;
                            break;
                        }
                    }
                    // chk attributes by namespace
                    for (int i = 0; i < len; i++) {
                        Node at1 = nnm1.item(i);
                        String ns = at1.getNamespaceURI();
                        if (ns != null) {
                            Node at2 = nnm2.getNamedItemNS(ns, at1.getLocalName());
                            if (!isEqualNode(at2, at1)) {
                                eq = false;
                                break;
                            }
                        }
                    }
                } else {
                    eq = false;
                }
            }
            if (eq) {
                // chk element children
                NodeList nl1 = n.getChildNodes();
                // Children are compared pairwise in order, so the same children in another order
                // are unequal. Attributes reach here too and compare their value text children.
                NodeList nl2 = arg.getChildNodes();
                int len = nl1.getLength();
                if (len == nl2.getLength()) {
                    for (int i = 0; i < len; i++) {
                        if (!isEqualNode(nl2.item(i), nl1.item(i))) {
                            eq = false;
                            break;
                        }
                    }
                } else {
                    eq = false;
                }
            }
        } else {
            eq = false;
        }
        return eq;
    }

    /**
     * Spoof nodes keep user data on themselves; other nodes keep it on their MomNode. A non-spoof
     * node with no MomNode yields null.
     */
    public Object getUserData(String key, NodeImpl n) {
        Object userObj = null;

        if (n.isSpoof()) {
            userObj = n.getSpoofUserdata(key);
        } else {
            MomNode mn = findMom(n, ANYTHING_GOES);
            if (mn != null) {
                userObj = mn.getUserdata(key);
            }
        }
        return userObj;
    }

    /**
     * Returns the previous value under the key. For a non-spoof node with no MomNode the value is
     * dropped and null is returned.
     */
    public Object setUserData(String key, Object value, NodeImpl n) {
        Object oldUserObj = null;

        if (n.isSpoof()) {
            oldUserObj = n.getSpoofUserdata(key);
            n.setSpoofUserData(key, value);
        } else {
            MomNode mn = findMom(n, ANYTHING_GOES);
            if (mn != null) {
                oldUserObj = mn.getUserdata(key);
                mn.setUserdata(key, value);
            }
        }
        return oldUserObj;
    }

    /* -------- Document Methods ------- */
    @Override
    public Element getDocumentElement() {
        // Index 0 is the root wrapper's sibling index; the root has no siblings, because its
        // parent MomNode is null.
        return (ElementImpl) makeDomChild(_rootMom, 0);
    }

    /* ------- Attribute Methods -------- */
    /**
     * An attribute counts as explicitly specified only when it is backed by a simple node whose value
     * origin marks it as coming from an attribute in the instance.
     */
    boolean isAttributeValueExplicit(NodeImpl n) {
        // Spoof attributes are absent from this map, so they always report false.
        MomNode mn = _domAttrToMom.get(n);

        boolean explicit = false;
        if (mn != null && mn instanceof SimpleNode) {
            // A value origin of EXPLICIT is the only one treated as explicitly specified.
            explicit = ((SimpleNode) mn).getValueOrigin() == SimpleNode.EXPLICIT;
        }
        return explicit;
    }

    /**
     * Works for both kinds of attribute: backed ones through their MomNode's nearest exposed
     * element, spoof ones through the element whose spoof list holds them.
     */
    Element getOwnerElement(NodeImpl n) {
        MomNode parentMom = getParentMom(n);
        return parentMom == null ? null : _momToDomElement.get(parentMom);
    }

    /**
     * No attribute of this tree is treated as an ID.
     */
    boolean isId(@SuppressWarnings("unused")
                 NodeImpl arg) {
        return false;
    }

    private boolean compareNames(String s1, String s2) {
        //	Nulls compare as the string "null"
        String str1 = String.valueOf(s1);
        // Example: compareNames(null, "null") is true, just as compareNames(null, null) is.
        String str2 = String.valueOf(s2);
        return str1.compareTo(str2) == 0;
    }

    /**
     * Public entry point that resolves a wrapper of any kind.
     */
    public MomNode findMom(NodeImpl n) {
        return findMom(n, ANYTHING_GOES);
    }

    /**
     * The filter lets callers refuse node types they cannot use: a node whose type bit is missing
     * from filter gets null even if it is mapped.
     */
    private MomNode findMom(NodeImpl n, int filter) {

        MomNode mn = null;
        int ty = n.getNodeType();
        switch (ty) {
            case Node.ELEMENT_NODE:
                if ((filter & IS_ELEMENT) != 0) {
                    mn = _domElementToMom.get(n);
                }
                break;
            case Node.ATTRIBUTE_NODE:
                if ((filter & IS_ATTR) != 0) {
                    mn = _domAttrToMom.get(n);
                }
                break;
            case Node.TEXT_NODE:
                if ((filter & IS_TEXT) != 0) {
                    mn = _domTextToMom.get(n);
                }
                break;
            // The document never maps to a MomNode.
            case Node.DOCUMENT_NODE:
                break;
            // Other node types, such as comments, are never made by this class, so meeting one
            // raises IllegalStateException.
            default:
                throw new IllegalStateException("Node type is " + n.getNodeType());
        }
        return mn;
    }

    /**
     * Returns the MomNode that acts as DOM parent, or null for the root element, the document and
     * spoof text under a spoof attribute.
     */
    private MomNode getParentMom(NodeImpl n) {
        MomNode parent = null;
        MomNode child = findMom(n, ANYTHING_GOES);
        if (child != null) {
            if (n.getNodeType() == Node.TEXT_NODE && n.isSpoof()) {
                // Spoof text holding a simple node's value: that node is its parent
                parent = child;
            } else {
                parent = getDomParentMom(child);
            }
        } else if (n.getNodeType() == Node.ATTRIBUTE_NODE && n.isSpoof()) {
            // Linear scan over every element's spoof list, so its cost grows with the number of
            // elements whose attributes have been built.
            for (Map.Entry<MomNode, ArrayList<AttrImpl>> me : _momToSpoofAttr.entrySet()) {
                if (me.getValue().contains(n)) {
                    parent = me.getKey();
                    break;
                }
            }
        }
        return parent;
    }

    /**
     * Walks up the MomNode parents to the nearest ancestor that is exposed as a DOM element.
     */
    private ComplexNode getDomParentMom(MomNode mn) {
        // Skips ancestors of other kinds, so one DOM parent can be several MomNode levels up;
        // returns null once the top of the tree is passed.
        MomNode mom = mn;
        while (true) {
            mom = mom.getParent();
            if (mom == null) {
                return null;
            }
            switch (mom.getTse()) {
                case SchemaEquivalent.ELEMENT:
                case SchemaEquivalent.WILDCARD:
                case SchemaEquivalent.TYPE:
                    return (ComplexNode) mom;
                default:
                    break;
            }
        }
    }

    /**
     * Looks in the cache first so a MomNode keeps one wrapper; the index is stored only when the
     * wrapper is made, and later calls do not change it.
     */
    private Node makeDomChild(MomNode childMn, int ix) {

        if (childMn.getTse() == SchemaEquivalent.TEXT || childMn.getTse() == SchemaEquivalent.SIMPLE_CONTENT) {
            // Data and attribute nodes are exposed as text nodes
            TextImpl childText = _momToDomText.get(childMn);
            if (childText == null) {
                childText = new TextImpl(this);
                childText.setMyIndexAsChild(ix);
                addToTextMap(childText, childMn);
            }
            return childText;
        } else {
            ElementImpl childElement = _momToDomElement.get(childMn);
            if (childElement == null) {
                childElement = new ElementImpl(this);
                childElement.setMyIndexAsChild(ix);
                addToElementMap(childElement, childMn);
            }
            return childElement;
        }
    }

    private Node maybeMakeSpoofTextNode(SimpleNode sn) {
        String s = sn.getXmlStringValue();
        TextImpl tx;
        tx = _momToDomText.get(sn);
        // Shares the text map with ordinary text wrappers, so a SimpleNode has at most one text
        // wrapper, spoof or not; a null value gives no text child unless one was made earlier.
        if (tx == null && s != null) {
            tx = new TextImpl(this);
            tx.setSpoof();
            addToTextMap(tx, sn);
        }

        return tx;
    }

    /**
     * Always returns a text node, making and linking it on the first call for that attribute.
     */
    private Node maybeMakeSpoofTextNodeForSpoof(Node n) {
        TextImpl tx = _spoofAttrToSpoofText.get(n);
        if (tx == null) {
            tx = new TextImpl(this);
            tx.setSpoof();
            addToSpoofSpoofMap((AttrImpl) n, tx);
        }
        return tx;
    }

    /**
     * Returns a new map on each call, and only its members are cached. A node that isn't a mapped
     * complex element gets an empty map. Members are added as backed attributes, then xmlns
     * spoofs, then schemaLocation spoofs on the root, then xsi:type.
     */
    private NamedNodeMap makeDomAttributes(NodeImpl n) {
        MyNamedNodeMap nnm = new MyNamedNodeMap();
        MomNode mn = _domElementToMom.get(n);
        if (mn instanceof ComplexNode) {
            Map<String, MomNode> om = ((ComplexNode) mn).getDomAttributes();

            // Order follows the values of getDomAttributes, and each MomNode gets one AttrImpl
            // that is reused across calls.
            for (MomNode mnAtt : om.values()) {
                AttrImpl da = _momToDomAttr.get(mnAtt);
                if (da == null) {
                    da = new AttrImpl(this);
                    addToAttrMap(da, mnAtt);
                }
                // setNamedItem here appends without replacing, so a name added twice appears twice
                // and getNamedItem returns the earlier one.
                nnm.setNamedItem(da);
            }
            if (_createSpoofAttributes) {
                // The root gets all the bindings in scope at the target, while other elements get
                // only the bindings held on their own node.
                if (mn == _rootMom) {
                    // The namespace bindings in scope at the root become spoof xmlns attributes
                    NamespaceBindings bindings = MomTreeNamespaceContext.getNamespaceBindingsAtTarget(_rootMom,
                            _useParsedNamespaceBindings, false);
                    addSpoofNSAtts(mn, nnm, bindings);

                    // The group's schema location attributes are spoofed on the root as well
                    AttributesImpl atts = _mdg.rgetSchemaLocationAtts();
                    if (atts != null) {
                        // Runs from the last attribute down to index 0, so they enter the map in
                        // reverse order.
                        for (int i = atts.getLength() - 1; i >= 0; i--) {
                            nnm.setNamedItem(makeSpoofAttribute(mn, atts.getQName(i), atts.getValue(i)));
                        }
                    }
                } else {
                    NamespaceBindings bindings = _useParsedNamespaceBindings
                            ? mn.getParsedNamespaceBindings() : mn.getCurrentNamespaceBindings();
                    // An element with no bindings gets no xmlns spoofs.
                    if (bindings != null) {
                        addSpoofNSAtts(mn, nnm, bindings);
                    }
                }
            }

            if (mn.getDadNode() instanceof TypeOverriddenDadNode) {
                // Spoof an xsi:type attribute naming the overriding type
                NamedComponentType nct = mn.getDadNode().dgetDefiningNamedComponentType();
                // The prefix is looked up in scope at mn, under the same parsed-or-current choice
                // as other names.
                String typesNS = nct.getNamespaceURI();
                String prefix = MomTreeNamespaceContext.getPrefix(mn, _useParsedNamespaceBindings, typesNS);
                String localName = nct.getXMLName();
                String qName = Name.qualifyName(prefix, localName);

                nnm.setNamedItem(makeSpoofAttribute(mn, XSI_TYPE, qName));
            }
        }

        return nnm;
    }

    /**
     * Reuses a spoof attribute of the same name already made for mn and ignores value in that
     * case, so the value set when it was first made stays. Example: a second call for xmlns:a with
     * another URI returns the first object unchanged.
     */
    private AttrImpl makeSpoofAttribute(MomNode mn, String name, String value) {
        ArrayList<AttrImpl> al = _momToSpoofAttr.get(mn);
        if (al == null) {
            al = new ArrayList<>();
            _momToSpoofAttr.put(mn, al);
        }

        for (AttrImpl da : al) {
            if (da.getName().compareTo(name) == 0) {
                return da;
            }
        }

        AttrImpl da = new AttrImpl(this);
        da.setSpoofProperties(name, value);
        al.add(da);
        return da;
    }

    /**
     * Each add helper writes both directions together, so a lookup in either map finds its
     * partner.
     */
    private void addToElementMap(ElementImpl de, MomNode mn) {
        _domElementToMom.put(de, mn);
        _momToDomElement.put(mn, de);
    }

    private void addToTextMap(TextImpl dt, MomNode mn) {
        _domTextToMom.put(dt, mn);
        _momToDomText.put(mn, dt);
    }

    private void addToAttrMap(AttrImpl da, MomNode mn) {
        _domAttrToMom.put(da, mn);
        _momToDomAttr.put(mn, da);
    }

    private void addToSpoofSpoofMap(AttrImpl da, TextImpl tx) {
        _spoofAttrToSpoofText.put(da, tx);
        _spoofTextToSpoofAttr.put(tx, da);
    }

    //  Attribute list of an element: the XML attributes of its complex node plus any spoof attributes.
    //  Only lookups are supported; the modifying methods other than setNamedItem do nothing.
    private class MyNamedNodeMap implements NamedNodeMap {

        /**
         * Attributes in insertion order; item(i) indexes this list.
         */
        ArrayList<Node> _attrBag = new ArrayList<>();

        public MyNamedNodeMap() {
        }

        @Override
        public Node getNamedItem(String name) {
            for (Node n : _attrBag) {
                if (n.getNodeName().compareTo(name) == 0) {
                    return n;
                }
            }
            return null;
        }

        @Override
        public Node setNamedItem(Node arg) throws DOMException {
            // Returns any earlier node of the same name but keeps it, adding arg alongside it
            // instead of replacing it.
            Node n = getNamedItem(arg.getNodeName());
            _attrBag.add(arg);
            return n;
        }

        @Override
        public Node removeNamedItem(String name) throws DOMException {
            return null;
        }

        /**
         * Out-of-range indexes give null instead of throwing.
         */
        @Override
        public Node item(int index) {
            return index >= 0 && index < _attrBag.size() ? _attrBag.get(index) : null;
        }

        @Override
        public int getLength() {
            return _attrBag.size();
        }

        @Override
        public Node getNamedItemNS(String namespaceURI, String localName) throws DOMException {
            // Nulls become "null" on both sides, so a null namespace matches attributes whose
            // namespace is null; the first match wins.
            String sN = String.valueOf(namespaceURI);
            String sL = String.valueOf(localName);
            for (Node n : _attrBag) {
                String atL = String.valueOf(n.getLocalName());
                String atN = String.valueOf(n.getNamespaceURI());
                if (atL.compareTo(sL) == 0 && atN.compareTo(sN) == 0) {
                    return n;
                }
            }
            return null;
        }

        @Override
        public Node setNamedItemNS(Node arg) throws DOMException {
            return null;
        }

        @Override
        public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException {
            return null;
        }

    } // end of MyNamedNodeMap class

    //  Child list made of the wrapper nodes handed out by this document
    private class MyChildNodeList implements NodeList {

        /**
         * Children as they were when the list was built; it is not refreshed afterwards.
         */
        ArrayList<Node> _nodeBag = new ArrayList<>();

        public MyChildNodeList() {
        }

        @Override
        public Node item(int index) {
            return index >= 0 && index < _nodeBag.size() ? _nodeBag.get(index) : null;
        }

        @Override
        public int getLength() {
            return _nodeBag.size();
        }

        /**
         * Used only while getChildNodes fills the list.
         */
        public void addItem(Node n) {
            _nodeBag.add(n);
        }

    } // end of MyChildNodeList class

    /**
     * Adds one attribute per prefix from getPrefixes, valued with its bound URI. Example: prefix
     * "" bound to U gives xmlns=U and prefix "p" gives xmlns:p; both go through
     * makeSpoofAttribute, so repeats on the same element are reused.
     */
    private void addSpoofNSAtts(MomNode mn, NamedNodeMap nnm, INamespaceContext bindings) {
        // Spoof an xmlns attribute for each bound prefix
        for (String prefix : bindings.getPrefixes()) {
            String qName = "".equals(prefix) ? XMLNS : XMLNS + ":" + prefix;
            nnm.setNamedItem(makeSpoofAttribute(mn, qName, bindings.getNamespaceURI(prefix)));
        }
    }
}

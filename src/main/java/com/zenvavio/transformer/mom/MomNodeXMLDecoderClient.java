/*
 * Builds a MomNode tree from SAX-style XML decoder callbacks, with one client instance per XML
 * element. The public constructor makes the root client. Each startElement call makes a child
 * client that inherits the flags, the default-value setting and the implied namespace. newChild
 * must run first for each element: it optionally records character offsets, applies the
 * root-element check and the xsi:nil and xsi:type attributes, and then picks a delegate strategy
 * (unrecognized, simple or complex node). Later startElement and endElement calls go through that
 * delegate. Name mismatches can be resolved through substitution-group heads. Most content errors
 * are attached to nodes with addException rather than thrown; a wrong root element raises
 * SAXParseException.
 */
package com.zenvavio.transformer.mom;

import com.ellaria.translator.decoder.DecoderClient;
import com.ellaria.translator.decoder.DefaultXMLDecoderClient;
import com.zenvavio.transformer.dad.AdHocReferencesManager;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.DefaultValue;
import com.zenvavio.transformer.dad.DomChildOrAttribute;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.ReferenceResolutionException;
import com.zenvavio.transformer.dad.SubstitutedDadNode;
import com.zenvavio.transformer.dad.TypeOverriddenDadNode;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentReference;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.util.MomNodeProvidingXmlDecoderClient;
import com.zenvavio.transformer.util.NamespaceBindings;
import com.zenvavio.transformer.util.XMLDecoder;

import java.nio.charset.CharacterCodingException;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Per-element decoder state. Instances are not shared between elements: mixedContent, xsiNil and
 * delegate all belong to the element this client was created for, and the inner implementation
 * classes read these fields directly.
 */
@SuppressWarnings("unchecked")
class MomNodeXMLDecoderClient extends DefaultXMLDecoderClient implements MomNodeProvidingXmlDecoderClient {
	
	/**
	 * Node being populated. It is null for content the parent could not place, and doXsiAttributes
	 * or checkRootElement may replace it with a narrowed node.
	 */
	MomNode mom;
	/**
	 * Buffer for character chunks reported through mixedContent(). It stays null until the first
	 * chunk, and endElement combines it with the trailing characters.
	 */
	StringBuilder mixedContent;
	
	/**
	 * Set only by doXsiAttributes when xsi:nil="true". It is read by SimpleNodeImplementation and
	 * ComplexNodeImplementation, which reject or report content when it is set.
	 */
	private boolean xsiNil = false;
	
	boolean isRootElement;
	
	int flags;
	boolean useDefaultValues;
	
	private XMLDecoderClientImplementation delegate;
	
	/**
	 * Target namespace of the root MessageDefinitionGroup. It is used for unqualified element
	 * names only when the root element declared no namespace bindings, and it is copied to every
	 * child client.
	 */
	String impliedNSURI;

	/**
	 * Root client constructor. Child clients are made only through the private constructor from
	 * startElement.
	 */
	MomNodeXMLDecoderClient(MomNode mom , int flags){
		this.mom = mom;
		this.isRootElement = true;
		this.flags = flags;
		// For a NamedComponentType root, bit value 1 is ORed into the caller's flags before the
		// flags are copied to any child.
		if(this.mom._dadNode instanceof NamedComponentType){
			this.flags |= 1;
		}
		// Computed once here and copied to children, so every element in the tree uses the same
		// setting.
		this.useDefaultValues = (this.flags & MomNode.USE_DEFAULT_VALUES) != 0;
	}
	
	/**
	 * Child clients copy the parent's already adjusted flags and impliedNSURI. mixedContent,
	 * xsiNil and delegate start fresh for each element.
	 */
	private MomNodeXMLDecoderClient(MomNode mom, MomNodeXMLDecoderClient parent){
		this.mom = mom;
		this.isRootElement = false;
		this.impliedNSURI = parent.impliedNSURI;
		this.flags = parent.flags;
		this.useDefaultValues = parent.useDefaultValues;
	}
	
	public MomNode getMomNode(){
		return this.mom;
	}
	
	public void newChild(XMLDecoder decoder , DecoderClient parent ,String namespaceURI , String localName , String qName , Attributes atts)throws SAXException{
		// With STORE_POSITIONS the locator position after the start tag becomes _payloadStart, and
		// a backward scan finds the tag's '<' for _parcelStart. Example: for "<a>x</a>", if the
		// offset is 3, the scan checks 3, 2 and 1, then stops at '<' at 0, so the parcel starts at
		// 0.
		if((flags & MomNode.STORE_POSITIONS) == MomNode.STORE_POSITIONS){
			Locator loc = decoder.getDocumentLocator();
			int line = loc.getLineNumber();
			int col = loc.getColumnNumber();
			if(this.mom != null){
				ReadableMessageContent rmc = this.mom.getRmc();
				if(rmc == null){
					throw new IllegalStateException("Readable Message content cannot be null");
				}
				int pos = ((CachedStringRMC)rmc).getPositionForLineAndOffset(line,col);
				this.mom._payloadStart = pos;
				/*
				 * if it is an empty tag, then the payloadStart will be at the end
				 */
				if(pos == rmc._limit){
					// When the offset is at the content limit, only _payloadStart and _payloadEnd
					// are set; _parcelStart is not searched for.
					this.mom._payloadEnd = pos;
				}
				else{
						try{
							// If the offset already sits on the '<' of a following tag, step back
							// one so the scan finds this element's own '<' instead.
							if(pos > 0 && rmc.peekChar(pos) == '<'){
								--pos;
							}
							while(pos >= 0){
								if (rmc.peekChar(pos)=='<') {
									this.mom._parcelStart = pos;
									break;
								}
								--pos;
							}
						}catch (CharacterCodingException cce) {
							throw new SAXException("Error whilst searching for parcel start",cce);
						}
						
					
				}
			}
		}
		NamespaceBindings currentElementBindings = decoder.getCurrentElementBindings();
		// The implied namespace is computed only at the root and only when the root declared no
		// namespace bindings. After that it is inherited unchanged.
		if(isRootElement && (currentElementBindings == null || currentElementBindings.isEmpty()) && mom != null){
			//we assume that incoming undefaulted namespaces default to the default namespace on the MDG
			MessageDefinitionGroup mdg = mom._root._dadNode.getDefiningGroup();
			if(mdg != null){
				impliedNSURI = mdg.getTargetNamespace();
			}
		}
		// Unqualified names are treated as belonging to the implied namespace whenever one exists.
		if((namespaceURI == null || "".equals(namespaceURI)) && impliedNSURI != null){
			namespaceURI = impliedNSURI;
		}
		// A null node means the parent rejected this element, so the whole element is ignored.
		if(this.mom == null){
			delegate = new UnrecognizedContentImplementation();
		}
		else{
			if(currentElementBindings != null){
				this.mom.setParsedNamespaceBindings(new NamespaceBindings(currentElementBindings));
			}
			// An undefined definition takes its name and namespace declarations from the incoming
			// element. The root check and xsi handling are skipped for it.
			if(this.mom._dadNode instanceof UndefinedDadNode){
				UndefinedDadNode udn = (UndefinedDadNode)this.mom._dadNode;
				udn.setNamespaceDeclarationsFromDecoder(decoder);
				udn.setName(namespaceURI,localName);
				delegate = new ComplexNodeImplementation((ComplexNode)this.mom,namespaceURI);
			}
			else {
				if(isRootElement && (flags & MomNode.ANY_ROOT_ELEMENT) != MomNode.ANY_ROOT_ELEMENT){
					checkRootElement(decoder,namespaceURI, localName, atts);
				}
				try{
					// doXsiAttributes may replace this.mom with a narrowed node, so the
					// simple-or-complex test must come after it.
					doXsiAttributes(decoder, atts);
					if(this.mom instanceof ComplexNode){
						delegate = new ComplexNodeImplementation((ComplexNode)this.mom,namespaceURI);
					}
					else{
						delegate = new SimpleNodeImplementation((SimpleNode)this.mom);
					}
				}
				catch(UnrecognizedContentException uce){
					this.mom.addException(uce);
					delegate = new UnrecognizedContentImplementation();
				}
            }
		}
		// The delegate handles attributes only after it has been chosen. startElement and
		// endElement rely on delegate being set here.
		delegate.newChild(decoder, atts);
		
	}
	

	public DecoderClient startElement(XMLDecoder decoder , String namespaceURI , String localName , String qName , Attributes atts)throws SAXException{
		// Unqualified names are resolved the same way as in newChild.
		if((namespaceURI == null || "".equals(namespaceURI)) && impliedNSURI != null){
			namespaceURI = impliedNSURI;
		}
		MomNode childNode = null;
		try{
			// A null result, from UnrecognizedContentImplementation or from an exception caught
			// below, gives the child client a null node, so its subtree is skipped.
			childNode = delegate.startElement(decoder, namespaceURI, localName,qName, atts);
		}
		catch(UnrecognizedChildException e){
			UnrecognizedContentException uce;
			ReadableMessageContent rmc = this.mom.getRmc();
			if(rmc != null){
				// With readable content available, the error carries the current offset as both
				// its start and its end. Otherwise it uses the locator, or -1 and -1 when there is
				// no locator.
				int pos = ((CachedStringRMC)rmc).getPositionForLineAndOffset(decoder.getDocumentLocator().getLineNumber(),decoder.getDocumentLocator().getColumnNumber());
				uce = new UnrecognizedContentException(formatUCEMsg(e.getMessage(), decoder),pos,pos);
			}
			else if(decoder.getDocumentLocator() != null){
				uce = new UnrecognizedContentException(formatUCEMsg(e.getMessage(), decoder),decoder.getDocumentLocator());
			}
			else{
				uce = new UnrecognizedContentException(formatUCEMsg(e.getMessage(), decoder),-1,-1);
			}
			this.mom.addException(uce);
		}
		return new MomNodeXMLDecoderClient(childNode,this);
	}
	
	public void endElement(XMLDecoder decoder , String namespaceURI , String localName , String qName ,CharSequence chars)throws SAXException{
			
			// With STORE_POSITIONS, the locator position after the end tag becomes _parcelEnd,
			// except at the root. A backward scan then finds the '<' of the end tag for
			// _payloadEnd. Example: in "<a>x</a>", offset 8 gives _parcelEnd 8, and the scan
			// passes '>' at 7 and stops at '<' at 4, so the payload is 3 to 4, which is "x".
			if((flags & MomNode.STORE_POSITIONS) == MomNode.STORE_POSITIONS){
				Locator loc = decoder.getDocumentLocator();
				int line = loc.getLineNumber();
				int col = loc.getColumnNumber();
				if(this.mom != null){
					CachedStringRMC rmc = (CachedStringRMC) this.mom.getRmc();
					if(rmc == null){
						throw new SAXException("Readable message content (rmc) cannot be null");
					}
					int pos = rmc.getPositionForLineAndOffset(line,col);
					// The root uses the column one to the left of the locator position.
					if(this.isRootElement){
						pos = rmc.getPositionForLineAndOffset(line,col-1);
					}
					if(!this.isRootElement){
						this.mom._parcelEnd = pos;
					}
					try{
						int startingPoint = pos;
						// Step back off a '<' directly preceded by '>', so that a following tag is
						// not taken as this element's end tag.
						if(pos > 0 && rmc.getLimit() > pos && rmc.peekChar(pos) == '<' && rmc.peekChar(pos-1) == '>'){
							pos--;
						}
						while(pos >= 0){
							// Finding "/>" first means a self-closing tag. The payload end is then
							// the starting offset, not a '<' position.
							if(rmc.getLimit() > pos && rmc.peekChar(pos) == '>' && rmc.peekChar(pos-1) == '/' ){
								this.mom._payloadEnd = startingPoint;
								if(this.isRootElement){
									this.mom._payloadEnd++;
									this.mom._parcelEnd--;
								}
								break;
							}
							else if(rmc.getLimit() > pos && rmc.peekChar(pos) == '<'){
								this.mom._payloadEnd = pos;
								break;
							}
							pos--;
						}
					}catch (CharacterCodingException cce) {
						throw new SAXException("Error whilst searching for payload end",cce);
					}
			
				}
				
			}
			// If the last chunk contains non-whitespace, it is appended after the earlier chunks.
			// Otherwise only the accumulated chunks are passed on, and a trailing whitespace-only
			// chunk is dropped.
			if(mixedContent != null){
				if(decoder.hasNonWhitespace()){
					chars = mixedContent.append(chars);
				}
				else{
					chars = mixedContent;
				}
			}
			// Positions are computed before delegating, because
			// ComplexNodeImplementation.endElement derives text-node offsets from _payloadEnd.
			delegate.endElement(decoder, chars);
		}
	
	/**
	 * Chunks accumulate across calls; the first call creates the buffer from its argument.
	 */
	public void mixedContent(XMLDecoder decoder , CharSequence chars)throws SAXException{
		if(mixedContent == null){
			mixedContent = new StringBuilder(chars.toString());
		}
		else{
			mixedContent.append(chars);
		}
	}
	
	/**
	 * Scans the XML Schema instance attributes. xsi:nil="true" sets xsiNil and records an error if
	 * the definition is not nillable. xsi:type resolves the type and narrows the node, and the
	 * method then returns, so attributes after it are not examined. Failures throw
	 * UnrecognizedContentException, which newChild catches.
	 */
	private void doXsiAttributes(XMLDecoder decoder , Attributes atts)throws UnrecognizedContentException{
		int attsLen = atts.getLength();
		for(int i=0; i < attsLen; i++){
			if(atts.getURI(i).equals("http://www.w3.org/2001/XMLSchema-instance")){
				String localName = atts.getLocalName(i);
				if("nil".equals(localName)){
					if("true".equals(atts.getValue(i))){
						xsiNil = true;
						if(!mom.getDadNode().isNillable()){
							mom.addException(new UnrecognizedContentException(formatUCEMsg("xsi:nil cannot be specified when nillable is false", decoder)));

						}
					}
				}
				else if("type".equals(localName)){
					String qtype = atts.getValue(i);
					String typeLocalName;
					// Example: "ns:Foo" gives "Foo", and an unprefixed "Foo" stays "Foo". The
					// prefix itself is resolved by getMDGForQName.
					int index = qtype.indexOf(":");
					if(index > -1){
						typeLocalName = qtype.substring(index+1);
					}
					else{
						typeLocalName = qtype;
					}
					MessageDefinitionGroup mdgForPrefix = getMDGForQName(mom, decoder, qtype);
					NamedComponentType currentNct = mom._dadNode.dgetDefiningNamedComponentType();
					// The node is already of the requested type when both the defining group and
					// the name match, so no narrowing is needed.
					if(currentNct != null && currentNct.getDefiningGroup() == mdgForPrefix && currentNct.getName().strequals(typeLocalName)){
						//do nothing since the right type is already set
						return;
					}
					TypeOverriddenDadNode todn;
					try{
						todn = TypeOverriddenDadNode.getTODN(mom._dadNode, typeLocalName, mdgForPrefix,mom._root._dadNode);
						// doNarrowDadNode may return a different node. Its four offsets are copied
						// because newChild has already recorded them on the old node.
						MomNode narrowed = mom.doNarrowDadNode(todn);
						if(narrowed != mom){
							narrowed._parcelStart = mom._parcelStart;
							narrowed._parcelEnd = mom._parcelEnd;
							narrowed._payloadStart = mom._payloadStart;
							narrowed._payloadEnd = mom._payloadEnd;
							this.mom = narrowed;
							this.mom.setSuppressDynamicStructureValidation(true);
						}
						return;
					}catch(IllegalTypeChangeException e){
						// An illegal type change becomes a content error with the line number
						// appended.
						throw new UnrecognizedContentException(formatUCEMsg("xsi:type '"+qtype+"' illegal: "+e.getMessage(),decoder));
					}catch(ReferenceResolutionException e){
						// unresolvedXsiType always throws, so this branch also leaves the method.
						unresolvedXsiType(qtype, e.getMessage(), decoder);
					}
				}
			}
		}
	}
	
	/**
	 * Throws SAXParseException, which newChild does not catch, so a wrong root stops decoding. A
	 * type-wrapper root is accepted only if its xsi:type names the defining type; the element name
	 * is not compared. Any other root must match the definition's namespace and XML name, or be
	 * reachable from it through a substitution group.
	 */
	private void checkRootElement(XMLDecoder decoder , String namespaceURI , String localName , Attributes atts)throws SAXParseException{
		if(this.mom.isTypeWrapper()){
			NamedComponentType nct = this.mom._dadNode.dgetDefiningNamedComponentType();
			String requiredLocalName = nct.getName().getLocalName();
			String requiredNS = nct.getDefiningGroup().getTargetNamespace();
			String xsiLocalName = null;
			String xsiNS = null;
			// An unprefixed xsi:type is taken to be in the element's own namespace, not in the
			// default namespace.
			String xsiType = atts.getValue("http://www.w3.org/2001/XMLSchema-instance","type");
			if(xsiType != null){
				Name xsiName = new Name(xsiType);
				xsiLocalName = xsiName.getLocalName();
				String prefix = xsiName.getNamespaceName();
				if(prefix == null){
					xsiNS = namespaceURI;
				}
				else{
					xsiNS = decoder.getCumulativeNamespaceContext().getNamespaceURI(prefix);
				}
			}
			// A missing xsi:type leaves xsiLocalName null, so the name comparison fails. A null
			// required namespace skips the namespace comparison.
			if((requiredNS != null && !requiredNS.equals(xsiNS)) ||
			   (!(requiredLocalName.equals(xsiLocalName)))){
				throw new SAXParseException("XML representation does not have the correct root element -  must include xsi:type specification for '"+requiredLocalName+"' in namespace "+requiredNS, decoder.getDocumentLocator());	
			}
		}
		else{
			String dadNodeNamespaceURI = this.mom._dadNode.getNamespaceURI();
			// A definition without its own namespace falls back to its group's target namespace.
			if(dadNodeNamespaceURI == null){
				dadNodeNamespaceURI = this.mom._dadNode.getDefiningGroup().getTargetNamespace();
			}
			// A null element namespace skips the namespace comparison, so only the local name is
			// checked.
			if((namespaceURI != null && !namespaceURI.equals(dadNodeNamespaceURI)) ||
			   (!localName.equals(this.mom._dadNode.getXMLName()))){
				boolean trySubstitution = false;
				if(this.mom._dadNode instanceof NamedComponent){
					/* see whether it is valid to substitute this DadNode with the
					 * element that we have */				
					SubstitutionResolver resolver = new SubstitutionResolver(namespaceURI,localName);
					MessageDefinitionGroup rootMdg = mom._root._dadNode.getDefiningGroup();
					for(;;){
						NamedComponent nc = resolver.nextGroupHead();
						if(nc == null){
							break;
						}
						// namespaceURI and localName are reused for each successive head; the
						// head's group namespace is looked up through the root group.
						namespaceURI = rootMdg.dgetNSURI(nc.getDefiningGroup());
						localName = nc.getName().getLocalName();
						if(namespaceURI == null || !namespaceURI.equals(dadNodeNamespaceURI) ||
							!localName.equals(this.mom._dadNode.getName().getLocalName())){
							continue;
						}
						/* we have a winner */
						try{
							// The definition is narrowed to the incoming element, which is
							// substitutable for the head that matched.
							MomNode narrowed = substituteElement(mom, resolver.getSubstitute(), ExceptionMask.MaskEverything);
							if(narrowed != mom){
								this.mom = narrowed;
								this.mom.setSuppressDynamicStructureValidation(true);
							}
							trySubstitution = true;
						}
						catch(TypeException ex){
							//should not happen
							throw new RuntimeException("MaskEverything failed", ex);
						}
						// Only the first matching head is used.
						break;
					}
				}
				if(!trySubstitution){
					throw new SAXParseException("XML representation does not have the correct root element -  must be "+this.mom._dadNode.getXMLName()+" in namespace "+dadNodeNamespaceURI, decoder.getDocumentLocator());
				}
			}
		}
	}
	
	/**
	 * Retrieves the MessageDefinitionGroup corresponding to the prefix associated with
	 * the specified qualified name.
	 * @param qname the qualified name
	 * @throws UnrecognizedContentException if the prefix associated with the qualified name 
	 * is unbound or does not correspond to an import or the root MessageDefinitionGroup
	 */
	
	static MessageDefinitionGroup getMDGForQName(MomNode mom, XMLDecoder decoder , String qname)throws UnrecognizedContentException{
		// Example: "tns:Foo" takes the prefix "tns", and "Foo" takes the prefix "", which is
		// looked up as the default namespace. Both failure cases throw, so this method never
		// returns null.
		MessageDefinitionGroup rootMdg = mom._root._dadNode.getDefiningGroup();
		String prefix;
		int index = qname.indexOf(":");
		if(index > -1){
			prefix = qname.substring(0,index);
		}
		else{
			prefix = "";
		}
		String uri = decoder.getCumulativeNamespaceContext().getNamespaceURI(prefix);
		if(uri == null){
			unresolvedXsiType(qname, "prefix is not bound", decoder);
		}
		MessageDefinitionGroup mdgForPrefix = rootMdg.dgetMdgForNSURI(uri);
		if(mdgForPrefix == null){
			unresolvedXsiType(qname, "prefix bound to uri which is not referenced by this MDG", decoder);
		}
		return mdgForPrefix;
	}
	
	/**
	 * Always throws. Callers use it as a terminating statement.
	 */
	private static void unresolvedXsiType(String qtype , String message , XMLDecoder decoder)throws UnrecognizedContentException{
		throw new UnrecognizedContentException(formatUCEMsg("xsi:type '"+qtype+"' could not be resolved: "+message, decoder));

	}
	private static String formatUCEMsg(String msg , XMLDecoder decoder){
		String uceMsg = msg;
		Object o = decoder.getDocumentLocator();
		if(o != null){
			int xmlLineNo = decoder.getDocumentLocator().getLineNumber();
			if(xmlLineNo != -1){
				uceMsg += " at line "+xmlLineNo;
			}
		}
		return uceMsg;
	}
	
	/**
	 * NB we assume that everything is OK - i.e. the headElement and substitutingElement are in the same
	 * simple type family etc.
	 */
	private static MomNode substituteElement(MomNode mn , NamedComponent substitutingElement , ExceptionMask mask)throws TypeException , IllegalTypeChangeException{
		// The definition is wrapped so the node carries the substituting element. A type error
		// found by MomNodeUtils is thrown only if the mask does not cover it. Both callers pass
		// MaskEverything and treat a TypeException as unexpected.
		SubstitutedDadNode sdn = new SubstitutedDadNode(mn._dadNode,substitutingElement);
		TypeException te = MomNodeUtils.getTypeException(sdn);
		if(te != null){
			if(!mask.masks(te)){
				throw te;
			}
		}
		return mn.doNarrowDadNode(sdn);
	}
	

	
	/**
	 * Strategy chosen once per element in newChild. newChild handles attributes, startElement
	 * returns the node for a child element or null, and endElement receives the character content.
	 */
	private interface XMLDecoderClientImplementation{
		public MomNode startElement(XMLDecoder decoder , String namespaceURI , String localName , String qName , Attributes atts) throws UnrecognizedChildException;
		public void newChild(XMLDecoder decoder , Attributes atts);
		public void endElement(XMLDecoder decoder ,CharSequence chars);
	}
	
	/**
	 * Ignores everything. Because startElement returns null, each descendant also gets a null node
	 * and this implementation, so the subtree is skipped without further errors.
	 */
	private class UnrecognizedContentImplementation implements XMLDecoderClientImplementation{
		
		public MomNode startElement(XMLDecoder decoder , String namespaceURI , String localName , String qName , Attributes atts){
			return null;
		}
		public void newChild(XMLDecoder decoder , Attributes atts){
			
		}
		public void endElement(XMLDecoder decoder ,CharSequence chars){
			
		}
		
	}
	
	private class SimpleNodeImplementation implements XMLDecoderClientImplementation{
		private SimpleNode sn;
		SimpleNodeImplementation(SimpleNode sn){
			this.sn = sn;
		}
		/**
		 * A simple node cannot have child elements. The outer startElement records this exception
		 * and skips the child's subtree.
		 */
		public MomNode startElement(XMLDecoder decoder , String namespaceURI , String localName , String qName , Attributes atts) throws UnrecognizedChildException{
			throw new UnrecognizedChildException("Unknown element '"+localName);
		}
		
		/**
		 * Attributes in the xml namespace and the XML Schema instance namespace are allowed; xsi
		 * attributes were already handled by doXsiAttributes. Every other attribute is recorded as
		 * an error.
		 */
		public void newChild(XMLDecoder decoder , Attributes atts){
			for(int i=0; i < atts.getLength(); i++){
				String uri = atts.getURI(i);
				if(!"http://www.w3.org/XML/1998/namespace".equals(uri)){
					if(!"http://www.w3.org/2001/XMLSchema-instance".equals(uri)){
						UnrecognizedContentException e = new UnrecognizedContentException(formatUCEMsg("Unknown attribute '"+atts.getQName(i)+"'", decoder));
						sn.addException(e);
					}	
				}
			}
		}
		public void endElement(XMLDecoder decoder ,CharSequence chars){
			try{
				// Null content is treated as empty. With xsi:nil, empty content leaves the value
				// unset, and non-empty content is recorded as an error.
				CharSequence seq = chars == null ? "" : chars;
				if(!xsiNil){
					sn.normalizeAndSetXmlString(seq, useDefaultValues);
				}
				else if(seq.length() > 0){
					UnrecognizedContentException uce = getCharacterContentWithNilException(decoder);				
					sn.addException(uce);
				}
			}catch(MomNodeException e){
				throw new RuntimeException("ExceptionMask.MaskEverything failed", e); //should not happen
			}
		}
	}
	
	/**
	 * Places child elements and attributes of a complex node by looking up their
	 * DomChildOrAttribute definitions. A definition may list invisible ancestors: intermediate
	 * compositor nodes that exist in the MOM tree but not in the XML. Each ancestor is identified
	 * by ancestorIndex per level. lastAppended remembers the previous child's definition, so later
	 * children are placed inside the same ancestor group when the rules allow it.
	 */
	class ComplexNodeImplementation implements XMLDecoderClientImplementation{
		
		ComplexNode cn;
		DomChildOrAttribute lastAppended;
		/**
		 * Set by startElement. endElement uses it to tell simple character content from content
		 * mixed with child elements.
		 */
		private boolean hasChildElement;
		/**
		 * This element's own namespace, passed as the third argument to every name lookup.
		 */
		private String myNamespaceURI;
		
		ComplexNodeImplementation(ComplexNode cn,String namespaceURI){
			this.cn = cn;
			this.myNamespaceURI = namespaceURI;
		}
		
		public MomNode startElement(XMLDecoder decoder , String namespaceURI , String localName , String qName , Attributes atts) throws UnrecognizedChildException{
			hasChildElement = true;
			// A nil parent rejects all children.
			if(xsiNil){
				throw new UnrecognizedChildException("Parent has specified xsi:nil = \"true\" so cannot create element");
			}
			try{
				UnrecognizedChildException uce = null;
				MomNode node;
				try{
					if(namespaceURI == null){
						throw new NullPointerException("NamespaceURI must be set");
					}
					// A direct name match is tried first. Only if it fails are the
					// substitution-group heads of the incoming element tried.
					node = appendElement(namespaceURI,localName);
				}
				catch(UnrecognizedChildException e){
					uce = e;
					SubstitutionResolver resolver = new SubstitutionResolver(namespaceURI,localName);
					MessageDefinitionGroup rootMdg = mom._root._dadNode.getDefiningGroup();
					for(;;){
						NamedComponent nc = resolver.nextGroupHead();
						if(nc == null){
							throw uce;
						}
						try{
							String ncURI = rootMdg.dgetNSURI(nc.getDefiningGroup());
							// The head is appended where its name is allowed, and then narrowed to
							// the element actually read.
							node = appendElement(ncURI,nc.getName().getLocalName());
							node = substituteElement(node, resolver.getSubstitute(), ExceptionMask.MaskEverything);
							break;
						}
						catch(UnrecognizedChildException notAppended){
							// This head is not accepted here either, so the next head up the chain
							// is tried. The original exception is rethrown when the chain ends.
							continue;
						}
					}
				}
				if(node == null && uce != null){
					throw uce;
				}
				return node;
			}
			catch(MomNodeException mne){
				throw new RuntimeException("MaskEverything failed",mne); //should not happen
			}
		}
		
		public void newChild(XMLDecoder decoder , Attributes atts){
			Object defaultableAttributesSeen = null;
			for(int i=0; i < atts.getLength(); i++){
				String uri = atts.getURI(i);
				if(!"http://www.w3.org/XML/1998/namespace".equals(uri)){
					String attValue = atts.getValue(i);
					// xsi attributes are skipped unless the definition is undefined. In that case
					// they are stored as ordinary attributes.
					if("http://www.w3.org/2001/XMLSchema-instance".equals(uri)){
						if(cn._dadNode instanceof UndefinedDadNode){
							if("type".equals(atts.getLocalName(i))){
								Name n = new Name(attValue);
								String typePrefix = n.getNamespaceName() == null ? "" : n.getNamespaceName();
								String typeLocalName = n.getLocalName();
								String typeNSURI = decoder.getCumulativeNamespaceContext().getNamespaceURI(typePrefix);
								if(typeNSURI != null){
									// The xsi:type prefix is rewritten to the prefix the MOM tree
									// uses for the same namespace. Example: "a:T", with "a" bound
									// to a namespace the tree maps to "b", becomes T qualified
									// with "b".
									String prefix = MomTreeNamespaceContext.getPrefix(cn, false, typeNSURI);
									if(prefix != null && !prefix.equals(typePrefix)){
										attValue = Name.qualifyName(prefix, typeLocalName);
									}
								}
							}
						}
						else{
							continue;
						}
					}
					try{
						// Attribute definitions are looked up under an "@"-prefixed local name.
						MomNode node = createDomAttribute(atts.getURI(i),"@"+atts.getLocalName(i));
						// Scans backward from the locator offset for name= or name =, then forward
						// to the first '"'. Example: in <e id="42">, a match at 3 moves to 5,
						// finds '"' at 6, and gives a payload of 7 to 9 and a parcel of 3 to 10.
						// Only '"' is searched for as a delimiter.
						if((flags & MomNode.STORE_POSITIONS) == MomNode.STORE_POSITIONS && node != null){
							Locator loc = decoder.getDocumentLocator();
							int line = loc.getLineNumber();
							int col = loc.getColumnNumber();
							String name = atts.getQName(i);
							String namePlsEq = name+"=";
							String namePlsEq2 = name+" =";
							CachedStringRMC rmc = (CachedStringRMC)node.getRmc();
							if(rmc == null){
								throw new IllegalStateException("Readable Message Contents cannot be null");
							}
							int pos = rmc.getPositionForLineAndOffset(line, col);
							try{
								search : while(pos >= 0){
									// Start offsets too close to the content limit to hold the
									// name, '=' and a quote are passed over.
									if(rmc.getLimit() < pos + name.length() + 2){
										pos--;
										continue;
									}
									else{
										String s1 = rmc.peekString(pos, pos + name.length() + 1);
										String s2 = rmc.peekString(pos, pos + name.length() + 2);
										if(namePlsEq.equals(s1) || namePlsEq2.equals(s2)){
											node._parcelStart = pos;
											pos += name.length();
											while(true){
												if(rmc.peekChar(pos) == '"'){
													++pos;
													node._payloadStart = pos;
													pos += atts.getValue(i).length();
													node._payloadEnd = pos;
													pos++;
													node._parcelEnd = pos;
													break search;
												}
												++pos;
											}
										}
									}
									pos--;
								}
							}catch(CharacterCodingException e){
								
							}
						}
						if(node!=null){
							// A wildcard attribute takes its name from the XML. Namespace
							// declarations are copied only when the parent element is not itself a
							// wildcard.
							if(node._tse == SchemaEquivalent.ATTRIBUTE_WILDCARD){
								//defensive programming - node could possibly have a CharacterValue or something
								UndefinedDadNode udn = (UndefinedDadNode)node._dadNode;
								if(cn._tse != SchemaEquivalent.WILDCARD){
									udn.setNamespaceDeclarationsFromDecoder(decoder);
								}
								udn.setName(atts.getURI(i),atts.getLocalName(i));
							}
							SimpleNode s = (SimpleNode)node;
							// The value, possibly rewritten above, is set with false for the
							// default-values argument.
							s.normalizeAndSetXmlString(attValue,false);
							if(useDefaultValues && node._dadNode.getDefaultValue() != null){
								// Remembered so that the default pass below does not add this
								// attribute a second time.
								defaultableAttributesSeen = LazyList.add(defaultableAttributesSeen, node._dadNode);
							}
						}
					}
					catch(UnrecognizedChildException urce){
						UnrecognizedContentException e = new UnrecognizedContentException(formatUCEMsg("Unknown attribute '"+atts.getLocalName(i)+"' in namespace '"+atts.getURI(i)+"'", decoder));
						cn.addException(e);
					}
					catch(MomNodeException e){
						throw new IllegalStateException("MaskEverything did not mask this exception", e);
					}
				}
			}
			// Every defaultable attribute that did not appear is created and given its default
			// value and value origin. The pass is skipped when the seen count is not below the
			// possible count.
			if(useDefaultValues){
				//Now creating attributes with defaults if they are not present
				Object attributeDCs = cn._dadNode.getDefaultableDomAttributes();
				int actualCount=LazyList.size(defaultableAttributesSeen);
				int possibleCount=LazyList.size(attributeDCs);
				if(possibleCount > actualCount){
					try{
						dc: for(int i=0; i < possibleCount; i++){
							DomChildOrAttribute dc = (DomChildOrAttribute)LazyList.get(attributeDCs, i);
							for(int j=0; j < actualCount; j++){
								DadNode dn = (DadNode)LazyList.get(defaultableAttributesSeen, j);
								// Matching is by equals on the definitions.
								if(dc.dadNode.equals(dn)){
									continue dc;
								}
							}
							SimpleNode defaultAtt = (SimpleNode)createFromDomChild(dc, cn,0);
							DefaultValue dv = dc.dadNode.getDefaultValue();
							//this cannot fail because the dadNode fixups will have already been done.
							defaultAtt.setObjectValue(dv.rgetDefaultObject(),ExceptionMask.MaskEverything);
							defaultAtt.setValueOrigin(dv.determineValueOrigin());
						}
					}catch(MomNodeException e){
						throw new IllegalStateException("MaskEverything did not mask this exception", e);
					}
				}
			}
		}
		
		public void endElement(XMLDecoder decoder , CharSequence chars){
			try{
				SimpleNode sn = null;
				
				CharSequence cs = chars == null ? "" : chars;
				// An ATTRIBUTES compositor always stores its content in a "#value" child, even
				// when the content is empty.
				if(cn._compositorType == Compositor.ATTRIBUTES){
					sn = addTextContent("#value");
					if(!xsiNil){
						sn.normalizeAndSetXmlString(cs, useDefaultValues);
					}
					else{
						if(cs.length() > 0){
							UnrecognizedContentException uce = getCharacterContentWithNilException(decoder);
							sn.addException(uce);
						}
					}
				}
				else{
					// These flags read the outer client's mixed-content buffer for this element.
					boolean hasChars = chars != null || MomNodeXMLDecoderClient.this.mixedContent != null;
					boolean hasNonWhiteSpaceChars = (chars != null && decoder.hasNonWhitespace()) || MomNodeXMLDecoderClient.this.mixedContent != null;
					boolean hasSimpleContent = hasChars && !hasChildElement;
					// A "#text" child is created for any non-whitespace or mixed content, or for
					// text-only content when the definition defines "#text". Whitespace between
					// child elements produces no node.
					boolean needsTextNode = hasNonWhiteSpaceChars || (hasSimpleContent && allowsTextContent());
					if(needsTextNode){
						if(xsiNil){
							/*
							 * if xsi:nil is true then the character content is reported as an exception
							 * instead of being added as a text node
							 */
							
							UnrecognizedContentException uce = getCharacterContentWithNilException(decoder);
							cn.addException(uce);
						}
						else{
							sn = addTextContent("#text");
							sn.normalizeAndSetXmlString(chars, useDefaultValues);	
						}
					}
				}
				// The text node ends at the element's _payloadEnd and starts chars.length()
				// earlier. Example: with a payload end of 4 and content "x", it covers 3 to 4.
				if(sn != null && (flags & MomNode.STORE_POSITIONS) == MomNode.STORE_POSITIONS){
					sn._payloadEnd = cn._payloadEnd;
					sn._parcelEnd = cn._payloadEnd;
					if(chars != null){
						sn._payloadStart = cn._payloadEnd - chars.length();
						sn._parcelStart = cn._payloadEnd - chars.length();
					}
					else{
						sn._payloadStart = cn._payloadEnd;
						sn._parcelStart = cn._payloadEnd;
					}
				}
			}catch(MomNodeException e){
				throw new RuntimeException("ExceptionMask.MaskEverything failed", e); //should not happen
			}catch(UnrecognizedChildException e){
				String explanation;
				if(cn._compositorType == Compositor.ATTRIBUTES){
					explanation = "Character content found in ATTRIBUTES node with no SIMPLE_CONTENT";
				}
				else{
					explanation = "Mixed content found in complex node where not expected";
				}
				UnrecognizedContentException uce = new UnrecognizedContentException(formatUCEMsg(explanation, decoder));
				cn.addException(uce);
			}
		}
		
		private boolean allowsTextContent(){
			// True when the definition has a "#text" child.
			return cn._dadNode.getDomChildren("#text") != null;
		}
		
		private MomNode appendElement(String namespaceURI , String localName)throws MomNodeException{
			MomNode mn;
			// Returns null, a single DomChildOrAttribute, or a LazyList of candidates that share
			// the name.
			Object candidate = cn._dadNode.getDomChildren(namespaceURI,localName, myNamespaceURI);
			if(candidate == null){
				throw new UnrecognizedChildException("Cannot create element or attribute with unrecognised name '"+localName+"' in namespace URI '"+namespaceURI+"'");
			}
			else if(candidate instanceof DomChildOrAttribute){
				mn = appendElement((DomChildOrAttribute)candidate);
			}
			else{
				mn = appendAmbiguousElement(candidate);
			}
			// A known name that cannot go here, for example because of order or a full particle,
			// is also reported as an unrecognized child.
			if(mn == null){
				throw new UnrecognizedChildException("Cannot create child with name '"+localName+"' in namespace URI '"+namespaceURI+"' - unexpected at this point");
			}
			else{
				return mn;
			}
		}
		
		private MomNode appendElement(DomChildOrAttribute dc)throws MomNodeException{
			// When the last child was inside invisible ancestors, descend along the levels where
			// both definitions have the same ancestor index, then try from the deepest shared
			// level upward. Example: last [2,0] and new [2,1] match at level 0 only. The code
			// first tries inside the existing group at index 2, then falls back to the top node.
			int invisibleAncestorCount = dc.ancestorIndex == null ? 0 : dc.ancestorIndex.length;
			if(lastAppended != null && lastAppended.invisibleAncestors != null && lastAppended.invisibleAncestors.length > 0){
				//follow the branch shared with the last appended node
				ComplexNode localCN = cn;
				int i;
				for(i=0; i < invisibleAncestorCount; i++){
					if(lastAppended.invisibleAncestors.length > i){
						int lastAppendedAncestorIndex = lastAppended.ancestorIndex[i];
						int currentAppendedAncestorIndex = dc.ancestorIndex[i];
						if(lastAppendedAncestorIndex != currentAppendedAncestorIndex){
							break;
						}
						// Guards against a level with no existing child node.
						if(localCN != null){
							localCN = (ComplexNode)localCN.cnsGetLastChildNode(lastAppended.ancestorIndex[i]);
						}
					}
					else{
						break;
					}
				}
				while(--i >= 0){
					MomNode mn = appendElementIfAllowed(localCN,dc,i+1,invisibleAncestorCount);
					if(mn != null){
						return mn;
					}
					else{
						localCN = localCN.getParent();
					}
				}
			}
			// The top-level attempt runs when there is no shared branch or every deeper attempt
			// failed.
			return appendElementIfAllowed(cn,dc,0,invisibleAncestorCount);
		}
		
		private MomNode appendElementIfAllowed(ComplexNode cn , DomChildOrAttribute dc , int ancestorOffset , int invisibleAncestorCount)throws MomNodeException{
			if(cn == null){
				throw new IllegalArgumentException("The node into which the insertion is to take place cannot be null");
			}
			// At ancestorOffset the relevant index is that of the invisible ancestor, or the
			// element's own childIndex once past all ancestors.
			int childIndex = invisibleAncestorCount > ancestorOffset ? dc.ancestorIndex[ancestorOffset] : dc.childIndex;
			boolean newNodeIsParticle = invisibleAncestorCount > ancestorOffset ? dc.ancestorIsParticle[ancestorOffset] : dc.isParticle;
			
			
			if(cn._compositorType == Compositor.SEQUENCE && lastAppended != null){
				/*
				 * If we have just appended to a sequence, and the new element is defined before the previous element,
				 * then we return null, as appending it would mean that it becomes a double child.
				 */
				int lastAncestorCount = lastAppended.ancestorIndex == null ? 0 : lastAppended.ancestorIndex.length;
				// Compares with the last child's index at the same level: its childIndex at its
				// own depth, its ancestor index above that, and -1 (no constraint) below it.
				// Example: last 3 and new 1 returns null, so the caller tries a higher level.
				int lastChildIndex = ancestorOffset == lastAncestorCount ? lastAppended.childIndex : (lastAppended.ancestorIndex != null && ancestorOffset < lastAncestorCount ? lastAppended.ancestorIndex[ancestorOffset] : -1);
				if(childIndex < lastChildIndex){
					return null;
				}
			}
			
			if(dc.duplicateName){
				
				/*
				 * step through the computed ancestors and verify that there exists a descendent that can
				 * be first  
				 */
				boolean currentlyEmpty = lastAppended == null;
				
				for(int i=ancestorOffset; i < invisibleAncestorCount; i++){
					
					// currentlyEmpty starts true only when nothing has been appended yet. After
					// the first checked level it is forced true, so deeper levels are checked as
					// new groups.
					if(currentlyEmpty){
						if(!dc.ancestorCanBeFirst[i]){
							return null;
						}
					}
					else{
						/*
						 * After the first entry, anything else can be a first if the sequence
						 * has not been started
						 */
						currentlyEmpty = true;
					}
				}
				/*
				 * check to see whether we can have a sequence that has been started or not
				 */
				if(currentlyEmpty && !dc.canBeFirst){
					return null;
				}
			}
			// A particle needs a free slot at childIndex.
			if(newNodeIsParticle && !canInsertParticle(cn,childIndex)){
				return null;
			}
			//either OK, or the double is repeatable
			lastAppended = dc;
			return createFromDomChild(dc,cn,ancestorOffset);
		}
		
		/**
		 * Returns false for a full slot, or when a choice already holds a different branch.
		 * Example: current choice 2 and index 1 give false; -1 means no choice has been made yet.
		 */
		private boolean canInsertParticle(ComplexNode parent , int childIndex){
			
			if(parent.cnsIsFull(childIndex)){
				return false;
			}
			else if(parent._compositorType == Compositor.CHOICE){
				/*
				 *  if a choice has been started and it is not the same
				 *  child that we are checking that have no chance of 
				 *  ever filling it now.
				 */
				int currentChoice = parent.getCurrentChoice();
				return currentChoice < 0 || currentChoice == childIndex;
			}
			else{
				return true;
			}
		}
		
		/**
		 * @param candidates Should be a LazyList of DomChildOrAttribute objects
		 */
		private MomNode appendAmbiguousElement(Object candidates)throws MomNodeException{
			if(lastAppended != null && lastAppended.invisibleAncestors != null && lastAppended.invisibleAncestors.length > 0){
				/*
				 * This will collate the candidates against the last appended element
				 */
				int i;
				int structureDepth = lastAppended.invisibleAncestors.length;
				Object[] matchingCandidatesArray = new Object[structureDepth];
				Object previousCandidates = candidates;
				ComplexNode localCN = cn;
				for(i=0; i < structureDepth; i++){
					Object matchingCandidates = null;
					int mcCount = LazyList.size(previousCandidates);
					for(int j=0; j < mcCount; j++){
						DomChildOrAttribute dc = (DomChildOrAttribute)LazyList.get(previousCandidates, j);
						// A candidate with no ancestors cannot share the last child's branch.
						if(dc.ancestorIndex == null){
							continue;
						}
						else{
							if(dc.ancestorIndex.length > i){
								if(dc.ancestorIndex[i] == lastAppended.ancestorIndex[i]){
									matchingCandidates = LazyList.add(matchingCandidates, dc);
								}
							}
						}
					}
					if(matchingCandidates == null){
						break;
					}
					// Kept per level so the upward pass can retry with the candidate set that
					// matched at that depth.
					matchingCandidatesArray[i] = matchingCandidates;
					localCN = (ComplexNode)localCN.cnsGetLastChildNode(lastAppended.ancestorIndex[i]);
					previousCandidates = matchingCandidates;
				}
				while(--i >= 0){
					Object matchingCandidates = matchingCandidatesArray[i];
					int mcCount = LazyList.size(matchingCandidates);
					for(int j=0; j < mcCount; j++){
						DomChildOrAttribute dc = (DomChildOrAttribute)LazyList.get(matchingCandidates, j);
						int ancestorCount = dc.ancestorIndex.length;
						MomNode mn = appendElementIfAllowed(localCN,dc,i+1,ancestorCount);
						if(mn != null){
							return mn;
						}
					}
					if(localCN != null){
						localCN = localCN.getParent();
					}
				}
			}
			int mcCount = LazyList.size(candidates);
			for(int j=0; j < mcCount; j++){
				DomChildOrAttribute dc = (DomChildOrAttribute)LazyList.get(candidates, j);
				MomNode mn = appendElementIfAllowed(cn,dc,0,dc.ancestorIndex == null ? 0 : dc.ancestorIndex.length);
				if(mn != null){
					return mn;
				}
			}
			return null; // no match could be found
		}
		
		/* Throws UnrecognizedChildException if no text is allowed */
		private SimpleNode addTextContent(String nodeName)throws MomNodeException{
			
			// Exactly one definition is expected for "#value" or "#text".
			Object candidate = cn._dadNode.getDomChildren(nodeName);
			if(candidate == null){
				throw new UnrecognizedChildException("No definition for content node with name: '"+nodeName+"'");
			}
			else if(candidate instanceof DomChildOrAttribute){
				DomChildOrAttribute dc = (DomChildOrAttribute)candidate;
				MomNode mn = createFromDomChild(dc, cn,0);
				if(mn instanceof SimpleNode){
					return (SimpleNode)mn;
				}
				else{
					throw new IllegalStateException("Expected SimpleNode for "+nodeName+" - got "+mn);
				}
			}
			else{
				//should never happen
				throw new IllegalStateException("Multiple definitions for "+nodeName);
			}
			
		}
		
		final MomNode createDomAttribute(String namespaceURI,String localName)throws MomNodeException{
			
			// A null result throws UnrecognizedChildException, which newChild records as an
			// unknown attribute.
			Object candidate = cn._dadNode.getDomAttribute(namespaceURI,localName, myNamespaceURI);
			if(candidate == null){
				throw new UnrecognizedChildException("Cannot create element or attribute with unrecognised name '"+localName+"' in namespace URI '"+namespaceURI+"'");
			}
			else if(candidate instanceof DomChildOrAttribute){
				DomChildOrAttribute domChild = (DomChildOrAttribute)candidate;
					return createFromDomChild(domChild, cn,0);
			}
			else{
				//should never happen
				String errMsg = "Attribute "+localName+" could not be created for DadNode "+cn._dadNode.getNameAndTag();
				throw new IllegalStateException(errMsg);
			}
			
		}
		
		/**
		 * ancestorOffset skips levels the caller has already descended through, with cn already at
		 * that depth. Once one ancestor has to be created, all deeper ancestors are created fresh,
		 * since none can exist below a new node. The element itself is then appended at
		 * childIndex.
		 */
		private MomNode createFromDomChild(DomChildOrAttribute dc , ComplexNode cn , int ancestorOffset)throws MomNodeException{
			/*For each of the ancestors that are invisible in the MOMTree
			*we either: 
			*a) append them as new nodes if they are particles or no such child exists yet
			*b) get the last child node and use that. We have already filtered beforehand to ensure that it will work
			*/
			if (dc.ancestorIndex != null) {
				int invisibleAncestorCount = dc.ancestorIndex.length;
				for (int i = ancestorOffset; i < invisibleAncestorCount; i++) {
					int childIndex = dc.ancestorIndex[i];
					boolean nodeIsParticle = dc.ancestorIsParticle[i];
					MomNode mn;
						if(!nodeIsParticle){
						/*
						 * if it's not a particle then an existing child is reused, so that
						 * the new content is added to it rather than replacing it
						 */
						mn = cn.cnsGetLastChildNode(childIndex);
					}
					else{
						mn = null;
					}
					if (mn == null) {
						//add new nodes for all the remaining ancestors
						for (int j = i; j < invisibleAncestorCount; j++) {
							cn = (ComplexNode) cn.doCreateAndAppendChild(dc.ancestorIndex[j],ExceptionMask.MaskEverything); 
						}
						break;
					} else {
						cn = (ComplexNode) mn;
					}
				}
			}
			
			return cn.doCreateAndAppendChild(dc.childIndex,ExceptionMask.MaskEverything);
		}
	}
	
	/**
	 * Shared by the simple and complex implementations for nil elements that have character
	 * content.
	 */
	private static UnrecognizedContentException getCharacterContentWithNilException(XMLDecoder decoder){
		return new UnrecognizedContentException(formatUCEMsg("Cannot have character content when xsi:nil = \"true\" has been specified", decoder));
	}
	
	
	/**
	 * Resolves the incoming element to a named component, then walks its substitution-group heads.
	 * The name is the bare local name in the root group, or "prefix:local" for an imported group,
	 * for example "p:Foo". If resolution fails, both fields stay null and nextGroupHead returns
	 * null at once.
	 */
	private class SubstitutionResolver{
		NamedComponent substitute;
		NamedComponent candidate;
		SubstitutionResolver(String namespaceURI, String localName){
			AdHocReferencesManager ahrm = DadNodeUtils.getAdHocReferencesManager(mom._root._dadNode);
			MessageDefinitionGroup rootMdg = mom._root._dadNode.getDefiningGroup();
			MessageDefinitionGroup mdgForURI = rootMdg.dgetMdgForNSURI(namespaceURI);
			if(mdgForURI != null){
				String transformerName;
				if(mdgForURI == rootMdg){
					transformerName = localName;
				}
				else{
					String prefix = rootMdg.dgetNSPrefix(mdgForURI);
					transformerName = prefix+":"+localName;
				}
				try{
					substitute = ahrm.resolveComponentName(transformerName);
					candidate = substitute;
				}catch(ReferenceResolutionException e){}
			}
			
		}
		NamedComponent getSubstitute(){
			return substitute;
		}
		/**
		 * Each call moves one step up the chain. The first call returns the element's own head,
		 * not the element, and null marks the end of the chain. getSubstitute keeps returning the
		 * original element.
		 */
		NamedComponent nextGroupHead(){
			if(candidate == null){
				return null;
			}
			else{
				NamedComponentReference ref = candidate.getSubstitutionGroupReference();
				candidate = ref == null ? null : (NamedComponent)ref.getObject();
				return candidate;
			}
		}
	}

}

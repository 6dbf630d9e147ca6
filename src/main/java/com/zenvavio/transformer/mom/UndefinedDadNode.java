package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DelegatedDadNodeAdapter;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.util.INamespaceContext;
import com.zenvavio.transformer.util.NamespaceBindings;
import com.zenvavio.transformer.util.XMLDecoder;

/**
 * If anyone gets the notion that this should extend ElementWildcardDef and
 * AttributeWildcardDef, then they have to provide for delegation to
 * ElementDefImpl and AttributeDefImpl like this is currently doing.
 *
 * Look for usage of this class to see what else is needs to be implemented on
 * DadNode to get the full capability.
 *
 */
public class UndefinedDadNode extends DelegatedDadNodeAdapter {

	public UndefinedDadNode(DadNode delegate , MomNode momNode) {
		super(delegate);
		// Only a wildcard (8) or an attribute wildcard (9) delegate is accepted; any other schema
		// equivalent is rejected before any state is set.
		final int delSchemaEquiv = delegate.getSchemaEquivalentAsInt();
		// 8 = WILDCARD, 9 = ATTRIBUTE_WILDCARD
		if (delSchemaEquiv != SchemaEquivalent.WILDCARD
			&& delSchemaEquiv != SchemaEquivalent.ATTRIBUTE_WILDCARD)
			throw new IllegalArgumentException
				("UndefinedElementDad must be based on "
				 + " WILDCARD or ATTRIBUTE_WILDCARD");

		this._momNode = momNode;
		setName(delegate.getName().toString());
		// When wrapping another UndefinedDadNode, its bindings are copied into a new
		// NamespaceBindings, so later edits on this node do not change the wrapped node's
		// bindings.
		if (delegate instanceof UndefinedDadNode) {
			final UndefinedDadNode ud = (UndefinedDadNode) delegate;

			// Unless there's some good reason not to, we should try to preserve
			// prefixes.
			NamespaceBindings otherBindings
				= ud._momNode.getCurrentNamespaceBindings();
			if (otherBindings != null) {
				_momNode.setCurrentNamespaceBindings
					(new NamespaceBindings(otherBindings));
					 /* Don't trim, as some bindings may not be propagated to
						 the target element simply because a definition was
						 not parsed, so such bindings would be provisional.
						 Trimming should certainly be done after assembly or
						 loss of parsing context.
					 */
			}

			// The URI is copied directly because setName above may have resolved it against this
			// node's bindings before they were copied.
			this._nsURI = ud._nsURI;
		}
	}

	/**
	 * This is just like setName(string), but it can handle qnames
	 * for elements
	 */
	public void setName(String namespaceURI, String localName) {
		_nsURI	= namespaceURI;

		// An unbound URI gets the literal prefix UNDECLARED, so the given name is always
		// qualified.
		String prefix = MomTreeNamespaceContext.getPrefix(_momNode, false, namespaceURI);

		if (prefix == null) prefix = "UNDECLARED";
		_givenName = new Name(Name.qualifyName(prefix, localName));
	}

	/**
	 * NamespaceURI is always null (but for "", which is not null)
	 * on attributes.  So we parse right away and possible set
	 * the namespaceURI from the qname.
	 */
	public final void setName(String qName) {
		// An unprefixed attribute of kind 9 gets the empty URI directly; otherwise the prefix is
		// resolved through the MomNode, but only once it has a dad node.
		_givenName = new Name(qName, -1);
		String prefix = _givenName.getNamespaceName();
		if (prefix == null) prefix = "";
			// If this is an attribute, it can be a wildcard or true dad (if
			// attributeWildcard extends xsd:anyAttribute) both of which are
			// resolved the same from its MomNode.
      if (getSchemaEquivalentAsInt() == SchemaEquivalent.ATTRIBUTE_WILDCARD
				  && "".equals(prefix))
				_nsURI = "";
      else if (_momNode._dadNode != null)
			  _nsURI = MomTreeNamespaceContext.getNSURI
					(_momNode, false, prefix);

		// If it is not defined, make UNDECLARED
		if (_nsURI == null) {
			// An unresolved empty prefix means no namespace (""); an unresolved real prefix marks
			// the URI as UNDECLARED.
			if ("".equals(prefix)) _nsURI = "";
			else _nsURI = "UNDECLARED";
		}
	}
	/**
	 * Keeps the current prefix and swaps only the local part; _nsURI is left unchanged.
	 */
	public final void setLocalName(String localName) {
		String prefix = _givenName.getNamespaceName();
		_givenName = new Name(Name.qualifyName(prefix, localName), -1);
	}

	/**
	 * ONLY call this when you really know what you are doing.
	 */
	public void setNamespaceDeclaration(final String prefix,
	                                    final String newNamespaceURI,
	                                    boolean updateExistingNSURIs) {
		// This could be a sync around get, dropping it if null, and so
		// forth.  That would be better for multi-thread concurrency, but
		// it would involve code duplication.
		synchronized(_momNode._root) {
			NamespaceBindings nb = _momNode.getCurrentNamespaceBindings();
			if (nb == null) {
				nb = new NamespaceBindings();
				_momNode.setCurrentNamespaceBindings(nb);
			}
			if (updateExistingNSURIs) {
				// The walk stops at nodes that are not undefined and at descendants that bind the
				// same prefix themselves, since the new URI does not reach below such a
				// redeclaration.
				MomRecursion fixUp = new MomRecursion() {
					@Override
					public boolean preCallback(ComplexNode origin,
					                           ComplexNode branch) {
						return fixit(origin, branch);
					}

					@Override
					public void leafCallback(ComplexNode origin,
					                         SimpleNode leaf) {
						fixit(origin, leaf);
					}

					private boolean fixit(ComplexNode origin,
					                      MomNode mom) {
						// If this is true, they've made nsURI structure
						// specific
						if (!(mom._dadNode instanceof UndefinedDadNode))
							return false;
						if (origin != mom) {
							NamespaceBindings nb
								= mom.getCurrentNamespaceBindings();
							if (nb != null
									&& nb.getNamespaceURI(prefix) != null) {
								return false;
							}
						}
						// If this is true, uri is from outside undefined
						// elements, and it does not involve "our" prefix
						UndefinedDadNode udn
							= (UndefinedDadNode) mom._dadNode;
						String udnPrefix = udn._givenName.getNamespaceName();
						// A node matches when it uses this prefix, or when the prefix is the
						// default one and the node is an unprefixed element; unprefixed attributes
						// (9) never take the default namespace.
						if (prefix.equals(udnPrefix)
								|| ((prefix.length() == 0) && (udnPrefix == null)
										 && (udn.getSchemaEquivalentAsInt()
											  != 9))) {
							udn._nsURI = newNamespaceURI;
						}
						return true;
					}
				};
				fixUp.recurse(_momNode);
			}
			// The binding is stored after the walk; the walk checks only descendants' own
			// bindings, so the order does not change what it finds.
			nb.put(prefix, newNamespaceURI);
		}
	}

	public void removeNamespaceDeclaration(String prefix) {
		synchronized(_momNode._root) {
			NamespaceBindings nb = _momNode.getCurrentNamespaceBindings();
			if (nb != null) {
				final String namespaceURI = nb.getNamespaceURI(prefix);
				if (namespaceURI != null)
					nb.remove(prefix, namespaceURI);
			}
		}
	}

	public INamespaceContext getDeclaredNamespaces() {
		return _momNode.getCurrentNamespaceBindings();
	}

	void setNamespaceDeclarationsFromDecoder(XMLDecoder decoder) {
		NamespaceBindings myBindings;
		// Elements must declare "good" bindings
		if (_momNode._parent == null
		    || _momNode._parent._tse == SchemaEquivalent.WILDCARD) {
			NamespaceBindings currentElementBindings
				= decoder.getCurrentElementBindings();
			if (currentElementBindings == null) {
				myBindings = null;
			} else {
				myBindings = new NamespaceBindings(currentElementBindings);
				myBindings.removeXsiBinding();
			}
		}
		// Attributes must declare any new bindings because
		// we don't know for sure what needs to be declared.
		else {
				myBindings = MomTreeNamespaceContext.makeMissingBindings
					(_momNode, decoder);
		}
		if (myBindings != null) {
			_momNode.setCurrentNamespaceBindings(myBindings);
		}
	}

	//////////// Overriding delegate for undefined stuff.

	/**
	 * Generates a QName from the MomNode each time this method is
	 * called.
	 */
  @Override
	public Name getName() {
		// The name is rebuilt from the MomNode on each call, so prefix changes in the tree show up
		// without updating _givenName.
		return new Name(MomNodeUtils.getXMLQName(_momNode, false), -1);
	}

  @Override
	public String getNamespaceURI() { return _nsURI; }
  @Override
	public String getNameAndTag() {
		return getName().getLocalName();
	}

  @Override
	public String getXMLName() { return _givenName.getLocalName(); }

  @Override
    public MessageDefinitionGroup getDefiningGroup() {
        // The root has no defining group; other nodes look up the root group's entry for their own
        // namespace URI.
        if(_momNode.getRoot() == _momNode){
            return null;
        }
        
        MessageDefinitionGroup rootMdg = _momNode.getRoot().getDadNode().getDefiningGroup();
        return ( rootMdg == null )?
                                    null:
                                    rootMdg.dgetMdgForNSURI(getNamespaceURI());
    }

	/**
	 * This is a total hack.  Yes, elements can have prefixes that
	 * don't look like prefixes, but we can't really tell and the only
	 * major time this comes up is with target namespaces, which also
	 * require a prefix.
	 * 
	 * None of this matters for attributes.
	 */
  @Override
	public boolean useQualifiedXMLName() {
		// Both null and "" mean unqualified.
		return (_nsURI != null && !"".equals(_nsURI));
	}

	/**
	 * Check whether all of the bindings in input exist in our context.
	 * If we find any that don't, bind them to this context.
	 *
	 * This should only be called when adding input.getDadNode to the
	 * bindings associated with "this" as a child or whatever.
	 */
	void ensureNamespaceBindingsDeclared(MomNode input) {
		synchronized (_momNode._root) {
			// Get all non-default bindings
			NamespaceBindings destBindings
				= MomTreeNamespaceContext.getNamespaceBindingsAtTarget
					(_momNode, false, false);
			NamespaceBindings srcBindings
				= MomTreeNamespaceContext.getNamespaceBindingsAtTarget
					(input, false, false);
			// A null result means every URI the input uses is already bound here, so nothing is
			// changed.
			NamespaceBindings missing = srcBindings.complementURIs
				(destBindings);
			// Bindings we need to define may be set on this or a parent node
			if (missing != null) {
				NamespaceBindings current
					= _momNode.getCurrentNamespaceBindings();
				NamespaceBindings augmented;
				if (current != null) {
					// New bindings override existing ones that use the same prefix.
					augmented = current.addAsOverride(missing);
				} else augmented = missing;
				_momNode.setCurrentNamespaceBindings(augmented);
			}
		}
	}

	/**
	 * Check our bindings to see if they contain some that are no
	 * longer used.  If they are, then create replacement bindings.
	 */
	void trimUnnecessaryBindings() {
		synchronized (_momNode._root) {
			NamespaceBindings current
				= _momNode.getCurrentNamespaceBindings();
			if (current == null || current.isEmpty()) return;
			NamespaceBindings trimmed = MomTreeNamespaceContext.trimUnusedBindings(current, _momNode);
			// The bindings are replaced only when trimming returned a different object.
			if (trimmed != current) {
				_momNode.setCurrentNamespaceBindings(trimmed);
			}
		}
	}

	private Name	_givenName;
	private String _nsURI;
	private final MomNode _momNode;
}

/*
 * Feeds SAX events for a MomNode tree to a ContentHandler, while the namespace stack inherited
 * from MomTreeNamespaceContext tracks which bindings are in scope. startPrefixMappingsForTarget
 * reports the bindings at the top of that stack, and maybePush reports each context newly pushed
 * for a node, both through startPrefixMapping. startElement, endElement and characters pass
 * straight to the handler. dontWriteNSAtts suppresses every mapping, and ignorePrefix moves or
 * drops non-xsi prefixes.
 */
package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.util.INamespaceContext;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.util.NamespaceBindings;

import java.util.Optional;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Maintains the ContentHandler and source
 */
class XMLFormatProcess extends MomTreeNamespaceContext {

	/**
	 * Fields are assigned before initialize runs, so if initialize reaches the overridden
	 * maybePush, handler and flags are already set.
	 */
	XMLFormatProcess(ContentHandler handler , boolean dontWriteNSAtts,
                    boolean ignorePrefix,
                     MomNode rootNode ,
	                  int nsFlags) {
		super(nsFlags , ignorePrefix);
		this.handler = handler;
      this.dontWriteNSAtts = dontWriteNSAtts;
      this.ignorePrefix = ignorePrefix;
      initialize(rootNode, ignorePrefix);
	}

   void startPrefixMappingsForTarget(boolean withSchemaLocation) throws SAXException {
      if(dontWriteNSAtts) return;
		// Find the namespace target (the first partial or total binding if
		// there is one)
		final NamespaceBindings targetBindings
			= (NamespaceBindings) _namespaceContextStack.peek();
		// Cycle over the prefixes of the target bindings
		if(targetBindings != null) {
			for(String prefix : targetBindings.getPrefixesReverse()) {
            Optional<String> inheritedNamespace =
                    Optional.ofNullable(targetBindings.getInheritedNamespace());
            // With ignorePrefix, a binding whose URI equals the inherited namespace is reported as
            // the default namespace, e.g. prefix p bound to the inherited URI U yields a mapping
            // of "" to U.
            if(ignorePrefix && inheritedNamespace.isPresent() &&
                    inheritedNamespace.get().equals(targetBindings.getNamespaceURI(prefix))) {
               handler.startPrefixMapping("", targetBindings.getNamespaceURI (prefix));
               continue;
            }
            // Otherwise, under ignorePrefix only xsi keeps its own prefix and all other bindings
            // go unreported.
            if(ignorePrefix && !prefix.equals("xsi")) continue;
				handler.startPrefixMapping(prefix
					, targetBindings.getNamespaceURI (prefix));
			}
         // xsi is declared only when a schema location is wanted and no prefix of the target binds
         // the XML Schema instance URI.
         if(withSchemaLocation && targetBindings.getPrefix("http://www.w3.org/2001/XMLSchema-instance")==null)
            handler.startPrefixMapping("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		}
   }

	@Override
	protected Object maybePush(MomNode mom, Object lazyListOfPushed) {
		int sizeBefore = LazyList.size(lazyListOfPushed);
		Object newList = super.maybePush(mom, lazyListOfPushed);
		// A push happened only if the lazy list grew, so mappings are reported once per newly
		// pushed context and not for nodes that reuse the current one.
		if (LazyList.size(newList) > sizeBefore) {
			INamespaceContext pushed = _namespaceContextStack.peek();
			if (pushed != null) {
            // Returning after the push keeps the stack in step with the tree even though nothing
            // is reported.
            if(dontWriteNSAtts) return newList;
				for (String prefix : pushed.getPrefixes()) {
					try {
                  // Under ignorePrefix each non-xsi prefix is reported as the default prefix, so
                  // several such prefixes in one context each map "" in turn.
                  if(ignorePrefix && !prefix.equals("xsi"))
                     handler.startPrefixMapping("", pushed.getNamespaceURI(prefix));
                  else
                     handler.startPrefixMapping(prefix
						      , pushed.getNamespaceURI (prefix));
                  
               } catch(SAXException se) {
						 // This override declares no checked exceptions, so the SAXException is
						 // wrapped.
						 throw new RuntimeException(se);
					}
				}
			}
		}
		return newList;
	}

	@Override
	void pop(Object lazyListOfPushed) {
		super.pop(lazyListOfPushed);
	}

	ContentHandler getHandler() { return handler; }

   public boolean ignorePrefix() {
      return ignorePrefix;
   }

	public void startElement(String qName , Attributes atts)
	throws SAXException {
		// The namespace URI and local name are passed as null, so the handler must work from the
		// qualified name alone.
		this.handler.startElement (null, null, qName, atts);
	}

	public void endElement(String qName) throws SAXException {
		handler.endElement (null , null, qName);
	}

	public void characters(char[] ch , int start , int length)
		throws SAXException {
		this.handler.characters (ch , start , length);
	}

   protected final boolean dontWriteNSAtts;
   protected final boolean ignorePrefix;

	private final ContentHandler handler;
}

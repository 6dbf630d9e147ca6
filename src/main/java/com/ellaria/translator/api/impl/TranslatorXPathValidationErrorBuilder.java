/*
 * Reports XML nodes by XPath and other nodes by the inherited path, in both cases rewriting a
 * trailing "#value" to "#text". The useParsedBindings flag decides whether the XPath is first
 * built with parsed namespace bindings.
 */
package com.ellaria.translator.api.impl;

import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.mom.MissingParsedNamespaceBindingsException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeUtils;

import java.util.Optional;

/**
 * The ValidationErrorBuilder builds ValidationErrors with XPath for XML nodes.
 */
public class TranslatorXPathValidationErrorBuilder extends TranslatorValidationErrorBuilder {

    private final boolean useParsedBindings;

    public TranslatorXPathValidationErrorBuilder(final boolean useParsedBindings) {
        this.useParsedBindings = useParsedBindings;
    }

    @Override
    String getNodePath(final MomNode momNode) {
        // Only nodes whose DAD node is XML take the XPath route; a null node falls through to the
        // parent, which returns null.
        if (momNode != null && DadNodeUtils.isXML(momNode.getDadNode())) {
            return Optional.of(momNode)
                    .map(n -> {
                        try {
                            final String xPath = MomNodeUtils.getXPathToNode(
                                    n,
                                    null,
                                    useParsedBindings
                            );
                            return modifyForHashValue(xPath);
                        } catch (MissingParsedNamespaceBindingsException e) {
                            // With parsed bindings, the missing-bindings error triggers a second
                            // attempt without them; otherwise it is rethrown, and since the lambda
                            // declares nothing it must be unchecked.
                            if (useParsedBindings) {
                                // Re-try without namespace binding information
                                return modifyForHashValue(
                                        MomNodeUtils.getXPathToNode(
                                                n,
                                                null,
                                                false
                                        )
                                );
                            }
                            throw e;
                        }
                    })
                    .orElse(null);
        }
        // Non-XML nodes keep the parent path, still with the suffix rewrite, and a null path stays
        // null.
        return Optional.ofNullable(super.getNodePath(momNode))
                .map(this::modifyForHashValue)
                .orElse(null);
    }

    /**
     * Replaces a trailing '#value' suffix of the path with '#text'.
     */
    private String modifyForHashValue(String xPathToNode) {
        if (xPathToNode.endsWith("#value")) {
            int ind = xPathToNode.lastIndexOf("#value");
            // "/a/b#value" becomes "/a/b#text", while a path that is just "#value" has index 0 and
            // is returned unchanged.
            if (ind > 0) {
                return xPathToNode.substring(0, ind) + "#text";
            }
        }
        return xPathToNode;
    }
}

/*
 * Turns MomNodeException objects into ValidationError values tagged with an origin type and key.
 * The node overload reads the node's exceptions and hands them to the list overload. The list
 * overload converts each one with the single-exception overload. That overload resolves the main
 * path through the package-private getNodePath hook, which subclasses override.
 */
package com.ellaria.translator.api.impl;

import com.ellaria.translator.api.ValidationError;
import com.ellaria.translator.api.ValidationErrorBuilder;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SimpleNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The ValidationErrorBuilder builds ValidationErrors with information from a MomNode and MomNodeException.
 */
public class TranslatorValidationErrorBuilder implements ValidationErrorBuilder {

    @Override
    public List<ValidationError> build(final MomNode momNode,
                                       final ValidationError.OriginType originType,
                                       final String originKey) {
        // A null node, or a node whose getExceptions yields null, gives an empty list rather than
        // null.
        return Optional.ofNullable(momNode)
                .map(MomNode::getExceptions)
                .map(Arrays::asList)
                .map(n -> build(n, originType, originKey))
                .orElse(Collections.emptyList());
    }

    @Override
    public List<ValidationError> build(final List<MomNodeException> exceptions,
                                       final ValidationError.OriginType originType,
                                       final String originKey) {
        // A null list gives an empty list; each element must be non-null, since the
        // single-exception overload dereferences it.
        return Optional.ofNullable(exceptions)
                .orElse(Collections.emptyList())
                .stream()
                .map(e -> build(e, originType, originKey))
                .collect(Collectors.toList());
    }

    @Override
    public ValidationError build(final MomNodeException exception,
                                 final ValidationError.OriginType originType,
                                 final String originKey) {
        String errorCode = exception.getErrorCode();
        String message = exception.getMessage();
        String mainNodePath = getNodePath(exception.getOwnerNode());
        // The value is present only when the owner node is a SimpleNode; other node kinds and a
        // null owner give an empty Optional.
        Optional<String> nodeValue = Optional.ofNullable(exception.getOwnerNode())
                .filter(SimpleNode.class::isInstance)
                .map(SimpleNode.class::cast)
                .map(SimpleNode::getValueFragment);
        // Related paths read each node's _path field directly and bypass getNodePath, so an
        // override of that hook changes only the main path.
        List<String> relatedNodePaths = Optional.ofNullable(exception.getRelatedNodes())
                .orElse(Collections.emptyList())
                .stream()
                .map(r -> r._path)
                .collect(Collectors.toList());
        Optional<String> constraintName = Optional.ofNullable(exception.getConstraintName());
        return new ValidationError(errorCode, message, mainNodePath, relatedNodePaths, nodeValue,
                originType, originKey, constraintName);
    }

    /**
     * This method is here to easily override the path generated for a node.
     *
     * @param momNode The node to get the path from.
     * @return The path of this node.
     */
    String getNodePath(final MomNode momNode) {
        // A null node gives a null path instead of an exception.
        return Optional.ofNullable(momNode)
                .map(MomNode::getPathString)
                .orElse(null);
    }
}

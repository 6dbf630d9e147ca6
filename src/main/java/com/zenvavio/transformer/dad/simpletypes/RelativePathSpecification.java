/*
 * Holds a relative path found inside a predicate, together with the resolver and factory used with
 * it. getNodeSpecType classifies the path by the variable type whose node it starts from.
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.PathSpecificationResolver;
import com.zenvavio.transformer.mom.MomPathFactory;

import java.util.Arrays;

/**
 * Relative path occurring in path predicates
 */
public class RelativePathSpecification {

    public int _shift;
    public int _runtimeShift;
    public Path _relativePath;

    public Path getAbsolutePath() {
        return _relativePath.getAbsolutePath();
    }

    public NodeSpecType getNodeSpecType() {
        DadNode contextNode = getAbsolutePath().getContextNode();
        for (NodeSpecType nst : Arrays.asList(NodeSpecType.FROM_DATA_TYPE, NodeSpecType.TO_DATA_TYPE, NodeSpecType.TEMP_VAR_TYPE, NodeSpecType.BOUND_VAR_TYPE)) {
            // Compares by identity against the resolver's node for each of the four variable types
            // in turn; the first match wins and no match gives null. _resolver must be set
            // beforehand.
            if (contextNode == _resolver.getDadNodeForVariableType(nst))
                return nst;
        }
        return null;
    }

    public MomPathFactory _mpFactory;
    public PathSpecificationResolver _resolver;

}

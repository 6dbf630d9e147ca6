/*
 * A callback interface notified when a node is added to a target, or when a node is narrowed to a
 * new node and definition.
 */
package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.dad.DadNode;

public interface MomNodeUpdateService {

    public void nodeAdded(Object target, MomNode newNode);

    public void nodeNarrowed(MomNode origNode, MomNode newNode, DadNode origDadNode, DadNode newDadNode);
}

/*
 * Contract for a child container. Children are addressed by definition index, and can be created,
 * added, removed and counted as repeats. Most changes take an ExceptionMask and can throw
 * MomNodeException.
 */
package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.dad.DadNode;

/**
 * Implemented by classes which have children.
 */
public interface IChildNodeSet {
	public DadNode getDadNode();

	public HasMomNodeUpdateService getRoot();

	public void removeChild(MomNode child, ExceptionMask mask) throws MomNodeException;

	public MomNode removeChild(int defIx, ExceptionMask mask) throws MomNodeException;

	public MomNode getChild(int defIx);

	public MomNode createAndAppendChild(ExceptionMask mask) throws MomNodeException;

	public MomNode createChild(int defIx, ExceptionMask mask) throws MomNodeException;

	public void appendChild(MomNode child, ExceptionMask mask) throws MomNodeException;

	public void addChild(MomNode child, int defIx, ExceptionMask mask) throws MomNodeException;

	public int getRepeatCount();

	public void removeAllRepetitions();
}

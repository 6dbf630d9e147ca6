package com.zenvavio.transformer.dad;

/**
 * One entry of a DOM lookup map; build creates one per child and nothing is copied between
 * entries.
 */
public class DomChildOrAttribute {
   public DadNode dadNode;
   public int     childIndex;     // index to this dadnode within parent
   public DadNode[] invisibleAncestors;
   /**
    * Same length and order as invisibleAncestors, as are the two boolean ancestor arrays.
    */
   public int[]   ancestorIndex;  // index to ancestorDadNode within parent dadNode
   public boolean duplicateName;
   public boolean canBeFirst;
   public boolean[] ancestorCanBeFirst;
   public boolean isParticle;
   public boolean[] ancestorIsParticle;
}

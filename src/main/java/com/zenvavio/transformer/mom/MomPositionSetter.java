/*
 * Compares a data pane MOM tree with a text pane MOM tree and copies the text tree's parcel and
 * payload positions, and its exceptions, onto the data tree. compareShapes and the resetPositions
 * methods walk both trees in step, using child definition index i and repeat index j. A simple
 * node in the data tree is skipped when its value is an empty string that its parser would also
 * write for an absent node, and textAdjustmentIndex then shifts the later text tree indices back
 * by one. The walkers change the position fields of the data tree's MomNodes and may share the
 * text root's parse context with the data root.
 */
package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.tbeans.Parser;

import java.util.Collections;
import java.util.Map;

public class MomPositionSetter {
   /**
    * compareShapes returns IN_SYNC, NO_DATA_PANE_MOM, DIFFERENT_SHAPE or DIFFERENT_EXCEPTIONS.
    */
   public enum ShapeState {
      IN_SYNC,
      NO_DATA_PANE_MOM, // only a text pane mom exists
      DIFFERENT_SHAPE, // the data pane mom is a different shape
      TEXT_DIFFERENCE,  
      TEXT_HAS_UCE,
      DIFFERENT_EXCEPTIONS
   };

   
   /**
    * Shapes are checked first and exceptions only after the shapes match, so DIFFERENT_EXCEPTIONS
    * means the trees line up but their exception lists differ; a null text pane MOM with a
    * non-null data pane MOM is left for shapesMatch to judge.
    */
   public static ShapeState compareShapes(final MomNode dataPaneMom, final MomNode textPaneMom) {
      if (dataPaneMom == null)
         return ShapeState.NO_DATA_PANE_MOM;
      
      if (shapesMatch(dataPaneMom, textPaneMom)) {
         if (!exceptionsMatch(dataPaneMom, textPaneMom)) {
            return ShapeState.DIFFERENT_EXCEPTIONS;
         }
         return ShapeState.IN_SYNC;
      } else {
         return ShapeState.DIFFERENT_SHAPE;
      }
   }
   
   /**
    * Exceptions match when both lists have the same length and, position by position, the same
    * class and message; the check then recurses into children. A data node with no text partner
    * matches only if it has no exceptions, and a text node with no data partner throws.
    */
   private static boolean exceptionsMatch(MomNode dataPaneMom, MomNode textPaneMom) {
      
      if (dataPaneMom == null && textPaneMom == null) { // perhaps new nodes at end of array where no repeats exist yet
         return true;
      }
      
      if (dataPaneMom != null && textPaneMom == null) {
         return !dataPaneMom.hasExceptions();
      }
      
      if (dataPaneMom == null) {
         throw new IllegalArgumentException("The two MomNodes are not the same shape");
      }
      
      MomNodeException[] dataExs = dataPaneMom.getExceptions();
      MomNodeException[] textExs = textPaneMom.getExceptions();
      if (dataExs == null && textExs == null) {
         return true;
      } else if (dataExs != null && textExs == null) {
         return false;
      }
      
      // Reached only when textExs is non-null, so a null data list against a non-null text list is
      // a mismatch.
      if (dataExs == null) {
         return false;
      } else if (dataExs.length != textExs.length) {
         return false;
      } else {
         for (int i = 0; i<dataExs.length; i++) {
            if (!dataExs[i].getClass().equals(textExs[i].getClass())) {
               return false;
            }
            if (!dataExs[i].getMessage().equals(textExs[i].getMessage())) {
               return false;
            }
         }
      }
      
      
      // messages are equal, recursively look at this data
      if (dataPaneMom instanceof ComplexNode && textPaneMom instanceof ComplexNode) {
         ComplexNode dpM = (ComplexNode)dataPaneMom;
         ComplexNode tpM = (ComplexNode)textPaneMom;
         ComplexContentInterface cci = dpM.getDadNode().dgetComplexContent(DadNode.RUNTIME_TREE);
         int count =  cci.dgetChildCount();
         for (int i = 0; i<count; i++) {
            int dpRep = dpM.getCurrentRepeats(i);
            int textAdjustmentIndex = 0;
            // The j == 0 test makes the body run at least once even when dpRep is 0, so child (i,
            // 0) is still visited and a null on either side falls to the null checks at the top.
            // Example: dpRep 3 with repeat 1 empty positional maps j=0 to text 0, skips j=1 and
            // maps j=2 to text 1.
            for (int j = 0; j == 0 || j<dpRep; j++) {
               MomNode dpKid = dpM.getChild(i, j);
               if (isEmptyPositional(dpKid)) {
                  textAdjustmentIndex++;  
               } else {
                  MomNode tpKid = tpM.getChild(i, j-textAdjustmentIndex);
                  boolean check = exceptionsMatch(dpKid, tpKid);
                  if (!check) {
                     return false;
                  }
               }
            }
         }  
      }
      return true;
   }
   /**
    * The text tree may hold fewer nodes than the data tree, but never more. A data node with no
    * text partner still matches if it is an empty positional simple, or a complex whose
    * descendants are all empty.
    */
   private static boolean shapesMatch(MomNode dataPaneMom, MomNode textPaneMom) {
      
      if (dataPaneMom == null && textPaneMom == null) { // perhaps new nodes at end of array where no repeats exist yet
         return true;
      }
      
      if (dataPaneMom == null && textPaneMom != null) {
         return false;
      } else if (dataPaneMom != null && textPaneMom == null) {
         if (dataPaneMom instanceof SimpleNode) {
            SimpleNode sn = (SimpleNode)dataPaneMom;
            if (sn.getStringValue()==null || sn.getStringValue().isEmpty()) {
               return isParserPositional(sn);
            }
         } else {
            ComplexNode cn = (ComplexNode)dataPaneMom;
            return checkForAllEmptyChildren(cn);
         }
         // A simple data node with a non-empty value has no text counterpart, so the shapes
         // differ.
         return false;
      }
      
      // Nodes must share the DAD node name before their children or values are compared.
      if (!dataPaneMom.getDadNode().getName().strequals(textPaneMom.getDadNode().getName())) {
         return false;
      }
      
      // both are not null, now if both are complex, recursively look at this data
      if (dataPaneMom instanceof ComplexNode && textPaneMom instanceof ComplexNode) {
         ComplexNode dpM = (ComplexNode)dataPaneMom;
         ComplexNode tpM = (ComplexNode)textPaneMom;
         
         // The data tree may have extra children from inserted empty positional values, but the
         // text tree may not have more.
         if (tpM._childCount > dpM._childCount) {
            return false;
         }
         
         ComplexContentInterface cci = dpM.getDadNode().dgetComplexContent(DadNode.RUNTIME_TREE);
         int count =  cci.dgetChildCount();
         for (int i = 0; i<count; i++) {
            int dpRep = dpM.getCurrentRepeats(i);
            int tpRep = tpM.getCurrentRepeats(i);
            // Checked per definition, so a text repeat count above the data one fails even when
            // total child counts pass.
            if (tpRep > dpRep) {
               return false;
            }
            int textAdjustmentIndex = 0;
            for (int j = 0; j == 0 || j<dpRep; j++) {
               MomNode dpKid = dpM.getChild(i, j);
               if (isEmptyPositional(dpKid)) {
                  textAdjustmentIndex++;  
               } else {
                  MomNode tpKid = tpM.getChild(i, j-textAdjustmentIndex);
                  boolean check = shapesMatch(dpKid, tpKid);
                  if (!check) {
                     return false;
                  }
               }
            }
         }
         
      } else {
         // assume that they are both simples and that will do - we just need to check if the 
         // data pane one was empty
         if (dataPaneMom instanceof SimpleNode && textPaneMom instanceof SimpleNode) {
            SimpleNode dpM = (SimpleNode)dataPaneMom;
            SimpleNode tpM = (SimpleNode)textPaneMom;
            String dpS = dpM.getStringValue();
            String tpS = tpM.getStringValue();
            // A null value on either side counts as matching. Differing non-null values match only
            // when the data value is empty and parser positional.
            if (dpS != null && tpS != null) {
               if (!dpS.equals(tpS)) {
                  if (dpS.isEmpty()) {
                     return isParserPositional(dpM);
                  } // else TODO check if its one of the inserted values
                  else {
                     return false;
                  }
               } 
            } 
         }
         else {
            // One node is complex and the other simple, or neither is a SimpleNode, so the shapes
            // differ.
            return false;
         }
      }
      return true;
   }
   
   /**
    * Unlike the walkers above, this loop runs zero times for a definition with zero repeats. Any
    * simple with a non-empty value fails the check; child nodes that are neither ComplexNode nor
    * SimpleNode are ignored.
    */
   private static boolean checkForAllEmptyChildren(ComplexNode cn) {
      ComplexContentInterface ci = cn.getDadNode().dgetComplexContent(DadNode.RUNTIME_TREE);
      for (int i = 0;i<ci.dgetChildCount();i++) {
         int reps = cn.getCurrentRepeats(i);
         for (int j = 0; j < reps; j++) {
            MomNode kid = cn.getChild(i, j);
            if (kid instanceof ComplexNode) {
               boolean check = checkForAllEmptyChildren((ComplexNode)kid);
               if (!check) {
                  return false;
               }    
            } else if (kid instanceof SimpleNode) {
               SimpleNode sn = (SimpleNode)kid;
               String str = sn.getStringValue();
               if (str != null && str.length()!=0) {
                  return false;
               }
            }
         }
      }
      return true;
   }
   
   /** This assumes shape is the same AND simples are equal except for dataPaneMom
    * having "" in place of a value
    * 
    * @param dataPaneMom
    * @param textPaneMom
    * @param offset
    */
   public static void resetPositions(final MomNode dataPaneMom, final MomNode textPaneMom, final int offset, final boolean resetErrors) {
      if (dataPaneMom == null && textPaneMom == null) {
         return;
      } else if (dataPaneMom == null) {
         return;
      } else if (textPaneMom == null) {
         // A data node with no text counterpart is collapsed to zero length at its payload start.
         emptyPositions(dataPaneMom);
         return;
      }
      
      // Each text position is shifted by offset; for example text parcel 10..25 with offset 100
      // becomes 110..125 on the data node.
      int prs = textPaneMom.getParcelStart() + offset;
      int pre = textPaneMom.getParcelEnd() + offset;
      int pys = textPaneMom.getPayloadStart() + offset;
      int pye = textPaneMom.getPayloadEnd() + offset;
      setPositions(dataPaneMom, prs, pre, pys, pye);
      if (resetErrors) {
         setErrors(dataPaneMom, textPaneMom);
      }
      
      // both are not null, now if both are complex, recursively look at this data
      if (dataPaneMom instanceof ComplexNode && textPaneMom instanceof ComplexNode) {
         ComplexNode dpM = (ComplexNode)dataPaneMom;
         ComplexNode tpM = (ComplexNode)textPaneMom;
         
         // Reached after the parent's positions have already been set, so a name mismatch throws
         // part way through, after some data nodes have changed.
         if (!dpM.getDadNode().getName().strequals(tpM.getDadNode().getName())) {
            throw new IllegalArgumentException("The two MomNodes are not the same shape");
         }
         
         ComplexContentInterface cci = dpM.getDadNode().dgetComplexContent(DadNode.RUNTIME_TREE);
         int count =  cci.dgetChildCount();
         for (int i = 0; i<count; i++) {
            int dpRep = dpM.getCurrentRepeats(i);
            int textAdjustmentIndex = 0;
            for (int j = 0; j == 0 || j<dpRep; j++) {
               MomNode dpKid = dpM.getChild(i, j);
               // Empty positional data children get zero length and do not use up a text child,
               // which keeps later repeats aligned.
               if (isEmptyPositional(dpKid)) {
                  emptyPositions(dpKid);
                  textAdjustmentIndex++;  
               } else {
                  MomNode tpKid = tpM.getChild(i, j-textAdjustmentIndex);
                  resetPositions(dpKid, tpKid, offset, resetErrors);
               }
            }
         }
      }
   }

   // used strictly to share the positions; empty positional items in the data pane mom
   // are set as empty and skipped when matching against the text pane mom.
   public static void resetPositions(final MomNode oldMom, final MomNode newMom) {
      
      // Returns before changing anything when the new tree's root has no MomRoot.
      if (newMom._root._momRoot == null) { // it isn't a tgroot if its MomRoot is null
         return;
      }
      
      // The old root takes the whole parse context when it has none; otherwise only _rmc is copied
      // into its existing context. Positions are then copied with no offset and errors are merged.
      if (oldMom._root._momRoot._parseContext == null) {
         oldMom._root._momRoot._parseContext = newMom._root._momRoot._parseContext;
      } else {
         oldMom._root._momRoot._parseContext._rmc = newMom._root._momRoot._parseContext._rmc;
      }
      resetPositions(oldMom, newMom, 0);
   }
   
   public static void resetPositions(final MomNode oldMom, final MomNode newMom, final int offset) {
      resetPositions(oldMom, newMom, offset, true);
   }
   
   /**
    * New exceptions are matched against the old ones by message only, so one with an already
    * present message but a different class is not added. Old exceptions are kept when the new node
    * has any; removeExceptions is called only when the new node reports none.
    */
   public static void setErrors(final MomNode oldMom, final MomNode newMom) {
      final MomNodeException[] exs = newMom.getExceptions();
      final MomNodeException[] oldExs = oldMom.getExceptions();
      if (exs != null) {         
         for (MomNodeException ex : exs) {
            boolean found = false;
            if (oldExs != null) {
               for (MomNodeException oldEx : oldExs) {
                  if (oldEx.getMessage().equals(ex.getMessage())) {
                     found = true;
                     break;
                  }
               }
            }
            if (!found) {
               oldMom.addException(ex);
            }
         }
      } else {
         oldMom.removeExceptions(ExceptionMask.MaskNothing);  // TODO new definition probably needed
      }
   }
   
   /**
    * parcelStart is kept and parcelEnd and payloadEnd collapse to payloadStart; for example
    * payload start 40 gives parcel end 40 and payload end 40.
    */
   public static void emptyPositions(MomNode mn) {
      mn._parcelEnd = mn._payloadStart;
      mn._payloadEnd = mn._payloadStart;
   }

   public static void setPositions(final MomNode mn, int parcelStart, int parcelEnd, int payloadStart, int payloadEnd) {
      mn._parcelStart = parcelStart;
      mn._parcelEnd = parcelEnd;
      mn._payloadStart = payloadStart;
      mn._payloadEnd = payloadEnd;
   }
   
   /**
    * Only a non-null, empty string value qualifies; a null value is never empty positional.
    */
   private static boolean isEmptyPositional(MomNode mn) {
      if (mn instanceof SimpleNode) {
         SimpleNode sn = (SimpleNode)mn;
         if (sn.getStringValue()!=null && sn.getStringValue().isEmpty()) {
            if (isParserPositional(sn)) {
               return true;
            }
         }
      }
      return false;
   }
   
   /**
    * Formats what the parser writes for this node when absent, at its repeat index and its
    * definition's maximum repeats, and compares that with the node's own formatted output;
    * equality means the empty value only stands in for its position. A missing parser or parent,
    * or a WriteMessageContentException, gives false.
    */
   private static boolean isParserPositional(SimpleNode mn) {
      try {
         Parser parser = mn._dadNode.dgetParser();
         ComplexNode parent = mn.getParent();
         if (parser == null || parent == null) {
            return false;  // not sure how we can get parent to be null, but if it is, we can't be positional.
         }
         String format = mn.format();
         int index = mn.getDefinitionIndex();
         int repIndex = parent.cnsRepeatNumberOf(index, mn);
         FormatSpecifications fs = mn.getDadNode().dgetFormatSpecifications();
         Map properties = fs == null ? Collections.EMPTY_MAP : fs.dgetPropertiesMap();
         WritableMessageContent wmc = MessageContentFactory.getDefaultWMC(mn);
         // formatAbsent runs between beginFormat and endFormat on the node's root, which brackets
         // the formatting context.
         FormatContext.beginFormat(mn.getRoot());
         parser.formatAbsent(mn, repIndex, parent.getMaxRepeats(index).getValue(), mn.getDadNode(), properties, wmc);
         FormatContext.endFormat(mn.getRoot());
         if (!wmc.toString().equals(format)) {
            return false;
         }
         return true;
      } catch (WriteMessageContentException e) {
         return false;
      }
   }
   
}

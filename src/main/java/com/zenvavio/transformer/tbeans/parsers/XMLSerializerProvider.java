/*
 * Declares how a format supplies an XMLSerializer for a node and fills in its XML prolog, along
 * with the property names that addPrologInformation reads.
 */
package com.zenvavio.transformer.tbeans.parsers;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.util.XMLSerializer;

import java.util.Map;

public interface XMLSerializerProvider
   {

   // properties for addPrologInformation (specified in FormatClass)
   public final String PROLOG_ENCODING = "encoding"; // Name of encoding
   /**
    * The public and system literals of an external ID are kept as separate properties.
    */
   public final String PROLOG_EXTERNAL_ID_PUBLIC = "externalIDPublicLiteral";
   public final String PROLOG_EXTERNAL_ID_SYSTEM = "externalIDSystemLiteral";
   /**
    * Entries marked repeated may occur several times. Each processing instruction is described by
    * the piTarget and piData properties.
    */
   public final String PROLOG_COMMENTS = "prologComment"; // repeated*
   public final String PROLOG_CDATA = "CDATA";
   public final String PROLOG_PROCESSING_INSTRUCTION = "processingInstruction"; // repeated*

   // named properties of processingInstruction
   public final String PROCESSING_INSTRUCTION_TARGET = "piTarget";
   public final String PROCESSING_INSTRUCTION_DATA = "piData";

   XMLSerializer getSerializer(DadNode owner, Map properties, MomNode node,
            int configurationIndex);

   /**
    * Adds prolog information to the serializer.
    */
   void addPrologInformation(XMLSerializer serializer, DadNode owner, Map properties, MomNode node)
            throws Exception;
   }

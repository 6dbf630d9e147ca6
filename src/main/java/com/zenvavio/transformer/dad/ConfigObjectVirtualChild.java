package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.SearchResultsRecorder;
import com.zenvavio.transformer.configfiles.Searcher;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.Parser;

/**
 * Common special-case implementation details for all of the virtual
 * children as explained in the comments for {@link ViewOnlyDadNode};
 * Concrete classes expect to extend this class and to override just
 * the methods that they actually intend to behave in a specific way.
 */
abstract class ConfigObjectVirtualChild extends ConfigObject implements ViewOnlyDadNode
{
   @Override
   public DadNode getParentDadNode()
   {
      // The parent DadNode is found from the containing object, because a virtual child has no
      // node of its own.
      return(ComponentDefinition.getDadNode(getContainingObject()));
   }

   @Override
   public Occurrence getMaxOccurs()
   {
      // Virtual children always count as one required occurrence, with minimum and maximum both
      // once.
      return(Occurrence.OCCURS_ONCE);
   }

   @Override
   public Occurrence getMinOccurs()
   {
      return(Occurrence.OCCURS_ONCE);
   }

   @Override
   public NamedComponentType isVariantOf()
   {
      return(null);
   }

   @Override
   public DefaultValue getDefaultValue()
   {
      return(null);
   }

   @Override
   public boolean useQualifiedXMLName()
   {
      // this should never be invoked on virtual children
      throw new UnsupportedOperationException();
   }

   /**
    * Virtual children have no XML name, so XML and DOM access fail rather than return an invented
    * value.
    */
   @Override
   public String getXMLName()
   {
      // this should never be invoked on virtual children
      throw new UnsupportedOperationException();
   }

   @Override
   public Object getDomChildren(String transformerName)
   {
      // this should never be invoked on virtual children
      throw new UnsupportedOperationException();
   }

   @Override
   public Object getDomChildren(
      String namespaceURI,
      String localName,
      String parentsNamespaceURI)
   {
      // this should never be invoked on virtual children
      throw new UnsupportedOperationException();
   }

   @Override
   public Object getDomAttribute(String transformerName)
   {
      // this should never be invoked on virtual children
      throw new UnsupportedOperationException();
   }

   @Override
   public Object getDomAttribute(
      String namespaceURI,
      String localName,
      String parentsNamespaceURI)
   {
      // this should never be invoked on virtual children
      throw new UnsupportedOperationException();
   }

   @Override
   public Object getDomInvisible(String transformerName)
   {
      // this should never be invoked on virtual children
      throw new UnsupportedOperationException();
   }

   @Override
   public Object getDefaultableDomAttributes()
   {
      // this should never be invoked on virtual children
      throw new UnsupportedOperationException();
   }

   @Override
   public int getSchemaEquivalentAsInt()
   {
      // Every virtual child gives the same fixed schema-equivalent code.
      return(SchemaEquivalent.UNNAMED_MODELGROUP);
   }

   @Override
   public BusinessObjectType dgetBOT()
   {
      return(null);
   }

   @Override
   public String dgetDefinedBOTName()
   {
      return(null);
   }

   @Override
   public String dgetEffectiveBOTName()
   {
      return(null);
   }

   @Override
   public boolean isNillable()
   {
      // Virtual children always report themselves as nillable.
      return(true);
   }

   @Override
   public Converter dgetConverter()
   {
      FormatSpecifications fs = dgetFormatSpecifications();
      // Without format specifications there is no converter, and null is returned rather than an
      // error.
      return(fs == null ? null : fs.dgetConverter());
   }

   @Override
   public Parser dgetParser()
   {
      FormatSpecifications fs = dgetFormatSpecifications();
      return(fs == null ? null : fs.dgetParser());
   }

   @Override
   public TypeSpecification getDefinedTypeSpecification()
   {
      return(null);
   }

   @Override
   public TypeSpecification getEffectiveTypeSpecification()
   {
      return(null);
   }

   @Override
   public ComponentDefinition dgetComponentDefinition()
   {
      return(null);
   }

   @Override
   public NamedComponent dgetDefiningNamedComponent()
   {
      return(null);
   }

   @Override
   public NamedComponentType dgetDefiningNamedComponentType()
   {
      // Virtual children have no component definition, bound type or defining component; all such
      // lookups return null.
      return(null);
   }

   
   /**
    *  The work for adding searchableStrings is done on the 
    *  containing ConfigObject (maybe a CompDef, maybe not)
    *  so no duplication should occur
    */
   public void searchConfigObject(Searcher search,
                                  SearchResultsRecorder recorder)
   {
      // do nothing
   }
}

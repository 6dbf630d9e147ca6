/*
 * Builds display strings for presentation layers. getOccurrenceSummary turns a min/max Occurrence
 * pair into a label such as "Optional" or a range like "2...5". generateTypeSummary describes a
 * DadNode's type from a concrete model description, a view-only node's base or choice reference,
 * or a type specification. It then adds the content description in parentheses, or falls back to
 * that content description or a built-in object type (BOT) and converter note. All members are
 * static, and the private constructor blocks instantiation.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentTypeReference;
import com.zenvavio.transformer.tbeans.Converter;

import java.util.Map;

/**
 * Generates Summary Strings for use in Transformer presentation layers.
 */
public class SummaryGenerator 
{
        private SummaryGenerator()
        {
        }
    
        static final String OCCURRENCE_MANDATORY = "Mandatory";
        static final String OCCURRENCE_UNLIMITED = "Unlimited";
        static final String OCCURRENCE_OPTIONAL = "Optional";
        static final String OCCURRENCE_PROHIBITED = "Prohibited";
    
        static final String OCCURRENCE_MAX_UNBOUNDED = "+";
        
            
        public static String getOccurrenceSummary(Occurrence min, Occurrence max)
        {
            // A missing bound on either side gives an empty string instead of a partial range.
            if (min == null || max == null) return "";
            int minValue = min.getValue();
            int maxValue = max.getValue();
            
            // The first matching case wins: (0,1) gives "Optional", (1,1) gives "Mandatory", 1
            // with an unbounded max gives "Unlimited", a max of 0 gives "Prohibited", and an equal
            // pair such as (3,3) gives "3".
            if (minValue == 0 && maxValue == 1)
            {
                return OCCURRENCE_OPTIONAL;
            }
            else if (minValue == 1 && maxValue == 1)
            {
                return OCCURRENCE_MANDATORY;
            }
            else if (minValue == 1 && max.isUnbounded())
            {
                return OCCURRENCE_UNLIMITED;
            }
            else if (maxValue == 0)
            {
                return OCCURRENCE_PROHIBITED;
            }
             else if(minValue == maxValue)
            {
                // Show a single value rather than values like dddd...ddd
                return "" + minValue;
            }
            else
            {
                
                // Builds "min...max". For example, (2,5) gives "2...5", an unbounded max prints as
                // "+", and an unbounded min prints as 0.
                StringBuilder sb = new StringBuilder(10);

                // Min
                if (min.isUnbounded()) sb.append(0);
                else sb.append(minValue);
                
                // Separator
                sb.append("...");
                
                // Max
                if (max.isUnbounded()) sb.append(OCCURRENCE_MAX_UNBOUNDED);
                else sb.append(maxValue);
                
                return sb.toString();
                
            }
        }
    
        private static final String RESTRICTION_PREFIX = "Restriction of ";
        private static final String EXTENSION_PREFIX = "Extension of ";
    
        /**
         * Returns null for a null node. Any type text that is found is followed by the content
         * description in parentheses; with no type text, the extra-detail BOT note or the plain
         * content description is returned.
         */
        public static String generateTypeSummary(DadNode dadNode, boolean showExtraDetails)
        {                              
            if (dadNode == null) return null;
                
            String contentDescription = DadNodeUtils.generateContentDescription(dadNode);

            StringBuilder typeDescription = new StringBuilder(50);

            String modelDescription;
            
            // A concrete model supplies its own description; a null description leaves the type
            // text empty, which leads to the fallback below.
            if (dadNode.dgetComplexContent(DadNode.COMPONENT_VIEW_TREE) instanceof ConcreteModel)
            {
                ConcreteModel ccm = (ConcreteModel)dadNode.dgetComplexContent(DadNode.COMPONENT_VIEW_TREE);
                modelDescription =  ccm.getModelDescription();
                if (modelDescription != null) typeDescription.append(modelDescription);
            }
            else if (dadNode instanceof ViewOnlyDadNode)
            {
                ViewOnlyDadNode vodn = (ViewOnlyDadNode)dadNode;

                // A view-only node that represents the base shows its parent's name. A choice with
                // no equivalent runtime node shows its reference object's name, if it has one.
                if (vodn.representsBase())
                {
                    typeDescription.append(vodn.getParentDadNode().getName());
                }
                else if (vodn.getEquivalentRuntimeNode() == null)
                {
                    if (vodn instanceof ConcreteChoice)
                    {
                        ConcreteChoice cc = (ConcreteChoice)vodn;
                        if (cc.getReferenceObject() != null) typeDescription.append(cc.getReferenceObject().getName());
                    }
                }
            }
            else
            {
                TypeSpecification ts = DadNodeUtils.getDisplayableTypeSpecification(dadNode);
            
                if (ts != null)
                {
                    NamedComponentTypeReference nctr = ts.getNamedTypeReference();
                    
                    if (nctr != null)
                    {
                        // A named type gets a "Restriction of " or "Extension of " prefix, so a
                        // restriction of T with content C becomes "Restriction of T (C)".
                        if (ts.isRestriction()) typeDescription.append(RESTRICTION_PREFIX);
                        else if (ts.isExtension()) typeDescription.append(EXTENSION_PREFIX);
                        typeDescription.append(nctr.toString());
                    }
                    else if (ts.getSubstitutionGroup() != null)
                    {
                        if (dadNode instanceof NamedComponent)
                        {
                            typeDescription.append(((NamedComponent)dadNode).getSubstitutionGroupReference());
                        }
                    }
                }
            }
            
            if (typeDescription.length() == 0)
            {
                if (showExtraDetails)
                {
                    String defined = dadNode.dgetDefinedBOTName();
                    String effective = dadNode.dgetEffectiveBOTName();
                    
                    // The BOT note is added only when a defined BOT name exists and differs from
                    // the effective one.
                    if (defined != null && !defined.equals(effective))
                    {                                                    
                        FormatSpecifications fs = dadNode.dgetFormatSpecifications();
                        
                        if (fs != null)
                        {
                            @SuppressWarnings("unchecked")
                            Map<String,?> map = fs.dgetPropertiesMap();
                            
                            // An enumeration property takes priority. For example, effective "E"
                            // and defined "D" give "E (D BOT with Enumeration)".
                            if (map.get("enumeration") != null) return effective+" ("+defined+" BOT with Enumeration)";
                            
                            // Otherwise the format specifications are expected to carry converter
                            // info, and the result reads "E (D BOT with Z Converter)", where Z is
                            // the converter's BOT name.
                            Converter converter = (Converter)fs.dgetConverterInfo().dgetInstance();
                            
                            return effective+" ("+defined+" BOT with "+converter.getBOTName()+" Converter)";
                        }
                        
                    }
                }
                
                // When no type text is found and no BOT note applies, only the content description
                // is returned, without parentheses.
                return contentDescription;
            }
            else
            {
                typeDescription.append(" (").append(contentDescription).append(')');
                return typeDescription.toString();
            }
        }

}

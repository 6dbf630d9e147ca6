/*
 * Code-list converter for SWIFT fields. Validation checks the SWIFT format first and then looks
 * the value up in the code table. The lookup is skipped when the table has no real entries, or
 * when the first child of the parent node is a simple node parsed by a DataSourceSchemeParser. A
 * failed lookup can carry the configured FINerror code. For schema output it gives string facets
 * for the "Format" property, and an enumeration of the table's entries for a lookup-table property
 * unless a data source scheme sibling is found.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.LookupTable;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.w3c.xmlschema.facets.EnumerationFacetImpl;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Code list converter for SWIFT fields, with an optional FIN error code for
 * values missing from the lookup table.
 */
public class CodeConverter extends BaseSwiftCodeConverter {
    /**
     * Null when no FINerror property is set; only then does a failed lookup keep its default error
     * code.
     */
    private String _finError;

    public void validateConfiguration( ConfigObject owner, TBeanConfiguration configuration ) {
        super.validateConfiguration( owner, configuration );

        Object o = configuration.getPropertyValue( "FINerror" );
        // A missing FINerror is allowed; only a non-string value marks the property unusable.
        if( o != null && !( o instanceof String )) {
            configuration.setPropertyUnusable(
                "FINerror", "FIN Error Code must be a string"
            );
        }
    }

    public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(
        FormatSpecifications fs, Property p
    ) {
        if( p == null ) {
            // Unlike the decimal converter, there is no superclass fallback: a null property or
            // any unmatched property gives null.
            return null;
        }

        if( _format != null && p.getName().getLocalName().equals( "Format" )) {
            // String facets apply only once setProperties has stored a format.
            return _format.getStringFacets( fs );
        }

        Object o = p.getValue();
        if( o instanceof LookupTable ) {
            LookupTable lt = (LookupTable)o;

            // Only the real entries of the lookup table become enumeration values.

            int entryCount = getRealEntryCount( lt );

            // No enumeration is produced for a table without real entries, nor when a data source
            // scheme sibling is found.
            if( entryCount > 0 && shouldWriteOutEnumerations( ComponentDefinition.getDadNode( fs ))) {
                List<Object> list = new ArrayList<Object>( entryCount );
                for( int x = 0; x < entryCount; x++ ) {
                    // Takes the input side of the first entryCount table entries, in table order.
                    list.add( lt.getTableEntry( x ).getIn());
                }

                EnumerationFacetImpl facet = new EnumerationFacetImpl();
                facet.setList( list );
                return Collections.singletonList( (ConstrainingFacet)facet );
            }

            return null;
        }

        return null;
    }

    private boolean shouldWriteOutEnumerations( DadNode node ) {

        // No enumeration is written when the nearest node with complex content
        // has a child parsed by a DataSourceSchemeParser.

        while( node != null ) {
            ComplexContentInterface cci;
            if( node instanceof ComplexContentInterface ) {
                cci = (ComplexContentInterface)node;
            } else {
                cci = node.dgetComplexContent(DadNode.RUNTIME_TREE);
            }

            if( cci != null ) {
                for( int i = 0; i < cci.dgetChildCount(); i++ ) {
                    DadNode kid = cci.dgetChild( i );
                    FormatSpecifications kidFs = kid.dgetFormatSpecifications();
                    if( kidFs != null ) {
                        Parser ptmp = kidFs.dgetParser();
                        // Any child of that level parsed by a DataSourceSchemeParser suppresses
                        // the enumeration.
                        if( ptmp instanceof DataSourceSchemeParser ) {
                            return false;
                        }
                    }
                }

                // Only the nearest complex content level is checked; ancestors above it are never
                // examined.
                break;
            }

            node = node.getParentDadNode();
        }

        return true;
    }

    public void setProperties( ConfigObject owner, Map properties, TBeanConfiguration configuration ) {
        super.setProperties( owner, properties, configuration );
        _finError = (String)properties.get( "FINerror" );
    }

    public void validate( SimpleNode node ) throws ConverterConstraintException {
        // The value returned by the format check is the one looked up, so a format failure stops
        // validation before the lookup.
        String value = _format.getValidatedValue( node );

        // With no real entries, any value that passed the format check is accepted.
        if( _realEntryCount == 0 ) {
            // No real entries to check the value against
            return;
        }

        // A code that follows a data source scheme sibling is not checked against the table.
        if( !iFollowDSS( node ) && !getLookup().containsKey( value )) {
            ConverterConstraintException e = failedLookup( value );
            if( _finError != null ) {
                // The configured FIN error code replaces the one on the exception built by
                // failedLookup.
                e.setErrorCode( _finError );
            }
            throw e;
        }
    }

    private boolean iFollowDSS( SimpleNode node ) {
        ComplexNode parent = node.getParent();

        if( parent != null ) {
            MomNode firstSibling;
            try {
                firstSibling = parent.getChild( 0, 0 );
            } catch( Exception ignored ) {
                // Any failure to fetch the first child counts as no data source scheme, so the
                // lookup still runs.
                return false;
            }

            // Only the parent's first child is inspected, and only when it is a simple node.
            if( firstSibling instanceof SimpleNode ) {
                SimpleNode s = (SimpleNode)firstSibling;
                Parser p = s.getDadNode().dgetParser();
                if( p instanceof DataSourceSchemeParser ) {
                    return true;
                }
            }
        }

        return false;
    }
}

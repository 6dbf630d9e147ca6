/*
 * Represents an element node whose defining named component is replaced by another named component
 * through XML Schema substitution. The two getSDN factories resolve the substitute by name: first
 * through the override group's components config file, then through ad hoc references as seen from
 * a root node's group. The constructor rejects non-element nodes with an exception. Schema rule
 * breaches, such as a blocked substitution, a substitute outside the substitution group, or the
 * same component, are stored as a SchemaValidityFailure instead. The SchemaComponentsDadNode
 * queries are answered from the overriding component, and attribute-level queries are unsupported.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.dad.smartreferences.MDGRelatedReference;
import com.zenvavio.transformer.w3c.xmlschema.components.SchemaComponentsDadNode;
import com.zenvavio.w3c.xmlschema.AttributeDeclarationComponent;
import com.zenvavio.w3c.xmlschema.AttributeUseComponent;
import com.zenvavio.w3c.xmlschema.ComponentDerivation;
import com.zenvavio.w3c.xmlschema.ElementDeclarationComponent;
import com.zenvavio.w3c.xmlschema.SchemaValidityFailure;

public class SubstitutedDadNode extends OverriddenDadNode implements SchemaComponentsDadNode 
{
    /**
     * Splits a possibly prefixed name. For "ns1:Item", the group is found through prefix "ns1" of
     * the root group and the local name is "Item". An unprefixed name is looked up in the root
     * group itself.
     */
    public static SubstitutedDadNode getSDN(DadNode baseNode, String transformerName)
        throws ReferenceResolutionException
    {                                                
        NamedComponent baseNc = baseNode.dgetDefiningNamedComponent();
        
        if (baseNc == null) throw new ReferenceResolutionException("Substitution cannot be used unless node uses a named component");
        
        DadNode nodeForRoot = baseNode.getParentDadNode();
        
        // Without a real parent (no parent, or a virtual adapter), the base node itself is used as
        // the root for name resolution.
        if (nodeForRoot == null || nodeForRoot instanceof VirtualDadNodeAdapter)
            nodeForRoot = baseNode;
        
        MessageDefinitionGroup rootGroup = nodeForRoot.getDefiningGroup();
        
        Name overrideName = new Name(transformerName);

        MessageDefinitionGroup mdgOfOverride;

        String overrideLocalName;
        if (overrideName.getNamespaceName() == null)
        {
            mdgOfOverride = rootGroup;
            overrideLocalName = transformerName;
        }
        else
        {
            mdgOfOverride = rootGroup.dgetMdgForNSPrefix(overrideName.getNamespaceName());
            overrideLocalName = overrideName.getLocalName();
        }

        return getSDN(baseNode, overrideLocalName, mdgOfOverride, nodeForRoot);        
    }
    
    /**
     * Needs the base node to have a defining named component. The override is first asked of that
     * component for the config file named overrideLocalName in the group's COMPONENTS subgroup;
     * only if that gives null is the name resolved through the root node's ad hoc references
     * manager.
     */
    public static SubstitutedDadNode getSDN(DadNode baseNode, String overrideLocalName, MessageDefinitionGroup mdgOfOverride, DadNode rootNode)
        throws ReferenceResolutionException
    {
        NamedComponent baseNc = baseNode.dgetDefiningNamedComponent();
        
        if (baseNc == null) throw new ReferenceResolutionException("Substitution cannot be used unless node uses a named component");
        
        ConfigFileGroup cfg = ConfigFileGroup.configFileGroupForPropertiesObject(mdgOfOverride);
        // A group with no config file group is a caller error, so it raises
        // IllegalArgumentException rather than ReferenceResolutionException.
        if (cfg == null) throw new IllegalArgumentException("Invalid MDG "+mdgOfOverride);
        cfg = (ConfigFileGroup)cfg.get(GroupName.COMPONENTS);
        ConfigFile cf = cfg.configFileForName(overrideLocalName);

        NamedComponent override = (NamedComponent)baseNc.dgetNodeForOverride(cf);
        if (override == null)
        {
            try
            {
            	AdHocReferencesManager adhrm = DadNodeUtils.getAdHocReferencesManager(rootNode);

                // Work out the override's name as seen from the root node's group
                MessageDefinitionGroup rootMDG = rootNode.getDefiningGroup();
                String nameFromRootPerspective;
                
                // In the same group the bare local name is enough. Otherwise the root group's
                // prefix for the override group is used, so prefix "ns1" and "Item" give
                // "ns1:Item".
                if (rootMDG == mdgOfOverride)
                {
                    nameFromRootPerspective = overrideLocalName;
                }
                else
                {
                    String prefix = rootMDG.dgetNSPrefix(mdgOfOverride);
                    if (prefix == null) throw new ReferenceResolutionException("MessageDefinitionGroup "+rootMDG.getName()+" has no namespace reference to MessageDefinitionGroup "+mdgOfOverride.getName());  
                    nameFromRootPerspective = prefix + ':' + overrideLocalName;
                }

                override = adhrm.resolveComponentName(nameFromRootPerspective);
            }
            catch (ReferenceResolutionException ex)
            {
                // Also catches the missing-prefix exception thrown just above, so every resolution
                // failure is rethrown with the unresolved local name in front.
                throw new ReferenceResolutionException("Can't resolve "+ overrideLocalName +" - "+ex.getMessage());
            }
        }
    
        return new SubstitutedDadNode(baseNode, override);
    }

    private NamedComponent _overridingComponent;

    public SubstitutedDadNode(DadNode baseNode, NamedComponent overridingComponent)
            throws IllegalBaseNodeException
    {
        super(overridingComponent);

        // For a node that is already overridden, its base node is stored instead, so substitutions
        // do not stack on top of earlier override wrappers.
        if (baseNode instanceof OverriddenDadNode) _baseNode = ((OverriddenDadNode)baseNode).getBaseNode();
        else _baseNode = baseNode;

        _overridingComponent = overridingComponent;
        
        assert baseNode != null;
        assert overridingComponent != null;

        // Both the base node and the substitute must be ELEMENT equivalents; otherwise
        // construction fails at once with IllegalBaseNodeException.
        if (baseNode.getSchemaEquivalentAsInt() != SchemaEquivalent.ELEMENT)
        {
            throw new IllegalBaseNodeException("baseNode "+ baseNode.getName() +" is not an ELEMENT");
        }
        else if (overridingComponent.getSchemaEquivalentAsInt() != SchemaEquivalent.ELEMENT)
        {
            throw new IllegalBaseNodeException("overridingComponent "+ overridingComponent.getName() +" is not an ELEMENT");
        }

        // Schema-related assertions

        NamedComponent baseNC = baseNode.dgetDefiningNamedComponent();
        String errorMessage = null;

        // From here on, schema problems only set errorMessage. The node is still built, and the
        // problem is reported through getValidityFailure.
        if (baseNC == null)
        {
            errorMessage = baseNode.getName()+" is not a top-level element and cannot be substituted";
        }
        else
        {
            String baseNCName = baseNC.getName().toString();
            
            if (baseNC == overridingComponent) 
            {
                errorMessage = "Overriding type is the same as the base type";
            }
            else if (baseNC.getEffectiveXmlBlock().contains(ComponentDerivation.SUBSTITUTION)) 
            {
                errorMessage = "SUBSTITUTION is disallowed by "+baseNCName;
            }
            else // Effective or not, let's find it in the substitution group for the baseNC
            {
                // Follows substitution group heads up from the substitute until it reaches baseNC.
                // For example, if C's head is B and B's head is A, then C substituting for A
                // passes via C→B→A; a null or unresolved head stops the walk with an error.
                NamedComponent nc = overridingComponent;
                
                for (;;)
                {
                    if (nc == baseNC) break;
                    if (nc.getSubstitutionGroupReference() != null && nc.getSubstitutionGroupReference().getObject() != null)
                    {
                        nc = (NamedComponent)nc.getSubstitutionGroupReference().getObject();
                    }
                    else
                    {
                        errorMessage = overridingComponent.getName()+" is not in the substitution group for "+baseNCName;
                        break;
                    }
                }
            }
        }
        
        // The failure cites the cvc-particle rule, with ", paragraph 2.3.3" added to that rule's
        // default paragraph text.
        if (errorMessage != null)
        {
            final String cvcId = "cvc-particle";
            String para = SchemaValidityFailure.getDefaultParagraph(cvcId)+", paragraph 2.3.3";
            _validityFailure = new SchemaValidityFailure(cvcId, errorMessage, para);
        }
    }

    public NamedComponent getOverridingComponent()
    {
        return _overridingComponent;
    }

    public String getOverrideName()
    {                                          
        // Builds the name of the overriding component as referred to from the base node's defining
        // group.
        return MDGRelatedReference.getNameStringForReferee(_baseNode.getDefiningGroup(), _overridingComponent);
    }

    public NamedComponentDefinition getOverridingDefinition()
    {
        return getOverridingComponent();
    }

    private SchemaValidityFailure _validityFailure;
    
    public SchemaValidityFailure getValidityFailure()
    {
        return _validityFailure;
    }

    public boolean equals(Object o)
    {
        if (this == o) return true;
        else if (o instanceof SubstitutedDadNode)
        {
            SubstitutedDadNode other = (SubstitutedDadNode)o;
            // Two substitutions are equal when they share both the base node and the overriding
            // component. hashCode uses only the base node, which stays consistent with this check.
            return other.getBaseNode().equals(getBaseNode())
                && other.getOverridingComponent().equals(getOverridingComponent());
        }
        else return false;
    }

    public int hashCode()
    {
        return getBaseNode().hashCode();
    }

    // The following are methods of SchemaComponentsDadNode ...

    public ConfigObject getDefiningConfigObject()
    {
        // No config object backs this node, so null is returned.
        return null;
    }

    public AttributeDeclarationComponent getAttributeDeclarationComponent()
    {
        // Attribute-level views are unsupported because the constructor only accepts
        // element-equivalent components.
        throw new UnsupportedOperationException();
    }

    public ElementDeclarationComponent getElementDeclarationComponent()
    {
        // This and the following queries are delegated to the overriding component, so schema
        // views show the substitute's content model instead of the base's.
        return _overridingComponent.getElementDeclarationComponent();
    }

    public AttributeUseComponent getAttributeUseComponent(boolean returnIfProhibited)
    {
        throw new UnsupportedOperationException();
    }

    public Object getAttributeNodes()
    {
        return _overridingComponent.getAttributeNodes();
    }

    public Object getDefaultableDomAttributes()
    {
        return _overridingComponent.getDefaultableDomAttributes();
    }

    public boolean hasAttributeWildcard()
    {
        return _overridingComponent.hasAttributeWildcard();
    }

    public boolean hasText()
    {
        return _overridingComponent.hasText();
    }

    public boolean hasChildElements()
    {
        return _overridingComponent.hasChildElements();
    }

    static public final String ELEMENT_NAME_ATTRIBUTE = "element";
}

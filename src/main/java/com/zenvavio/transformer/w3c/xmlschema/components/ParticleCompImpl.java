/*
 * Represents a particle: a minimum and maximum occurrence plus a term that is an element
 * declaration, a wildcard or a model group. getParticleInModelGroup builds a particle for a child
 * of a model group by mapping the node's schema equivalent to a term. getParticleForContent builds
 * one for a node's top-level content, taking its occurrence from the first repeating-particle
 * child. serialize puts both occurrences into an attribute set and passes it to the term's own
 * serializer, so the term's element carries them.
 */
package com.zenvavio.transformer.w3c.xmlschema.components;

import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.w3c.xmlschema.exporter.ExportSerializer;
import com.zenvavio.w3c.xmlschema.ComponentOccurrence;
import com.zenvavio.w3c.xmlschema.ComponentScope;
import com.zenvavio.w3c.xmlschema.ElementDeclarationComponent;
import com.zenvavio.w3c.xmlschema.ModelGroupComponent;
import com.zenvavio.w3c.xmlschema.ParticleComponent;
import com.zenvavio.w3c.xmlschema.WildcardComponent;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ParticleCompImpl implements ParticleComponent
{
  private ComponentOccurrence _min;

  private ComponentOccurrence _max;

  /**
   * serialize handles only the three term types above; a null term or any other type produces no
   * output.
   */
  private Object _term;

  ParticleCompImpl(ComponentOccurrence min, ComponentOccurrence max, Object term)
  {
    _min = min;
    _max = max;
    _term = term;
  }

  public ComponentOccurrence getMinOccurs()
  {
    return _min;
  }

  public ComponentOccurrence getMaxOccurs()
  {
    return _max;
  }

  public Object getTerm()
  {
    return _term;
  }

  public void serialize(ExportSerializer sz) throws SAXException
  {
    AttributesImpl discovered = new AttributesImpl();
    // The occurrences are collected first because they travel to the term as its discovered
    // attributes, not as an element of their own.
    sz.addOccurrence(discovered, "minOccurs", _min);
    sz.addOccurrence(discovered, "maxOccurs", _max);
    if (_term instanceof ElementDeclarationComponent)
    {
      ElementDeclarationComponent sc = (ElementDeclarationComponent) _term;
      // Global element declarations are written as references, local ones inline with their full
      // declaration.
      if (sc.getScope() == ComponentScope.GLOBAL)
      {
        sz.serializeElementReference(sc, discovered);
      }
      else
      {
        sc.serialize(sz, discovered);
      }
    }
    else if (_term instanceof WildcardComponent)
    {
      WildcardComponent wc = (WildcardComponent) _term;
      wc.serialize(sz, discovered);
    }
    else if (_term instanceof ModelGroupComponent)
    {
      ModelGroupComponent mgc = (ModelGroupComponent) _term;
      mgc.serialize(sz, discovered);
    }
  }

  // called for particles which are children of model components
  static ParticleComponent getParticleInModelGroup(DadNode dn, short treeType)
  {
    ComponentOccurrence min;
    ComponentOccurrence max;
    Object term = null;
    // Schema equivalents not listed here, and ELEMENT nodes that are not SchemaComponentsDadNodes,
    // leave term null, so null is returned and ModelGroupCompImpl.getParticles drops the child.
    switch (dn.getSchemaEquivalentAsInt())
    {
      case SchemaEquivalent.ELEMENT:
        if (dn instanceof SchemaComponentsDadNode)
        {
          SchemaComponentsDadNode scn = (SchemaComponentsDadNode) dn;
          term = scn.getElementDeclarationComponent();
        }
        break;
      case SchemaEquivalent.GROUP:
      case SchemaEquivalent.UNNAMED_MODELGROUP:
      case SchemaEquivalent.TYPE:
      case SchemaEquivalent.BASE_CONTENT:
      case SchemaEquivalent.EXTENSION_CONTENT:
        // This yields null when the node's compositor is not a model group, which gives the same
        // null result.
        term = ModelGroupCompImpl.getModelGroupComponent(dn, treeType);
        break;
      case SchemaEquivalent.DUPLICATE_SIBLING:
        // the element declaration is the first child of the complex content
        dn = dn.dgetComplexContent(DadNode.RUNTIME_TREE).dgetChild(0);
        if (dn instanceof SchemaComponentsDadNode)
        {
          term = ((SchemaComponentsDadNode) dn).getElementDeclarationComponent();
        }
        break;
      case SchemaEquivalent.WILDCARD:
        term = new WildcardCompImpl(dn);
        break;
    }
    if (term == null)
      return null;
    min = dn.getMinOccurs();
    max = dn.getMaxOccurs();
    return new ParticleCompImpl(min, max, term);
  }

  public static ParticleComponent getParticleForContent(DadNode dn)
  {
    return getParticleForContent(dn, DadNode.RUNTIME_TREE);
  }
  
  static ParticleComponent getParticleForContent(DadNode dn, short treeType)
  {
    // Without a repeating-particle child, dn itself supplies the group and the particle occurs
    // exactly once.
    ComponentOccurrence min = Occurrence.OCCURS_ONCE;
    ComponentOccurrence max = Occurrence.OCCURS_ONCE;
    // node is the first group child if there is one, otherwise dn itself
    DadNode node = dn;
    ComplexContentInterface cci = dn.dgetComplexContent(DadNode.RUNTIME_TREE);
    if ((cci != null))
    {
      // Only the first REPEATING_PARTICLE child counts; its occurrences replace the defaults and
      // its compositor supplies the term.
      for (int x = 0, limit = cci.dgetChildCount(); x < limit; ++x)
      {
        DadNode child = cci.dgetChild(x);
        if (child.getSchemaEquivalentAsInt() == SchemaEquivalent.REPEATING_PARTICLE)
        {
          min = child.getMinOccurs();
          max = child.getMaxOccurs();
          node = child;
          break;
        }
      }
    }
    // The term may be null when the chosen node is not a model group; the particle is still
    // created, and serializing it writes nothing.
    return new ParticleCompImpl(min, max, ModelGroupCompImpl.getModelGroupComponent(node, treeType));
  }
}

/*
 * Wraps a DadNode whose compositor is a W3C model group as a ModelGroupComponent and writes it out
 * as XML Schema. The static factory checks the compositor before building an instance, and the
 * constructor converts it to a ComponentCompositor. getParticles walks the node's complex-content
 * children and turns each one into a particle through ParticleCompImpl.getParticleInModelGroup.
 * serialize writes either a group reference or a compositor element that wraps the serialized
 * particles. The tree type fixed at construction chooses which complex content serialize walks,
 * while the public getParticles always reads the runtime tree.
 */
package com.zenvavio.transformer.w3c.xmlschema.components;

import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.w3c.xmlschema.exporter.ExportSerializer;
import com.zenvavio.w3c.xmlschema.ComponentCompositor;
import com.zenvavio.w3c.xmlschema.ModelGroupComponent;
import com.zenvavio.w3c.xmlschema.ModelGroupDefinitionComponent;
import com.zenvavio.w3c.xmlschema.ParticleComponent;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ModelGroupCompImpl implements ModelGroupComponent
{
  private ComponentCompositor _compositor;

  private DadNode _dadNode;

  private short _treeType;

  private ModelGroupCompImpl(DadNode dn, short treeType)
  {
    _dadNode = dn;
    _treeType = treeType;
    // The compositor is fetched again here, and a missing one raises IllegalArgumentException;
    // calls made through the factory have already checked it.
    Compositor c = DadNodeUtils.dgetCompositor(dn);
    if (c == null) {
      throw new IllegalArgumentException("Dad Node Compositor cannot be retreived");
    }
    _compositor = ComponentCompositor.makeComponentCompositor(c.asInt());
  }

  public static ModelGroupComponent getModelGroupComponent(DadNode dn) {
    return getModelGroupComponent(dn, DadNode.RUNTIME_TREE);
  }
  
  /**
   * Returns null when the node has no compositor or it is not a W3C model group, so a null result
   * means "not a model group" to callers such as ParticleCompImpl.
   */
  static ModelGroupComponent getModelGroupComponent(DadNode dn, short treeType) {
    Compositor c = DadNodeUtils.dgetCompositor(dn);
    if (c == null || !c.isW3cModelGroup()) {
      return null;
    }
    return new ModelGroupCompImpl(dn, treeType);
  }

  public ComponentCompositor getCompositor()
  {
    return _compositor;
  }

  public List<ParticleComponent> getParticles()
  {
    return getParticles(DadNode.RUNTIME_TREE);
  }
  
  /**
   * Children for which no particle can be built are skipped. An empty result comes back as null
   * rather than an empty list, so callers must check for null.
   */
  private List<ParticleComponent> getParticles(short treeType) {
    ComplexContentInterface cci = _dadNode.dgetComplexContent(treeType);
    List<ParticleComponent> particles = new ArrayList<ParticleComponent>();
    for (int i = 0, limit = cci.dgetChildCount(); i < limit; ++i)
    {
      DadNode child = cci.dgetChild(i);
      ParticleComponent pc = ParticleCompImpl.getParticleInModelGroup(child, treeType);
      if (pc != null)
        particles.add(pc);
    }
    if (particles.isEmpty())
      return null;
    return particles;
  }
  
  public void serialize(ExportSerializer sz, AttributesImpl discovered) throws SAXException
  {
    // The discovered attributes come from the caller, for example minOccurs and maxOccurs from
    // ParticleCompImpl.serialize, and end up on whichever element is written.
    if (discovered == null)
      discovered = new AttributesImpl();
    NamedComponent nc = DadNodeUtils.getDefiningNamedComponent(_dadNode);
    // When another named component defines this node, and the node is not a non-XSD shadow with
    // restriction, only an empty group element carrying a ref and the discovered attributes is
    // written, and the particles are not inlined.
    if ((nc != null) && (nc != _dadNode) && !ExportSerializer.isNonXSDShadowWithRestriction(_dadNode))
    {
      AttributesImpl atts = new AttributesImpl();
      ModelGroupDefinitionComponent mgdc = nc.getModelGroupDefinitionComponent();
      String ref = sz.getReference(mgdc);
      sz.addStringAttribute(atts, "ref", ref);
      sz.appendAttributes(atts, discovered);
      sz.startElement(null, null, sz.xsdGroup(), atts);
      sz.endElement(sz.xsdGroup());
      return;
    }
    String compositor;
    // An ALL compositor is written as a sequence unless the node is XML; in both cases the element
    // name is the schema prefix followed by the compositor's string form.
    if ((_compositor == ComponentCompositor.ALL) && !DadNodeUtils.isXML(_dadNode))
    {
      compositor = sz.schemaPrefix() + ComponentCompositor.SEQUENCE.toString();
    }
    else
    {
      compositor = sz.schemaPrefix() + _compositor.toString();
    }
    sz.startElement(null, null, compositor, discovered);
    List<ParticleComponent> l = getParticles(_treeType);
    if (l != null)
      for (ParticleComponent pc : l)
      {
        pc.serialize(sz);
      }
    sz.endElement(compositor);
  }
}

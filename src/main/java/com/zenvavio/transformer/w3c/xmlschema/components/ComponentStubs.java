/*
 * Supplies fixed, read-only schema components for cases with no real definition: the built-in
 * anySimpleType and anyAtomicType simple types, an 'invalid' simple type and an 'invalid' element
 * declaration. Each is a private nested subclass of this abstract base, which holds a name and
 * target namespace and reports global scope and no value constraint for all of them. Outside code
 * can reach only the static constants at the end, so callers share these singletons rather than
 * creating stubs.
 */
package com.zenvavio.transformer.w3c.xmlschema.components;

import com.zenvavio.transformer.dad.simpletypes.XmlBlock;
import com.zenvavio.transformer.w3c.xmlschema.exporter.ExportSerializer;
import com.zenvavio.w3c.xmlschema.ComponentBlockValues;
import com.zenvavio.w3c.xmlschema.ComponentDerivation;
import com.zenvavio.w3c.xmlschema.ComponentScope;
import com.zenvavio.w3c.xmlschema.ComponentSimpleTypeVariety;
import com.zenvavio.w3c.xmlschema.ComponentValueConstraint;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;
import com.zenvavio.w3c.xmlschema.ElementDeclarationComponent;
import com.zenvavio.w3c.xmlschema.FundamentalFacet;
import com.zenvavio.w3c.xmlschema.SimpleTypeDefinitionComponent;
import com.zenvavio.w3c.xmlschema.TypeDefinitionComponent;

import java.util.List;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public abstract class ComponentStubs{
  private String _name;
  private String _targetNamespace;
  
  /**
   * Defaults used by the 'invalid' stubs: name "invalid" and an empty target namespace.
   */
  private ComponentStubs(){
    this("invalid","");
  }

  private ComponentStubs(String name, String targNS){
    _name = name;
    _targetNamespace = targNS;
  }
  
  public String getName(){
    return _name;
  }
  
  public String getTargetNamespace(){
    return _targetNamespace;
  }
  
  /**
   * Every stub reports global scope, whatever its kind.
   */
  public ComponentScope getScope() {
     return ComponentScope.GLOBAL;
   }
   /**
    * Null means no default or fixed value, and neither nested class overrides this.
    */
   public ComponentValueConstraint getValueConstraint() {
     return null;
   }
   
  /**
   * Simple type whose base and variety are set at construction; the facet, primitive, item and
   * member queries all return null, and final is always NONE.
   */
  private static class SimpleTypeStub extends ComponentStubs implements SimpleTypeDefinitionComponent{
    private TypeDefinitionComponent  _baseTdc;
    private ComponentSimpleTypeVariety _variety;
    
    private SimpleTypeStub(){ //to produce 'invalid' simple type
      super();
    }
    
    /**
     * Two-argument form used for anySimpleType: its base is ComplexTypeDefinitionCompImpl.ANY_TYPE
     * and its variety is null, unlike anyAtomicType, which passes ATOMIC.
     */
    private SimpleTypeStub(String name, String targNS){
      this(name,targNS, ComplexTypeDefinitionCompImpl.ANY_TYPE, null);
    }
    
    private SimpleTypeStub(String name, String targNS, TypeDefinitionComponent baseTdc, 
                                  ComponentSimpleTypeVariety variety){
      super(name, targNS);
      _baseTdc = baseTdc;
      _variety = variety;
    }

    public TypeDefinitionComponent getBaseTypeDefinition(){ return _baseTdc; }
    /** Can only be restriction **/
    public ComponentDerivation getDerivationMethod(){ return ComponentDerivation.RESTRICTION; }
    
    public List<ConstrainingFacet> getConstrainingFacets(){ return null; } 
  
    public List<FundamentalFacet> getFundamentalFacets(){ return null; } 
    public ComponentBlockValues getFinal(){ return XmlBlock.NONE; } 
    
    public ComponentSimpleTypeVariety getVariety(){ return _variety; }
    public SimpleTypeDefinitionComponent getPrimitiveTypeDefinition(){ return null; } 
  
    public SimpleTypeDefinitionComponent getItemTypeDefinition(){ return null; } 
  
    public List getMemberTypeDefinitions(){ return null; }
    public void serialize(ExportSerializer serializer) throws SAXException { }
  }
  
  /**
   * Element declaration handed out for a node with no component definition; its type is
   * ANY_SIMPLE_TYPE, it is neither abstract nor nillable, and it has no substitution group.
   */
  private static class InvalidElementDeclaration extends ComponentStubs implements ElementDeclarationComponent{
    private InvalidElementDeclaration(){
      super();
    }
    
    public TypeDefinitionComponent getTypeDefinition(){  return ANY_SIMPLE_TYPE; }
    
    public ElementDeclarationComponent getSubstitutionGroupAffiliation(){ return null; }
    
    public ComponentBlockValues getSubstitutionGroupExclusions(){ return XmlBlock.NONE; }
    
    public ComponentBlockValues getDisallowedSubstitutions(){ return XmlBlock.NONE; }
    
    public boolean isAbstract(){ return false; }
    
    public boolean isNillable(){ return false; }
    
    public void serialize(ExportSerializer serializer) throws SAXException {
      serialize(serializer, null);
    }
    
    /**
     * Passes a null node to the serializer, because no node backs this declaration.
     */
    public void serialize(ExportSerializer serializer, AttributesImpl discoveredAtts) throws SAXException {
        serializer.serializeElementDeclaration(this, discoveredAtts, null);
    }
 
  }
    
  /**
   * Must stay above ANY_ATOMIC_TYPE: static fields initialise in textual order, and
   * ANY_ATOMIC_TYPE reads this field as its base, so swapping them would leave that base null.
   */
  final static SimpleTypeDefinitionComponent ANY_SIMPLE_TYPE = 
                    new SimpleTypeStub("anySimpleType","http://www.w3.org/2001/XMLSchema");  
  final static SimpleTypeDefinitionComponent ANY_ATOMIC_TYPE = 
                    new SimpleTypeStub("anyAtomicType","http://www.w3.org/2001/XMLSchema",ANY_SIMPLE_TYPE,
                                                               ComponentSimpleTypeVariety.ATOMIC);
  
  /**
   * Built with the no-argument constructor, so its name is "invalid", its namespace is empty, and
   * its base and variety are null.
   */
  final static SimpleTypeDefinitionComponent INVALID_SIMPLE_TYPE = new SimpleTypeStub();
  public final static ElementDeclarationComponent INVALID_ELEMENT = new InvalidElementDeclaration();
  
  
  }

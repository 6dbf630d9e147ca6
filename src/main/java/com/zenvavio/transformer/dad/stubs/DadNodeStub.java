/*
 * A placeholder that is both a ComponentDefinition and a DadNode. It has a blank name and occurs
 * exactly once (minimum and maximum both one), has no parent, defining group, component definition
 * or named component, and is its own defining config object. Like ComponentDefinitionStub, its
 * constructor installs a stub type definition and empty format specifications. getInstance hands
 * out a shared instance, although the public constructor allows others to be made.
 */
package com.zenvavio.transformer.dad.stubs;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.TypeSpecification;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;

public class DadNodeStub extends ComponentDefinition implements DadNode {

    public Name getName() { return new Name(" "); }

    public MessageDefinitionGroup getDefiningGroup() { return null; }
    public String getNamespaceURI() { return ""; }
    /**
     * Returns itself, so asking this stub for its defining object never yields null.
     */
    public ConfigObject getDefiningConfigObject() { return this; }
    public String getXMLName() { return ""; }
    /**
     * Minimum and maximum are both OCCURS_ONCE, so the stub stands for exactly one occurrence.
     */
    public Occurrence getMaxOccurs() { return Occurrence.OCCURS_ONCE; }
    public Occurrence getMinOccurs() { return Occurrence.OCCURS_ONCE; }
    public boolean isEmptiable() { return false; }
    public DadNode getParentDadNode() { return null; }
    public ComponentDefinition dgetComponentDefinition() { return null; }
    public NamedComponent dgetDefiningNamedComponent() { return null; }
    public NamedComponentType dgetDefiningNamedComponentType() { return null; }

    public DadNodeStub()	 {
		TypeSpecification ts = new TypeSpecification();
		ts.setTypeDefinition(new TypeDefinitionStub(), null);
		setTypeSpecification(ts, null);
		setFormatSpecifications(new FormatSpecifications(), null);
	}
	   
    /**
     * Built once when the class loads and shared by every caller of getInstance.
     */
    private static DadNodeStub _instance = new DadNodeStub();
    public static DadNodeStub getInstance() {
        return _instance;
    }
}

/*
 * Pairs a sequence, choice or all compositor with its ordered particles; unlike the other
 * components, it does not extend SchemaComponent.
 */
package com.zenvavio.w3c.xmlschema;

import com.zenvavio.transformer.w3c.xmlschema.exporter.ExportSerializer;

import java.util.List;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public interface ModelGroupComponent {

    public ComponentCompositor getCompositor();

    public List<ParticleComponent> getParticles();

    void serialize(ExportSerializer serializer, AttributesImpl attrs) throws SAXException;

}

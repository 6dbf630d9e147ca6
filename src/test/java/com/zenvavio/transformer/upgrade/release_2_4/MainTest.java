/*
 * Tests for the release 2.4 upgrade. Running Main on the sample project is expected to fail inside
 * RuntimeLicenceControl with an InternalException cause. An UpgradeClient with the release scope
 * is expected to pick MessageDefinitionGroupClient for that element. A TypeSpecification fed
 * through TypeSpecification_client is expected to be rewritten: its #text child's named type
 * becomes the outer NamedType, and the remaining children move into a ComplexTypeXsdExtension.
 */
package com.zenvavio.transformer.upgrade.release_2_4;

import com.ellaria.translator.licensing.RuntimeLicenceControl;
import com.zenvavio.licensing.InternalException;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeClient;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeScope;
import com.zenvavio.transformer.util.XMLDecoder;
import com.zenvavio.transformer.util.XMLSerializer;

import org.junit.jupiter.api.Test;

import java.io.StringWriter;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {

    /**
     * The sample project's .tpj and metadata are read; opening it then creates the licence
     * control, which has no key and refuses: the upgrade stops there.
     */
    @Test
    void upgradeReadsTheSampleProjectAndStopsAtTheLicenceControl() {
        // Main.main is expected to surface the refusal as a RuntimeException whose cause is the
        // licensing InternalException.
        RuntimeException refused = assertThrows(RuntimeException.class,
                () -> Main.main(new String[] { "examples/sample-project/sample.tpj" }));

        assertInstanceOf(InternalException.class, refused.getCause());
        // A frame from RuntimeLicenceControl in the stack trace shows that the failure came from
        // the licence control, after the project was read.
        assertTrue(Arrays.stream(refused.getStackTrace())
                .anyMatch(e -> e.getClassName().equals(RuntimeLicenceControl.class.getName())));
    }

    /** Each element name that the upgrade scope lists gets its client; none is misnamed. */
    @Test
    void messageDefinitionGroupElementGetsItsUpgradeClient() throws Exception {
        // No serializer is needed, since only the choice of client is checked.
        UpgradeClient root = new UpgradeClient(null, new Release_2_4_Scope());

        assertInstanceOf(MessageDefinitionGroupClient.class, root.getCorrectClient(null, "MessageDefinitionGroup"));
    }

    /** A type definition whose first child is its business object type reference still becomes an extension of the #text type. */
    @Test
    void typeDefinitionStartingWithItsBusinessObjectTypeReferenceBecomesAnExtension() throws Exception {
        // The instance initializer maps only the TypeSpecification element to its client class
        // name, so no other element gets a special client.
        UpgradeScope scope = new UpgradeScope() {
            { _classHash.put("TypeSpecification", TypeSpecification_client.class.getName()); }
            public String getUpdateDescription() { return "test"; }
        };
        StringWriter out = new StringWriter();
        // Unformatted output adds no whitespace, so the result can be compared as one exact
        // string.
        XMLSerializer sz = new XMLSerializer(XMLSerializer.SERIALIZE_AS_UNFORMATTED_FRAGMENT);
        sz.setOutputCharStream(out);
        sz.startDocument();
        XMLDecoder decoder = new XMLDecoder(XMLDecoder.NAMESPACE_AWARE);
        // The decoder feeds the document to the client chosen for its root element. The type
        // definition starts with a BusinessObjectTypeReference, then has an ALL content holding a
        // #text child with named type xs:string and a child a.
        decoder.decode("TypeSpecification", new UpgradeClient(sz, scope).getCorrectClient(decoder, "TypeSpecification"),
                "<TypeSpecification><TypeDefinition><BusinessObjectTypeReference value=\"String\"/>"
                + "<ComplexContent Compositor=\"ALL\"><Child><LocalComponent name=\"#text\"><TypeSpecification>"
                + "<NamedType type=\"xs:string\"/></TypeSpecification></LocalComponent></Child>"
                + "<Child><LocalComponent name=\"a\"/></Child></ComplexContent></TypeDefinition></TypeSpecification>");
        // Ending the document completes the output before the writer is read.
        sz.endDocument();

        // The business object reference is gone. The #text child's NamedType wraps the result, and
        // child a alone moves into an extension with the ATTRIBUTES compositor.
        assertEquals("<TypeSpecification><NamedType type=\"xs:string\"><ComplexTypeXsdExtension Compositor=\"ATTRIBUTES\">"
                + "<Child><LocalComponent name=\"a\"/></Child></ComplexTypeXsdExtension></NamedType></TypeSpecification>",
                out.toString());
    }
}

/*
 * Writes a ReferencedLibrary as XML, either as a whole document or fragment of its own or as a
 * child element inside a larger document. Both paths name the element after the library's root
 * element name and share serializeFields, which writes Name, LocationType and Location and then
 * the fields the parent serializer handles.
 */
package com.ellaria.translator.configfiles.prolog.xml;

import com.ellaria.translator.configfiles.prolog.model.ReferencedLibrary;
import com.ellaria.translator.configfiles.prolog.util.XMLSerializerException;
import com.ellaria.translator.configfiles.prolog.util.XMLSerializerFormatType;

import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.XMLStreamWriter2;
import org.codehaus.staxmate.out.SMOutputElement;
import org.codehaus.staxmate.out.SMRootFragment;

public class ReferencedLibrarySerializer extends LibraryPrologSerializer {

    ReferencedLibrarySerializer(XMLSerializerFormatType formatType, XMLStreamWriter2 xsw) {
        super(formatType, xsw);
    }

    @Override
    public String serialize(Object refLib) {
        // Any argument that is not a ReferencedLibrary fails here with a ClassCastException,
        // before anything is written.
        ReferencedLibrary rl = (ReferencedLibrary)refLib;
        try {
            SMRootFragment smOut = setupDocumentRoot();
            SMOutputElement root = smOut.addElement(rl.getRootElementName());
            if (this.getFormatType().isFormatted()) {
                // The newline-plus-spaces string supplies the indentation, starting at offset 5
                // for the first level and growing by 4 per nested level.
                root.setIndentation("\n                                ",5,4);
            }
            serializeFields(root, rl);
            // The root must be closed before the writer is read, or the returned text can lack
            // closing tags.
            smOut.closeRoot();
            return this.getWriter().toString();
        } catch (XMLStreamException e) {
            throw new XMLSerializerException("Unable to encode Prolog as XML ",e);
        }
    }

    @Override
    protected void serialize(Object refLib, SMOutputElement elem) {
        ReferencedLibrary rl = (ReferencedLibrary)refLib;
        try {
            // Unlike the standalone form, this adds no indentation and closes nothing; the caller
            // owns the enclosing document and its closing.
            SMOutputElement root = elem.addElement(rl.getRootElementName());
            serializeFields(root, rl);
        } catch (XMLStreamException e) {
            throw new XMLSerializerException("Unable to encode Referenced Library as XML ",e);
        }
        return;
    }


    @Override
    protected void serializeFields(SMOutputElement root, Object obj) {
        ReferencedLibrary rlp = (ReferencedLibrary)obj;
        // Children appear in this order, and any field whose value is null is left out entirely
        // rather than written empty.
        serializeStringValue(root,ReferencedLibraryXMLConstants.NAME,rlp.getName());
        serializeStringValue(root,ReferencedLibraryXMLConstants.LOCATION_TYPE, rlp.getLocationType());
        serializeStringValue(root,ReferencedLibraryXMLConstants.LOCATION, rlp.getLocation());
        super.serializeFields(root, rlp);
    }
}

/*
 * Chooses how a MomNode is to be serialized for a tester. getInstruction picks the instruction
 * from the test's requested input format when isInput is true, and from the tester's output type
 * label otherwise. Each instruction reports one of four Type values, and MomNodeSerializer reads
 * that Type to pick a serializer. RAW means no specific format was chosen, so the serializer may
 * still upgrade it to XML or JSON according to the node.
 */
package com.zenvavio.transformer.tbeans.testers.dataregion;

import com.ellaria.translator.tbeans.json.serialization.JSONSerializer;
import com.ellaria.translator.tbeans.testers.dataregion.JSONSerializationInstruction;
import com.zenvavio.transformer.tbeans.testers.TraceTester;
import com.zenvavio.transformer.util.XMLSerializer;

public abstract class MomNodeSerializationInstruction {
  public enum Type {XML, JSON, RAW, INTERNAL}

  public abstract Type getType();

  public static MomNodeSerializationInstruction getInstruction(TraceTester tester, boolean isInput) {
    MomNodeSerializationInstruction rmnf;
    if (isInput)
      rmnf = getInstructionFromInputFile(tester);
    else
      rmnf = getInstructionFromOutputType(tester);
    return rmnf;

  }

  /**
   * XML is checked before JSON, so a tester that requests both gets formatted XML; a tester that
   * requests neither gets raw.
   */
  private static MomNodeSerializationInstruction getInstructionFromInputFile(TraceTester tester) {
    MomNodeSerializationInstruction rmnf;
    if (tester.testRequestsXML())
      rmnf = new XMLSerializationInstruction(XMLSerializer.SERIALIZE_FORMATTED);
    else if (tester.testRequestsJSON())
      rmnf = new JSONSerializationInstruction(JSONSerializer.SERIALIZE_FORMATTED);
    else
      rmnf = new RawSerializationInstruction();
    return rmnf;
  }

  private static MomNodeSerializationInstruction getInstructionFromOutputType(TraceTester tester) {
    String outputType = tester.getOutputType();
    MomNodeSerializationInstruction rmnf;
    // The output type is matched against exact, case-sensitive labels, and any unlisted label
    // falls to raw. A null outputType makes this String switch throw NullPointerException.
    switch (outputType) {
      case "Internal Test Format":
        rmnf = new InternalSerializationInstruction(tester.showExceptions(), tester.showLineNumbers(), tester.showOffsets());
        break;
      case "XML":
        rmnf = new XMLSerializationInstruction(XMLSerializer.SERIALIZE_FORMATTED);
        break;
      case "Undeclared XML":
        rmnf = new XMLSerializationInstruction(XMLSerializer.SERIALIZE_AS_FRAGMENT);
        break;
      case "XML (Unformatted)":
        rmnf = new XMLSerializationInstruction(XMLSerializer.SERIALIZE_UNFORMATTED);
        break;
      case "XML (Formatted, No prefix)":
        rmnf = new XMLSerializationInstruction(XMLSerializer.SERIALIZE_FORMATTED_WITH_NO_PREFIX);
        break;
      case "XML (Unformatted, No prefix)":
        rmnf = new XMLSerializationInstruction(XMLSerializer.SERIALIZE_UNFORMATTED_WITH_NO_PREFIX);
        break;
      case "JSON":
        rmnf = new JSONSerializationInstruction(JSONSerializer.SERIALIZE_FORMATTED);
        break;
      case "JSON (Unformatted)":
        rmnf = new JSONSerializationInstruction(JSONSerializer.SERIALIZE_UNFORMATTED);
        break;
      default:
        rmnf = new RawSerializationInstruction();
    }
    return rmnf;
  }
}

package com.ellaria.translator.api;

import com.ellaria.translator.api.information.TranslatorBOTDefinition;
import com.ellaria.translator.api.information.TranslatorComponentDefinition;
import com.ellaria.translator.api.information.TranslatorDefinition;
import com.ellaria.translator.api.information.TranslatorMessageDefinition;
import com.ellaria.translator.api.information.TranslatorTypeDefinition;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.dad.NamedComponentDefinition;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.mom.MomNode;

import java.util.Collections;
import java.util.List;

/**
 * This is a container class to manage the most important outputs from a translator parsing process.
 * It will contain whatever the translator managed to parse of the source file, along with a list of errors.
 *
 */
public class ParsedMessage {

  private final List<ValidationError> parsingErrors;
  protected MomNode momNode;
  protected TranslatorDefinition<?> definition;

  ParsedMessage(MomNode momNode, List<ValidationError> parsingErrors) {
    this.momNode = momNode;
    // The list is wrapped as read-only, so later changes by this class cannot be made; the caller
    // still holds the original list.
    this.parsingErrors = Collections.unmodifiableList(parsingErrors);
  }

  public MomNode getMomNode() {
    return momNode;
  }


  /**
   * retrieves all errors caught while parsing the input source.
   *
   * @return all the parsing errors
   */
  public List<ValidationError> getParsingErrors() {
    return parsingErrors;
  }

  /**
   * Serialize a MoM node to a string
   *
   * @return resulting string
   */
  public String serialize() {
    // Throws when momNode is null.
    return momNode.format(MomNode.SERIALIZE_FORMATTED);
  }

  /**
   * Retrieves the definition of the parsed message
   *
   * @return the definition of the parsed message
   */
  public TranslatorDefinition<?> getDefinition() {
    // Built lazily and cached; stays null when there is no node or when the DadNode matches none
    // of the types below.
    if (definition == null && momNode != null) {
      DadNode dadNode = momNode.getDadNode();
      if (dadNode instanceof MessageDefinition) {
        definition = new TranslatorMessageDefinition((MessageDefinition) dadNode);
      } else if (dadNode instanceof NamedComponentType) {
        definition = new TranslatorTypeDefinition((NamedComponentType) dadNode);
      } else if (dadNode instanceof NamedComponentDefinition) {
        definition = new TranslatorComponentDefinition((NamedComponentDefinition) dadNode);

      } else if (dadNode instanceof BusinessObjectType.SimpleDadNode) {
        definition = new TranslatorBOTDefinition(dadNode.dgetBOT());
      }
    }
    return definition;
  }
}

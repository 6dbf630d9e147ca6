package com.ellaria.translator.api;

import com.ellaria.translator.api.exceptions.BasketException;
import com.zenvavio.transformer.dad.MomNodeBasket;
import com.zenvavio.transformer.dad.NamedActionSet;
import com.zenvavio.transformer.mom.MomNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Basket class is a container used to pass a list of messages to an operation
 */
public class Basket extends ArrayList<List<ParsedMessage>> {

  /**
   * Default constructor
   */
  public Basket() {}

  /**
   * Constructs a container containing the specified messages in the order that they are returned by the collection's iterator
   * @param messages messages to be contained in this list
   */
  public Basket(Collection<List<ParsedMessage>> messages) {
    super(messages);
  }

  /**
   * Constructor
   * @param initialCapacity initial capacity of the internal array list
   */
  public Basket(int initialCapacity) {
    super(initialCapacity);
  }

  /**
   * Constructor to convert a {@link MomNodeBasket} to a logical message {@link Basket}
   * @param momNodeBasket input momNodeBasket
   * @param momNodeToParsedMessageConvertor converter converting a {@link MomNode} into a {@link ParsedMessage}
   */
  Basket(MomNodeBasket momNodeBasket, Function<MomNode, ParsedMessage> momNodeToParsedMessageConvertor) {
    for (int i = 0; i < momNodeBasket.getDefinitionCount(); i++) {
      if (momNodeBasket.isNodeRepeating(i)) {
        List<ParsedMessage> messages = new ArrayList<>();
        for (int j = 0; j < momNodeBasket.getNumberOfRepeats(i); j++) {
          MomNode node = momNodeBasket.getRepeatingNode(i, j);
          messages.add(momNodeToParsedMessageConvertor.apply(node));
        }
        add(messages);
      } else {
        MomNode node = momNodeBasket.getNode(i);
        add((node != null) ? Collections.singletonList(momNodeToParsedMessageConvertor.apply(node)) : Collections.emptyList());
      }
    }
  }

  /**
   * Tests whether this {@link Basket} contains any parsing exceptions
   * @return boolean instance
   */
  public boolean basketHasExceptions() {
    // True when any message at any index has at least one parsing error; an empty basket gives
    // false.
    return stream().anyMatch(line -> line.stream().anyMatch(msg -> !msg.getParsingErrors().isEmpty()));
  }

  /**
   * Adds message to a target execution basket
   * @param messages messages to be added to basket.
   *
   * @return Basket to which messages have been added
   */
  public Basket addMessages(List<ParsedMessage> messages) {
    add(messages);
    return this;
  }

  /**
   * Adds message to a target execution basket
   * @param message message to be added to basket.
   *
   * @return Basket to which messages have been added
   */
  public Basket addMessage(ParsedMessage message) {
    // Wraps the message in a mutable list so more messages can later be added at the same index.
    add(new ArrayList<>(Collections.singletonList(message)));
    return this;
  }

  /**
   * Converts a logical Basket into an internal MomNodeBasket using the supplied operation
   *
   * @param operation used to retrieve the required input definitions
   * @return {@link MomNodeBasket} with added MomNodes
   * @throws BasketException in case the supplied {@link Basket} is not compatible with the supplied {@link NamedActionSet}
   */
  MomNodeBasket toMomNodeBasket(NamedActionSet operation) throws BasketException {
    MomNodeBasket momNodeBasket = operation.makeInputBasket();
    // Checked first so that every index used below exists in the MomNodeBasket.
    if (size() > momNodeBasket.getDefinitionCount()) {
      throw new BasketException("There are more input messages than expected by the operation");
    }

    //fill empty basket
    //loop over the List of logical messages
    for (int i = 0; i < size(); i++) {
      List<ParsedMessage> parsedMessages = get(i);

      //check if the corresponding input definition is repeating
      if (momNodeBasket.isNodeRepeating(i)) {
        //if the input definition is repeating, then add all MomNodes at that index in the basket
        for (ParsedMessage parsedMessage : parsedMessages) {
          momNodeBasket.addRepeatingNode(parsedMessage.getMomNode(), i);
        }

        if (parsedMessages.isEmpty()) {
          //if there is no corresponding logical message, then check if definition is optional
          if(! operation.getInputDefinition(i).getOptional()){
            throw new BasketException(String.format("There is no occurrence for entry %s which is mandatory for the operation", i));
          }
        }
      } else {
        //the basket entry is not repeating, check whether more than one message was passed at that index
        if (parsedMessages.size() > 1) {
          throw new BasketException("Maximum one occurrence is expected at index " + i);
        }

        //put node at that index
        if(parsedMessages.size()==1){
          momNodeBasket.putNode(parsedMessages.get(0).getMomNode(), i);
        } else if(! operation.getInputDefinition(i).getOptional()){
          //check if definition is optional
          throw new BasketException(String.format("There is no occurrence for entry %s which is mandatory for the operation", i));
        }
      }
    }

    //after adding elements to the MomNodeBasket, have we missed out on supplying some required baskets?
    if (operation.getInputDefinitionCount() > size()) {
      //only throw if the definition for the remaining inputs are not optional
      for (int i = size(); i < operation.getInputDefinitionCount(); i++) {
        if(! operation.getInputDefinition(i).getOptional()){
          throw new BasketException(String.format("There is no occurrence for entry %s which is mandatory for the operation", i));
        }
      }
    }

    return momNodeBasket;
  }

}

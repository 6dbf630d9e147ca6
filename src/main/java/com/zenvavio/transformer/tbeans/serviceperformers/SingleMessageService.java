/*
 * Runs a one-input, one-output service: each entry point turns its input (an XML Source, a String,
 * bytes, an object, a MomNode or a one-item ItemBasket) into a MomNode and ends in
 * performService(MomNode, RuntimeContext, OutputValidation). That method applies input rules,
 * optionally rejects an invalid input, asks the subclass for the output through getOutputNode,
 * applies output rules, frees the project's data sources and optionally rejects an invalid output.
 * The input definition is the fixed input DadNode when there is one; otherwise the operation's
 * MessageDefinitionGroup picks it from content, from the object's class, or, for XML, from the
 * first element.
 */
package com.zenvavio.transformer.tbeans.serviceperformers;

import com.ellaria.translator.decoder.DecoderClient;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.configfiles.RuntimeContextImpl;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.MessageTypeIdentification;
import com.zenvavio.transformer.externalobjects.ExternalObjectManager;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.transformer.mom.ValidationFailureException;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.MessageTypeIdentifier;
import com.zenvavio.transformer.tbeans.xmlmessagetypeids.MTIDecoderClient;
import com.zenvavio.transformer.tbeans.xmlmessagetypeids.XMLMessageTypeIdentifier;
import com.zenvavio.transformer.transport.Item;
import com.zenvavio.transformer.transport.ItemBasket;
import com.zenvavio.transformer.util.MomNodeProvidingXmlDecoderClient;
import com.zenvavio.transformer.util.MomNodeProvidingXmlDecoderClientFactory;
import com.zenvavio.transformer.util.XMLDecoder;

import java.io.IOException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Subclasses supply the mapping through getOutputNode and the output definition through
 * getOutputDadNode; everything else here is shared plumbing.
 */
public abstract class SingleMessageService extends ServicePerformer implements MomNodeProvidingXmlDecoderClientFactory {

    public InputOutputPattern getInputOutputPattern() {
        return InputOutputPattern.ONE_TO_ONE;
    }

    /**
     * Called only in the MAPPING phase, after input rules and input validation. When reached
     * through performService the context is never null, because a fresh RuntimeContextImpl
     * replaces a null one first.
     */
    public abstract MomNode getOutputNode (MomNode inputMom, RuntimeContext context)
                                           throws ActionException, UnrecognizedMessageException;

    public abstract com.zenvavio.transformer.dad.DadNode getOutputDadNode ();

    /**
     * A null context is passed on, so the full overload creates a new RuntimeContextImpl; output
     * validation comes from getOutputValidation().
     */
    public MomNode performService (MomNode inputMom)
    throws ValidationFailureException, ActionException, UnrecognizedMessageException {
        return performService (inputMom, null);
    }

    public MomNode performService (MomNode inputMom, RuntimeContext context) 
    throws ValidationFailureException, ActionException, UnrecognizedMessageException {
        return performService (inputMom, context, getOutputValidation());
    }

    /**
     * Callers choose the validation mode here; the shorter overloads all use
     * getOutputValidation().
     */
    public MomNode performService (MomNode inputMom, RuntimeContext context, OutputValidation outputValidation) 
    throws ValidationFailureException, ActionException, UnrecognizedMessageException {
        // The pattern is stored on the context so that rules and mapping code reading the context
        // see ONE_TO_ONE.
        if (context == null) context = new RuntimeContextImpl();
        InputOutputPattern.setInputOutputPattern (context, InputOutputPattern.ONE_TO_ONE);

        DadNode dad = getFixedInputDadNode();
        // The check is by reference, so the input must carry the very same DadNode instance as the
        // fixed definition. A null input or a missing fixed definition skips it.
        if (dad != null && inputMom != null && dad != inputMom.getDadNode())
            throw new IllegalStateException("Input message doesn't correspond to Operation DadNode");

        MomNode outputMom;
        // The finally block frees the project's data sources whether the rules and mapping succeed
        // or throw. It runs before output validation, so a validation failure is raised after the
        // sources are freed.
        try {
        // The phase is set on the context before each step, so code that reads it knows which of
        // input rules, mapping or output rules is running.
        OperationPhase.setOperationPhase (context, OperationPhase.INPUT_RULES);
        _operationDefinition.rApplyInputRules (inputMom, context);

        // Rules record problems on the MomNode instead of throwing; they become a
        // ValidationFailureException here only when inputValidation() is true. A null input skips
        // the check.
        if (inputValidation() && inputMom != null && inputMom.hasExceptions())
            throw new ValidationFailureException(getPreCheckFailurePoint(), getErrorReport(inputMom), inputMom.getExceptions());

        OperationPhase.setOperationPhase (context, OperationPhase.MAPPING);
        outputMom = getOutputNode (inputMom, context);

        OperationPhase.setOperationPhase (context, OperationPhase.OUTPUT_RULES);
        _operationDefinition.rApplyOutputRules (outputMom, context);

        } finally {
            // Release the data sources held by the project
            freeDataSources (_operationDefinition.getProject());
        }

        // Only ABORT throws. With any other mode the output is returned with its recorded
        // exceptions still attached.
        if (outputValidation == OutputValidation.ABORT && outputMom.hasExceptions())
            throw new ValidationFailureException(getPostCheckFailurePoint(), getErrorReport(outputMom), outputMom.getExceptions());

        return outputMom;
    }

    /**
     * Handles XML in, XML out. The source is decoded into a MomNode, the MomNode overload runs
     * with the given context, and the result is written to out.
     */
    public void performService (Source inp, Result out, RuntimeContext context)
    throws ParseException, ValidationFailureException, ActionException, UnrecognizedMessageException {

        XMLDecoder decoder = TransformerEnv.getXMLDecoder(XMLDecoder.NAMESPACE_AWARE);

        // The client depends on whether the input definition is fixed or must be identified from
        // the document; see makeDecoderClient.
        MomNodeProvidingXmlDecoderClient dc = makeDecoderClient();
        
        try {
            decoder.decode (null, dc, inp);

        } catch (SAXParseException ex) {
            // Lets the ParseException name the message definition when decoding got far enough to
            // build part of a MomNode.
            DadNode definition = null;
            try {
                // MyXMLDecoderClient throws IllegalStateException if the error came before its
                // first element created a delegate; the definition then stays null.
                MomNode partial = dc.getMomNode();
                if (partial != null) definition = partial.getDadNode();
            } catch (IllegalStateException ise) {
                // No delegate exists yet, so there is no definition to pass on.
            }
            throw new ParseException (ex, definition);

        } catch (SAXException | IOException ex) {
            // This also catches the SAXException that MyXMLDecoderClient uses to wrap
            // type-identification failures, so those reach the caller as a RuntimeException rather
            // than a ParseException.
            throw new RuntimeException(ex);
        }

        MomNode inputMom = dc.getMomNode();
        MomNode outputMom = performService (inputMom, context);

        try {
            // Output is written with the arguments SERIALIZE_UNFORMATTED and true, whose meaning is defined by
            // MomNode.format.
            outputMom.format(out, MomNode.SERIALIZE_UNFORMATTED, true);
        } catch (WriteMessageContentException wmce) {
            // Only the message text of the write failure is carried into the RuntimeException.
            throw new RuntimeException(wmce.getMessage());
        }
    }

    /*
     * Makes the decoder client that turns XML input into a MomNode
     */
    public MomNodeProvidingXmlDecoderClient makeDecoderClient () {
        // A fixed input definition takes priority. Without one, the group's message type
        // identifier must be XML-based, or the method throws IllegalStateException.
        DadNode fixedNode = getFixedInputDadNode();

        if (fixedNode != null) {
            // USE_DEFAULT_VALUES is passed only when useDefaultValues() is true; otherwise the
            // flags are 0.
            int flags = (useDefaultValues()) ? MomNode.USE_DEFAULT_VALUES : 0;
            return MomNode.makeDecoderClient(fixedNode, flags);
        }

        MessageDefinitionGroup mdg = getInputMDGForOperation();
        if (mdg != null) {
            MessageTypeIdentification mti = mdg.getMessageTypeIdentification();
            if (mti != null) {
                // Any identifier that is not an XMLMessageTypeIdentifier falls through to the
                // IllegalStateException below.
                MessageTypeIdentifier delegate = mti.dgetMessageTypeIdentifier();
                if (delegate instanceof XMLMessageTypeIdentifier)
                    return new MyXMLDecoderClient (mdg, (XMLMessageTypeIdentifier) delegate);
            }
        }

        throw new IllegalStateException ("Couldn't find Decoder Client in MDG");
    }




    /**
     * Index 0 is the only index createMomFromInput accepts.
     */
    public MomNode createMomFromInput (Object objectIn)
    throws UnrecognizedMessageException, ParseException, InvalidConfigFileException {
        return createMomFromInput (objectIn, 0);
    }


    /**
     * Builds the input MomNode from the given object according to the input parameter type.
     * @param objectIn
     * @param inputDefinitionIdx
     * @return MomNode
     */
    public MomNode createMomFromInput (Object objectIn, int inputDefinitionIdx)
    throws UnrecognizedMessageException, ParseException, InvalidConfigFileException {

        // A single-message service has exactly one input definition, so any other index, such as
        // 1, is an InputMismatchException.
        if (inputDefinitionIdx != 0)
            throw new InputMismatchException("There is only one input definition");

        // Null input is refused unless a subclass overrides allowNullInput. When it is allowed,
        // null flows on to performService, where the definition and validation checks skip a null
        // input.
        if (objectIn == null) {
            if (allowNullInput())
                return null;
            throw new InputMismatchException("No input provided to operation " + _operationDefinition.getName());
        }

        ParameterType paramType = getInputParameterType();
        
        // The declared input parameter type decides the conversion. BYTES and STRING are parsed,
        // MOM is passed through unchanged, and OBJECT goes through createInputMomNodeFromObject. A
        // mismatched Java type throws InputTypeMismatchException.
        switch (paramType) {
            case BYTES:
                if (!(objectIn instanceof byte[]))
                    throw new InputTypeMismatchException("Service Operation called with incorrect input type");
                return createInputMomNode ((byte[]) objectIn);

            case STRING:
                if (!(objectIn instanceof String))
                    throw new InputTypeMismatchException("Service Operation called with incorrect input type");
                return createInputMomNode ((String) objectIn);

            case MOM:
                if (!(objectIn instanceof MomNode))
                    throw new InputTypeMismatchException("Service Operation called with incorrect input type");
                return (MomNode) objectIn;

            case OBJECT:
                return createInputMomNodeFromObject(objectIn);

            // Reached only by a ParameterType value without a case above.
            default:
                throw new IllegalStateException("Unexpected parameterType" + paramType);
        }
    }



    /*
     * This is like createMomFromInput() except it expects to
     * get an Object.
     * Without a fixed input definition you must have an External Object Manager at the MDG level.
     */
    public MomNode createInputMomNodeFromObject (Object objectIn)
    throws UnrecognizedMessageException, ParseException, InvalidConfigFileException {

        // Without a fixed definition, the group's ExternalObjectManager maps the object's runtime
        // class name to a definition. If either is missing, dad stays null and the method throws.
        DadNode dad = getFixedInputDadNode();

        if (dad == null) {
            MessageDefinitionGroup mdg = getInputMDGForOperation();
            if (mdg != null) {
                ExternalObjectManager eom = mdg.dgetExternalObjectManager();
                if (eom != null)
                    dad = eom.componentTypeFromClassName ( objectIn.getClass().getName() );
            }
        }

        if (dad == null)
            throw new IllegalStateException("Dad node cannot be retrieved");

        return momFromObject (objectIn, dad);
    }



    public MomNode createInputMomNode (String inputStr)
    throws UnrecognizedMessageException, ParseException, 
           ConfigFileContentException,   ConfigFileStructureException {

        // Without a fixed definition, the group picks the definition by examining the string's
        // content.
        DadNode dad = getFixedInputDadNode();
        if (dad == null) {
            MessageDefinitionGroup mdg = getInputMDGForOperation();
            if (mdg != null)
                dad = mdg.getMessageDefinitionRunTimeFromContent(inputStr);
        }

        if (dad == null) throw new IllegalStateException("Dad node cannot be retrieved");
        return momFromString (inputStr, dad);
    }




    public MomNode createInputMomNode (byte[] inputArr)
    throws UnrecognizedMessageException, ParseException,
           ConfigFileContentException,   ConfigFileStructureException {

        // Same lookup as the String overload, but the group inspects the raw bytes.
        DadNode dad = getFixedInputDadNode();
        if (dad == null) {
            MessageDefinitionGroup mdg = getInputMDGForOperation ();
            if (mdg != null)
                dad = mdg.getMessageDefinitionRunTimeFromContent (inputArr);
        }

        if (dad == null) throw new IllegalStateException("Dad node cannot be retrieved");
        return momFromBytes (inputArr, dad);
    }


    // ================================ Synthesizers ================================ //


    public MomNode performService (String inputStr) 
    throws ParseException, ValidationFailureException, ActionException,
           UnrecognizedMessageException, ConfigFileStructureException, ConfigFileContentException {
        // Each synthesizer converts its input to a MomNode and delegates; the one-argument forms
        // pass a null context, which is replaced by a fresh one later.
        return performService (inputStr, null);
    }


    public MomNode performService (byte[] inputArr)
    throws ParseException, ValidationFailureException, ActionException, UnrecognizedMessageException,
           ConfigFileContentException, ConfigFileStructureException {
        return performService (inputArr, null);
    }

    public MomNode performService (String inputStr, RuntimeContext context)
    throws ParseException, ValidationFailureException, ActionException,
           UnrecognizedMessageException, ConfigFileStructureException, ConfigFileContentException {
        MomNode mom = createInputMomNode (inputStr);
        return performService (mom, context);
    }


    public MomNode performService (byte[] inputArr, RuntimeContext context)
    throws ParseException, ValidationFailureException, ActionException, UnrecognizedMessageException
           ,ConfigFileContentException, ConfigFileStructureException  {
        MomNode mom = createInputMomNode (inputArr);
        return performService (mom, context);
    }


    public MomNode performServiceWithObject (Object objectIn)
    throws ParseException, ValidationFailureException, ActionException, UnrecognizedMessageException, InvalidConfigFileException {
        return performServiceWithObject (objectIn, null);
    }


    public MomNode performServiceWithObject (Object objectIn, RuntimeContext context)
    throws ParseException, ValidationFailureException, ActionException, UnrecognizedMessageException, InvalidConfigFileException {
        MomNode mom = createInputMomNodeFromObject(objectIn);
        return performService (mom, context);
    }

    /**
     * Returns a two-element array: index 0 wraps the input with the extra false argument and index
     * 1 wraps the output. performServiceToExposedOutput relies on that order.
     */
    public MomNodeWrapper[] performServiceToWrapper (Object objectIn, RuntimeContext context)
    throws ParseException, ValidationFailureException, ActionException, UnrecognizedMessageException, InvalidConfigFileException {
        // Unlike performServiceWithObject, this follows the declared input parameter type, so a
        // String or byte[] is parsed rather than mapped as an object.
        MomNode inputMom = createMomFromInput(objectIn);
        MomNode outputMom = performService (inputMom, context);
        return new MomNodeWrapper[] { wrapMom (inputMom, false), wrapMom (outputMom) };
    }

    public ItemBasket performService (ItemBasket input, RuntimeContext context)
    throws ActionException, ValidationFailureException,  ParseException, UnrecognizedMessageException, InvalidConfigFileException {

        // Exactly one item is required; an empty basket and a basket of two or more are both
        // InputMismatchException.
        if (input.size() == 0)
            throw new InputMismatchException("Single Message Service has been called with no input");
        if (input.size() > 1)
            throw new InputMismatchException("Single Message Service has been called with multiple inputs");

        // The item's value is checked against the input parameter type just like a direct call to
        // createMomFromInput.
        MomNode inputMom = createMomFromInput(input.getItem(0).getValue());

        MomNode outputMom = performService (inputMom, context);
        MomNodeWrapper mnw = wrapMom (outputMom);

        ItemBasket returnBasket = makeReturnItemBasket();
        // The returned basket holds one item built from the wrapped output, carrying its error
        // report and validity. A failure recorded on the output is therefore reported on the item
        // unless ABORT validation already threw.
        Item item = returnBasket.createItem (null, mnw.getValue());
        item.setValidationMessage(mnw.getErrorReport());
        item.setValid(mnw.isValid());
        returnBasket.add(item);
        return returnBasket;
    }

    /**
     * Subclasses return true to let createMomFromInput accept null and run the service with no
     * input message.
     */
    protected boolean allowNullInput () {
        return false;
    }


    public Object performServiceToExposedOutput (Object objectIn, RuntimeContext context)
    throws ParseException, ValidationFailureException, ActionException, UnrecognizedMessageException, InvalidConfigFileException {
        MomNodeWrapper[] mnws = performServiceToWrapper (objectIn, context);
        MomNodeWrapper inputMNW  = mnws[0];
        MomNodeWrapper outputMNW = mnws[1];
        // The input's error report goes in with the wrapped output, so problems found on the input
        // are still visible in the exposed result.
        return getExposedReturnValue(inputMNW.getErrorReport(), outputMNW);
    }




    /**
     * Chooses the message definition lazily from the document's first element. The first newChild
     * feeds that element to the type identifier's client, looks up the matching MessageDefinition,
     * builds the real decoder client and then replays the same event to it. Every later callback
     * is forwarded to that delegate, and each one throws IllegalStateException if the delegate was
     * never created.
     */
    private class MyXMLDecoderClient implements MomNodeProvidingXmlDecoderClient {
        MessageDefinitionGroup _mdg;
        XMLMessageTypeIdentifier _mti;
        MomNodeProvidingXmlDecoderClient _delegate = null;

        private MyXMLDecoderClient (MessageDefinitionGroup mdg, XMLMessageTypeIdentifier mti) {
            _mdg = mdg;
            _mti = mti;
        }

        public void newChild(XMLDecoder decoder, DecoderClient parent, String namespaceURI, String localName, String qName, Attributes atts)
        throws SAXException {
            if (_delegate == null) {
                try {
                    MTIDecoderClient mtiClient = _mti.getDecoderClient();
                    try {
                        // The identifier signals with XMLDecoder.AllDone that it has seen enough;
                        // the signal is swallowed so decoding continues with the delegate.
                        mtiClient.newChild(decoder, parent, namespaceURI, localName, qName, atts);
                    } catch (XMLDecoder.AllDone ad) {
                    }
                            
                    ConfigFile cf = _mti.getMessageDef(_mdg, mtiClient);
                    // The identifier yields a ConfigFile; the project turns it into its run-time
                    // MessageDefinition.
                    MessageDefinition md = (MessageDefinition) _mdg.getProject().getRunTimeObject(cf);
                    int flags = (SingleMessageService.this.useDefaultValues()) ? MomNode.USE_DEFAULT_VALUES : 0;
                    _delegate = MomNode.makeDecoderClient(md, flags);

                } catch (UnrecognizedMessageException | ConfigFileStructureException | ConfigFileContentException ex) {
                    // newChild may throw only SAXException, so identification and configuration
                    // failures are wrapped in one.
                    throw new org.xml.sax.SAXException (ex);
                }
            }
            // The element already shown to the identifier is replayed here; without this the
            // delegate would never see the root element.
            _delegate.newChild(decoder, parent, namespaceURI, localName, qName, atts);
        }

        public DecoderClient startElement(XMLDecoder decoder, String namespaceURI, String localName, String qName, Attributes atts)
        throws SAXException {
            if (_delegate == null) throw new IllegalStateException("Decoder Client missing delegate.");
            return _delegate.startElement(decoder, namespaceURI, localName, qName, atts);
        }
        public void endElement(XMLDecoder decoder, String namespaceURI, String localName, String qName, CharSequence chars)
        throws SAXException {
            if (_delegate == null) throw new IllegalStateException("Decoder Client missing delegate.");
            _delegate.endElement(decoder, namespaceURI, localName, qName, chars);
        }
        public void endChild(XMLDecoder decoder, DecoderClient child, String namespaceURI, String localName, String qName, CharSequence chars)
        throws SAXException {
            if (_delegate == null) throw new IllegalStateException("Decoder Client missing delegate.");
            _delegate.endChild(decoder, child, namespaceURI, localName, qName, chars);
        }
        public void mixedContent(XMLDecoder decoder, CharSequence chars)
        throws SAXException {
            if (_delegate == null) throw new IllegalStateException("Decoder Client missing delegate.");
            _delegate.mixedContent(decoder, chars);
        }
        /**
         * Names are passed through unchanged; this method does not consult the delegate.
         */
        public String getValidName(String givenName) {
            return givenName;
        }
        public MomNode getMomNode () {
            if (_delegate == null) throw new IllegalStateException("Decoder Client missing delegate.");
            return _delegate.getMomNode();
        }
    }
    

}

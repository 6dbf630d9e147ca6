/*
 * A base parser and formatter that reads JSON text into a JSONParserResult tree through Jackson
 * and writes message trees back out as JSON. For a simple node, parse converts the primitive
 * result straight into the node's value. For a complex node, the first parse pushes a
 * JSONParseState for that node; parseAfterChildren later pops it and passes its result to the
 * subclass's populateComplexNode. Formatting follows the same pattern: formatBeforeChildren pushes
 * a JSONFormatState and serializes the whole subtree at once, and formatAfterChildren pops that
 * state. Subclasses supply the verification, population and extraction of complex structures.
 */
package com.ellaria.translator.tbeans.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ellaria.translator.json.JSONParseException;
import com.ellaria.translator.json.JacksonJSONParser;
import com.ellaria.translator.json.parserresult.JSONParserResult;
import com.ellaria.translator.json.parserresult.JSONParserResultFactory;
import com.ellaria.translator.json.parserresult.JSONParserResultList;
import com.ellaria.translator.json.parserresult.JSONParserResultMap;
import com.ellaria.translator.json.parserresult.JSONParserResultNull;
import com.ellaria.translator.json.parserresult.JSONParserResultPrimitive;
import com.ellaria.translator.tbeans.json.serialization.JSONSerializationHandler;
import com.ellaria.translator.tbeans.json.serialization.JSONSerializationHandlerProvider;
import com.ellaria.translator.tbeans.json.serialization.JSONSerializer;
import com.ellaria.translator.tbeans.json.serialization.NullKeySerializer;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.FormatStateStack;
import com.zenvavio.transformer.mom.IFormatState;
import com.zenvavio.transformer.mom.IParseState;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ParseStateStack;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.mom.bots.BinaryBOT;
import com.zenvavio.transformer.mom.bots.DateBOT;
import com.zenvavio.transformer.mom.bots.DateTimeBOT;
import com.zenvavio.transformer.mom.bots.IntegerBOT;
import com.zenvavio.transformer.mom.bots.TimeBOT;
import com.zenvavio.transformer.tbeans.Parser;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.CharacterCodingException;
import java.util.Map;

public abstract class CoreJSONParser extends Parser implements JSONSerializationHandlerProvider {

    /**
     * One mapper serves every formatting call. Its indent setting is changed on each call just
     * before a writer is taken from it.
     */
    private final ObjectMapper _mapper = new ObjectMapper();
    CoreJSONParser() {
        // Registers a serializer for null map keys, which Jackson otherwise rejects with an error.
        _mapper.getSerializerProvider().setNullKeySerializer(new NullKeySerializer());
    }

    abstract protected void verifyComplexResult(DadNode dadNode, JSONParserResult parserResult) throws ParseException;

    @Override
    public short parse(DadNode dadNode, Map params, MomNode momNode, ReadableMessageContent buffer, boolean forcedValidPath)
            throws ReadableMessageContent.UnderflowException, CharacterCodingException, MomNodeException {

        JSONParserResult parsedResult;
        try {
            // The buffer is read as a single string and parsed into one result tree before the
            // node type is looked at.
            final String s = buffer.readString();
            parsedResult = (JSONParserResult) JacksonJSONParser.callJacksonParser(s,new JSONParserResultFactory());
        }
        catch (JsonParseException e ){
            // Jackson syntax errors are wrapped whole, while other failures pass on only their
            // message and cause.
            throw new ParseException(e);
        }
        catch (JSONParseException | IOException e) {
            throw new ParseException(e.getMessage(), e);
        }

        if (momNode instanceof ComplexNode) {
            // this section is used when Parse() is called for a ComplexNode
            IParseState parseState = ParseStateStack.peekState(momNode);
            // Only the first parse for a complex node verifies the result and pushes a state. If a
            // state is already visible, the newly parsed result is dropped and the existing state
            // is kept.
            if (parseState == null) {
                verifyComplexResult(dadNode, parsedResult);

                parseState = new JSONParseState(momNode, parsedResult);
                ParseStateStack.pushState(momNode, parseState);
            }

            // the complex node has yet to be populated
            return PRESENT_NOT_LAZY;
        }
        else {
            // Any node that is not complex is cast to SimpleNode.
            populateSimpleNode((SimpleNode) momNode, parsedResult);
            return PRESENT;
        }
    }

    protected abstract void populateComplexNode(DadNode dadNode, ComplexNode complexNode, JSONParserResult parserResult)
            throws MomNodeException;

    @Override
    public void parseAfterChildren(DadNode dadNode, Map params, MomNode momNode,
                                   ReadableMessageContent buffer, boolean forcedValidPath)
            throws MomNodeException {
        IParseState state = ParseStateStack.peekState(momNode);
        // A missing state means parse never pushed one for this node, so population cannot go
        // ahead and a ParseException is thrown.
        if (state == null) {
            throw new ParseException("Unable to retrieve the parse state", null);
        }
        else if (state.getContextNode() == momNode) {
            final JSONParserResult parserResult = ((JSONParseState) state).getParseResult();
            populateComplexNode(dadNode, (ComplexNode) momNode, parserResult);
            ParseStateStack.popState(momNode);
        }
    }

    @Override
    final public void finalizeComplexParse(MomNode momNode) {
        IParseState state = ParseStateStack.peekState(momNode);
        // Pops only a state this node owns; when there is no state, or the state belongs to
        // another node, nothing happens.
        if (state != null && state.getContextNode() == momNode) {
            ParseStateStack.popState(momNode);
        }
    }

    @Override
    public void format(DadNode dadNode, Map params, SimpleNode simpleNode, WritableMessageContent buffer)
            throws WriteMessageContentException {
        IFormatState formatState = FormatStateStack.peekState(simpleNode);
        // A simple value is written only when no format state is visible for the node. Inside a
        // complex subtree, formatBeforeChildren has already written the output.
        if (formatState == null) {
            formatMomTree(simpleNode, buffer);
        }
    }


    @Override
    public void formatBeforeChildren(DadNode dadNode, Map params, ComplexNode complexNode,
                                     WritableMessageContent buffer)
            throws WriteMessageContentException {

        IFormatState formatState = FormatStateStack.peekState(complexNode);
        // The pushed state marks the subtree as already written, so a repeated call returns
        // without writing again.
        if (formatState == null) {
            formatState = new JSONFormatState(complexNode);
            FormatStateStack.pushState(complexNode, formatState);
        }
        else {
            // The method formatBeforeChildren() has been called previously. Don't do anything.
            return;
        }
        // The whole subtree goes out in one write, which is why child format calls must not write
        // it again.
        formatMomTree(complexNode, buffer);
    }

    @Override
    public void formatAfterChildren(DadNode dadNode, Map params, ComplexNode complexNode,
                                    WritableMessageContent buffer)
            throws WriteMessageContentException {
        final IFormatState formatState = FormatStateStack.peekState(complexNode);
        // Pops only the state this complex node pushed, matching formatBeforeChildren.
        if (formatState != null && formatState.getContextNode() == complexNode) {
            FormatStateStack.popState(complexNode);
        }
    }

    protected abstract Object extractComplexNode(ComplexNode cn);

    void populateSimpleNode(SimpleNode sn, JSONParserResult parsedValue) throws MomNodeException {
        // A JSON object or array cannot fill a simple node.
        if (parsedValue instanceof JSONParserResultMap || parsedValue instanceof JSONParserResultList)
            throw new ParseException("Complex object found when simple object expected", null);

        sn.setPayloadLocation(parsedValue.getStart(), parsedValue.getEnd());
        final JSONParserResultPrimitive parsedValuePrimitive = (JSONParserResultPrimitive) parsedValue;
        // A JSON null sets a null object value on the node.
        if (parsedValuePrimitive instanceof JSONParserResultNull) {
            // Jackson null values represent a null value
            sn.setObjectValue(null, ExceptionMask.MaskEverything);
        }
        else {
            BOTValueAdapter adapter = sn.getBOTValueAdapter();
            // Checks run in order. A value whose class the adapter accepts is set directly. Date,
            // time and binary adapters instead receive the text form to parse themselves. An
            // integer adapter accepts a decimal only when the decimal has no fraction.
            if (adapter.isInputConsistent(parsedValuePrimitive.getObject().getClass()) ){
                sn.setObjectValue(parsedValuePrimitive.getObject(), ExceptionMask.MaskEverything);
            } else if(adapter instanceof DateTimeBOT || adapter instanceof DateBOT || adapter instanceof TimeBOT || adapter instanceof BinaryBOT){
                // The simple node is of a date-time or binary adapter, set the string value.
                sn.setStringValue(parsedValuePrimitive.toString(), ExceptionMask.MaskEverything);
            }else if (adapter instanceof IntegerBOT && parsedValuePrimitive.getObject() instanceof BigDecimal){
                // The simple node is Integer adapter and we need to set value where JSONValue was given as decimal
                final BigDecimal bigDecimal = (BigDecimal)parsedValuePrimitive.getObject();
                try {
                    // For example, 42.0 becomes 42, but 42.5 makes toBigIntegerExact throw
                    // ArithmeticException and is reported as incompatible.
                    sn.setObjectValue(bigDecimal.toBigIntegerExact(), ExceptionMask.MaskEverything);
                } catch (ArithmeticException e) {
                    // An incompatible value is added to the node as an exception rather than
                    // thrown, so parsing carries on.
                    incompatibleType(sn, parsedValuePrimitive);
                }
            } else {
                incompatibleType(sn, parsedValuePrimitive);
            }

        }

    }

    static Object extractSimpleValue(SimpleNode sn) {
        return sn.extractJSONValue();
    }


    private void incompatibleType(SimpleNode sn, JSONParserResultPrimitive value){
        final String format = addLocationInErrorMessage("Value '" + value.getObject().toString() + "' is incompatible with data type", value);
        ParseException parseException = new ParseException(format, null);
        // The exception records the value's start and end offsets and its starting line and
        // column, so the error can be located in the input.
        parseException.setRmcOffset(value.getStart().getOffset());
        parseException.setRmcLimit(value.getEnd().getOffset());
        parseException.setLineNumber(value.getStart().getLineNr());
        parseException.setColumnNumber(value.getStart().getColumnNr());
        sn.addException(parseException);

    }

    protected static String addLocationInErrorMessage(String message, JSONParserResult value){
        if(value.getStart() != null)
            return message + " at line "+value.getStart().getLineNr()+", column "+value.getStart().getColumnNr();
        else return message;
    }
    private void formatMomTree(MomNode tree, WritableMessageContent wmc)
            throws WriteMessageContentException{

        // Output written through the parser is always indented.
        final String s = formatMomTreeToString(tree, JSONSerializer.SERIALIZE_FORMATTED);
        wmc.append(s);
    }

    private String formatMomTreeToString(MomNode tree, short indenting){

        Object outputResult = makeOutputResult(tree);

        // The indent setting is set again on every call because the shared mapper serves both this
        // path and handlers that ask for other formats. The writer taken right after reflects that
        // setting.
        _mapper.configure(SerializationFeature.INDENT_OUTPUT, indenting == JSONSerializer.SERIALIZE_FORMATTED);
        return callJacksonFormatter(outputResult, _mapper.writer());
    }

    private Object makeOutputResult(MomNode mom) {
        if (mom instanceof ComplexNode) {
            return extractComplexNode((ComplexNode) mom);
        } else {
            return extractSimpleValue((SimpleNode) mom);
        }
    }

    private static String callJacksonFormatter(Object outputResult, ObjectWriter objectWriter) {
        StringWriter writer = new StringWriter();
        try {
            objectWriter.writeValue(writer, outputResult);
        } catch (IOException e) {
            // IOExceptions, which include Jackson serialization errors, are rethrown unchecked.
            throw new RuntimeException(e);
        }

        return writer.toString();
    }

    /**
     * Returns a handler bound to the requested format code. Any code other than
     * SERIALIZE_FORMATTED produces unindented output.
     */
    public JSONSerializationHandler provideJSONSerializationHandler(final short format) {
        return new JSONSerializationHandler() {
            @Override
            public void formatAsJSON(MomNode momNode, Writer writer) throws IOException {


                final String s = formatMomTreeToString(momNode, format);
                writer.write(s);
            }

        };
    }
}

/*
 * An abstract checked exception tied to a node in the message tree. It carries a ruleset name, a
 * message, an optional constraint name, an error code and nested exceptions. It renders itself
 * either as an indented text report (getFullReport) or as XML Exception elements (serialize), and
 * both gather the same facts: path, line and offset within readable content (skipped for XML or
 * JSON nodes), a data fragment, the exception type and related nodes. When nested exceptions
 * exist, the message comes from the first nested exception's parent wrapper, and
 * serializeExceptions emits the nested exceptions instead of the outer one.
 */
package com.zenvavio.transformer.mom;

import com.ellaria.translator.mom.MomNodeExceptionWrapper;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.util.TruncationUtils;
import com.zenvavio.transformer.util.XMLSerializer;
import com.zenvavio.util.NestedException;
import com.zenvavio.util.StringUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.CharacterCodingException;
import java.util.Collections;
import java.util.List;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public abstract class MomNodeException extends Exception implements Cloneable {

    /**
     * Values for the showPath argument of getFullReport; only SHOW_PATH adds the node path line.
     */
    public static final int HIDE_PATH = 0;

    public static final int SHOW_PATH = 1;

    public static final String PARSE = "PARSE";

    public static final String UNRECOGNIZED = "UNRECOGNIZED_DATA";

    public static final String STRUCTURE = "STRUCTURE";

    public static final String BOT = "BOT";

    public static final String CONVERTER = "CONVERTER";

    public static final String TYPE_SUBSTITUTION = "SUBSTITUTION";

    public static final String ALL_SYSTEM = "ALL_SYSTEM";

    public static final String ALL = "ALL";

    public static final String EXPLICT_VALIDATION_RESULT = "EXPLICT_VALIDATION_RESULT";

    public static final String ATTACHMENT_POINT = "Attachment Point";

    public static final String RELATED_PATH = "Related Path";

    public static final String[] SYSTEM_RULESETS = { ALL, STRUCTURE, BOT, CONVERTER, PARSE, UNRECOGNIZED, TYPE_SUBSTITUTION, ALL_SYSTEM };

    /**
     * The same as SYSTEM_RULESETS plus EXPLICT_VALIDATION_RESULT.
     */
    public static final String[] RESERVED_RULESETS = { ALL, STRUCTURE, BOT, CONVERTER, PARSE, UNRECOGNIZED, TYPE_SUBSTITUTION, ALL_SYSTEM, EXPLICT_VALIDATION_RESULT };

    /**
     * Not assigned in this class, so it stays null unless a subclass sets it; while it is null the
     * path, data, line and offset are left out of reports.
     */
    protected MomNode _node;

    protected String _rulesetName;

    /**
     * May be null; getMessage then falls back to the cause's message, or to the cause's class.
     */
    private String _message;

    private String _errorCode = null;

    protected String _constraintName;

    /**
     * Set on clones by cloneMomNodeException; when true, getCause reports null whatever the
     * inherited cause field holds.
     */
    private boolean _noCause;

    /**
     * Constructors without this argument use an empty array; a non-empty array changes getMessage,
     * the indentation in getFullReport and what serializeExceptions writes.
     */
    private final MomNodeException[] nestedExceptions;

    /**
     * When set, supplies the full path for getPath(false) and, for nested exceptions, the message
     * of the outer exception.
     */
    private MomNodeExceptionWrapper parentExceptionWrapper = null;

    protected MomNodeException(String xRulesetName, String xMessage, String xConstraintName, MomNodeException[] nestedExceptions) {
        _rulesetName = xRulesetName;
        _message = xMessage;
        _constraintName = xConstraintName;
        this.nestedExceptions = nestedExceptions;
    }

    /**
     * Delegates with an empty nested array.
     */
    protected MomNodeException(String xRulesetName, String xMessage, String xConstraintName) {
        this(xRulesetName, xMessage, xConstraintName, new MomNodeException[0]);
    }

    /**
     * Leaves the constraint name null; the assert is checked only when assertions are enabled.
     */
    protected MomNodeException(String xRulesetName, String xMessage) {
        _rulesetName = xRulesetName;
        _message = xMessage;
        this.nestedExceptions = new MomNodeException[0];
        assert (xMessage != null) : "MomNodeException constructor: message cannot be null";
    }

    /**
     * The message may be null as long as a cause is given, since getMessage then falls back to the
     * cause.
     */
    protected MomNodeException(String xRulesetName, String xMessage, Throwable xCause) {
        super(xCause);
        _rulesetName = xRulesetName;
        _message = xMessage;
        this.nestedExceptions = new MomNodeException[0];
        assert xMessage != null || xCause != null : "MomNodeException contructor: message & cause cannot BOTH be null";
    }

    /**
     * The message stays null, so getMessage reports the cause's message.
     */
    protected MomNodeException(String xRulesetName, Throwable xCause) {
        super(xCause);
        _rulesetName = xRulesetName;
        this.nestedExceptions = new MomNodeException[0];
    }

    @Override
    public String getMessage() {

        // Stays empty when there are no nested exceptions, no message and no cause.
        String msg = "";
        if (nestedExceptions.length > 0) {

            // Only the first nested exception is consulted, and its wrapper builds the report, so
            // this exception's own _message is not used here.
            final MomNodeException nested = nestedExceptions[0];

            msg = nested.parentExceptionWrapper.getRootNodeExceptionReport(nested);
        } else {
            if (_message != null) {
                msg = _message;
            } else if (getCause() != null) {
                msg = getCause().getMessage();

                // A cause without a message is named by its class, e.g. 'class
                // java.io.IOException'.
                if (msg == null)
                    msg = getCause().getClass().toString();
            }
        }

        return msg;
    }

    public void setMessage(String msg) {
        this._message = msg;
    }

    public void setParentExceptionWrapper(MomNodeExceptionWrapper parentExceptionWrapper) {
        this.parentExceptionWrapper = parentExceptionWrapper;
    }

    @Override
    public synchronized Throwable getCause() {
        return _noCause ? null : super.getCause();
    }

    public void setErrorCode(String code) {
        _errorCode = code;
    }

    public String getErrorCode() {
        return _errorCode;
    }

    public String getPath(boolean ignoreParent) {

        // With ignoreParent false and a wrapper present, the wrapper's full path wins; otherwise
        // the owner node's name-and-tag string is used, or null when there is no node.
        if (!ignoreParent && parentExceptionWrapper != null) {

            return parentExceptionWrapper.getFullPath(this);
        }

        return _node == null ? null : _node.stringifier().withNamesAndTags().toString();

    }

    public String getRulesetName() {
        return _rulesetName;
    }

    public String getConstraintName() {
        return _constraintName;
    }

    public MomNode getOwnerNode() {
        return _node;
    }

    public MomNodeException[] getNestedExceptions() {
        return nestedExceptions;
    }

    /**
     * Top-level report, with no indentation.
     */
    public String getFullReport(final int showPath) {
        return getFullReport("", showPath);
    }

    /**
     * The default has no related nodes, so serialize and getFullReport write none.
     */
    public List<RelatedNode> getRelatedNodes() {
        return Collections.emptyList();
    }

    /**
     * Null means the ruleset name is used as the exception type.
     */
    public String getRuleIdentifier() {
        return null;
    }

    /**
     *
     * Serializes an array of MomNodeExceptions as XML.
     *
     * @param exceptions - an array of MomNodeExceptions.
     * @return a String containing an XML document
     *         representing the exceptions
     * @throws SAXException
     * @throws IOException
     */
    public static String serializeExceptions(final MomNodeException[] exceptions) throws SAXException, IOException {
        final StringWriter writer = new StringWriter();
        // The serializer is borrowed from TransformerEnv and handed back before the text is read.
        final XMLSerializer sz = TransformerEnv.getXMLSerializer(XMLSerializer.SERIALIZE_FORMATTED);
        sz.setOutputCharStream(writer);
        sz.startDocument();
        // The root element wraps one Exception element per serialized exception; an empty array
        // gives an empty ExceptionList.
        sz.startElement(null, "ExceptionList", "ExceptionList", XMLSerializer.EMPTY_ATTS);

        for (final MomNodeException exception : exceptions) {

            // If there are nested exceptions then we should serialize them instead of the
            // original exception
            if (exception.nestedExceptions.length > 0) {

                // Nesting is flattened one level: the outer exception writes no element of its
                // own, and the nested exceptions of nested ones are not expanded here.
                for (final MomNodeException nestedException : exception.nestedExceptions) {
                    nestedException.serialize(sz, true, true);
                }

            } else {
                exception.serialize(sz, true, true);
            }
        }

        sz.endElement("ExceptionList");
        sz.endDocument();
        TransformerEnv.finishedWithXMLSerializer(sz);
        writer.close();
        return writer.toString();
    }

    /**
     *
     * Serializes a MomNodeException to an XML document and returns it as String.
     *
     * @return String
     * @throws SAXException
     * @throws IOException
     */
    public String serialize() throws SAXException, IOException {
        // Like serializeExceptions for one exception, but without the ExceptionList wrapper and
        // without expanding nested exceptions.
        final StringWriter writer = new StringWriter();
        final XMLSerializer sz = TransformerEnv.getXMLSerializer(XMLSerializer.SERIALIZE_FORMATTED);
        sz.setOutputCharStream(writer);
        sz.startDocument();
        serialize(sz, true, true);
        sz.endDocument();
        TransformerEnv.finishedWithXMLSerializer(sz);
        writer.close();
        return writer.toString();
    }

    /**
     * Writes one Exception element whose children come in this order: ErrorCode, ConstraintName,
     * Path, LineNumber, Offset, Data, ExceptionType, Message, then RelatedPath elements. The
     * optional children are left out when their value is null.
     */
    void serialize(final ContentHandler sz, final boolean serializePath, final boolean serializeData) throws SAXException {
        String ele;
        sz.startElement(null, "Exception", "Exception", XMLSerializer.EMPTY_ATTS);

        ele = getErrorCode();

        if (ele != null) {
            serializeElement(sz, "ErrorCode", ele);
        }

        ele = getConstraintName();
        if (ele != null) {
            serializeElement(sz, "ConstraintName", ele);
        }

        if (serializePath) {

            ele = getPath(false);

            if (ele != null) {
                serializeElement(sz, "Path", ele);
            }
        }

        // Line number and offset are only reported for non-XML/JSON content
        final boolean isXmlOrJson = _node != null && DadNodeUtils.isXMLOrJSON(_node.getDadNode());

        if (!isXmlOrJson) {
            final ReadableMessageContent rmc = _node == null ? null : _node.getRmc();

            // Positions are written only when the root's _parcelFormatIsCurrent flag is set and
            // getRmcOffset finds readable content (a result other than -1).
            if (rmc != null && _node._root._parcelFormatIsCurrent) {
                final int offset = getRmcOffset();

                if (offset > -1) {
                    // The offset is the node's payload start; the content converts it into a line
                    // number and a position within that line.
                    ele = Integer.toString(rmc.getLineNumberForOffset(offset));
                    serializeElement(sz, "LineNumber", ele);
                    ele = Integer.toString(rmc.getOffsetWithinLine(offset));
                    serializeElement(sz, "Offset", ele);
                }
            }
        }

        if (serializeData) {
            // getDataFragment may be overridden; when it yields null for a SimpleNode, the value
            // fragment is used instead.
            ele = _node == null ? null : getDataFragment();
            if (ele == null && _node instanceof SimpleNode) {
                ele = ((SimpleNode) _node).getValueFragment();
            }

            if (ele != null) {
                serializeElement(sz, "Data", ele);
            }
        }

        ele = getRuleIdentifier();
        // The rule identifier takes precedence over the ruleset name.
        serializeElement(sz, "ExceptionType", ele != null ? ele : _rulesetName);

        String message = getMessage();

        // This guarantees the Message element always has text.
        if (message == null) {
            message = this.getClass().getName();
        }

        serializeElement(sz, "Message", message);

        final List<RelatedNode> relatedNodes = getRelatedNodes();

        // Only non-attachment nodes are numbered; for nodes [Related, Attachment, Related] the
        // labels are 'Related Path 1', 'Attachment Point' and 'Related Path 2'.
        int countLabel = 0;

        for (int i = 0; i < relatedNodes.size(); i++) {
            final RelatedNode rn = relatedNodes.get(i);

            if (ATTACHMENT_POINT.equals(rn._relationship)) {
                // Label is same as Relationship - will be of form 'Attachment Point'
                serialiseRelatedNodes(sz, rn, rn._relationship);
            } else {
                countLabel++;
                // Label is present as well, e.g. 'Related Path 1', 'Related Path 2', etc
                serialiseRelatedNodes(sz, rn, rn._relationship + " " + countLabel);
            }
        }

        sz.endElement(null, null, "Exception");

    }

    /**
     * Returns a human-readable (and hopefully useful)
     * description of this MomNodeException.
     */
    public String getFullReport(final String indentationString, final int showPath) {

        // With nested exceptions, the single leading space is dropped from the first line and from
        // each continuation line.
        final boolean containsNested = nestedExceptions.length > 0;

        String message = getMessage();
        if (message == null || message.isEmpty()) {
            message = this.getClass().getName();
        }

        // Continuation lines are indented to match the first line. For example, indentation '  '
        // and message 'a\nb' give '   a' then '   b' when there are no nested exceptions.
        if (message.contains("\n")) {
            final String[] splitMsgs = StringUtils.split(message, "\n");
            final StringBuilder sb = new StringBuilder();
            sb.append(splitMsgs[0]);
            for (int i = 1; i < splitMsgs.length; i++) {
                sb.append("\n").append(indentationString);

                if (!containsNested) { // Exception[ ]. Here the space stands for the value '[ ]'
                    sb.append(' ');
                }
                sb.append(splitMsgs[i]);
            }
            message = sb.toString();
        }
        // Labels are padded to a common width so the values line up.
        final String eLabel = " Error Code:      ";
        final String cLabel = " Constraint Name: ";
        final String oLabel = " Offset:          ";
        final String lLabel = " Line number:     ";
        final String dLabel = " Data:            ";
        final String xLabel = " Exception type:  ";
        final String rnLabel = " Related Path";
        final String rdLabel = " Related Data";

        String errorCodeMess = "";
        if (_errorCode != null) {
            errorCodeMess = "\n" + indentationString + eLabel + _errorCode;
        }

        String constraintMess = "";
        if (_constraintName != null) {
            constraintMess = "\n" + indentationString + cLabel + this._constraintName;
        }

        String nodePath = "";

        // Unlike getPath, this path always comes from the node itself and ignores the parent
        // wrapper.
        if (_node != null && showPath == SHOW_PATH) {
            nodePath = "\n" + indentationString + " Path: " + _node.stringifier().withNamesAndTags().toString();
        }

        String causeMessage = "";
        // When the cause is itself a MomNodeException, getCauseMessage recurses into its full
        // report.
        final Throwable cause = getCause();

        if (cause != null) {
            causeMessage = getCauseMessage(cause, indentationString, showPath);
        }

        String offsetAndLine = "";

        // Line number and offset are only reported for non-XML/JSON content
        final boolean isXmlOrJson = _node != null && DadNodeUtils.isXMLOrJSON(_node.getDadNode());

        if (!isXmlOrJson) {
            final ReadableMessageContent rmc = _node == null ? null : _node.getRmc();

            // The same rules as in serialize: the line and offset appear only for non-XML/JSON
            // nodes with readable content, the root flag set and a non-negative offset.
            if (rmc != null && _node._root._parcelFormatIsCurrent) {
                final int offset = getRmcOffset();

                if (offset > -1) {
                    offsetAndLine = "\n" + indentationString + lLabel + rmc.getLineNumberForOffset(offset) + "\n" + indentationString + oLabel + rmc.getOffsetWithinLine(offset);
                }
            }
        }

        // Unlike serialize, no SimpleNode value fallback is tried when getDataFragment returns
        // null.
        String data = _node == null ? null : getDataFragment();

        if (data != null) {
            data = "\n" + indentationString + dLabel + "\'" + data + "\'";
        } else {
            data = "";
        }

        String exceptionTypeMes;

        if (this.getRuleIdentifier() != null) {
            exceptionTypeMes = xLabel + this.getRuleIdentifier();
        } else {
            exceptionTypeMes = xLabel + this._rulesetName;
        }

        final List<RelatedNode> relatedNodes = getRelatedNodes();
        final StringBuilder rNodeMess = new StringBuilder();
        final StringBuilder missAttachMess = new StringBuilder();

        int relatedNodeNum = 0;

        for (int i = 0; i < relatedNodes.size(); i++) {

            final RelatedNode rn = relatedNodes.get(i);

            // Related paths are numbered from 1 in list order; other related nodes are unnumbered
            // and always labelled Absent, whatever their _isAbsent flag says.
            if (rn._isRelatedPath) {

                relatedNodeNum++;
                // RelatedDataOfRelatedPath
                if (rn._isAbsent) {
                    rNodeMess.append("\n").append(indentationString).append(rnLabel).append(" ").append(relatedNodeNum).append(":  (Absent) ").append(rn._path);
                } else {
                    rNodeMess.append("\n").append(indentationString).append(rnLabel).append(" ").append(relatedNodeNum).append(":  ").append(rn._path);

                    if (rn._pathData != null) {
                        rNodeMess.append("\n").append(indentationString).append(rdLabel).append(" ").append(relatedNodeNum).append(":  \'").append(rn._pathData).append("\'");
                    }
                }
            } else {

                missAttachMess.append("\n").append(indentationString).append(rnLabel).append(":    (Absent) ").append(rn._path);
            }
        }
        // Output order: message and data, exception type, line and offset, error code, constraint,
        // path, attachment points, related paths, then cause.
        final String prefixSpace = containsNested ? "" : " ";
        return indentationString + prefixSpace + message + data + "\n" + indentationString + exceptionTypeMes + offsetAndLine + errorCodeMess + constraintMess + nodePath + missAttachMess + rNodeMess
                + causeMessage;
    }

    /**
     * Requires a non-null owner node; -1 means there is no readable content and suppresses the
     * line and offset output.
     */
    protected int getRmcOffset() {
        return _node.getRmc() != null ? _node._payloadStart : -1;
    }

    /**
     * Payload end, or -1; getRmcFragment treats a limit of -1 as the end of the content.
     */
    protected int getRmcLimit() {
        return _node.getRmc() != null ? _node._payloadEnd : -1;
    }

    public MomNodeException cloneMomNodeException() {
        try {
            // Shallow copy: the clone shares the node, the nested array and the wrapper with this
            // exception.
            final MomNodeException clone = (MomNodeException) super.clone();
            // Throwable marks an unset cause by pointing the cause at itself, so without this flag
            // a clone of an exception with no cause would report the original exception as its
            // cause.
            clone._noCause = getCause() == null;
            return clone;
        } catch (final CloneNotSupportedException e) {
            // Cannot occur because the class implements Cloneable, so it is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Each concrete subclass must implement these three; this class never calls them.
     */
    protected abstract boolean determinedByHistory();
    protected abstract boolean determinedByContent();
    protected abstract boolean determinedByDefinition();

    /**
     * By default only SimpleNode owners yield data; for any other node this returns null, and no
     * Data appears unless a subclass overrides it.
     */
    protected String getDataFragment() {

        if (_node instanceof SimpleNode) {
            return ((SimpleNode) _node).getValueFragment();
        }
        return null;
    }

    /**
     * Returns the truncated fragment of the readable message content between
     * the given offset and limit, or null if the content is not measured in chars.
     *
     * @param offset
     * @param limit
     * @return the truncated data fragment
     */
    protected final String getRmcFragment(int offset, int limit) {
        // Requires a non-null owner node; content that is not measured in chars yields null.
        final ReadableMessageContent rmc = _node.getRmc();
        if (rmc != null && rmc.offsetIsMeasuredIn(char.class)) {
            final int siz = rmc.size();
            // A limit of -1, or one past the end, becomes the content size, and the offset never
            // exceeds the limit. For example, size 50, limit -1 and offset 60 become 50 and 50,
            // giving an empty fragment.
            if (limit == -1 || limit > siz) {
                limit = siz;
            }
            if (offset > limit) {
                // just set the offset to be the same as the limit
                offset = limit;
            }

            try {
                return TruncationUtils.truncateValueFragment(rmc.peekString(offset, limit));
            } catch (final CharacterCodingException ex) {
                return ex.getMessage();
            }
        }
        return null;
    }

    private void serializeElement(final ContentHandler sz, final String elName, final String value) throws SAXException {
        sz.startElement(null, elName, elName, XMLSerializer.EMPTY_ATTS);
        sz.characters(value.toCharArray(), 0, value.length());
        sz.endElement(null, null, elName);
    }

    /**
     * Layout: a new line, 'Caused by:', the cause's message, then either the cause's full report
     * at the same indentation or its stack trace.
     */
    private String getCauseMessage(final Throwable cause, final String indentationString, final int showPath) {
        final StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append(indentationString);
        sb.append("Caused by:\n");
        sb.append(indentationString);
        sb.append(cause.getMessage());

        sb.append("\n");
        sb.append(indentationString);
        if (cause instanceof MomNodeException) {
            final MomNodeException mne = (MomNodeException) cause;

            sb.append(mne.getFullReport(indentationString, showPath));
        } else {
            sb.append(NestedException.getStackTrace(cause));
        }
        return sb.toString();
    }

    private void serialiseRelatedNodes(final ContentHandler sz, final RelatedNode rn, final String label) throws SAXException {
        sz.startElement(null, "RelatedPath", "RelatedPath", XMLSerializer.EMPTY_ATTS);
        serializeElement(sz, "Label", label);
        serializeElement(sz, "Path", rn._path);

        // Data is written only for present related paths that carry data; Absent is always
        // written, as 'true' or 'false'.
        if (!rn._isAbsent && rn._isRelatedPath && rn._pathData != null) {
            serializeElement(sz, "Data", rn._pathData);
        }

        serializeElement(sz, "Absent", "" + rn._isAbsent);
        sz.endElement(null, null, "RelatedPath");
    }

    /**
     * relatedPath picks the relationship, Related Path or Attachment Point, which serialize uses
     * to choose between numbered and plain labels.
     */
    public static class RelatedNode {

        public String _path;
        public String _pathData;
        public String _relationship;
        public boolean _isAbsent;
        public boolean _isRelatedPath;

        public RelatedNode(final String path, final String pathData, final boolean isAbsent, final boolean relatedPath) {
            _path = path;
            _pathData = pathData;
            _isAbsent = isAbsent;
            _isRelatedPath = relatedPath;

            if (relatedPath) {
                _relationship = RELATED_PATH;
            } else {
                _relationship = ATTACHMENT_POINT;
            }
        }
    }
}

package com.zenvavio.transformer.mom;

import com.fasterxml.jackson.core.JsonParseException;
import com.zenvavio.transformer.dad.DadNode;

import java.util.Optional;

import org.xml.sax.SAXParseException;

/**
 * ParseException represents problems that occur during the parsing of a message.
 * As such they are associated with a definition.
 */
public class ParseException extends MomNodeException {
	int _offset = -1;
	int _limit = -1;
	int _line = -1;
	int _column = -1;
	DadNode _dadNode;
	
	public ParseException(String s, Throwable origin) {
		super ( "PARSE", s, origin );
	}

	public ParseException(String s, Throwable origin, DadNode definition) {
		super ( "PARSE", s, origin );
		_dadNode = definition;
	}
	
	/**
	 * Create a ParseException from a SAXParseException.
	 * <p>
	 * When the line number is greater than 1 it is appended to the Exception message
	 * (replacing a trailing full stop). Line and column numbers are also kept in
	 * internal fields and exposed through specific methods.
	 * 
	 * @param saxe a SAXParseException, likely to have been used to wrap a parsing
	 *        exception during SAX processing
	 */
	public ParseException(SAXParseException saxe, DadNode definition) {
		// Line numbers above 1 are added to the message, dropping one trailing full stop; e.g.
		// "Bad tag." at line 4 becomes "Bad tag at line 4".
		this(
			(
				(saxe.getLineNumber() > 1) 
			?
				(
					saxe.getMessage().endsWith(".")
				?
					saxe.getMessage().substring(0,saxe.getMessage().length()-1) + " at line " + saxe.getLineNumber()
				: saxe.getMessage() + " at line " + saxe.getLineNumber()
				)
			: saxe.getMessage()
			)
		, null, definition);
		_line = saxe.getLineNumber();
		_column = saxe.getColumnNumber();
	}

	/**
	 * Create a ParseException from a ParseException raised when parsing a JSON.
	 * Line and column are taken from the exception's location, when available.
	 * 
	 * @param jpe a JsonParseException, raised during parsing
	 */
	public ParseException(JsonParseException jpe) {
		this(
			// Some standardization
			replaceMessageForJson(jpe)	
		, jpe);
		if(jpe.getLocation() != null) {
			_line = jpe.getLocation().getLineNr();
			_column = jpe.getLocation().getColumnNr();
		}
	}

	private static String replaceMessageForJson(JsonParseException jpe)
	{
		// A JSON error with no message gets a fixed text so the message is never null.
		String message = Optional.ofNullable(jpe.getOriginalMessage()).orElse("Unknown error");
		if(jpe.getLocation() != null) {
			message = message + " at line " 
					+ jpe.getLocation().getLineNr()
					+ ", column " + jpe.getLocation().getColumnNr();
		}
		return message;
	}

	public DadNode getDadNode() {
		// A node attached to the exception takes priority over the definition given at
		// construction.
		return (_node == null) 
		? _dadNode : _node.getDadNode(); 
	}
	
	public void setRmcOffset(int offset) {
		_offset = offset;
	}
	
	public void setRmcLimit(int limit) {
		_limit = limit;
	}
	
	public void setLineNumber(int line) {
		_line = line;
	}
	
	public void setColumnNumber(int col) {
		_column = col;
	}
	
	/**
	 * Use this to find the line number this Exception is related to.
	 * @return the line number, -1 if no information about line number is available
	 */
	public int getLineNumber() {
		return _line;
	}
	
	/**
	 * Use this to find the column number this Exception is related to.
	 * @return the column number, -1 if no information about column number is available
	 */
	public int getColumnNumber() {
		return _column;
	}
	
	@Override
	public int getRmcOffset() {
		return _offset;
	}
	
	@Override
	public int getRmcLimit() {
		return _limit;
	}
	
	@Override
	protected String getDataFragment() {
		// A fragment is only given once an offset has been set; the limit may still be -1.
		if ( ( _offset > -1 ) ) return getRmcFragment(_offset, _limit);
		else return null;
	}
	
	@Override
	protected boolean determinedByHistory() { // if it was produced during parse
		return true;
	}
	
	@Override
	protected boolean determinedByContent() {
		return false;
	}
	
	@Override
	protected boolean determinedByDefinition() {
		return false;
	}
	
	public static final ExceptionMask RevealParseExceptions = new ExceptionMask() {
		@Override
		public boolean masks(MomNodeException e) { return (!(e instanceof ParseException)); }
		@Override
		public boolean masks(Class c) { return (!ParseException.class.isAssignableFrom(c)); }
	};

}

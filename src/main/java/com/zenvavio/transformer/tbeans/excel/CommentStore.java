/*
 * Holds a spreadsheet comment's text, author and font settings, carried between parsing and
 * formatting through node user data. A font color or size of -1 means unset, so addCommentToCell
 * then keeps the font's default.
 */
package com.zenvavio.transformer.tbeans.excel;

public class CommentStore {

	private short _fontColor = -1;
	private int _fontSize = -1;
	private boolean _boldFontStyle;
	private boolean _italicFont;
	private String _fontName;
	/**
	 * Starts empty rather than null, so a store without an author still supplies a string.
	 */
	private String _author = "";
	private String _text;

	public short getFontColor() {
		return _fontColor;
	}

	public void setFontColor(short fontColor) {
		_fontColor = fontColor;
	}

	public int getFontSize() {
		return _fontSize;
	}

	public void setFontSize(int fontSize) {
		_fontSize = fontSize;
	}

	public boolean isBoldFont() {
		return _boldFontStyle;
	}

	public void setBoldFont(boolean boldFontStyle) {
		_boldFontStyle = boldFontStyle;
	}

	public boolean isItalicFont() {
		return _italicFont;
	}

	public void setItalicFont(boolean italicFont) {
		_italicFont = italicFont;
	}

	public String getFontName() {
		return _fontName;
	}

	public void setFontName(String fontName) {
		_fontName = fontName;
	}

	public String getAuthor() {
		return _author;
	}

	public void setAuthor(String author) {
		_author = author;
	}

	public String getText() {
		return _text;
	}

	public void setText(String text) {
		_text = text;
	}

}

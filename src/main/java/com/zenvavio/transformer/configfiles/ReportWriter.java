package com.zenvavio.transformer.configfiles;

import java.io.PrintWriter;
import java.io.Writer;

public class ReportWriter extends PrintWriter
{
	/**
	 * Shared state across calls; reset() before each new report.
	 */
	String _indent = "";
	
	public ReportWriter(Writer w)
	{
		super(w);
	}
	
	// Each printed line increases the indentation of the following ones
	@Override
	public void println(String str)
	{
		super.println(_indent + str);
		// Grows by two spaces per line with no limit; only println(String) indents, other print
		// methods do not.
		_indent = _indent + "  ";
	}
	
	public void reset()
	{
		_indent = "";
	}
}

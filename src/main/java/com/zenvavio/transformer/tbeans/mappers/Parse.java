/*
 * Parses string or byte content taken from the Input node into a new message tree shaped by the
 * Output node's definition, then replaces the output node with it. validateConfiguration checks
 * that both nodes are set, that Input holds string, binary or any-node content via
 * MessageContentMapperUtils, and that Output is not a bare BOT reference; setProperties caches the
 * node specs and two flags that mapNode reads at run time. Parsing follows either an XML
 * representation or the definition's native format.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MessageProcessingActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.ValidationFailureException;
import com.zenvavio.transformer.tbeans.NodeMapperFunction;

import java.util.Map;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class Parse extends NodeMapperFunction
{
	// Input or output are NodeSpec (dad or mom)

	protected NodeSpec				_outputNS;
	protected NodeSpec				_inputNS;
	/**
	 * When true, parse failures and exceptions recorded on the parsed tree abort processing; when
	 * false they stay attached to the tree, which still replaces the output.
	 */
	protected boolean				_abortIfExceptions;
	private boolean					_xmlRepresentationOfNonXml;

	private static final String		INPUT									= "Input";
	private static final String		OUTPUT									= "Output";
	private static final String		ABORT_IF_INVALID_PROPERTY_NAME			= "AbortIfInvalid";
	private static final String		XML_REPRESENTATION_OF_NON_XML			= "XmlRepresentationOfNonXml";

	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
	{
		super.validateConfiguration(owner, configuration);

		Object o = configuration.getPropertyValue(INPUT);
		if (!(o instanceof NodeSpec))
			configuration.setReferenceUnusable("Input Must Be Specified");
		else
			MessageContentMapperUtils.validatePropertyIsStringOrByte(configuration, INPUT, true);

		o = configuration.getPropertyValue(OUTPUT);
		if (!(o instanceof NodeSpec))
			configuration.setReferenceUnusable("Output Must Be Specified");
		else
		{
			// check its BOT reference.
			NodeSpec ns = (NodeSpec) o;
			DadNode dn = ns.dgetDadNode();
			// A node with an effective BOT name but no defining group counts as a BOT reference
			// and is rejected.
			if (dn != null && dn.dgetEffectiveBOTName() != null && dn.getDefiningGroup() == null)
				configuration.setPropertyUnusable(OUTPUT, "Output must not be a BOT Reference");
		}
	}

	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
	{
		_inputNS = (NodeSpec) properties.get(INPUT);
		_outputNS = (NodeSpec) properties.get(OUTPUT);

		Boolean boolVal = (Boolean) properties.get(ABORT_IF_INVALID_PROPERTY_NAME);
		// An absent property means true, so invalid data aborts by default; the XML flag below
		// defaults to false instead.
		_abortIfExceptions = (boolVal == null || boolVal);

		boolVal = (Boolean) properties.get(XML_REPRESENTATION_OF_NON_XML);
		_xmlRepresentationOfNonXml = (boolVal == null ? false : boolVal);
	}

	@Override
	public void mapNode(FunctionCall owner, Map properties, ActionRuntime runtime,
			MomNode input, MomNode output) throws MomNodeException, SkipAction, ActionException
	{
		// Content comes from the configured Input spec, not the input argument; a value that is
		// neither String nor byte[], null included, raises DataStateException below.
		Object msgContent = runtime.getObjectFromNodeSpec( _inputNS );

		MomNode newMom;

		// get output node
		if (output == null)
			output = _outputNS.rgetOrCreateNode(runtime);

		if (output == null)
			throw new IllegalStateException("Unable to retrieve the output Mom Node");

		DadNode outDad = output.getDadNode();

		try
		{
			if (_xmlRepresentationOfNonXml)
				try
				{
					if (msgContent instanceof String)
						newMom = MomNode.makeMomFromXML(outDad, (String) msgContent);
					else if (msgContent instanceof byte[])
						newMom = MomNode.makeMomFromXML(outDad, (byte[]) msgContent);
					else
						throw new DataStateException(null, _inputNS, "String or bytes required but was "
								+ (msgContent == null ? "null" : msgContent.getClass().getName()));
				}
				catch (SAXParseException e)
				{
					// Caught before its superclass SAXException, since Java rejects a catch that
					// could never be reached; other SAX errors get a generic message.
					throw new ParseException(e, outDad);
				}
				catch (SAXException e)
				{
					throw new ParseException("Exception whilst parsing XML", e);
				}
			else
			if (msgContent instanceof String)
				newMom = MomNode.makeMom(outDad, (String) msgContent);
			else if (msgContent instanceof byte[])
				newMom = MomNode.makeMom(outDad, (byte[]) msgContent);
			else
				throw new DataStateException(null, _inputNS, "String or bytes required but was "
						+ (msgContent == null ? "null" : msgContent.getClass().getName()));
		}
		catch (ParseException mne)
		{
			if (_abortIfExceptions)
				throw new MessageProcessingActionException(mne);
			else
			{
				// set an exception against the top level node
				newMom = MomNode.makeMom(outDad);
				// Without aborting, an empty tree of the output definition carries the parse
				// exception, so later steps find the failure on the node.
				newMom.addException(mne);
			}
		}

		// now check for validity.
		if (_abortIfExceptions && newMom.hasExceptions())
		{
			// A tree that parsed but holds validation exceptions also aborts when the flag is set;
			// the message names the root object and output definition and appends the exception
			// report.
			ValidationFailureException vfe = new ValidationFailureException(
					owner.getRootObject().getName() + " : ParsedDataIsInvalid",
					"Parse produced invalid " + outDad.getName() + "\n"
							+ newMom.getExceptionReport(), newMom.getExceptions());
			throw new MessageProcessingActionException(vfe);
		}

		// Reached only when not aborting or when the new tree has no exceptions.
		replaceOutput(output, newMom, runtime);
	}
}

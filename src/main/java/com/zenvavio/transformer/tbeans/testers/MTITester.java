/*
 * Runs a message-type identification test: each record in the input file goes to the message
 * definition group behind the test's input node. For each record, one report child is appended to
 * the output region, naming the matched definition's config file or stating the failure.
 * setProperties must run before runTest, because it stores the owning test definition and the
 * separator exposed through getInputDataSeparator. validateConfiguration marks the reference
 * unusable when the referenced group has no message type identifier. The output region is decoded
 * before the record loop and encoded once after it.
 */
package com.zenvavio.transformer.tbeans.testers;

import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.MDGRelatedTestDefinition;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.MessageTypeIdentification;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.smartreferences.MessageDefinitionGroupReference;
import com.zenvavio.transformer.mom.MessageContentFactory;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.transformer.tbeans.testers.dataregion.AssemblerProvider;
import com.zenvavio.transformer.tbeans.testers.dataregion.FileRegion;
import com.zenvavio.transformer.tbeans.testers.dataregion.MomNodeSerializationInstruction;
import com.zenvavio.transformer.tbeans.testers.dataregion.TestRegion;
import com.zenvavio.util.StringUtils;

import java.io.IOException;
import java.util.Map;

public class MTITester extends TraceTester {

	/** Member: Fields: */
	private String _recordSplitter;
	private MDGRelatedTestDefinition _msgTestDef;
	/** End: Fields: */

	/** Member: Logic: */
	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
		super.validateConfiguration(owner, configuration);

		// The cast assumes the owner is always an MDGRelatedTestDefinition; a null group reference
		// skips the MTI checks entirely.
		MessageDefinitionGroupReference ref = ((MDGRelatedTestDefinition) owner).getGroupReference();
		if (ref != null) {
			final MessageDefinitionGroup mdg = (MessageDefinitionGroup) ref.getObject();

			// Further checks on MTI
			final MessageTypeIdentification mti = mdg.getMessageTypeIdentification();
			// A missing identification block and a block without an identifier are treated alike:
			// the reference is flagged unusable rather than an exception being thrown.
			if (mti == null || mti.dgetMessageTypeIdentifier() == null) {
				configuration.setReferenceUnusable("The target's group does not contain a valid MTI");
			}
		}
	}
	/** End: Logic: */

	/** Member: Properties: */
	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		super.setProperties(owner, properties, configuration);
		_msgTestDef = (MDGRelatedTestDefinition) owner;

		// The raw property text goes through StringUtils.interpEscapes before being kept as the
		// separator that getInputDataSeparator returns.
		_recordSplitter = (String) properties.get("MessageSplitChar");
		_recordSplitter = StringUtils.interpEscapes(_recordSplitter);
	}
	/** End: Properties: */

	/** Member: Execution: */

	/** Member: Execution: Execution: */
	public void runTest() throws IOException, InvalidConfigFileException {
		DadNode dad = _msgTestDef.dgetInputDadNode();

		// This is our input
		FileRegion fr = makeFileRegion(true);
		// The whole file's bytes go into one input region, and each child region iterated below is
		// handled as one record.
		fr.setData(getInputDataFromFile());

		// This is our output
		getOutputFileRegion().decode();
		// The output region was decoded just before this loop, so doMTITest can append one child
		// per record before the final encode.
		for (TestRegion tr : fr.getChildren()) {
			checkForCancellation();

			// The cast relies on every child region holding raw bytes rather than decoded content.
			doMTITest((byte[]) tr.getData(), dad);
		}
		getOutputFileRegion().encode();
	}

	/**
	 * There are three outcomes: a match gives one "Message: " line with the definition's config
	 * file name; a null result with no exception gives a single FAILED line; an
	 * UnrecognizedMessageException adds its message as a second line.
	 */
	protected void doMTITest(byte[] input, DadNode dad) throws ConfigFileStructureException, ConfigFileContentException, IOException {
		TestRegion trOut = getOutputFileRegion().appendNewChild();

		MessageDefinition md = null;
		UnrecognizedMessageException ex = null;
		final MessageDefinitionGroup mdg = dad.getDefiningGroup();

		try {
			md = mdg.getMessageDefinitionRunTimeFromContent(input);
		} catch (UnrecognizedMessageException un) {
			ex = un;
		}
		String outputLines[];
		if (md != null) {
			String name = md.getConfigFile().getName();
			outputLines = new String[] { "Message: " + name };
		} else if (ex == null) {
			outputLines = new String[] { "FAILED to identify message" };
		} else {
			outputLines = new String[] { "FAILED to identify message", ex.getMessage() };
			// Only the exception branch records a thread-local error message; a plain null match
			// does not.
			setThreadLocalErrorMessage(ex.getMessage());
		}
		trOut.addNonContentRegionAsReport(outputLines);
	}

	public AssemblerProvider getDataRegionAssemblerProvider(boolean inputFile) {
		return new BasicAssemblerProvider(this, inputFile);
	}

	public String getInputDataSeparator() {
		return _recordSplitter;
	}

	public DadNode getOnlyInputDadNode() {
		// Both single-node getters return null, so this tester never offers a single input or
		// output node.
		return null;
	}

	public DadNode getOnlyOutputDadNode() {
		return null;
	}

	public String getOutputSplitLabel() {
		return "           Message ";
	}

	/**
	 * True only when the input serialization is RAW and the group does not support string content.
	 */
	public boolean testHasSingleBinaryInput() {
		final MomNodeSerializationInstruction szi = MomNodeSerializationInstruction.getInstruction(this, true);
		DadNode dad = _msgTestDef.dgetInputDadNode();

		final MessageDefinitionGroup mdg = dad.getDefiningGroup();

		return (szi.getType() == MomNodeSerializationInstruction.Type.RAW &&
				!MessageContentFactory.supportStringContent(mdg)
		);
	}

	/** End: Member: Execution: Execution: */
	/** End: Member: Execution: */
}

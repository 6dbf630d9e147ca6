/*
 * Replaces a Swift block 4 output node with one re-parsed from the input node's formatted text.
 * During mapping, the input is formatted, wrapped in block 4 delimiters, parsed against the output
 * node's definition, and the new node is put in the old output's place under the same parent.
 * Configuration validation requires the Output property to be a node spec whose definition is
 * named Block4, and marks the reference unusable otherwise.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StringRMC;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.NodeMapperFunction;

import java.util.Map;

public class CopyOriginalMessageField extends NodeMapperFunction {

	/**
	 * Property key read in validateConfiguration; its value must be a NodeSpec for the
	 * configuration to stay usable.
	 */
	private static final String OUTPUT = "Output";



	public CopyOriginalMessageField() {

	}



	/**
	 * Formats the input node, wraps the text as a Swift block 4 and parses it
	 * into a new node of the output's definition, which then replaces the
	 * output node at the same position in its parent.
	 */
	@Override
	public void mapNode(FunctionCall owner, Map properties, ActionRuntime runtime, MomNode input, MomNode output)
			throws MomNodeException, SkipAction, ActionException {

		try {

			// The input may be simple or complex; only its formatted text is carried over, not the
			// node itself.
			String s = input.format();
			//wrap the formatted input as a block 4: {4:<field data>\r\n-}
			ReadableMessageContent rmc = new StringRMC("{4:" + s + "\r\n-}");
			
			DadNode outDad = output.getDadNode();
			// The new node is built from the output's own definition, so the wrapped text must
			// parse as that definition's block 4 layout.
			MomNode newOutMom = MomNode.makeMom(outDad, rmc);

			ComplexNode outParent = output.getParent();
			// The position is taken while the old output is still a child, before removeChild
			// below changes the parent's children, so the new node goes back into the same slot.
			int index = outParent.getChildIndexForName(outDad.getName().toString());
			outParent.removeChild(output, ExceptionMask.MaskEverything);
			outParent.appendChild(newOutMom, index, ExceptionMask.MaskEverything);
		}
		catch (WriteMessageContentException e) {
			// Write, parse and node failures are rethrown unchecked, wrapping the original
			// exception as the cause.
			throw new RuntimeException(e);
		}
		catch (ParseException e) {
			throw new RuntimeException(e);
		}
		catch (MomNodeException e) {
			throw new RuntimeException(e);
		}
		

	}

	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {

		Object out = configuration.getPropertyValue(OUTPUT);


		if (out == null || !(out instanceof NodeSpec)) {
			// Covers both a missing property and a value of another type, so the cast in the else
			// branch cannot fail.
			configuration.setReferenceUnusable("Output Must Be Specified");
		}

		else {
			DadNode outDad = ((NodeSpec) out).dgetDadNode(); 
			// Only the definition's name is checked, compared with strequals against Block4.
			if (!outDad.getName().strequals("Block4"))
				configuration.setReferenceUnusable("Output Must be of Type Block4 of a Swift Message");
		}



	}


}

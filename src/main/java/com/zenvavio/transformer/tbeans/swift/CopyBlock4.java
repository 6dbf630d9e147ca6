/*
 * Copies a message body into an OriginalMessage output and strips a surrounding SWIFT block 4
 * wrapper when one is present. mapNode formats the input node to a string, trims the wrapper, and
 * parses the result against the output's node definition to build a fresh node that replaces the
 * output. validateConfiguration rejects any configuration whose Output is not an OriginalMessage
 * path.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.PathNodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StringRMC;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.NodeMapperFunction;
import com.zenvavio.transformer.util.TruncationUtils;

import java.util.Map;
import java.util.regex.PatternSyntaxException;

public class CopyBlock4 extends NodeMapperFunction {
    private final static String OUTPUT = "Output";
    private final static String ORIGINALMESSAGE = "OriginalMessage";

    @Override
    public void mapNode(FunctionCall owner, Map properties,
                        ActionRuntime runtime, MomNode input, MomNode output)
            throws MomNodeException, SkipAction, ActionException {
        try {
            String s = input.format();

            // Only text that begins with "{4:" is trimmed, losing its three opening characters and
            // its final four: "{4:\r\n:20:REF\r\n-}" becomes "\r\n:20:REF". Such text needs at
            // least seven characters for these substring bounds.
            if (s.startsWith("{4:")) {
                s = s.substring(3, s.length() - 4);//strip the opening {4: and the last four characters of the closing tag
            }

            ReadableMessageContent rmc = new StringRMC(s);
            DadNode outDad = output.getDadNode();
            // The trimmed text is parsed against the output's definition, so the new node's
            // structure comes from outDad and not from the input node.
            MomNode newMom = MomNode.makeMom(outDad, rmc);
            replaceOutput(output, newMom, runtime);

        } catch (PatternSyntaxException e) {
            System.out.println("Error trying to replace surrounding block 4 tags");
            throw new RuntimeException(e);
        } catch (WriteMessageContentException e) {
            System.out.println("This exception should not happen");
            throw new RuntimeException(e);
        } catch (MomNodeException e) {
            System.out.println("This exception should not happen");
            throw new RuntimeException(e);
        }
    }

    @Override
    public void validateConfiguration(ConfigObject owner,
                                      TBeanConfiguration configuration) {
        Object out = configuration.getPropertyValue(OUTPUT);
        if (out == null || !(out instanceof NodeSpec)) {
            configuration.setReferenceUnusable("Output Must Be Specified");
        } else {
            PathNodeSpec pnsOut = ((NodeSpec) out).getPathNodeSpec();
            // The Output path, reduced by TruncationUtils.getMinimalTruncatedString, must equal
            // "OriginalMessage" exactly. A missing or non-NodeSpec Output has already been
            // rejected above.
            if (!TruncationUtils.getMinimalTruncatedString(pnsOut).equals(
                    ORIGINALMESSAGE)) {
                configuration.setReferenceUnusable("Output Must be of Type OriginalMessage");
            }
        }
    }

}

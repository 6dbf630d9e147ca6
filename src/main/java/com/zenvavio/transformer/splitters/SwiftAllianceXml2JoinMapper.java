/*
 * Joins the byte[] values of the input's repeated children into one record stream using
 * SwiftAllianceXml2Splitter.join. Each record is byte 0x1F, a six-digit decimal length counting a
 * 24-byte zero signature plus the content, then the signature and the content, so a 10-byte piece
 * is marked 000034. getValidObject supplies the child node set itself, so doWork can gather every
 * repetition.
 */
package com.zenvavio.transformer.splitters;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;

import java.util.List;

public class SwiftAllianceXml2JoinMapper extends JoiningMapper
{

    @Override
    protected Object getValidObject(NodeSpec mns, ActionRuntime runtime) 
    throws ActionException, StructureException, ParseException, SkipAction
    {
        return getInputChildNodeSet(mns, runtime);
    }

    @Override
    protected Object doWork(Object input, Object destination, ActionRuntime runtime) 
    throws MomNodeException, SkipAction, ActionException 
    {
        IChildNodeSet cns = (IChildNodeSet) input;
        List<byte[]> list = makeList(cns,byte[].class);

        return SwiftAllianceXml2Splitter.join(list);
    }

}

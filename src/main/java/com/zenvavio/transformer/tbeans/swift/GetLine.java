/*
 * Maps a three-part string input to one piece of its first part. The first part is split on the
 * separator given in the second, and a 1-based index read from the configured Index node spec
 * picks the piece. null comes back when any part is null or the absent marker, or when the index
 * falls outside 1 to the number of pieces.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.StringMapperFunction;
import com.zenvavio.util.StringUtils;

import java.util.Map;

public class GetLine extends StringMapperFunction
{

    public static final String INDEX_NAME = "Index";
    /**
     * Set from the Index property and resolved through the runtime on each call, then read as a
     * Number and converted with intValue.
     */
    private NodeSpec _indexSpec;
    
    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        _indexSpec = (NodeSpec)properties.get(INDEX_NAME);
    }
    
    @Override
    public String mapString(FunctionCall owner, Map properties, ActionRuntime ri, Object obj)
            throws ActionException, SkipAction, MomNodeException
    {
        String[] parts = (String[])obj;

        // "** absent node **" is a marker instance, compared by identity
        if (    parts[0] != null && parts[0] != "** absent node **" &&
                parts[1] != null && parts[1] != "** absent node **" &&
                parts[2] != null && parts[2] != "** absent node **")
        {
            String sep = parts[1];
            String[] split = StringUtils.split(parts[0], sep);
            int index = ((Number)ri.getObjectFromNodeSpec(_indexSpec)).intValue();
            if (index <= 0)
            {
                return null;
            }
            // If the split yields three pieces, index 3 returns the last one and index 4 returns
            // null.
            if (index > split.length)
            {
                return null;
            }
            return split[index-1];
        }
        else
        {
            return null;
        }
        
    }
    
}

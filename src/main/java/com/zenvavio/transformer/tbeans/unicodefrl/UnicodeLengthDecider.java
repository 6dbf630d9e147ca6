package com.zenvavio.transformer.tbeans.unicodefrl;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.Condition;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.deciders.Length;

import java.util.Map;

/**
 * Length decider which compares the length of a value, counted in Unicode code points, against a given length.
 * If the value does not exist, the decision is false.
 */
public class UnicodeLengthDecider extends Length
{
    protected NodeSpec _value;
    protected NodeSpec _length;

    @Override
    public boolean decide(Condition owner, Map properties, ActionRuntime runtime) throws ActionException, MomNodeException, SkipAction
    {
        // A missing value returns false before the length spec is read, so a missing or
        // non-numeric length is never an error then.
        String value = runtime.getStringFromNodeSpec(_value);

        if (value == null)
        {
            return false;
        }

        // length of the value in code points
        int valueLength = value.codePointCount(0, value.length());

        String nodeSpecStr = runtime.getStringFromNodeSpec(_length);
        // The length spec must resolve to integer text; null or non-numeric text throws
        // NumberFormatException.
        int length = Integer.parseInt(nodeSpecStr);
        // The compare result's sign (-1, 0, 1) is mapped to a decision by the superclass's
        // configured comparison.
        return convertToBoolean(Integer.compare(valueLength, length));
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        // Fields are read before super.setProperties runs, under the property names "Length" and
        // "Term1".
        _length = (NodeSpec)properties.get("Length");
        _value = (NodeSpec)properties.get("Term1");
        super.setProperties(owner, properties, configuration);
    }
}

/*
 * Counts the significant digits in an Integer or Decimal value and returns a BigInteger.
 * validateConfiguration checks at configuration time that Input is a numeric-typed node, or a
 * literal that parses as a BigDecimal. setProperties records whether trailing zeros count, and
 * mapObject converts BigDecimal, BigInteger or String input before measuring it.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.tbeans.ObjectMapperFunction;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

/**
    Returns the number of digits in a number.
*/
public class TotalDigits extends ObjectMapperFunction
{
    private static final String INPUT_NAME = "Input";
    private static final String INCLUDE_TRAILING = "IncludeTrailingZeros";
    private boolean _includeTrailing;

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        Object inputValue = configuration.getPropertyValue(INPUT_NAME);

        if (inputValue instanceof NodeSpec)
        {
            BusinessObjectType bot = ((NodeSpec)inputValue).getBOT();
            // A node without a value adapter can only be checked through its literal, which is
            // test-parsed. A node with an adapter must accept BigDecimal or BigInteger input.
            BOTValueAdapter adapter = bot == null ? null : bot.getBOTValueAdapter();

            if (adapter == null)
            {
                NodeSpec nodeSpec = ((NodeSpec)inputValue);
                Literal literal = nodeSpec.getLiteral();
                if (literal == null)
                {
                    configuration.setPropertyUnusable(INPUT_NAME, "Must be specified");
                }
                else
                {
                    String literalText = (String)nodeSpec.dgetLiteralObject();
                    try
                    {
                        new BigDecimal(literalText);
                    }
                    catch (NumberFormatException e)
                    {
                        configuration.setPropertyUnusable(INPUT_NAME, "Must represent Integer or Decimal value");
                    }
                }
            }
            else
            if (   (! adapter.isInputConsistent(BigDecimal.class))
                && (! adapter.isInputConsistent(BigInteger.class))
                )
            {
                configuration.setPropertyUnusable(INPUT_NAME, "Must be type Integer or Decimal");
            }
        }
    }


    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        super.setProperties(owner, properties, configuration);
        
        // The cast unboxes, so this property must be present as a Boolean.
        _includeTrailing = (Boolean)properties.get(INCLUDE_TRAILING);
    }

    @Override
    public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input)
            throws MomNodeException, ActionException, SkipAction
    {
        // A null input counts as zero digits.
        if (input == null)
        {
            return BigInteger.ZERO;
        }

        BigDecimal value;

        if (input instanceof BigDecimal)
        {
            value = (BigDecimal) input;
        }
        else
        if (input instanceof BigInteger)
        {
            value = new BigDecimal((BigInteger)input);
        }
        else
        if (input instanceof String)
        {
            // A non-numeric String throws NumberFormatException from the BigDecimal constructor.
            value = new BigDecimal ((String)input);
        }
        else
        {
            throw new DataStateException("Unrecognized value type");
        }

        // Stripping turns 12.300 into 12.3, and 1200 into 1.2E+3 with precision 2 and scale -2.
        if (! _includeTrailing )
        {
            value = value.stripTrailingZeros();
        }
        // precision counts the unscaled digits, and a negative scale adds back the zeros it stands
        // for. So 1200 stripped gives 2 + 2 = 4 and keeps its integer zeros. 0.0500 gives 3 with
        // trailing zeros included, or 1 (as 0.05) without, since leading zeros never count.
        int hasDigits =  value.precision();
        if (value.scale() < 0)
        {
            hasDigits -= value.scale();
        }
        return BigInteger.valueOf(hasDigits);
    }
}

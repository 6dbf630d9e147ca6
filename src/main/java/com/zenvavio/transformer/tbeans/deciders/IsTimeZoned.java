/*
 * Decides whether a date, time or date-time value carries a time zone. At configuration time,
 * validateBOT follows the "Input" spec down to the BOT value adapter of the node it addresses and
 * accepts only DateBOT, TimeBOT or DateTimeBOT. setProperties stores the spec. At runtime, decide
 * resolves it and asks the value through HasTimeZone, giving false for a null value.
 */
package com.zenvavio.transformer.tbeans.deciders;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.Condition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.PathNodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.mom.bots.DateBOT;
import com.zenvavio.transformer.mom.bots.DateTimeBOT;
import com.zenvavio.transformer.mom.bots.HasTimeZone;
import com.zenvavio.transformer.mom.bots.TimeBOT;
import com.zenvavio.transformer.tbeans.Decider;

import java.util.Map;

@SuppressWarnings("unused")
public class IsTimeZoned extends Decider
{
	private static final String INPUT = "Input";
	private NodeSpec _input;

	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
	{
		validateBOT(configuration, INPUT);
	}

	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
	{
		_input = (NodeSpec) properties.get(INPUT);
	}

	public boolean decide(Condition owner, Map properties, ActionRuntime runtime) throws ActionException, MomNodeException, SkipAction
	{
		// The resolved object is cast straight to HasTimeZone. A null value passes the cast and is
		// handled on the next line.
		HasTimeZone input = (HasTimeZone) runtime.getObjectFromNodeSpec(_input);
		return input != null && input.isTimeZoned();
	}

	/**
	 * Walks from the spec to its path node spec, then to the path in the NAS, its addressee node
	 * and that node's BOT adapter. It returns early only for the three date and time adapters. A
	 * null at any link, or any other adapter, falls through to the property message, while a
	 * missing spec marks the reference unusable instead.
	 */
	private void validateBOT(TBeanConfiguration configuration, String name)
	{
		NodeSpec spec = (NodeSpec) configuration.getPropertyValue(name);
		if (spec != null)
		{
			PathNodeSpec pns = spec.getPathNodeSpec();
			if (pns != null)
			{
				Path path = pns.dgetPathInNAS();
				if (path != null)
				{
					DadNode d = path.getAddressee();
					if (d != null)
					{
						BOTValueAdapter adapter = d.dgetBOT().getBOTValueAdapter();

						if (adapter instanceof DateBOT || adapter instanceof TimeBOT || adapter instanceof DateTimeBOT)
						{
							return;
						}
					}
				}
			}
			// Reached when a link in the chain is null or the adapter is of another kind.
			configuration.setPropertyUnusable(name, "Term must be one of Date, Time or DateTime");
		}
		else
		{
			configuration.setReferenceUnusable(name + " Must be specified");
		}
	}

}

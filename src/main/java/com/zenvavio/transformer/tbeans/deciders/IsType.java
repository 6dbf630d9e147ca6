/*
 * Specialises IsDadNode with NarrowingTBeanBehaviour.TYPE_BEHAVIOUR, which drives its checks and
 * property definitions.
 */
package com.zenvavio.transformer.tbeans.deciders;

import com.zenvavio.transformer.tbeans.xmlmappers.NarrowingTBeanBehaviour;

@SuppressWarnings("unused")
public class IsType extends IsDadNode
{
	protected NarrowingTBeanBehaviour getBehaviour()
	{
		return NarrowingTBeanBehaviour.TYPE_BEHAVIOUR;
	}
}

/*
 * Specialises IsDadNode with NarrowingTBeanBehaviour.ELEMENT_BEHAVIOUR, which drives its checks
 * and property definitions.
 */
package com.zenvavio.transformer.tbeans.deciders;

import com.zenvavio.transformer.tbeans.xmlmappers.NarrowingTBeanBehaviour;

@SuppressWarnings("unused")
public class IsElementRef extends IsDadNode
{
	protected NarrowingTBeanBehaviour getBehaviour()
	{
		return NarrowingTBeanBehaviour.ELEMENT_BEHAVIOUR;
	}
}

/*
 * Marker base for leaf regions, which CompositeRegion tells apart from composites by type.
 */
package com.zenvavio.transformer.tbeans.testers.dataregion;

public abstract class AtomicRegion extends DataRegion
{
}

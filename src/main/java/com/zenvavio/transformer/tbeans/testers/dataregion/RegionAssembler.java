/*
 * Contract with two operations, splitData and joinData, each acting on one CompositeRegion.
 */
package com.zenvavio.transformer.tbeans.testers.dataregion;

public interface RegionAssembler<T extends CompositeRegion> {
  void splitData(T target);

  void joinData(T target);
}

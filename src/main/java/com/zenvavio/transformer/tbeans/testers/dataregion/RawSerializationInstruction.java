/*
 * Instruction of Type RAW; MomNodeSerializer refines it by node serializability.
 */
package com.zenvavio.transformer.tbeans.testers.dataregion;

public class RawSerializationInstruction extends MomNodeSerializationInstruction {
  @Override
  public Type getType() {
    return Type.RAW;
  }
}

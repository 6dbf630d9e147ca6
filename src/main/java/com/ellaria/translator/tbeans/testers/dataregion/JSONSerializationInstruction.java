/*
 * Serialization instruction that reports the JSON type and carries a short format code fixed at
 * construction.
 */
package com.ellaria.translator.tbeans.testers.dataregion;

import com.zenvavio.transformer.tbeans.testers.dataregion.MomNodeSerializationInstruction;

public class JSONSerializationInstruction extends MomNodeSerializationInstruction {

	public final short _format;

	public JSONSerializationInstruction(short format) {
		_format = format;
	}

	@Override
	public Type getType() {
		return Type.JSON;
	}
}

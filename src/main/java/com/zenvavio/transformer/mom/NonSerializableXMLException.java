/*
 * Unchecked exception, through ForeseenRuntimeException, raised when a node cannot be written as
 * XML; the int constructor builds its message from the root's schema-equivalent type name.
 */
package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.caller.ForeseenRuntimeException;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;

public class NonSerializableXMLException extends ForeseenRuntimeException {
	NonSerializableXMLException(int transformerSchemaEquivalent) {
		this("Cannot have XML representation when root is " + SchemaEquivalent.stringForType(transformerSchemaEquivalent));
	}

	NonSerializableXMLException(String cause) {
		super(cause);
	}

}

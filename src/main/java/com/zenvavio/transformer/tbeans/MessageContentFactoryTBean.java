/*
 * An abstract factory bean for the default readable and writable message content of a
 * configuration object. Readable content is built either from bytes, where a
 * CharacterCodingException can be thrown, or from a string. supportsStringContent is left for
 * subclasses to answer.
 */
package com.zenvavio.transformer.tbeans;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.WritableMessageContent;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

public abstract class MessageContentFactoryTBean extends TBean {

	public abstract WritableMessageContent makeDefaultWMC(ConfigObject configObject, Map props);

	public abstract ReadableMessageContent makeDefaultRMC(byte[] content, ConfigObject configObject, Map props)
			throws CharacterCodingException;

	public abstract ReadableMessageContent makeDefaultRMC(String content, ConfigObject configObject, Map props);

	public abstract boolean supportsStringContent();
}

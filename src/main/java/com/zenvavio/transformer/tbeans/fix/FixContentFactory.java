/*
 * Creates FIX message content readers and writers. Byte content is read and written with the
 * US-ASCII charset, and string content is wrapped directly. Whether string content is supported
 * depends on the HasBinaryRegion property, which setProperties reads from the configuration.
 */
package com.zenvavio.transformer.tbeans.fix;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ByteRMC_1;
import com.zenvavio.transformer.mom.ByteWMC_1;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.StringRMC;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.tbeans.MessageContentFactoryTBean;

import java.util.Map;

public class FixContentFactory extends MessageContentFactoryTBean {

	private static final String ASCII_CHARSET_NAME = "US-ASCII";
	private static final String HAS_BINARY_REGION_PROPERTY = "HasBinaryRegion";

	private boolean _hasBinaryRegion;

	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		// The value comes from the configuration, not from the properties map. If it is absent,
		// the flag keeps its previous value, which is false by default.
		Boolean b = (Boolean) configuration.getPropertyValue(HAS_BINARY_REGION_PROPERTY);
		if (b != null) {
			_hasBinaryRegion = b.booleanValue();
		}
	}

	@Override
	public WritableMessageContent makeDefaultWMC(ConfigObject owner, Map properties) {
		return new ByteWMC_1(ASCII_CHARSET_NAME);
	}

	@Override
	public ReadableMessageContent makeDefaultRMC(byte[] content, ConfigObject owner, Map properties) {
		return new ByteRMC_1(content, ASCII_CHARSET_NAME);
	}

	@Override
	public ReadableMessageContent makeDefaultRMC(String content, ConfigObject owner, Map properties) {
		return new StringRMC(content);
	}

	@Override
	public boolean supportsStringContent() {
		// When the content has a binary region, it is reported as not supporting string content.
		return !_hasBinaryRegion;
	}
}

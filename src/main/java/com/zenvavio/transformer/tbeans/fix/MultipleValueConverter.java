/*
 * Validates a value made of space-separated codes, each of which must be a key in the embedded
 * lookup table. The first missing code raises the lookup failure.
 */
package com.zenvavio.transformer.tbeans.fix;

import com.zenvavio.transformer.lookup.ILookupKeys;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.converters.EmbeddedTableCodeConverter;
import com.zenvavio.util.StringUtils;

public class MultipleValueConverter extends EmbeddedTableCodeConverter {

	@Override
	public void validate(SimpleNode node) throws ConverterConstraintException {
		String val = node.getStringValue();

		// Multiple Value must consist of space-separated valid entries from a list.

		String[] values = StringUtils.split(val, ' ');
		ILookupKeys<Object> ltk = getValidLookup();
		// For "A B", both A and B are looked up, and one unknown code fails the whole value.
		for (String value : values) {
			if (!ltk.containsKey(value)) {
				throw failedLookup(value);
			}
		}
	}
}

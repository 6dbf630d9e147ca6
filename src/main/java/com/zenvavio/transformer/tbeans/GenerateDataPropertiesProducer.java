/*
 * Supplies the data-generation settings to apply to a given message node.
 */
package com.zenvavio.transformer.tbeans;

import com.zenvavio.transformer.mom.MomNode;

public interface GenerateDataPropertiesProducer {
    GenerateDataProperties produceProperties(MomNode mom);
}

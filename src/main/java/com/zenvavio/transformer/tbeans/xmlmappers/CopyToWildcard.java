package com.zenvavio.transformer.tbeans.xmlmappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;

/**
 * <p>
 * Title: Trace
 * </p>
 * <p>
 * Description: Copy from something in source to a WILDCARD componnt of
 * destination.
 * </p>
 */
public class CopyToWildcard extends CopyWildcard {
	public CopyToWildcard() {
	}

	/**
	 * The destination must be the wildcard side, and the source must be compatible with it.
	 */
	public void validateConfiguration(ConfigObject configObject, TBeanConfiguration tBeanConfig) {
		DadNode sourceDad = getValidDadNode(INPUT, tBeanConfig);
		DadNode destinationDad = getValidDadNode(OUTPUT, tBeanConfig);
		if (sourceDad != null && destinationDad != null)
			checkWildCompatibility(destinationDad, OUTPUT, sourceDad, INPUT, tBeanConfig);
	}
}

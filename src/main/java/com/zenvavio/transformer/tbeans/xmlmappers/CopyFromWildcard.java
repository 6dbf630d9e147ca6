package com.zenvavio.transformer.tbeans.xmlmappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;

/**
 * <p>
 * Title: Trace
 * </p>
 * <p>
 * Description: Copy of WILDCARD componnt from source to something in
 * destination.
 * </p>
 */
public class CopyFromWildcard extends CopyWildcard {
	public CopyFromWildcard() {
	}

	/**
	 * The source must be the wildcard side, and the destination must be compatible with it.
	 */
	public void validateConfiguration(ConfigObject configObject, TBeanConfiguration tBeanConfig) {
		DadNode sourceDad = getValidDadNode(INPUT, tBeanConfig);
		DadNode destinationDad = getValidDadNode(OUTPUT, tBeanConfig);
		if (sourceDad != null && destinationDad != null)
			checkWildCompatibility(sourceDad, INPUT, destinationDad, OUTPUT, tBeanConfig);
	}
}

package com.zenvavio.transformer.configfiles;

/**
 * Holds the {@link ConfigFile} which overrides a file.
 */
public class OverriddenFile {

	private ConfigFile _override;
	
	public ConfigFile getOverride() {
		return _override;
	}
	
	/**
	 * @param override
	 */
	public OverriddenFile(ConfigFile override) {
		super();
		// May hold null; nothing checks it.
		this._override = override;
	}

}

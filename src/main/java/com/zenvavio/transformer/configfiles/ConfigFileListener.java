/*
 * Event listener for changes to a file, its references or its referees; also a ConfigFileWriter.
 */
package com.zenvavio.transformer.configfiles;

import java.util.EventListener;

public interface ConfigFileListener extends EventListener, ConfigFileWriter
{
	void fileChanged(FileChangedEvent fileEvent);
	void referenceChanged(ReferenceChangedEvent referenceEvent);
	void refereeChanged(RefereeChangedEvent refereeEvent);
}

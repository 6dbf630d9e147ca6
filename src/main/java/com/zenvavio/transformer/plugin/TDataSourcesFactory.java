/*
 * Builds DataSources from the ini-style definition file that a Project names in its data-sources
 * property, parsed by IniFileSerializer. A null project, a property in error or an unreadable file
 * yield InvalidDataSources with a message. A null path or a parse failure yields null instead, so
 * callers must handle both results.
 */
package com.zenvavio.transformer.plugin;

import com.zenvavio.database.DataSources;
import com.zenvavio.database.IniFileException;
import com.zenvavio.database.IniFileSerializer;
import com.zenvavio.database.UnknownPropertyException;
import com.zenvavio.transformer.configfiles.DiskFileLocator;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.dad.Property;

import java.io.File;
import java.io.IOException;

public class TDataSourcesFactory implements DataSourcesFactory {

	@Override
	public DataSources getDataSources(Project project) {
		if (project == null)
			return new InvalidDataSources("Project is null, so no Data Sources can be found.");

		Property p = project.getDataSourcesProperty();
		if (p.isInError()) {
			String warning = "Data Sources Definition File '" + p.getValue() + "' is in error: " + p.getErrorReport();
			return new InvalidDataSources(warning);
		}

		// The property value is cast to DiskFileLocator, so once it is not in error it must hold
		// one.
		DiskFileLocator dsValue = (DiskFileLocator) p.getValue();

		String iniFileName = dsValue.getAbsolutePath();
		if (iniFileName == null)
			return null;
		File iniFile = new File(iniFileName);
		if (!iniFile.canRead()) {
			String warning = "Data Sources Definition File '" + iniFile.getAbsolutePath() + "' does not exist or is not readable";
			// The warning is printed only when the property belongs to this project's own
			// properties and is not virtual, but the InvalidDataSources is returned either way.
			if (project.getProperties().equals(p.getRootObject()) && !p.isVirtual())
				TransformerEnv.printWarning(warning); // only print this warning
														// if
														// the datasource is
														// local to this
														// project
			return new InvalidDataSources(warning);
		}

		try {
			return IniFileSerializer.makeFromIniFile(iniFileName);
		} catch (IOException | UnknownPropertyException | IniFileException e) {
			TransformerEnv.printError("Error Loading DataSources file: " + e.getMessage());
			return null;
		}
	}

}

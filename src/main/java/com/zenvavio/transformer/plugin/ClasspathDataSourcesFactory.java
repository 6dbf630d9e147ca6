/*
 * Builds the DataSources for a project from one DataSources.ini resource, found through the loader
 * of this class, and ignores the project argument. The resource bytes are read in full and parsed
 * as an INI file. The parsed file is then split into a data-source map and a driver map, which are
 * combined into a TDataSources.
 */
package com.zenvavio.transformer.plugin;

import com.zenvavio.database.DataSources;
import com.zenvavio.database.DataSourcesMap;
import com.zenvavio.database.DriversMap;
import com.zenvavio.database.IniFileException;
import com.zenvavio.database.IniFileSerializer;
import com.zenvavio.database.TDataSources;
import com.zenvavio.database.TIniFile;
import com.zenvavio.database.UnknownPropertyException;
import com.zenvavio.transformer.configfiles.ConfigFileIOException;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;

public class ClasspathDataSourcesFactory implements DataSourcesFactory
{

  @Override
  public DataSources getDataSources(Project project)
  {
    try (InputStream is = getClass().getClassLoader().getResourceAsStream("DataSources.ini");){
      if (is == null) throw new ConfigFileIOException("Problem getting InputStream for DataSources.ini");
      byte[] bytes = FileUtils.readBytes(is);
      TIniFile file = new TIniFile();
      // No charset is given here, so the bytes are decoded with the platform default charset.
      file.readFromString(new String(bytes));
      DataSourcesMap dataSources = IniFileSerializer.getDataSources(file);
      DriversMap drivers = IniFileSerializer.getDrivers(file);
      return new TDataSources(dataSources, drivers);
    } catch (IOException | IniFileException | UnknownPropertyException e)
    {
      TransformerEnv.printError("Error Loading DataSources file: "+e.getMessage());
      return null;
    }
  }
}

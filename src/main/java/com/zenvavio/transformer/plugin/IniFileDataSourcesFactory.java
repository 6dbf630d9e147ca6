package com.zenvavio.transformer.plugin;

import com.zenvavio.database.DataSources;
import com.zenvavio.database.IniFileException;
import com.zenvavio.database.IniFileSerializer;
import com.zenvavio.database.UnknownPropertyException;

import java.io.IOException;

/**
 * Implementation of the {@link ProjectIndependentDataSourcesFactory} interface. This concrete class provides a
 * DataSources configured by a single INI file to all projects
 */
public class IniFileDataSourcesFactory extends FixedDataSourcesFactory
{
    public IniFileDataSourcesFactory(String iniFileName)
    {
        // The INI file is read once, at construction; any failure is thrown as a RuntimeException.
        super(makeDataSources(iniFileName));
    }

    /**
     * Creates DataSources from the given INI file.
     * 
     * @param iniFileName
     *            the name of the INI file.
     * @return the configured DataSources.
     * @throws RuntimeException
     *             wrapping any problem reading or interpreting the file.
     */
    public static DataSources makeDataSources(String iniFileName)
    {
        final DataSources dataSources;
        try
        {
            // The three checked exceptions are all wrapped unchanged as the cause of a
            // RuntimeException.
            dataSources = IniFileSerializer.makeFromIniFile(iniFileName);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        catch (IniFileException e)
        {
            throw new RuntimeException(e);
        }
        catch (UnknownPropertyException e)
        {
            throw new RuntimeException(e);
        }
        return dataSources;
    }

}

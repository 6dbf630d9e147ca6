/*
 * Names an external data config file by its canonical path, registered under the project
 * directory's external-data-files group when the object is constructed. Any I/O failure while
 * canonicalising the path is rethrown unchecked.
 */
package com.zenvavio.transformer.configfiles;

import java.io.File;
import java.io.IOException;

public class ExternalDataConfigFile extends ConfigFile
{
    protected String _name = null;

    ExternalDataConfigFile( ExternalDataFile xPhys )
    {
        super( xPhys );
        try
        {
            String temp = new File(xPhys.getFileName()).getCanonicalPath();
            Project p = xPhys.getProject();

            _name = p.getProjectDirectory().fullKey(GroupName.EXTERNAL_DATA_FILES.toString(), temp);
        }
        catch( IOException ioException )
        {
            throw new RuntimeException( ioException );
        }
    }

    @Override
    public String getName()
    {
        return( _name );
    }
}

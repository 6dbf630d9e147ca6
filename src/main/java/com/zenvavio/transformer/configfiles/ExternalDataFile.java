package com.zenvavio.transformer.configfiles;

/**
 *Represents a filename containing data for parameter sections. There may be more than one of these per project.
 */
public class ExternalDataFile extends PhysicalFile
{
    ExternalDataFile( FileStatus fileStatus ) throws ConfigFileIOException
    {
        // External data files are never library files.
        _isLibrary = false;
        setFileStatus( fileStatus );
        setName( fileStatus.getName() );
    }
}

package com.zenvavio.transformer.configfiles;

import com.zenvavio.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * Status of a file or directory, as seen by the client.
 * <p/>
 * Much of the local file system information duplicates that in
 * {@link java.io.File} and this class is not intended to be a complete
 * replacement for that class.
 */
public class FileStatus implements Serializable {
    /**
     * Stored with separators normalised by FileUtils.setFileSeparator, so getName may differ from
     * the string passed in.
     */
    private String _name;
    private long _mTime;
    private FileType _type;
    private boolean _readOnly;
    /**
     * Set only through setNewUnsaved; makeNewUnsavedFileStatus is the only place shown that sets
     * it to true.
     */
    private boolean _newUnsaved = false;

    public FileStatus(String xName, FileType xType,
                      boolean xReadOnly, long xMTime) {
        _name = FileUtils.setFileSeparator(xName);
        _type = xType;
        _readOnly = xReadOnly;
        _mTime = xMTime;
    }

    /**
     * Create a new FileStatus for a new file that has not been saved to disk.
     * <p/>
     * The FileStatus will have mTime 0 and be not read-only.
     *
     * @param name filename
     * @param type FileType
     * @return new, unsaved FileStatus
     */
    public static FileStatus makeNewUnsavedFileStatus(String name, FileType type) {
        FileStatus f = new FileStatus(name, type, false, 0);
        f.setNewUnsaved(true);
        return f;
    }

    public String getName() {
        return _name;
    }

    public long getMTime() {
        return _mTime;
    }

    public FileType getType() {
        return _type;
    }

    /**
     * Is the file read-only?
     * <p/>
     * All SCM repository files and directories are always considered
     * read-only; other files are read-only if they were created as such.
     */
    public boolean isReadOnly() {
        // The SCM repository types count as read-only whatever the flag says, so getting false
        // needs both a non-SCM type and a false flag.
        return _type == FileType.SCM_REPOSITORY_FILE
                || _type == FileType.SCM_REPOSITORY_DIRECTORY
                || _readOnly;
    }

    /**
     * Is the object a directory?
     * <p/>
     * @return true if the object is a directory, false if it is a file or an archive.
     * @throws IllegalStateException if the file type is unknown, i.e. not
     *                               properly supported by the FileType enum.
     */
    public boolean isDirectory() {
        // A null type throws NullPointerException here, because switching on a null enum does.
        switch (_type) {
            case ARCHIVE:
            case FILE:
            case SCM_REPOSITORY_FILE:
                return false;
            case DIRECTORY:
            case SCM_REPOSITORY_DIRECTORY:
                return true;
            default:
                // Only reachable if a constant is added to FileType without a case here.
                throw new IllegalStateException("Unknown FileType, " + _type);
        }
    }

    public boolean isArchive() {
        return _type == FileType.ARCHIVE;
    }

    /**
     * Has the file not yet been saved?
     */
    public boolean isNewUnsaved() {
        return _newUnsaved;
    }

    protected void setNewUnsaved(boolean v) {
        _newUnsaved = v;
    }
    
    /**
     * Compares canonical paths, so "a/../b" and "b" match; relative names resolve against the
     * working directory.
     */
    public boolean nameIsSame(final String name) {
        try {
            String s1 = new File(name).getCanonicalPath();
            String s2 = new File(_name).getCanonicalPath();
            return s1.equals(s2);
        }
        catch ( IOException e ) {
            // An I/O failure while resolving either path turns into an unchecked exception, not
            // false.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FileStatus {");
        sb.append("name='").append(_name).append("'");
        sb.append(", mTime=").append(_mTime);
        sb.append(", type=").append(_type);
        sb.append(", readOnly=").append(_readOnly);
        sb.append(", new/unsaved=").append(_newUnsaved);
        sb.append("}");
        return sb.toString();
    }

}

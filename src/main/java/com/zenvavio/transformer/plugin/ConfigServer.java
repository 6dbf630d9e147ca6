package com.zenvavio.transformer.plugin;

import com.zenvavio.transformer.configfiles.ArchiveFile;
import com.zenvavio.transformer.configfiles.ConfigFileIOException;
import com.zenvavio.transformer.configfiles.FileStatus;

import java.io.FilenameFilter;
import java.nio.charset.Charset;

/**
 * Paths are given as strings; the read methods may cache, while the archive read methods do not.
 */
public interface ConfigServer {

	/**
	 * Read a text config file. All versions of this may cache values.
	 * @param path
	 * @return the config file
	 */
	public String readFile(String path) throws ConfigFileIOException;
	
	/**
	 * Read a text config file. All versions of this may cache values.
	 * @param path
	 * @param cs may be null if charset is not required
	 * @return the config file
	 */
	public String readFile(String path, Charset cs) throws ConfigFileIOException;

	/**
	 * Read binary config file.
	 * 
	 * @param path
	 * @return the binary config file
	 * @throws ConfigFileIOException
	 */
	public byte[] readBinaryFile(String path) throws ConfigFileIOException;

	/**
	 * Returns the status of the file after the write.
	 */
	public FileStatus writeFile(String path, String contents) throws ConfigFileIOException;

	public FileStatus writeFile(String path, byte[] contents) throws ConfigFileIOException;

	public void makeDirectory(String path) throws ConfigFileIOException;

	/**
	 * Not cached
	 * @param archivePath
	 * @param filePath
	 */
	public byte[] readFileFromArchive(String archivePath, String filePath) throws ConfigFileIOException;

	/**
	 * Not cached
	 * @param archiveFile
	 */
	public String[] getArchiveContents(String archiveFile) throws ConfigFileIOException;

	public FileStatus getFileStatus(String path);

	/**
	 * The status may or may not be returned in the same order.
	 * If the status has a directory, then this will return a single FileStatus for
	 *  the directory.
	 * Does not return directories within the path in the returned status results.
	 * @param path
	 * @param filter
	 */
	public FileStatus[] getDirContents(String path, FilenameFilter filter) throws ConfigFileIOException;

	/**
	 * For single files; directories go through deleteDirectory, which removes their contents too.
	 */
	public void deleteFile(String path) throws ConfigFileIOException;
	
	/**
	 * delete recursive
	 * @param path
	 * @throws ConfigFileIOException
	 */
	public void deleteDirectory(String path) throws ConfigFileIOException;

	public FileStatus renameFile(String oldPath, String newPath) throws ConfigFileIOException;
	
	public FileStatus renameDirectory(String oldPath, String newPath) throws ConfigFileIOException;

	public FileStatus copyFile(String oldPath, String newPath) throws ConfigFileIOException;

	public FileStatus copyDirectory(String oldPath, String newPath) throws ConfigFileIOException;

	public FileStatus copyFileFromArchive(String archivePath, String oldPath, String newPath) throws ConfigFileIOException;

	public FileStatus copyDirectoryFromArchive(String archivePath, String oldPath, String newPath) throws ConfigFileIOException;

	/**
	 * Check to see if the hash of the archive has changed since the ArchiveFile
	 * was last read.
	 * @param a
	 * @return true if the archive is different and (a) needs refresh
	 */
	public boolean archiveRequiresRefresh(ArchiveFile a);

	/**
	 * Release any cached Resources.
	 */
	public void releaseCachedResources();

	/**
	 * Release a specific archive
	 */
	public void releaseArchive(String archivePath);
}

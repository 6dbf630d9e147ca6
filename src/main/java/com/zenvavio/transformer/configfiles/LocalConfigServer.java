package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.plugin.ConfigServer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LocalConfigServer services requests for information about the operating system's files and directories.
 */

public class LocalConfigServer implements ConfigServer {
	private static final Logger LOGGER = LoggerFactory.getLogger(LocalConfigServer.class);
	/**
	 * Delay before the first sweep and between sweeps. A local jar left idle is closed within one
	 * to two sweep periods, about 8 to 16 seconds.
	 */
	public static final long INACTIVE_JAR_SWEEP_TIME = 8000;	// time in milliseconds

	private static final int MAX_DELETE_RETRIES = 30;
	private static final long DELETE_SLEEP_TIME = 100L;// time in milliseconds
	/**
	 * Maps an archive name to its open jar. A null value marks a jar that was closed, so a later
	 * openJar reopens it. Guarded by the synchronized methods.
	 */
	private final Map<String,JarDetails> archiveMap = new HashMap<String, JarDetails>();
	/**
	 * A single daemon thread shared by all instances runs the inactive-jar sweeps.
	 */
	private static final ScheduledExecutorService JAR_CLOSING_SCHEDULER = Executors.newScheduledThreadPool(1, new DaemonThreadFactory());

	/**
	 * Non-null only while a sweep is scheduled. It is set on the first local open and cleared when
	 * a sweep finds no recently used jar.
	 */
	private ScheduledFuture<?> jarCloser = null;

	/**
	 * Reads the file line by line using the given charset; every line is terminated
	 * with the system line separator.
	 * @see com.zenvavio.transformer.plugin.ConfigServer#readFile(java.lang.String, java.nio.charset.Charset)
	 */
	@Override
	public String readFile(String fileName, Charset charset) throws ConfigFileIOException {
		// Line endings in the result are always the platform separator, whatever the file used. A
		// last line without a terminator gains one.
		StringBuilder sb = new StringBuilder();
		String line;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), charset))) {
			while ((line = in.readLine()) != null) {
				sb.append(line).append(System.lineSeparator());
			}
		} catch (IOException e) {
			throw new ConfigFileIOException("no such file - " + fileName, e);
		}
		sb.trimToSize();
		return sb.toString();
	}

	/**
	 * Reads the file in chunks. A file that fits into a single chunk is turned into a String
	 * directly; larger files are collected in a string builder first.
	 * @see com.zenvavio.transformer.plugin.ConfigServer#readFile(java.lang.String)
	 */
	@Override
	public String readFile(String fileName) throws ConfigFileIOException {
		// hoped buffer size to avoid having to use the string buffer makes sense
		int bufferSize = 10000;
		try (FileReader reader = new FileReader(fileName)) {
			StringBuilder sb = null;
			char[] characters = new char[bufferSize];
			int totalCount = 0;
			int count;
			// A full buffer means more may follow. The loop ends on the first short read or -1, so
			// a short read is taken as the end of the file.
			while ((count = fillBuffer(reader, characters)) == bufferSize) {
				if (sb == null) {
					sb = new StringBuilder(2 * bufferSize);
				}
				totalCount += count;
				sb.append(characters, 0, count);
			}
			if (sb == null) {
				// An empty file gives -1 on the first read.
				if (count == -1) {
					return "";
				}
				// The whole file fit in one partial chunk, for example 3000 chars, so no builder
				// is needed.
				return new String(characters, 0, count);
			}
			// The last chunk is partial, for example 25000 chars arrive as 10000 + 10000 + 5000.
			// If the file length is an exact multiple of the buffer, this read is -1 instead.
			if (count != -1) {
				totalCount += count;
				sb.append(characters, 0, count);
			}

			characters = new char[totalCount];
			sb.getChars(0, totalCount, characters, 0);
			return new String(characters);
		} catch (FileNotFoundException e) {
			throw new ConfigFileIOException("no such file - " + fileName, e);
		} catch (IOException e) {
			throw new ConfigFileIOException("error reading " + fileName, e);
		}
	}

	private static int fillBuffer(FileReader reader, char[] buf) throws IOException {
		int total = 0;
		while (total < buf.length) {
			int n = reader.read(buf, total, buf.length - total);
			if (n == -1) {
				break;
			}
			total += n;
		}
		return total == 0 ? -1 : total;
	}

	@Override
	public byte[] readBinaryFile(String fileName) throws ConfigFileIOException {
		File f = new File(fileName);
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			// long versus int
			int fileSize = (int) f.length();
			byte[] data = new byte[fileSize];
			in.readFully(data);
			return data;
		} catch (FileNotFoundException e) {
			throw new ConfigFileIOException("no such file - " + fileName, e);
		} catch (IOException e) {
			throw new ConfigFileIOException("error reading " + fileName, e);
		}
	}

	/**
	 * @see com.zenvavio.transformer.plugin.ConfigServer#writeFile(java.lang.String, java.lang.String)
	 */
	@Override
	public FileStatus writeFile(String fileName, String contents) throws ConfigFileIOException {
		File f = new File(fileName);
		File dir = f.getParentFile();
		// mkdirs returns false when a concurrent creator wins the race, so that case also throws
		// here.
		if (dir != null && !dir.exists()) {
			boolean createdDir = dir.mkdirs();
			if (!createdDir) {
				throw new ConfigFileIOException("Unable to create file "+fileName);
			}
		}
		try (FileWriter writer = new FileWriter(fileName)) {
			writer.write(contents);
		} catch (IOException e) {
			throw new ConfigFileIOException(e);
		}
		// The returned status comes from a fresh read of the disk. It may be null if the file is
		// not readable afterwards.
		return getFileStatus(fileName);
	}

	/**
	 * @see com.zenvavio.transformer.plugin.ConfigServer#writeFile(java.lang.String, byte[])
	 */
	@Override
	public FileStatus writeFile(String fileName, byte[] contents) throws ConfigFileIOException {
		File f = new File(fileName);
		File dir = f.getParentFile();
		if (dir != null && !dir.exists()) {
			boolean createdDir = dir.mkdirs();
			if (!createdDir) {
				throw new ConfigFileIOException("Unable to create file "+fileName);
			}
		}
		try (FileOutputStream fos = new FileOutputStream(fileName)) {
			fos.write(contents);
		} catch (IOException e) {
			throw new ConfigFileIOException(e);
		}
		return getFileStatus(fileName);
	}

	/**
	 *
	 * @param dirPath - the path of the directory to be created
	 * @throws ConfigFileIOException
	 * @see com.zenvavio.transformer.plugin.ConfigServer#makeDirectory(java.lang.String)
	 */
	@Override
	public void makeDirectory(String dirPath) throws ConfigFileIOException {
		// creates all directories in the path
		File f = new File(dirPath);
		if (!f.mkdirs()) {
			throw new ConfigFileIOException("Could not create directory " + dirPath);
		}
	}

	/**
	 * @see com.zenvavio.transformer.plugin.ConfigServer#readFileFromArchive(java.lang.String, java.lang.String)
	 */
	@Override
	public synchronized byte[] readFileFromArchive(String archiveName, String fileName) throws ConfigFileIOException {
		JarFile archive = openJar(archiveName);
		JarEntry je = archive.getJarEntry(fileName);
		if (je == null) {
			throw new ConfigFileIOException(fileName + " not found in archive");
		}
		try (InputStream is = archive.getInputStream(je)) {
			// getSize is -1 when the archive header does not record the size. The array and loop
			// both depend on it.
			int fileSize = (int)je.getSize();
			byte[] b = new byte[fileSize];
			int pos = 0;
			// read until done or end-of-file reached.
			// loop, appending to the buffer until the expected number of bytes have been read or until read() returns -1
			while (fileSize - pos > 0) {
				int chunk = is.read(b, pos, fileSize - pos);
				if (chunk == -1) {
					// The entry ended before its declared size, so null is returned rather than a
					// partial buffer.
					return null;
				}
				pos += chunk;
			}
			return b;

        } catch(IOException e) {
            throw new ConfigFileIOException(e.getMessage());
        }
	}

	/**
	 *
	 * @param fileName - a file or a directory
	 * @see com.zenvavio.transformer.plugin.ConfigServer#getFileStatus(java.lang.String)
	 */
	@Override
	public FileStatus getFileStatus(String fileName) {
		// An http: name is treated as a remote jar. Its status is always read-only with mtime 0.
		if (isURL(fileName)) {
			JarFile jar = loadFromURL(fileName);
			if (jar == null) {
				return null;
			}
			return new FileStatus(fileName, FileType.ARCHIVE, true, 0);
		}
		File f = new File(fileName);
		if (!f.canRead()) {
			return null;
		}
		boolean canWrite = false;
		try {
			canWrite = f.canWrite();
		} catch (SecurityException se) {
			canWrite = false; // appears there's no way to discover this
		}
		FileType type = null;
		if (f.isDirectory()) {
			type = FileType.DIRECTORY;
		} else {
			// Archives are always reported read-only, even when the file itself is writable.
			if (fileName.endsWith(".jar") || fileName.endsWith(".zip")) {
				type = FileType.ARCHIVE;
				canWrite = false;
			} else {
				type = FileType.FILE;
			}
		}
		// The third argument is the read-only flag, hence the negation.
		return new FileStatus(fileName, type, !canWrite, f.lastModified());
	}

	/**
	 *
	 * @param dirName  - the name of a directory
	 * @param filter - the filter to filter out files
	 * @return A FileStatus array corresponding to the contents of this directory
	 * @throws ConfigFileIOException
	 * @see com.zenvavio.transformer.plugin.ConfigServer#getDirContents(java.lang.String, java.io.FilenameFilter)
	 */
	@Override
	public FileStatus[] getDirContents(String dirName, FilenameFilter filter) throws ConfigFileIOException {
		File dir = new File(dirName);
		String[] contentNames;
		if (filter == null) {
			contentNames = dir.list();
		} else {
			contentNames = dir.list(filter);
		}
		// list() returns null when dirName is not a directory or cannot be read.
		if (contentNames == null) {
			return new FileStatus[0];
		}
		FileStatus[] contentStats = new FileStatus[contentNames.length]; // assume every item has FileStatus for speed
		int j = 0;
		int l = dirName.length() + 1;
		for (int i=0; i<contentNames.length; i++) {
			StringBuilder sb = new StringBuilder(l + contentNames[i].length());
			sb.append(dirName).append(File.separator).append(contentNames[i]);
			FileStatus f = getFileStatus(sb.toString());
			if (f == null) {
				TransformerEnv.printWarning("'"+dirName+File.separator+contentNames[i]+"' is not accessible");
			}
			// Entries that cannot be read stay in the array as null, so callers must skip null
			// elements.
			contentStats[j++] = f;
		}
		return contentStats;
	}

	/**
	 * Returns the files contained in the specified jar/zip file, excluding directories and the manifest.
	 * The files are returned in the order specified in the archive file's header.
	 * @throws ConfigFileIOException
	 * @see com.zenvavio.transformer.plugin.ConfigServer#getArchiveContents(java.lang.String)
	 */
	 @Override
	 public synchronized String[] getArchiveContents(String archiveName) throws ConfigFileIOException {
		 JarFile archive = openJar(archiveName);
		 Enumeration<JarEntry> e = archive.entries();
		 List<String> list = new ArrayList<String>();
		 while (e.hasMoreElements()) {
			 JarEntry je = e.nextElement();
			 if (je.isDirectory()) {
				 continue;
			 }
			 // Only the manifest is excluded. Other META-INF entries are returned.
			 if (je.getName().startsWith("META-INF/MANIFEST.MF")) {
				 continue;
			 }
			 list.add(je.getName());
        }
		 String[] ret = new String[list.size()];
		 list.toArray(ret);
		 return ret;
	}

	 /**
	 * Deletes the specified file.  If the file specified does not exist, or if the file specified is
	 * NOT a file, appropriate errors will be thrown
	 * @throws ConfigFileIOException
	 * @see com.zenvavio.transformer.plugin.ConfigServer#deleteFile(java.lang.String)
	 */
	@Override
	public void deleteFile(String fileName) throws ConfigFileIOException {
		File target = new File(fileName);
		if (target.exists() == false)
			 throw new ConfigFileIOException("The file \"" + fileName + "\" marked for deletion does not exist");
		if (target.isFile() == false)
			throw new ConfigFileIOException("Trying to delete \"" + fileName + "\" , which is not a file, using deleteFile method");
		if (target.delete() == false)
			throw new ConfigFileIOException("Attempt to delete file \"" + fileName + "\" failed");
	}

	 /**
	 * Deletes the specified directory together with all of its files and sub directories.  If the directory
	 * specified does not exist, or if the directory specified is NOT a directory, appropriate errors will be thrown.
	 * @throws ConfigFileIOException
	 */
	@Override
	public void deleteDirectory(String dirName) throws ConfigFileIOException {
		File target = new File(dirName);
		if (target.exists() == false)
			throw new ConfigFileIOException("The directory '" + dirName + "' marked for deletion does not exist");
		if (target.isDirectory() == false)
			throw new ConfigFileIOException("Trying to delete \"" + dirName + "\" , which is not a directory, using deleteDirectory method");
		deleteSubDirAndFiles(target);
	}

	@Override
	public FileStatus renameFile(String oldName, String newName) throws ConfigFileIOException {
		File f = new File(oldName);
		if (f.exists() == false) {
			throw new ConfigFileIOException("The file \"" + oldName + "\" marked for renaming does not exist");
		}
		if (f.isFile() == false) {
			throw new ConfigFileIOException("Trying to rename \"" + oldName + "\" , which is not a file, using renameFile method");
		}
		File newFile = new File(newName);
		// getParentFile is null for a bare name, which needs no directory to be created.
		if(newFile.getParentFile() != null && !newFile.getParentFile().exists()) {
			newFile.getParentFile().mkdirs();
		}
		// A failed rename is reported as an exception.
		if (f.renameTo(newFile) == false) {
			throw new ConfigFileIOException("Renaming " + oldName + " to " + newName + " failed.");
		}
		return FileStatus.makeNewUnsavedFileStatus(newName, FileType.FILE);
	}

	@Override
	public FileStatus renameDirectory(String oldName, String newName) throws ConfigFileIOException {
		File f = new File(oldName);
		if (f.exists() == false) {
			throw new ConfigFileIOException("The directory \"" + oldName + "\" marked for renaming does not exist");
		}
		if (f.isDirectory() == false) {
			throw new ConfigFileIOException("Trying to rename \"" + oldName + "\" , which is not a directory, using renameDirectory method");
		}
		File newF = new File(newName);
		if(!newF.getParentFile().exists()) {
			newF.getParentFile().mkdirs();
		}
		if (f.renameTo(newF) == false) {
			throw new ConfigFileIOException("Renaming " + oldName + " to " + newName + " failed.");
		}
		return FileStatus.makeNewUnsavedFileStatus(newName, FileType.DIRECTORY);
	}

	@Override
	public FileStatus copyFile(String fromName, String toName) throws ConfigFileIOException {

		File copy = new File(toName);
		File parentDir = copy.getParentFile();
		// parentDir is null for a bare name without a directory, which needs none created.
		if (parentDir != null && !parentDir.exists()) {
			boolean createdDir = parentDir.mkdirs();
			if (!createdDir) {
				throw new ConfigFileIOException("Unable to create directory for file "+toName);
			}
		}
		try (FileInputStream is = new FileInputStream(fromName);
				FileOutputStream os = new FileOutputStream(toName);
				FileChannel inChannel = is.getChannel();
				FileChannel outChannel = os.getChannel()) {

			long xferToCnt = inChannel.transferTo(0, inChannel.size(), outChannel);
			// A single transferTo may move fewer bytes than requested. A short copy is reported as
			// a failure rather than retried.
			if (inChannel.size() != xferToCnt) {
				throw new ConfigFileIOException("Unable to copy file from "+fromName+" to "+toName);
			}
		} catch (IOException e) {
			throw new ConfigFileIOException(e);
		}
		return FileStatus.makeNewUnsavedFileStatus(toName, FileType.FILE);
	}

	@Override
	public FileStatus copyDirectory(String oldName, String newName) throws ConfigFileIOException {
		File f = new File(oldName);
		if (f.exists() == false) {
			throw new ConfigFileIOException("The directory \"" + oldName + "\" marked for copying does not exist");
		}

		if (f.isDirectory() == false) {
			throw new ConfigFileIOException("Trying to copy \"" + oldName + "\" , which is not a directory, using copyDirectory method");
		}
		File fNew = new File(newName);
		if (fNew.exists() == false) {
			makeDirectory(newName);
		}
		File[] list = f.listFiles();
		if (list != null) {
			for (File file : list) {
				if (file.isDirectory()) {
					// Recursion copies the whole tree. A target directory that already exists is
					// reused, and its files are overwritten.
					copyDirectory(oldName + "/" + file.getName(), newName + "/" + file.getName());
				} else {
					copyFile(oldName + "/" + file.getName(), newName + "/" + file.getName());
				}
			}
		}
		return FileStatus.makeNewUnsavedFileStatus(newName, FileType.DIRECTORY);
	}

	@Override
	public FileStatus copyFileFromArchive(String archiveName, String fileName, String toName) throws ConfigFileIOException {
        throw new UnsupportedOperationException();
	}

	@Override
	public FileStatus copyDirectoryFromArchive(String archiveName, String directoryName, String toName) throws ConfigFileIOException {
        throw new UnsupportedOperationException();
	}

	@Override
	public void releaseCachedResources() {
		closeJars(true);
	}
	/**
	 * This method will compare the status of the archive that is passed in
	 * with the last saved status of the file on the filesystem.
	 * @param archive
	 * @return false for URL archives and archives that are currently open; otherwise true if the archive
	 * doesn't exist on the filesystem or if its modification time differs from the one passed in.
	 * @see com.zenvavio.transformer.plugin.ConfigServer#archiveRequiresRefresh(com.zenvavio.transformer.configfiles.ArchiveFile)
	 */
	@Override
	public synchronized boolean archiveRequiresRefresh(ArchiveFile archive) {
		String archiveName = archive.getFileName();
		// Remote archives are never reported stale. Archives that are open and cached are also not
		// checked, since their loaded contents stay in use.
		if (isURL(archiveName)) {
			return false;
		}
		if (archiveMap.get(archiveName) != null) {
			return false;
		}
		FileStatus archiveStatus = archive.getFileStatus();
		FileStatus currentStatus = getFileStatus(archiveName);

		// A missing status on either side forces a refresh.
		if (archiveStatus == null || currentStatus == null) {
			return true;
		}
		return (archiveStatus.getMTime() != currentStatus.getMTime()) ;
	}

	private boolean isURL(String name) {
		// Only the http: scheme is recognised. https: names are treated as local paths.
		return name.startsWith("http:");
	}

	private URL getURL(String name) {
		String urlName = name;
		if (!name.startsWith("jar:")) {
			urlName = "jar:" + name;
		}
        urlName = urlName + "!/";
        try {
            URL url = new URL(urlName);
            return url;
        } catch (MalformedURLException e) {
        	TransformerEnv.printError(e.getMessage());
        	return null;
        }
	}

	private JarFile loadFromURL(String name) {
        URL url = getURL(name);
        if (url == null) {
        	return null;
        }
        try {
            JarURLConnection jarConnection = (JarURLConnection) url.openConnection();
            JarFile jf = jarConnection.getJarFile();
            return jf;
		} catch (IOException e) {
			TransformerEnv.printError("Could not load "+name+" - "+e.getMessage());
			return null;
		}
	}

    private JarFile openJar(String name) throws ConfigFileIOException {
    	JarDetails knownDetails = archiveMap.get(name);
    	if (knownDetails == null) {
    		if (isURL(name)) {
    			// Remote jars are marked non-local, so the sweep never closes them. They are
    			// closed only through releaseArchive or releaseCachedResources.
    			JarFile remoteJar = loadFromURL(name);
    			if (remoteJar == null) {
    				throw new ConfigFileIOException("Could not load " + name);
    			}
    			knownDetails = new JarDetails(remoteJar, false);
    		} else {
    	        try {
    				// The second argument makes the JarFile verify signed entries.
    				knownDetails = new JarDetails(new JarFile(name, true), true);
    		        // The sweep is started lazily by the first local jar opened.
    		        if (jarCloser == null) {
    		    		jarCloser = JAR_CLOSING_SCHEDULER.scheduleWithFixedDelay(new InactiveJarCloser(), INACTIVE_JAR_SWEEP_TIME, INACTIVE_JAR_SWEEP_TIME, TimeUnit.MILLISECONDS);
    		        }
    			} catch (IOException e) {
    				throw new ConfigFileIOException(e);
    			}
    		}
    		archiveMap.put(name, knownDetails);
    	}
    	// Marking the jar as used spares it from the next sweep.
    	knownDetails.setHasBeenUsed(true);
    	return knownDetails.getJarFile();
    }

    /**
     * This method closes the jar file given by the given name only so that
     * any filesystem locks that are held against it are released.
     */
    @Override
    public synchronized void releaseArchive(String name) throws ConfigFileIOException {
    	closeJar(name);
    	closeJars(false);	// this closes any other jars that haven't been used and also closes the monitor timer if necessary
    }

    private void closeJar(String name) throws ConfigFileIOException {
    	JarDetails knownDetails = archiveMap.get(name);
    	if (knownDetails != null) {
    		try {
				knownDetails.getJarFile().close();
			} catch (IOException e) {
				throw new ConfigFileIOException(e.getMessage());
			}
			// The key is kept with a null value rather than removed. Removing it here would break
			// the entry-set iteration in closeJars.
			archiveMap.put(name, null);
    	}
    }

    private synchronized void closeJars(boolean closeAll) throws ConfigFileIOException {
    	boolean needTimer = false;
    	// Iteration must not remove keys. closeJar only replaces values, which does not
    	// structurally modify the map.
    	for (Map.Entry<String,JarDetails> entry : archiveMap.entrySet()) {
    		String name = entry.getKey();
    		JarDetails details = entry.getValue();
    		if (details == null) {
    			continue;	// this already has been closed
    		}
    		if (closeAll) {
    			closeJar(name);
    		} else {
    			if (details.isLocal()) {
    				// This gives a second chance: a jar used since the last sweep is unmarked now
    				// and closed by the next sweep unless it is used again.
    				if (details.hasBeenUsed()) {
    					needTimer = true;
    					details.setHasBeenUsed(false);
    				} else {
    					closeJar(name);
    				}
    			}
    		}
    	}
    	// Cancelling without interrupt lets a sweep already running finish. A later openJar
    	// schedules a new one.
    	if (jarCloser != null && !needTimer) {
    		jarCloser.cancel(false);
    		jarCloser = null;
    	}
    }

    private static class JarDetails {
    	private final JarFile jf;
    	private final boolean isLocal;
    	private boolean hasBeenUsed;

    	JarDetails(JarFile file, boolean isLocal) {
    		jf = file;
    		this.isLocal = isLocal;
    		hasBeenUsed = false;
    	}

    	public JarFile getJarFile() {
    		return jf;
    	}

    	public boolean isLocal() {
    		return isLocal;
    	}

    	public boolean hasBeenUsed() {
    		return hasBeenUsed;
    	}

    	public void setHasBeenUsed(boolean used) {
    		hasBeenUsed = used;
    	}
    }

    /**
     * Runs on the scheduler thread. closeJars is synchronized, so the sweep cannot interleave with
     * archive reads.
     */
    private class InactiveJarCloser extends TimerTask {
    	@Override
		public void run() {
    		// run cannot throw a checked exception. This compiles only if ConfigFileIOException is
    		// unchecked, and a throw here ends the fixed-delay schedule.
    		closeJars(false);
    	}
    }

	private void deleteSubDirAndFiles(File dir) throws ConfigFileIOException {
		File[] children = dir.listFiles();
		if (children == null) {
			throw new ConfigFileIOException("I/O Error getting file list from " + dir.getAbsolutePath());
		}
		for (File f : children) {
			if (f.isDirectory()) {
				deleteSubDirAndFiles(f);
			} else if (!f.delete()) {
				throw new ConfigFileIOException("The file '" + f.getAbsolutePath() + "' was not able to be deleted");
			}
		}
		boolean success = dir.delete();
		if (!success) {
			// the directory may not be deletable yet while the deletion of its contents completes, so retry a few times
			LOGGER.info("Timing problem deleting directory: {}",  dir.getAbsolutePath());
			int retries = 0;
			// Up to 30 retries 100 ms apart gives about 3 seconds of extra waiting at most.
			while(retries<MAX_DELETE_RETRIES && !success) {
				retries++;
				try {
					Thread.sleep(DELETE_SLEEP_TIME);
				} catch (InterruptedException e) {
					// ignore...
				}
				success = dir.delete();
			}
			LOGGER.info("{} {} attempts", success?"Took":"Failed after",retries);
		}
		if (!success) {
			throw new ConfigFileIOException("The directory '" + dir.getAbsolutePath() + "' was not able to be deleted");
		}
	}

	/**
	 * Creates daemon threads, so that the scheduler's threads do not keep the JVM from exiting.
	 */
	public static class DaemonThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }
    }
}

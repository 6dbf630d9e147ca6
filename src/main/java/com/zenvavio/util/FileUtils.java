package com.zenvavio.util;

import com.ellaria.translator.util.IORuntimeException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FileUtils contains various file helper methods.
 */
public class FileUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);

    private static final int BUFFER_SIZE = 1024;
    private static final String FILE_URI_PREFIX = "file:///";

    private FileUtils() {
        // do nothing
    }

    /**
     * @return JFileChooser
     */
    @Deprecated
    public static JFileChooser createFileChooser() {
        return new JFileChooser();
    }

    /**
     * The path is converted to the system specific separator:
     * forward and backward slashes are replaced by the system separator.
     *
     * @param path is the path in the local file system using either forward or backward slash characters
     * @return String is the path representation using the system separator
     */
    public static String setFileSeparator(String path) {
        char sep = File.separatorChar;
        // Only the separator that differs from the platform one is replaced, so on Windows "a/b"
        // becomes "a\b" and on Unix "a\b" becomes "a/b".
        char wrongSep = (sep == '/') ? '\\' : '/';
        return path.replace(wrongSep, sep);
    }

    public static boolean isFileInDir(String childFile, String parentDirectory) {
        File directory = new File(parentDirectory);
        File file = new File(childFile);
        try {
            // The separator is appended to the parent before the prefix test so that "/data2/x" is
            // not taken as inside "/data"; a file equal to the directory itself also gives false.
            return file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
        }
        return false;
    }

    /**
     * Compares File objects by path only, without resolving; "a/../b" and "b" do not match, and
     * the file itself is never its own ancestor.
     */
    public static boolean isAncestorOfFile(File ancestor, File file) {
        // Walks every parent up to the root, so a match at any depth returns true.
        for (File parentFile = file.getParentFile(); parentFile != null; parentFile = parentFile.getParentFile()) {
            if (parentFile.equals(ancestor)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAncestorOfLocationString(File ancestor, String locationString) throws MalformedURLException, URISyntaxException {
        String locationURLString = getURLForm(locationString, true);
        String ancestorURLString = getAncestorURLString(ancestor);
        return locationURLString.startsWith(ancestorURLString);
    }

    private static String getAncestorURLString(File ancestor) throws MalformedURLException, URISyntaxException {
        URL ancestorURL = ancestor.toURI().toURL();
        String ancestorURLString = ancestorURL.toExternalForm();
        if (!ancestorURLString.endsWith("/")) {
            ancestorURLString = ancestorURL.toExternalForm() + '/';
        }
        if (!ancestorURLString.startsWith(FILE_URI_PREFIX)) {
            if (ancestorURLString.startsWith("file:/")) {
                StringBuilder sb = new StringBuilder(FILE_URI_PREFIX);
                ancestorURLString = sb.append(ancestorURLString.substring(6)).toString();
            }
        }
        return getURLForm(ancestorURLString, true);
    }

    public static String pathRelativeToAncestor(String ancestorPath, String filePath) {
        return pathRelativeToAncestor(new File(ancestorPath), new File(filePath));
    }

    /**
     * Works on path components only, never touching the disk; returns null when both paths are
     * absolute but have different roots, such as different drive letters.
     */
    public static String pathRelativeToAncestor(File ancestorFile, File file) {
        SimpleFileParts ancestor = pathIntoParts(ancestorFile);
        SimpleFileParts path = pathIntoParts(file);

        // Two relative paths, or one relative and one absolute, are still compared part by part
        // from the front.
        if (ancestor.isAbsolute() && path.isAbsolute() && !ancestor.pathPrefix.equals(path.pathPrefix)) {
            return null;
        }

        // Strips the leading components the two paths share; an empty path on either side skips
        // this loop.
        boolean working = !ancestor.isEmpty() && !path.isEmpty();
        while (working) {
            String pathPart = path.peek();
            String ancestorPart = ancestor.peek();

            // Component matching ignores case, so "Dir" and "dir" count as the same directory on
            // every platform.
            if (pathPart.equalsIgnoreCase(ancestorPart.toLowerCase())) {
                path.pop();
                ancestor.pop();
                working = !ancestor.isEmpty() && !path.isEmpty();
            } else {
                working = false;
            }
        }

        // Each ancestor component left over becomes one "..". For example, ancestor a/b/c and file
        // a/x/y.txt give "../../x/y.txt".
        while (!ancestor.isEmpty()) {
            path.push("..");
            ancestor.pop();
        }

        StringBuilder sb = new StringBuilder();
        // Rejoins the rest with the system separator; identical paths give the empty string.
        if (!path.isEmpty()) {
            sb.append(path.pop());
            while (!path.isEmpty()) {
                sb.append(File.separator);
                sb.append(path.pop());
            }
        }

        return sb.toString();
    }

    /**
     * Get the file's location relative to an ancestor directory.
     * e.g., if the ancestor is C:/somedir/dir1
     * and the file is C:/somedir/dir2, the result is null.
     * If on the other hand the file is C:/somedir/dir1/dir1a
     * the result is "dir1a".
     *
     * @param ancestor the ancestor directory
     * @param locationString the location of a file
     * @return the location of the file relative to the ancestor, or null if the
     * file is not a descendant of the ancestor directory
     * @throws MalformedURLException if the location string cannot be converted to
     * a URL.
     * @throws URISyntaxException if the location string cannot be converted to
     * a URI.
     */
    public static String pathRelativeToAncestor(File ancestor, String locationString) throws MalformedURLException, URISyntaxException {
        // Returns null for a location outside the ancestor, before any substring is taken.
        if (!isAncestorOfLocationString(ancestor, locationString)) {
            return null;
        }
        String locationURLString = getURLForm(locationString, true);
        String ancestorURLString = getAncestorURLString(ancestor);
        // Both strings come from the same normalisation, so cutting off the ancestor's length
        // leaves the part below it, still in URL form with '/' separators.
        String relativeString = locationURLString.substring(ancestorURLString.length());
        if (File.separatorChar != '/') {
            relativeString = relativeString.replace('/', File.separatorChar);
        }
        return relativeString;
    }

    public static boolean isAbsoluteSystemPath(String path) {
        // A path counts as absolute when it starts, ignoring case, with one of the file system
        // roots such as "/" or "C:\".
        File[] roots = File.listRoots();

        if (roots == null) {
            return false;
        }

        for (File root : roots) {
            String rootString = root.getAbsolutePath();
            // Paths shorter than a root cannot start with it and are skipped, which also avoids an
            // out-of-range substring.
            if (path.length() < rootString.length()) {
                continue;
            }
            String pathPrefix = path.substring(0, rootString.length());
            if (rootString.equalsIgnoreCase(pathPrefix)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Return a URL form of the supplied locationString.  If it is already in URL
     * form, then return it unmodified.  If it is not in URL form, attempt to
     * convert it to URL form, and if it can be converted, return it in URL form,
     * if it cannot be converted, throw a MalformedURLException.
     * @param locationString the location string to be converted if necessary
     * @param escapeFileName whether or not to escape the filename in the path.
     * Only in circumstances where it is known that the locationString contains
     * an escaped file name should escapeFileName be set to false.
     * @return the location string in URL (URI) form
     * @throws MalformedURLException if locationString cannot be converted into a
     * valid URL (or URI).
     * @throws URISyntaxException if the locationString cannot be converted into a
     * valid URI.
     */
    public static String getURLForm(String locationString, boolean escapeFileName) throws MalformedURLException, URISyntaxException {
        String rtn = getURLFormPrivate(locationString, escapeFileName);
        if (!rtn.startsWith(FILE_URI_PREFIX)) {
            if (rtn.startsWith("file:/")) {
                StringBuilder sb = new StringBuilder(FILE_URI_PREFIX);
                rtn = sb.append(rtn.substring(6)).toString();
            }
        }
        return rtn;
    }

    /**
     * Return a URL form of the supplied locationString.  If it is already in URL
     * form, then return it unmodified.  If it is not in URL form, attempt to
     * convert it to URL form, and if it can be converted, return it in URL form,
     * if it cannot be converted, throw a MalformedURLException.
     * @param locationString the location string to be converted if necessary
     * @param escapeFileName whether or not to escape the filename in the path.
     * Only in circumstances where it is known that the locationString contains
     * an escaped file name should escapeFileName be set to false.
     * @return the location string in URL (URI) form
     * @throws MalformedURLException if locationString cannot be converted into a
     * valid URL (or URI).
     * @throws URISyntaxException if the locationString cannot be converted into a
     * valid URI.
     */
    private static String getURLFormPrivate(String locationString, boolean escapeFileName) throws MalformedURLException, URISyntaxException {
        // Backslashes become '/' first so a Windows path can be parsed as a URI.
        if (File.separatorChar != '/') {
            locationString = locationString.replace(File.separatorChar, '/');
        }
        // A string that already parses as both a URI and a URL is returned unchanged.
        try {
            new URI(locationString);
            new URL(locationString);
            return locationString;
        } catch (URISyntaxException e) {
            // A string with a scheme separator "://" is taken as a real URL and its parse error is
            // passed on; so is any error when escaping is off.
            if (locationString.contains("://") || !escapeFileName) {
                throw e;
            }
        } catch (MalformedURLException e) {
            if (locationString.contains("://")) {
                throw e;
            }
            // Where ':' is the path-list separator (Unix-like systems), a colon in a string that
            // is not a URL also passes the error on instead of treating it as a file name.
            if (File.pathSeparatorChar == ':') {
                if (locationString.indexOf(':') != -1) {
                    throw e;
                }
            }
        }

        // Anything still here is taken as a local file path and turned into a canonical absolute
        // file URL.
        File f = new File(locationString);

        try {
            if (escapeFileName) {
                // The raw scheme-specific part keeps the percent-escapes the URI encoder added for
                // spaces and other characters.
                return "file:" + f.getCanonicalFile().toURI().getRawSchemeSpecificPart();
            } else {
                URL furl = f.getCanonicalFile().toURI().toURL();
                // With escaping off the URL path is used as given and must already be a valid URI,
                // otherwise URISyntaxException is thrown.
                locationString = "file://" + furl.getPath();
                return new URI(locationString).toString();
            }
        } catch (IOException e) {
            // A failure to resolve the canonical path is rethrown unchecked, as the signature only
            // declares URL and URI exceptions.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Copies the supplied classpath resource into the destination directory,
     * and sets the destination file's name to the supplied filename.
     * @param dir destination directory
     * @param filename name for the new file to have
     * @param inputFilename fully qualified name of the input file. This name is for the resources that are of classpath
     * @param requestingClass class that needs the file.
     * @throws IOException indicates an error occurred reading or writing
     * the file.
     */
    public static void copyFile(File dir, String filename, String inputFilename, Class requestingClass) throws IOException {
        // The resource name is resolved through the requesting class, so a name without a leading
        // '/' is relative to that class's package.
        try (InputStream in = requestingClass.getResourceAsStream(inputFilename)) {
            if (in == null) {
                throw new FileNotFoundException(inputFilename + " not found in classpath");
            }

            // The directory is created before the output file is opened; a failure to create it
            // shows up as an error when opening the file.
            dir.mkdirs();
            File f = new File(dir, filename);
            try (OutputStream out = new FileOutputStream(f)) {
                byte[] bytes = new byte[BUFFER_SIZE];
                int result;
                while ((result = in.read(bytes)) != -1) {
                    out.write(bytes, 0, result);
                }
            }
        }
    }

    /**
     * Create the specified file with the given contents in the given destination
     * directory.
     * @param dir destination directory
     * @param filename name of the file
     * @param contents file contents
     * @throws IOException indicates an error occurred writing
     * the file.
     */
    public static void createFile(File dir, String filename, String contents) throws IOException {
        dir.mkdirs();

        File f = new File(dir, filename);
        // Written with the platform default encoding; the contents are not split or changed.
        PrintWriter out = new PrintWriter(new FileWriter(f));
        out.print(contents);
        out.close();
    }

    /**
     * This method returns an array of lines from the supplied file.
     * @param f file to read from. If the file cannot be read (e.g., if it does not
     * exist) then an empty array is returned.
     * @return an array of all of the lines in the supplied file
     * @throws IOException if an error occurred reading the file
     */
    public static String[] readLinesFromFile(File f) throws IOException {
        List<String> lines = readFile(f);
        return lines.toArray(new String[lines.size()]);
    }

    /**
     * This method returns a list of lines from the supplied file.
     * @param f file to read from. If the file cannot be read (e.g., if it does not
     * exist) then an empty list is returned.
     * @return a list of all of the lines in the supplied file
     * @throws IOException if an error occurred reading the file
     */
    public static List<String> readFile(File f) throws IOException {
        List<String> lines = new ArrayList<>(0);
        // An unreadable or missing file yields an empty list instead of an exception.
        if (f.canRead()) {
            try (FileReader reader = new FileReader(f)) {
                lines = readFile(reader);
            }
        }
        return lines;
    }

    /**
     * This method returns a list of lines from the supplied reader.
     * @param r reader to read from.
     * @return a list of all of the lines read from the reader
     * @throws IOException if an error occurred reading
     */
    public static List<String> readFile(Reader r) throws IOException {
        List<String> lines = new ArrayList<>();
        // Closing the BufferedReader also closes the supplied reader.
        try (BufferedReader in = new BufferedReader(r)) {
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Write the supplied lines to the specified file.
     * @param f the file to write to
     * @param multiLine a multi-line string that will be broken
     * up in to separate lines for output
     * @throws IOException if an error occurred writing the file
     */
    public static void writeLinesToFile(File f, String multiLine) throws IOException {
        // A null string leaves the file untouched, even if it does not exist yet.
        if (multiLine == null) {
            return;
        }
        String[] lines = StringUtils.stringToLines(multiLine);
        if (!f.exists()) {
            // A bare file name has no parent, so directories are only created when a parent path
            // is present.
            if ((f.getParent() != null) && !f.getParent().isEmpty()) {
                File parent = new File(f.getParent());
                parent.mkdirs();
            }
            f.createNewFile();
        }
        // Opening the stream truncates any existing file; each line gets the platform line
        // separator, including the last one.
        try (FileOutputStream fOut = new FileOutputStream(f);
             PrintStream out = new PrintStream(fOut)) {
            for (String line : lines) {
                out.println(line);
            }
        }
    }

    /**
     * Walk a directory tree and return all filenames relative to
     * the supplied directory. e.g. com/acme/A.class.
     * @param dir is the directory to list contents of.
     * @param recursive indicates whether or not to get files under subdirectories of
     * the supplied directory.
     * @return array of file names relative to the supplied directory, or null if it does not exist.
     */
    public static String[] getDirectoryListing(String dir, boolean recursive) {
        File rootDir = new File(dir);
        return getDirectoryListing(rootDir, recursive);
    }

    /**
     * Scan a directory tree and return all filenames relative to
     * the supplied directory. e.g. com/acme/A.class.
     * @param dir the directory to list contents of
     * @param recursive indicates whether or not to get files under subdirectories of
     * the supplied directory.
     * @return array of file names relative to the supplied directory, or null if it does not exist.
     */
    public static String[] getDirectoryListing(File dir, boolean recursive) {
        // A directory that does not exist returns null, while an existing empty directory returns
        // an empty array.
        if (dir.exists()) {
            List<String> files = getFileListing(dir, "", recursive);
            return files.toArray(new String[files.size()]);
        }
        return null;
    }

    /**
     * Return the path (not including the filename) of the given filepath.
     * The returned path includes a trailing separator character (e.g., '/')
     * @param path filepath for which the parent path is to be returned.
     * @return String directory name
     */
    public static String getParentPath(String path) {
        if (path == null) {
            return "";
        }
        int i = indexOfLastSeparator(path);
        // Keeps the trailing separator: "a/b/c.txt" gives "a/b/"; a path without a separator gives
        // "".
        return i > -1 ? path.substring(0, i + 1) : "";
    }

    /**
     * Return the filename component of the given filepath.
     * @param path filepath supplied.
     * @return String filename
     */
    public static String getFilename(String path) {
        if (path == null) {
            return null;
        }
        int i = indexOfLastSeparator(path);
        // A path ending in a separator, such as "a/b/", is returned whole, since it has no file
        // name after the separator.
        return i > -1 && path.length() > i + 1 ? path.substring(i + 1) : path;
    }

    /**
     * Return the index of the last separator character in the given path.
     * Valid separator chars are '/' and '\' so the index of the last '/' and
     * the last '\' is obtained, and the maximum of these is returned.
     * @param path the filepath in which to search.
     * @return int array index of the last path separator character.
     */
    private static int indexOfLastSeparator(String path) {
        if (path == null) {
            return -1;
        }
        // Both separators are checked no matter which platform is running, so mixed paths work.
        int lastUnixPos = path.lastIndexOf('/');
        int lastWindowsPos = path.lastIndexOf('\\');
        return Math.max(lastUnixPos, lastWindowsPos);
    }

    /**
     * Copies the given input file to the given output directory, preserving the same
     * name.
     * @param inputFile represents the file to copy.
     * @param outputDir represents the directory where the file will be copied to.
     * @throws IOException is thrown if an error occurs while copying the file.
     */
    public static void copyFile(File inputFile, File outputDir) throws IOException {
        // An existing file with the same name in the output directory is overwritten.
        File outputFile = new File(outputDir, inputFile.getName());
        try (FileInputStream fis = new FileInputStream(inputFile);
             FileOutputStream fos = new FileOutputStream(outputFile);
             FileChannel srcChannel = fis.getChannel();
             FileChannel dstChannel = fos.getChannel()) {
            // Copies the whole source size starting at position 0 in the destination.
            dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
        }
    }

    /**
     * Copies the given input file to the given output directory, preserving the same
     * name.
     * @param inputFilePath represents the file to copy.
     * @param outputDirPath represents the directory where the file will be copied to.
     * Must not be {@code null}, must be an existing directory, and  write access to a file in the directory
     * @param options specifying how the copy should be done
     * {@code StandardCopyOption} and {@code LinkOption}
     * @throws IORuntimeException is thrown if an error occurs while copying the file.
     */
    public static Path copyFile(final Path inputFilePath, final Path outputDirPath, final CopyOption... options) {
        Objects.requireNonNull(inputFilePath, "inputFile cannot be null");
        Objects.requireNonNull(outputDirPath, "outputDir cannot be null");

        try {
            Path fileName = inputFilePath.getFileName();

            // if input and output directory are the same, then create an alternate file in the same directory
            if (outputDirPath.equals(inputFilePath.getParent()))  fileName = Paths.get(fileName.getFileName().toString() + ".copy");
            // Without REPLACE_EXISTING in the options, an existing target causes an error that is
            // thrown as IORuntimeException.
            return Files.copy(inputFilePath, outputDirPath.resolve(fileName), options);
        } catch (IOException e) {
            throw new IORuntimeException(e);
        }
    }

    /**
     * Deletes contents of the supplied directory (files and subdirectories).
     * @param dir directory to delete contents of
     * @param recursive indicates whether or not to delete contents of subdirectories too
     * @return true only if the deletion was successful; false is returned otherwise.
     */
    public static boolean deleteContents(File dir, boolean recursive) {
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException(dir.getAbsolutePath() + " is not a directory.");
        }
        // A directory that cannot be listed returns false.
        File[] contents = dir.listFiles();
        if (contents == null) {
            return false;
        }
        boolean result = true;
        for (File content : contents) {
            // A subdirectory is emptied before it is deleted, since only empty directories can be
            // deleted; when not recursive, the delete of a non-empty subdirectory just fails and
            // the result becomes false.
            if ((content.isDirectory()) && recursive) {
                // Failures are collected with &= and do not stop the loop, so as much as possible
                // is still deleted.
                result &= deleteContents(content, true);
                result &= content.delete();
            } else {
                result &= content.delete();
            }
        }
        return result;
    }

    /**
     * Copies contents of the supplied directory (files and subdirectories) into
     * another directory.  Can only be used for copying one directory into another
     * if the second directory does NOT already contain a subdirectory of the first
     * (with the same name).
     * @param sourceDir source directory
     * @param destDir destination directory
     * @throws IOException indicates an error occurred writing
     * the file.
     */
    public static void copyContents(File sourceDir, File destDir) throws IOException {
        if (!sourceDir.exists() || !sourceDir.isDirectory()) {
            throw new IOException("Source directory does not exist or is not a directory, " + sourceDir.getAbsolutePath());
        }
        if (!destDir.exists() || !destDir.isDirectory()) {
            throw new IOException("Destination directory does not exist or is not a directory, " + destDir.getAbsolutePath());
        }
        File[] contents = sourceDir.listFiles();
        if (contents != null) {
            for (File f : contents) {
                if (f.isDirectory()) {
                    File dir = new File(destDir, f.getName());
                    // The mkdir result is ignored; if the directory cannot be made, the recursive
                    // call throws because the destination is not a directory.
                    dir.mkdir();
                    copyContents(f, dir);
                } else {
                    copyFile(f, destDir);
                }
            }
        }
    }

    public static Iterable<File> getFilesWithSuffix(String parentDirName, String suffix) {
        // The suffix is given without a dot; the dot is added here, so "xml" matches names ending
        // in ".xml".
        return new FilesIterable(parentDirName, '.' + suffix);
    }

    /**
     * Breaks a path into its constituent parts, using the system file
     * separator character.  If the path is absolute, the prefix will
     * be non-null.
     * @param f the file to break into parts.
     * @return a deque containing the parts of the path, with the top of
     * the deque being the first element of the path, or the higher level
     * directories, while lower level directories are nearer the tail, until
     * the very end of the queue is the filename.
     */
    private static SimpleFileParts pathIntoParts(File f) {
        SimpleFileParts result = new SimpleFileParts();

        // Components are pushed from the file name up toward the root, so the top of the deque
        // ends up being the outermost directory.
        while (f.getParentFile() != null) {
            result.push(f.getName());
            f = f.getParentFile();
        }

        String name = f.getName();
        // A root has an empty name; its path such as "/" or "C:\" is stored as the prefix, which
        // marks the path as absolute.
        if (name.length() > 0) {
            result.push(name);
        } else if (!result.isEmpty()) {
            result.pathPrefix = f.getPath();
        }

        return result;
    }

    /**
     * Scan a directory tree and return a list of filenames prefixed with
     * the supplied prefix. e.g. com/acme/A.class.
     * @param rootDir is the directory to scan.
     * @param prefix is the path prepended to each file name found in the directory
     * @param recursive indicates whether or not to get files under subdirectories of
     * the supplied directory.
     * @return list of file names prefixed with the supplied prefix.
     */
    private static List<String> getFileListing(
        File rootDir, String prefix, boolean recursive) {
        List<String> files = new ArrayList<>();
        File[] contents = rootDir.listFiles();
        if (contents != null) {
            for (File f : contents) {
                if (f.isFile()) {
                    StringBuilder sb = new StringBuilder(10);
                    // Top-level entries get no prefix; deeper entries are joined with '/' on every
                    // platform, e.g. "com/acme/A.class".
                    if (isPrefixSpecified(prefix)) {
                        sb.append(prefix);
                        sb.append("/");
                    }
                    sb.append(f.getName());
                    files.add(sb.toString());
                } else if (f.isDirectory() && recursive) {
                    StringBuilder sb = new StringBuilder(10);
                    if (isPrefixSpecified(prefix)) {
                        sb.append(prefix);
                        sb.append("/");
                    }
                    sb.append(f.getName());
                    // Directories are not listed themselves, only the files inside them.
                    files.addAll(getFileListing(f, sb.toString(), recursive));
                }
            }
        }
        return files;
    }

    /**
     * This method determines whether or not the supplied prefix has a useful
     * value.  It has no useful value if it is null or empty.
     * @param prefix the value to check
     * @return true if the supplied prefix has a useful value, false otherwise
     */
    private static boolean isPrefixSpecified(String prefix) {
        return ((prefix != null) && (prefix.trim().length() > 0));
    }

    /**
     * Calculate the Digest for the given file and return it.
     *
     * @param filePath      is the path and name of the file.
     * @param messageDigest may be any algorithm that generate a fixed length result once it is reset,
     * For example SHA-256, SHA-1.
     * @return {@link String} containing the hex string value of the message digest.
     * @throws IOException if unable to read data from filePath as an input stream.
     */
    public static String checksum(Path filePath, MessageDigest messageDigest) throws IOException, NullPointerException {
        // Check for null filePath.
        if (filePath == null) {
            throw new NullPointerException("'filePath' cannot be null. Unable to generate the checksum of a file");
        }
        // Check for null messageDigest.
        if (messageDigest == null) {
            throw new NullPointerException("'messageDigest' cannot be null. Algorithm is " +
                    "required to generate the checksum of a file");
        }
        // Reading through the DigestInputStream feeds every byte into the digest; the digest is
        // not reset first, so data already in it counts too.
        try (DigestInputStream dis = new DigestInputStream(new FileInputStream(filePath.toFile()), messageDigest)) {
            while (dis.read() != -1) {
                // Read all data so that it is fed into the digest.
            }
            messageDigest = dis.getMessageDigest();
        }

        // Build the checksum.
        StringBuilder result = new StringBuilder();
        byte[] hashBytes = messageDigest.digest();
        for (byte b : hashBytes) {
            // Each byte is written as two lowercase hex digits, so a 32-byte SHA-256 gives 64
            // characters.
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }

    /**
     * write data to output zip file
     * @param zipFile a file object that the output will be written to
     * @param files a collection of files, key is filename in the zip and data is file content bytes
     * @throws IOException thrown if there is a problem writing to the zip file
     */
    public static void writeFilesToZip(File zipFile, Map<String, byte[]> files) throws IOException {
        // An empty or null map is treated as a usage error instead of producing an empty archive.
        if(files == null || files.isEmpty())
            throw new IllegalStateException("Nothing to zip");

        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(zipFile), BUFFER_SIZE);
             JarOutputStream jos = new JarOutputStream(bos)) {
            for(Map.Entry<String, byte[]> entry: files.entrySet()) {
                ZipEntry ze = new ZipEntry(entry.getKey());
                // The map value is the whole content, so the size can be set on the entry before
                // writing.
                ze.setSize(entry.getValue().length);
                jos.putNextEntry(ze);
                jos.write(entry.getValue());
            }
            jos.closeEntry();
        }
    }

    public static boolean writeOutputToZip(String zipPath, Map<File, byte[]> files) throws IOException {

        File zipFile = new File(zipPath);
        // Any old archive is deleted first, so a failed createNewFile means the path could not be
        // created, not that it already existed.
        Files.deleteIfExists(zipFile.toPath());
        if(files == null || files.isEmpty() || !zipFile.createNewFile())
            return false; // either no data to zip or unable to reuse the zip file

        Map<String, byte[]> outputFiles = new HashMap<>();
        for(Map.Entry<File, byte[]> entry: files.entrySet()) {
            // Entries are named by the file name alone, so two files with the same name in
            // different directories are rejected instead of overwriting each other.
            if (outputFiles.put(entry.getKey().getName(), entry.getValue()) != null)
                throw new IOException("Duplicate entry name in zip: " + entry.getKey().getName());
        }

        //now create the zip file
        writeFilesToZip(zipFile, outputFiles);

        // The source files are deleted only after the archive has been written.
        for(File file: files.keySet()) {
            Files.deleteIfExists(file.toPath()); // the file can be deleted once its contents were written to the zip
        }

        return true;
    }

    /**
     * Zip the content of sourcePaths into zipFilePath.
     * For example
     * <pre>
     *      Path zipFile = Files.createTempFile("digest", ".zip");
     *      Path source1 = Paths.get("src/test/test/schemes/demo1");
     *      Path source2 = Paths.get("src/test/test/schemes/demo2");
     *
     *      FileUtils.zip(zipFile, source1, source2);
     * </pre>
     * @param zipFilePath must not be null, must not already exist. example:  "C:\Temp\subDir\zipName.zip"
     * @param sourcePaths list of files or directories to zip. At least one must be specified.
     */
    public static void zip(final Path zipFilePath, final Path... sourcePaths) {

        Objects.requireNonNull(zipFilePath, "zipFilePath cannot be null");
        if(sourcePaths.length == 0)
            throw new IllegalArgumentException("sourcePaths cannot be empty");


        try {
            // createFile fails if the archive already exists, so an existing file is never
            // overwritten.
            final Path zipFile = Files.createFile(zipFilePath);
            try (final ZipOutputStream zipOS = new ZipOutputStream(Files.newOutputStream(zipFile))) {
                for(Path srcPath: sourcePaths) {
                    // A single file is stored under its bare name; for a directory, entry names
                    // are relative to that directory, so the directory name itself is not
                    // included.
                    if (srcPath.toFile().isFile()) { // zipping only one file, entry name is relative to its parent directory
                        addFileToZip(zipOS, srcPath.getParent(), srcPath);
                    } else { // zip all files in the source tree
                        try (Stream<Path> paths = Files.walk(srcPath)) {
                            paths.filter(path -> !Files.isDirectory(path))
                                    .forEach(filePath -> addFileToZip(zipOS, srcPath, filePath));
                        }
                    }
                }
            }

        } catch (IOException e) {
            throw new IORuntimeException(e);
        }
    }

    private static void addFileToZip(final ZipOutputStream zipOutputStream, final Path sourcePath, final Path path) {
        // Entry names use the platform path separator as returned by relativize.
        final ZipEntry zipEntry = new ZipEntry(sourcePath.relativize(path).toString());
        try {
            zipOutputStream.putNextEntry(zipEntry);
            Files.copy(path, zipOutputStream);
            zipOutputStream.closeEntry();
        } catch (IOException e) {
            throw new IORuntimeException(e);
        }

    }

    /**
     * Reads the contents of the given input stream and returns the contents as a
     * byte array.
     * NOTE: does not close the supplied input stream.
     * @param in the input stream to read data from.
     * @return byte array containing all data read from the input stream.
     * @throws IOException if there is a problem reading from the input stream.
     */
    public static byte[] toByteArray(InputStream in) throws IOException{
        ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }
        return baos.toByteArray();
    }

    /**
     * Reads the contents of a byte stream into a byte array.
     * NOTE: does not close the supplied input stream.
     * @param is the stream to read from.
     * @return the array of bytes from the stream
     * @throws IOException indicates a problem occurred during reading the stream.
     */
    public static byte[] readBytes(InputStream is) throws IOException {
        // The array is regrown and copied on every read, so each chunk copies all the bytes read
        // so far.
        byte[] bytes = new byte[0];
        int result;
        byte[] readBytes = new byte[BUFFER_SIZE];
        while ((result = is.read(readBytes)) > -1) {
            byte[] newBytes = new byte[bytes.length + result];
            System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
            System.arraycopy(readBytes, 0, newBytes, bytes.length, result);
            bytes = newBytes;
        }
        return bytes;
    }

    /**
     * A deque of path components, with the outermost directory first; pathPrefix is set only for
     * absolute paths and holds their root.
     */
    private static class SimpleFileParts extends ArrayDeque<String> {
        private String pathPrefix = null;

        boolean isAbsolute() {
            return pathPrefix != null;
        }
    }

    private static class FilesIterable implements Iterable<File> {
        private final List<File> files = new ArrayList<>();
        private final String suffix;

        FilesIterable(String dirName, String suffix) {
            this.suffix = suffix;
            addDir(new File(dirName));
        }

        private void addDir(File dir) {
            // Only files are matched, compared against the end of the whole path; directories are
            // walked separately below.
            File[] dirFiles = dir.listFiles(pathname -> !pathname.isDirectory() && pathname.getPath().endsWith(suffix));
            if (dirFiles != null) {
                Collections.addAll(files, dirFiles);
            }
            File[] subdirs = dir.listFiles(File::isDirectory);
            if (subdirs != null) {
                for (File subdir : subdirs) {
                    addDir(subdir);
                }
            }
        }

        @Override
        public Iterator<File> iterator() {
            return files.iterator();
        }
    }
}

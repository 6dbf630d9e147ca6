package com.zenvavio.database;

import com.zenvavio.util.OrderedMap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A class for reading  to read and write Windows style .ini files. Well, almost, it supports regions denoted with
 * lines of 10 hypens <pre> ---------- &lt;region header name&gt; ---------- </pre> which enable large, complex file to be
 * logically regionalised. regions can contain Strings only, for now.

 * It is possible to directly access each value by using one or combination of the three level key, region, section and property.
 *
 * An ini file takes this basic structure:
 *
 * <pre>
 * ---------- &lt;region name &gt; ----------
 * [&lt;section name &gt;]
 * &lt;property1&gt;=&lt;value1&gt;
 * &lt;property2&gt;=&lt;value2&gt;
 *
 * [&lt;section name &gt;]
 * &lt;property1&gt;=&lt;value1&gt;
 * &lt;property2&gt;=&lt;value2&gt;
 *...
 *
 * ---------- &lt;region name &gt; ----------
 * ...
 * </pre>
 * Here 'property' and 'value' are all Strings within a &lt;section name&gt; formed from Strings. &lt;region names&gt;
 * form the top level. One or more 'properties' may occur within a &lt;section header&gt;. '[';']'; and '
 * ----------' are reserved as delimiters and can't occur within property, value, section or region names.
 *
 * Extracting an item from an {@link com.zenvavio.util.OrderedMap} ini effectively takes the form:
 *
 * <br>String value = ini.get(region).get(section).get(property);
 *
 * Sections are regionalised with the {@link com.zenvavio.util.OrderedMap} mapped by the
 * region. If a section is placed without a region then it will be added without one.
 *
 * Ini files are read using a {@link LineNumberReader} (so newlines can be interpreted appropriately).
 *
 */
public class TIniFile {
    /**
     * The {@link #getRegion(String)} method throws an {@link IniFileException} if the requested
     * region name is not found in the {@link #_dataStore}. A client wishing to access a region
     * without a name should pass NON_EXISTENT_REGION_NAME as the region name in its calls.
     *
     */
    public static final String NON_EXISTENT_REGION_NAME = "";
    /** Marker for the start of a region. */
    private static final String REGION_MARKER_BEGIN = "----------";
    /** Marker for the end of a region. */
    private static final String REGION_MARKER_END = "----------";
    /** Marker for the start of a section. Also used to tell the rest of the {@link #readAllRegionsFromBuffer(LineNumberReader)} method that the line is  a section. */
    private static final String SECTION_MARKER_BEGIN = "[";
    /** Marker for the end of a section. */
    private static final String SECTION_MARKER_END = "]";
    /** The data structure used to hold all these ini isFile sections. */
    private OrderedMap _dataStore;
    /** The Configuration as a File. */
    private File _iniFile;

    /**
     * Create a new and empty TIniFile.
     */
    public TIniFile() {
        _dataStore = new OrderedMap();
    }

    /**
     * Create a new TIniFile from the isFile name provided. The isFile is read in directly.
     *
     * @param fileName name of the isFile to load into the TIniFile.
     * @exception IOException
     * @exception IniFileException
     *
     */
    public TIniFile(
            final String fileName
    ) throws IniFileException, IOException {
        // setFileName throws IllegalArgumentException when the path is missing or is not a regular
        // file, before any reading is tried.
        setFileName(fileName);
        read();
    }

    /**
     * Create a new TIniFile from the Reader provided. The Reader is read directly.
     *
     * @param reader data Reader to load into the TIniFile.
     * @exception IOException enclosing any Reader reading exceptions.
     * @exception IniFileException enclosing detected problems with the TIniFile format.
     *
     */
    public TIniFile(
            final Reader reader
    ) throws IOException, IniFileException {
        // An instance built from a Reader has no file, so write() without arguments cannot be used
        // on it.
        read(reader);
    }

    /**
     *  Set the isFile name/path where the configuration can be found. <Br/>This also makes it clear what isFile to write it to if it is to be updated.
     *
     * @param fileName Name of the isFile to be loaded into the TIniFile.
     *
     */
    public void setFileName(
            final String fileName
    ) {
        _iniFile = new File(fileName);
        // The file must already exist, so a new ini file cannot be created through this setter.
        if (!_iniFile.exists()) {
            throw new IllegalArgumentException("The file " + fileName + " does not exist");
        }
        if (!_iniFile.isFile()) {
            throw new IllegalArgumentException("The path " + fileName + " does not address a file");
        }
    }

    /**
     * Get the isFile name/path where the configuration can be found. <Br/>This also makes it clear what isFile to write it to if it is to be updated.
     *
     * @return the isFile pathname
     *
     */
    public String getCanonicalFileName() {
        if (_iniFile == null) {return null;}
        return _iniFile.getAbsolutePath();
    }

    /**
     * Get the isFile name where the configuration can be found. <Br/>This also makes it clear what isFile to write it to if it is to be written.
     *
     * @return the isFile name
     *
     */
    public String getFileName() {
        if (_iniFile == null) {return null;}
        return _iniFile.getName();
    }

    /**
     * Read data from the file. All regions are replaced in one go.
     *
     * @exception IOException enclosing problems reading the isFile
     * @exception IniFileException enclosing problems with the isFile format.
     *
     */
    public void read(

    ) throws IniFileException, IOException {
        try (FileInputStream fis = new FileInputStream(_iniFile);
             InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
             LineNumberReader reader = new LineNumberReader(isr)) {
            // The data store is replaced only after the whole file has parsed, so a format error
            // leaves the previous contents as they were.
            _dataStore = readAllRegionsFromBuffer(reader);
        }
    }

    /**
     * Parse a ini format String and create this TIniFile from it.
     *
     * @param string the String to be parsed into the ini
     *
     * @exception IOException if the read to the output StringReader fails.
     * @exception IniFileException enclosing problems with the isFile format.
     *
     */
    public void readFromString(
            final String string
    ) throws IniFileException, IOException {
        // A null string throws a NullPointerException from StringReader.
        try (LineNumberReader reader = new LineNumberReader(new StringReader(string))) {
            _dataStore = readAllRegionsFromBuffer(reader);
        }
    }

    /**
     * Read data from the Reader. All regions are replaced in one go.
     *
     * @param dataReader the Reader which generates the data in  an ini format.
     *
     * @exception IOException enclosing problems with the reader.
     * @exception IniFileException enclosing problems with the ini format.
     */
    public void read(
            final Reader dataReader
    ) throws IniFileException, IOException {
        // The try-with-resources block closes the caller's Reader as well.
        try (LineNumberReader lineReader = new LineNumberReader(dataReader)) {
            _dataStore = readAllRegionsFromBuffer(lineReader);
        }
    }

    /**
     * Replace all regions with a new set, passed as an OrderedMap.
     *
     * @param regions a OrderedMap created from calls to OrderedMap.put() where the key is the region name and the
     * value is a list of Sections
     *
     */
    public void setAllRegions(
            final OrderedMap regions
    ) {
        // Each region and its sections are checked before anything is stored, so invalid input
        // leaves the current data unchanged.
        for (int i = 0; i < regions.size(); i++) {
            final Object region = regions.get(i);
            if (!(region instanceof OrderedMap)) {
                throw new IllegalArgumentException("Regions can only contain Sections as OrderedMaps.");
            }
            checkRegion((OrderedMap)region, regions.getKeyAt(i));
        }
        // The caller's map is kept rather than copied, so later changes to it change this ini
        // file.
        _dataStore = regions;
    }

    /**
     * Writes the ini to the underlying file.
     *
     * @throws IOException Any problems flushing data out to the file.
     *
     */
    public void write(

    ) throws IOException {
        // Files.newOutputStream truncates an existing file, and this method throws a
        // NullPointerException when no file name was set.
        try (final BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(_iniFile.toPath()))) {
            writeRegionsToBuffer(_dataStore, bos);
        }
    }

    /**
     * Writes the ini to the BufferedOutputStream argument.
     *
     * @param bos BufferedOutputStream to receive the output.
     *
     * @throws IOException Any problems flushing data out to the stream.
     *
     */
    public void write(
            final BufferedOutputStream bos
    ) throws IOException {
        // The stream is not flushed or closed here; the caller must flush it to push out the
        // buffered bytes.
        writeRegionsToBuffer(_dataStore, bos);
    }

    /**
     * Writes the ini to a String.
     *
     * @return the ini in its text form.
     * @throws IOException Any problems writing the data.
     *
     */
    public String writeToString(

    ) throws IOException {
        String str;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             BufferedOutputStream bos = new BufferedOutputStream(baos) ) {
            writeRegionsToBuffer(_dataStore, bos);
            // Flushing is needed before reading baos, because the bytes may still be held in the
            // BufferedOutputStream buffer.
            bos.flush();
            // Text is written and decoded as UTF-8, the same charset read() uses.
            str = new String(baos.toByteArray(), StandardCharsets.UTF_8);
        }
        return str;
    }

    /**
     * Returns all region names in an array
     *
     * @return an array of region names as Strings.
     *
     */
    public String[] getAllRegions(

    ) {
        final String[] result = new String[_dataStore.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] =  _dataStore.getKeyAt(i);
        }
        return result;
    }
    /**
     * Return sections held in the named region. The order of the sections is preserved.
     *
     * @param regionName the name of the region that contains the sections.
     * @return the names of the sections as Strings in an array.
     *
     * @exception IniFileException returned if the requested region cannot be found.
     *
     */
    public String[] getAllSections(
            final String regionName) throws IniFileException {
        final OrderedMap region = getRegion(regionName);
         // The region found is returned live, so the names array is a snapshot but the region
         // itself is not copied.
         return getKeys(region);
    }

    /**
     * Return all properties held in the named region and section. The order of the properties is preserved in the
     * OrderedMap.
     *
     * @param regionName name of the region which contains the named section.
     * @param sectionName the name of the section which contains the properties.
     * @return properties the properties and property values as Strings in an OrderedMap.
     *
     * @exception IniFileException returned if the requested region and section cannot be found.
     *
     */
    public OrderedMap getAllProperties(
            final String regionName,
            final String sectionName
    ) throws IniFileException {
        // The returned map is the stored section itself, so changes made through it change this
        // ini file.
        return getSection(regionName, sectionName);
    }


    /**
     * Put a new region into the TIniFile with the name provided. The new region will be empty.
     *
     * @param regionName the name of the new region to add.
     *
     */
    public void putRegion(
            final String regionName
    ) {
        // Putting a region name that already exists replaces that region with an empty one.
        _dataStore.put(regionName, new OrderedMap());
    }

    /**
     * Put a new section into the default region (unnamed) in the TIniFile with the name provided. The default region
     * is created if there isn't one. The new section will be empty.
     *
     * @param sectionName the name of the new section to add.
     *
     * @exception IniFileException returned if there is no parent region for the new section.
     *
     */
    public void putSection(
            final String sectionName
    ) throws IniFileException {
        // The unnamed region is keyed by the empty string; it is created on demand here, so
        // getRegion below cannot fail.
        if (_dataStore.get(NON_EXISTENT_REGION_NAME) == null) {
            putRegion(NON_EXISTENT_REGION_NAME);
        }
        final OrderedMap region = getRegion(NON_EXISTENT_REGION_NAME);
        // Putting a section name that already exists discards its properties.
        region.put(sectionName, new OrderedMap());
    }

    /**
     * Put a new named section into the named region with the name provided. The new section will be empty.
     *
     * @param regionName name of the parent region for the new section.
     * @param sectionName name of the new section.
     *
     * @exception IniFileException returned if there is no parent region for the new section.
     *
     */
    public void putSection(
            final String regionName,
            final String sectionName
    ) throws IniFileException {
        final OrderedMap region = getRegion(regionName);
        region.put(sectionName, new OrderedMap());
    }

    /**
     * Put a new property into the named section within the default region. The new property is catalogued with the name
     * and value provided. Any existing property by this name is replaced. If there is no such region withing the
     * TIniFile, or there is no such section within the default region there is an error.
     *
     * @param sectionName name of the parent section for the property.
     * @param property the name of the property to add.
     * @param value the value to associate with the name parameter.
     *
     * @exception IniFileException returned if there is no parent region or section for the new property.
     *
     */
    public void putProperty(
            final String sectionName,
            final String property,
            final String value
    ) throws IniFileException {
        // Fails if the unnamed region or the section is missing; properties are never created
        // without a section.
        final OrderedMap section = getSection(sectionName);
        section.put(property, value);
    }


    /**
     * Put a new property into a named section within agiven region. The new property is catalogued with the name and
     * value provided. Any existing property by this name is replaced. If there is no such region withing the TIniFile,
     * or there is no such section within the given region there is an error.
     *
     * @param regionName name of the parent region for the new section.
     * @param sectionName name of the parent section for the property.
     * @param property the name of the property to add.
     * @param value the value to associate with the name parameter.
     *
     * @exception IniFileException returned if there is no parent region or section for the new property.
     *
     */
    public void putProperty(
            final String regionName,
            final String sectionName,
            final String property,
            final String value
    ) throws IniFileException {
        final OrderedMap section = getSection(regionName, sectionName);
        section.put(property, value);
    }

    /**
     * Return the map of sections within the named region.
     * @param regionName the name of the named region.
     * @return the regions within the named region.
     *
     * @exception IniFileException returned if the requested region cannot be found.
     *
     */
    private OrderedMap getRegion(
            final String regionName
    ) throws IniFileException {
        final OrderedMap region = (OrderedMap)_dataStore.get(regionName);
        if (region == null) {
            throw new IniFileException("Region '" + regionName + "' does not exist");
        }
        return region;
    }

    /**
     * Return the named section within the default region, which is looked up by passing NON_EXISTENT_REGION_NAME
     * to the {@link #getRegion(String)} method.
     * @param sectionName the name of the named section.
     * @return the contents of the section.
     * @exception IniFileException returned if the default region or the section cannot be found.
     *
     */
    private OrderedMap getSection(
            final String sectionName
    ) throws IniFileException {
        final OrderedMap region = getRegion(NON_EXISTENT_REGION_NAME);
        final OrderedMap section = (OrderedMap)region.get(sectionName);

        if (section == null) {
            throw new IniFileException("Section '" + sectionName + "' does not exist");
        }
        return section;
    }

    /**
     * Return the map of required withing the named region and the named section (both of which are required).
     *
     * @param regionName the name of the organising  region.
     * @param sectionName the name of the organising section.
     * @return the properties and their values in a OrderedMap.
     *
     * @exception IniFileException returned if the requested section cannot be found.
     *
     */
    private OrderedMap getSection(
            final String regionName,
            final String sectionName
    ) throws IniFileException {
        final OrderedMap region = getRegion(regionName);
        final OrderedMap section = (OrderedMap)region.get(sectionName);

        if (section == null) {
            throw new IniFileException("Section '" + regionName + "/" + sectionName + "' does not exist.");
        }
        return section;
    }

    /**
     * Goes through the OrderedMap passed as the section and checks that all item are Strings or null.
     *
     * @param section the section to check.
     * @param sectionName the name of the section to report on if there is a problem.
     *
     * @exception IllegalArgumentException If there is a non-String or non-null item in the section.
     *
     */
    private void checkSection(
            final OrderedMap section,
            final String sectionName
    ) {
        for (int i = 0; i < section.size(); i++) {
            final Object propertyValue = section.get(i);
            // A null value is allowed because a property line with nothing after "=" is stored as
            // null.
            if (!(propertyValue instanceof String) && propertyValue != null) {
                throw new IllegalArgumentException("Every entry in a section must be a string or empty. The entry at section " + sectionName + " at index " + i + " is a " + propertyValue.getClass().getName() + " instance");
            }
        }
    }

    /**
     * Goes through the OrderedMap passed as the region and checks that all items are valid sections.
     *
     * @param region the region to check.
     * @param regionName the name of the region to report on if there is a problem.
     *
     * @exception IllegalArgumentException If there is a non-OrderedMap item in the region.
     *
     */
    private void checkRegion(
            final OrderedMap region,
            final String regionName
    ) {
        for (int i = 0; i < region.size(); i++) {
            final Object section = region.get(i);

            if (section instanceof OrderedMap) {
                // The key passed here is the section name, so error messages name the section and
                // not the region.
                checkSection((OrderedMap)section, region.getKeyAt(i));
            } else if (section  != null) {
                throw new IllegalArgumentException("Region '" + regionName + "' contains an invalid Section at index '" + i + "' that is a " + section.getClass().getName());
            } else {
                throw new IllegalArgumentException("Region '" + regionName + "' contains a Section value at index '" + i + "' which is null.");
            }
        }
    }

    /**
     * Reads the input line by line, starting a new region at each region header and a new section at each section
     * header, and adding properties to the current section, making sure that the structure is correct.
     *
     * @param reader the LineNumberReader from which the data is read.
     * @return result the data which has been read into a populated OrderedMap dataStore.
     *
     * @exception IniFileException enclosing problems with the isFile format.
     *
     */
    private static OrderedMap readAllRegionsFromBuffer(
            final LineNumberReader reader
    ) throws IniFileException {
        OrderedMap result = new OrderedMap();
        OrderedMap currentRegion = null;
        OrderedMap currentSection = null;
        String line = null;
        int lineNum;
        while ((line = readLine(reader)) != null) {
            lineNum = reader.getLineNumber();
            // The region check comes before the section check, so a line starting with ten hyphens
            // is always treated as a region header.
            if (line.startsWith(REGION_MARKER_BEGIN)) {
                // Regions are not merged: a region name that appears twice keeps only the sections
                // listed under its last header.
                currentRegion = addRegionToMap(line, result, lineNum);
            } else if (line.startsWith(SECTION_MARKER_BEGIN)) {
                // A section found before any region header goes into the unnamed region; if that
                // region was created earlier it is reused.
                if (currentRegion == null) {
                    currentRegion = new OrderedMap();
                    result.put(NON_EXISTENT_REGION_NAME, currentRegion);
                }
                currentSection = addSectionToMap(line, currentRegion, lineNum);
            } else if (line.indexOf("=") > -1) {
                // Properties after a region header but before its first section end up in the
                // previous region's last section, because currentSection is not reset when a new
                // region starts.
                if (currentSection == null) {
                    throw new IniFileException("Property found that does not belong to a Section."
                            , lineNum);
                }
                addPropertyToMap(line, currentSection, lineNum);
            } else if (!line.equals("")) {
                final String message = "This line not recognised as a valid region header, section header or property";
                throw new IniFileException(message, reader.getLineNumber());
            }
        }
        return result;
    }

    /**
     * Write all Regions to the BufferedOutputStream supplied with each region name and contents written in turn.
     *
     * @param map the OrdereMap whose contents will be written to the   BufferedOutputStream.
     * @param writer the BufferedOutputStream to which th data is written.
     *
     * @throws IOException Any problems flushing data out to the file.
     *
     */
    private static void writeRegionsToBuffer(
            final OrderedMap map,
            final BufferedOutputStream writer
    ) throws IOException {
        OrderedMap region;
        String regionName;

        int unnamed = -1;
        for (int i = 0; i < map.size(); i++) {
            if (NON_EXISTENT_REGION_NAME.equals(map.getKeyAt(i))) {
                unnamed = i;
            }
        }

        for (int n = 0; n < map.size(); n++) {
            // The unnamed region has no header, so it is written before all named regions.
            final int i = unnamed < 0 ? n : (n == 0 ? unnamed : (n <= unnamed ? n - 1 : n));
            if (n > 0) {
                // A line separator between regions only; the last region gets no separator after
                // its header.
                writer.write(System.lineSeparator().getBytes(Charset.defaultCharset()));
            }

            regionName = map.getKeyAt(i);
            region = (OrderedMap)map.get(i);

            if (region != null) {
                // The unnamed region has no header, so it is read back into the unnamed region
                // only when it comes before any region header.
                if (!regionName.equals(NON_EXISTENT_REGION_NAME)) {
                    final String toWrite = REGION_MARKER_BEGIN + " " + regionName + " " + REGION_MARKER_END;
                    writer.write(toWrite.getBytes(StandardCharsets.UTF_8));
                }

                if (region.size()  > 0) {
                    // A region with no sections writes just its header line.
                    writer.write(System.lineSeparator().getBytes(Charset.defaultCharset()));
                    writeSectionsToBuffer(region, writer);
                }
            }
        }
    }

    /**
     * Write sections within the ordered map
     *
     * @param map the OrderedMap to write out to the isFile.
     * @param writer the BufferedOutputStream to which th data is written.
     *
     * @throws IOException Any problems flushing data out to the file.
     *
     */
    private static void writeSectionsToBuffer(
            final OrderedMap map,
            final BufferedOutputStream writer
    ) throws IOException {
        OrderedMap section;
        String sectionName;

        for (int i = 0; i < map.size(); i++) {
            if (i > 0) {
                writer.write(System.lineSeparator().getBytes(Charset.defaultCharset()));
            }

            sectionName = map.getKeyAt(i);
            section = (OrderedMap)map.get(i);

            if (section != null) {
                // The section name is written without spaces inside the brackets, matching
                // getSectionName(), which does not trim.
                final String toWrite = SECTION_MARKER_BEGIN + sectionName + SECTION_MARKER_END;
                writer.write(toWrite.getBytes(StandardCharsets.UTF_8));

                if (section.size()  > 0) {
                    writer.write(System.lineSeparator().getBytes(Charset.defaultCharset()));
                    writeParametersToBuffer(section, writer);
                }
            }
        }
        // Each region's sections end with a separator, which with the one before the next region
        // leaves one blank line between regions.
        writer.write(System.lineSeparator().getBytes(Charset.defaultCharset()));
    }

    /**
     * Writea all properties in the section to the buffer.
     *
     * @param section the Ordered map read from the isFile or added to the structure
     * @param writer the writer to which the output will be written
     *
     * @throws IOException Any problems flushing data out to the file.
     *
     */
    private static void writeParametersToBuffer(
            final OrderedMap section,
            final BufferedOutputStream writer
    ) throws IOException {

        for (int i = 0; i < section.size(); i++) {
            if (i > 0) {
                writer.write(System.lineSeparator().getBytes(Charset.defaultCharset()));
            }
            final String key = section.getKeyAt(i);
            final Object value = section.get(i);

             final String propertyString;

            if (value == null) {
                // A null value is written as "key=", which addPropertyToMap reads back as null.
                propertyString = key + "=";
            } else {
                propertyString = key + "=" + value;
            }
            writer.write(propertyString.getBytes(StandardCharsets.UTF_8));
        }
        // Each section's properties end with a separator, giving a blank line before the next
        // section header.
        writer.write(System.lineSeparator().getBytes(Charset.defaultCharset()));
    }

    /**
     * Extract all the keys from a {@link OrderedMap}.
     *
     * @param map the OrderedMap whose keys are to be extracted.
     * @return keys a String array of the keys extracted.
     *
     */
    private static String[] getKeys(
            final OrderedMap map
    ) {
        final String[] result = new String[map.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] =  map.getKeyAt(i);
        }
        return result;
    }

    /**
     * Extract the section name from the start line delimited by '[' and ']'. The section name cannot be ''.
     *
     * @param line String with a section start at the beginning and a section end at the end.
     * @param lineNumber the current line number in the input stream, required in the exception if it is thrown.
     * @return the section name as a String
     *
     * @exception IniFileException returned if the input String doesn't end with ']' or the name is empty.
     *
     */
    private static String getSectionName(
            final String line,
            final int lineNumber
    ) throws IniFileException {
        String sectionName;

        final String startMarker = SECTION_MARKER_BEGIN;
        final String endMarker = SECTION_MARKER_END;

        if (line.endsWith(endMarker)) {
            // Section names keep their inner spaces, so "[ a ]" gives the name " a ".
            sectionName = line.substring(startMarker.length(), line.length() - endMarker.length());
            if (sectionName.equals("")) {
                throw new IniFileException("Every section must have a name", lineNumber);
            }
            return sectionName;
        }
        throw new IniFileException("Section header must end with ']'", lineNumber);
    }

    /**
     * Extract the region name from the start line delimited by '----------' (REGION_MARKER). The region name cannot be
     * ''. Leading and trailing white space around the region name is removed.
     *
     * @param line String with a region start at the beginning and a region end at the end.
     * @param lineNumber the current line number in the input stream, required in the exception if it is thrown.
     * @return the region name as a String.
     *
     * @exception IniFileException returned if the input String doesn't end with REGION_MARKER or the name is empty.
     *
     */
    private static String getRegionName(
            final String line,
            final int lineNumber
    ) throws IniFileException {
        String regionName;
        final String startMarker = REGION_MARKER_BEGIN;
        final String endMarker = REGION_MARKER_END;
        // Both markers are the same ten hyphens, so the bare line "----------" passes this check;
        // a line too short to hold both markers is then rejected below.
        if (line.endsWith(REGION_MARKER_END)) {
            if (line.length() < startMarker.length() + endMarker.length()) {
                throw new IniFileException("Every Region must have a name", lineNumber);
            }
            // For "---------- db ----------" the 10 leading and 10 trailing characters are
            // removed, leaving " db ", which trim() turns into "db".
            regionName = line.substring(startMarker.length(), line.length() - endMarker.length());
            regionName = regionName.trim();
            if (regionName.equals("")) {
                throw new IniFileException("Every Region must have a name", lineNumber);
            }
            return regionName;
        }
        throw new IniFileException("Region header must end with '" + REGION_MARKER_END + "'", lineNumber);
    }

    /**
     * Reads the next line, turning blank lines and comment lines into empty Strings.
     *
     * @param reader the Reader from which the lines are supplied.
     * @return line the read line from the reader.
     * @throws IniFileException Enclosing any problems reading the data.
     *
     */
    private static String readLine(
            final LineNumberReader reader
    ) throws IniFileException {
        try {
            String line = reader.readLine();
            // LineNumberReader.readLine() never returns a line containing "\n", and lines are not
            // trimmed, so a line of spaces is not blank and fails as an unrecognised line.
            if (line != null && (line.equals("") || line.equals("\n") || line.startsWith("#"))) {
                line = ""; // skip comments and empty lines
            }
            return line;
        } catch (IOException e) {
            // The line number in the message is the count of lines read so far when the read
            // failed.
            final IniFileException exception = new IniFileException("Problem reading line", reader.getLineNumber());
            exception.initCause(e);
            throw exception;
        }
    }

    /**
     * Add a single valued property to a section in the TIniFile.  If the assignment "=" is provided but no value is provided a null is used instead.

     * @param line {@link String} of the new property and its value.
     * @param map the OrderedMap to which the new property and value are to be added.
     * @param lineNumber the current line number in the input stream, required in the exception if it is thrown.
     *
     * @exception IniFileException returned if the property name is empty.
     *
     */
    private static void  addPropertyToMap(
            final String line,
            final OrderedMap map,
            final int lineNumber
    ) throws IniFileException {
        String value = null;
        final int index = line.indexOf("=");

        // A value is taken only when "=" is not the last character, so "key=" stores null rather
        // than an empty string.
        if (index < line.length() - 1) {
            // Only the first "=" splits the line, so "a=b=c" stores key "a" with value "b=c"; the
            // value keeps any spaces.
            value = line.substring(index + 1, line.length());
        }
        // The key is not trimmed, so "key = v" stores the key "key " and the value " v".
        final String key = line.substring(0, index);
        if (key.equals("")) {
            throw new IniFileException("Every value must have a property name", lineNumber);
        }
        // A key that repeats within a section replaces the earlier value.
        map.put(key, value);
    }

    /**
     * Takes the name of the region from the input String, adds it to the OrderedMap of regions and returns a new
     * region map.
     *
     * @param line the input String which contains the isFile header
     * @param regions the OrderedMap which contains all the regions
     * @param lineNumber the current line number in the input stream, required in the exception if it is thrown.
     * @return the region Map which was catalogued with the region name.
     *
     * @exception IniFileException returned if the input String cannot be mapped to a region name.
     *
     */
    private static OrderedMap addRegionToMap(
            final String line,
            final OrderedMap regions,
            final int lineNumber
    ) throws IniFileException {
        final String regionName = getRegionName(line, lineNumber);
        final OrderedMap regionMap = new OrderedMap();
        // The new region replaces any region already stored under the same name.
        regions.put(regionName, regionMap);
        return regionMap;
    }

    /**
     * Takes a section name from the input String, adds it to the OrderedMap of sections and returns a new Section Map.
     *
     * @param line the input String which contains the isFile header
     * @param map the OrderedMap which contains all the Sections.
     * @return the section Map
     * @param lineNumber the current line number in the input stream, required in the exception if it is thrown.
     *
     * @exception IniFileException returned if the input String cannot be mapped to a section name.
     *
     */
    private static OrderedMap addSectionToMap(
            final String line,
            final OrderedMap map,
            final int lineNumber
    ) throws IniFileException {

        final String sectionName = getSectionName(line, lineNumber);
        final OrderedMap sectionMap = new OrderedMap();
        // A repeated section header replaces the earlier section in the same region, and its
        // properties are lost.
        map.put(sectionName, sectionMap);
        return sectionMap;
    }

    /**
     * Write the OrderedMap to standard output, nested maps indented one level deeper.
     *
     * @param map the map to display; its values can be OrderedMaps or anything Java can stringify.
     * @param indent indent level
     *
     */
    private static void displayOrderedMap(
            final OrderedMap map,
            final int indent
    ) {
        String name, indentPad;
        Object value;

        final StringBuilder buff = new StringBuilder();

        // Two spaces per indent level; at level 2 each line starts with four spaces.
        for (int i = 0; i < indent; i++) {
            buff.append("  ");
        }

        indentPad = buff.toString();

        for (int i = 0; i < map.size(); i++) {
            buff.setLength(0);
            buff.append(indentPad);

            name = map.getKeyAt(i);
            value = map.get(i);

            if (value instanceof OrderedMap) {
                buff.append("'").append(name).append("'");
                System.out.println(buff.toString());
                displayOrderedMap((OrderedMap)value, indent + 1);
            } else {
                buff.append("'").append(name).append("' - ").append(value);
                System.out.println(buff.toString());
            }
        }
    }
}

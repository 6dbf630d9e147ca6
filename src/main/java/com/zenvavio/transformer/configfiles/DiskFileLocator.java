package com.zenvavio.transformer.configfiles;

import com.ellaria.translator.util.MavenArtifactCoordinates;
import com.zenvavio.transformer.util.XMLSerializer;
import com.zenvavio.util.FileUtils;
import com.zenvavio.validation.ValidatedValue;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Represents the path to a disk file. There are two properties, parent type and
 * pathExpression value. The parent type is one of the values in the enum
 * DiskFileParentType. The absolute path is then calculated in conjunction with
 * the Project object.
 */
public class DiskFileLocator implements ConfigDecodable, ValidatedValue
{
    // The parent location type
    private DiskFileParentType parentType = null;

    // The file path expression relative to the parent or absolute depending on the
    // parent type
    // (i.e. parent type absolute = absolute path expression)
    private String pathValue = null;
    /**
     * Holds a value only after compute() succeeds or a dependency jar is set; otherwise null.
     */
    private String absolutePath = null;     // The absolute path (may get recalculated on start of the next phase)
    private String filename = null;         // The base filename (only for maven file locators)

    // This is only used for maven artefact dependencies
    // It holds a list of transitive dependencies which will be added to the project as if they were additional root container files.
    // This is for editing purposes only, and may become out of date as a user changes POM/dependencies within a project.
    private List<RootContainerDefinitionOpener> transitiveDependencies;

    private Project project = null;         // Needed to calculate the absolutePath
    private String validationError = null;  // When computed, becomes the error message or null if OK

    // internal flags
    private boolean isComputed = false;  // True if compute() has been called (or get absolutePath() does)
    /**
     * When true, compute() reports an error if the resolved path has no file status.
     */
    private boolean checkExists = false;
    /**
     * At most one extra requirement is kept; a later requireFile() or requireDirectory() replaces
     * an earlier one.
     */
    private Requirement alsoCheck = null;
    private boolean shouldRemove = false;   // set to true for librarian view if user has right-clicked on libs and
    // selected remove file.
    private Function<String, String> customValidationFunction;

    private enum Requirement
    {FILE, DIRECTORY}

    ;

    private static final String PARENT_ATTRIBUTE = "parent";
    private static final String PATH_ATTRIBUTE = "path";


    // Required for ConfigDecodable stuff
    public DiskFileLocator()
    {
    }


    /**
     * A single-argument locator is always ABSOLUTE, so a relative path here fails validation
     * rather than resolving against the project.
     */
    public DiskFileLocator(String path)
    {
        this(DiskFileParentType.ABSOLUTE, path);
    }

    /**
     * Constructs a disk file value with a parent type which will translate into
     * either an absolute path or a base path within the context of the project.
     *
     * @param parentType the parent type
     * @param path       the path
     */
    public DiskFileLocator(DiskFileParentType parentType, String path)
    {
        if (path == null)
        {
            throw new IllegalArgumentException("Disk File Locator path cannot be null.");
        }
        this.parentType = parentType;
        pathValue = path;
    }

    /**
     * Set the parent type using the string version of the enum.
     *
     * @param parentTypeName the name of one of the DiskFileParentType values.
     */
    public void setParentType(String parentTypeName)
    {
        // Parent type is write-once so that XML decoding cannot set it twice; an unrecognised name
        // leaves it null and can be set again.
        if (parentType != null)
        {
            throw new IllegalStateException("Parent Type already set.");
        }
        parentType = DiskFileParentType.forName(parentTypeName);
    }

    public void setPathValue(String path)
    {
        if (path == null)
        {
            throw new IllegalArgumentException("Path cannot be null.");
        }
        // Path is write-once for the same reason as the parent type.
        if (pathValue != null)
        {
            throw new IllegalStateException("Path Value already set.");
        }
        pathValue = path;
    }

    public void setProject(Project p)
    {
        // Project should only ever be set once (not change)
        if ((project != null) && (project != p))
        {
            throw new IllegalStateException("Project already set.");
        }
        project = p;
    }

    public void requireExists()
    {
        // Clearing isComputed makes the next getAbsolutePath() recompute with the new requirement.
        isComputed = false;
        checkExists = true;
    }

    public void requireFile()
    {
        additionallyRequire(Requirement.FILE);
    }

    /**
     * Set whether this file should be removed from the libary folder. This is
     * used for the libraries viewer.
     */
    public void setShouldRemove(boolean shouldRemove)
    {
        this.shouldRemove = shouldRemove;
    }

    /**
     * Get whether this file should be removed from the libary folder. This is
     * used for the libraries viewer.
     */
    public boolean getShouldRemove()
    {
        return shouldRemove;
    }

    public void requireDirectory()
    {
        additionallyRequire(Requirement.DIRECTORY);
    }

    /**
     * Compute the absolute path and validation for this DiskFileLocator based
     * on the pathValue (which already includes a base path).
     */
    public void compute()
    {
        // For Maven dependencies reset() does nothing, so a jar path set by setDependencyPath()
        // survives here.
        reset();

        if (isIncomplete())
        {
            throw new IllegalStateException("Cannot compute absolute path for " + "incomplete value");
        }

        // The placeholder text marks an unset value and is reported without touching the file
        // system.
        if ("- Please Specify -".equals(pathValue))
        {
            validationError = "No value has been specified";
            isComputed = true;
            return;
        }

        File file;
        // A Maven path value is coordinates, not a file, so the jar path already resolved is
        // reused when present.
        if (isMavenDependency() && absolutePath != null)
        {
            file = new File(absolutePath);
        }
        else
        {
            file = new File(pathValue);
        }
        computeAndCheck(file);
    }

    private void computeAndCheck(File file)
    {
        computeAbsolutePath(file);
        // Existence and type checks run only when a path was resolved and a check was requested;
        // the custom function runs only when neither applies and no error exists yet.
        if ((absolutePath != null) && (checkExists || (alsoCheck != null)))
        {
            checkAdditionalRequirements(TransformerEnv.getFileStatus(absolutePath));
        }
        else if (validationError == null && pathValue != null && customValidationFunction != null)
        {
            validationError = customValidationFunction.apply(pathValue);
        }
        isComputed = true;
    }

    private void computeAbsolutePath(File file)
    {
        if (isMavenDependency())
        {
            // Maven locators never resolve against a parent; only an existing absolute jar file
            // counts.
            computeMavenDependency(file);
        }
        else if (parentType == DiskFileParentType.ABSOLUTE)
        {
            if (file.isAbsolute())
            {
                // filePath is an absolute pathExpression (the parent type is ignored)
                absolutePath = getCanonicalPath(file);
            }
            else
            {
                validationError = MessageFormat.format("Path ''{0}'' is not absolute.", pathValue);
            }
        }
        else
        {
            // not absolute - try to find a base path for parent
            if (file.isAbsolute())
            {
                validationError = MessageFormat.format("Path ''{0}'' cannot be absolute.", pathValue);
            }
            else
            {
                // A new parent resolver is created per call, so preference changes are picked up
                // on each compute.
                DiskFileLocatorParent pv = new DiskFileLocatorParent(project);
                String parent = pv.getParentPath(parentType);
                if (parent != null)
                {
                    // For example, parent /home/u/translator and path a/b.xml resolve to the
                    // canonical /home/u/translator/a/b.xml.
                    absolutePath = getCanonicalPath(pathValue != null ? new File(parent, pathValue) : new File(parent));
                }
                else
                {
                    validationError = MessageFormat.format("Relative location {0} is not defined.", parentType);
                }
            }
        }
    }

    private void computeMavenDependency(File file)
    {
        // this is called either when computing absoluteFile from pathValue
        // OR when setting the dependency path
        if (file.isFile() && file.isAbsolute())
        {
            absolutePath = getCanonicalPath(file);
            validationError = null;
        }
        // check the absolutePath
        if (isValid() && absolutePath == null)
        {
            validationError = "The Maven dependency could not be retrieved.";
        }
    }

    private void checkAdditionalRequirements(FileStatus fileStatus)
    {
        // A missing file is reported here, and the type check below is then skipped because an
        // error exists.
        if (checkExists)
        {
            if (fileStatus == null)
            {
                validationError = "File '" + absolutePath + "' does not exist";
            }
        }

        if ((alsoCheck != null) && (validationError == null))
        {
            String type = null;
            // A null status passes both type checks; only existence checking catches a missing
            // file.
            if ((alsoCheck == Requirement.FILE) && (fileStatus != null) && fileStatus.isDirectory())
            {
                type = "file";
            }
            else if ((alsoCheck == Requirement.DIRECTORY) && (fileStatus != null) && !fileStatus.isDirectory())
            {
                type = "directory";
            }

            if (type != null)
            {
                validationError = "'" + absolutePath + "' is not a " + type;
            }
        }
    }


    /**
     * Resets the DiskFileLocator ready to compute again (the pathValue value remains unchanged).
     */
    public void reset()
    {
        // don't reset maven dependencies as the user needs the error message,
        // and if there is an absolute path, it can only be set here.
        if (!isMavenDependency())
        {
            absolutePath = null;
            validationError = null;
            isComputed = false;
        }
    }


    @Override
    public String toString()
    {
        return String.valueOf(pathValue);
    }


    public DiskFileParentType getParentTypeValue()
    {
        if (parentType == null)
        {
            throw new IllegalStateException("Parent Type not set.");
        }
        return parentType;
    }

    /**
     * Returns the parent type value as a text string. This is a convenience to
     * save the caller having to import the DiskFileParentType enum into their
     * namespace.
     */
    public String getParentTypeString()
    {
        return getParentTypeValue().toString();
    }

    /**
     * Returns the value of the path expression relative to parent type (note
     * that this may also be an absolute path as the parent type may be absolute.
     *
     * @return the pathExpression that the pathValue was initialized to.
     */
    public String getPathValue()
    {
        return pathValue;
    }

    /**
     * Returns the full absolute path to the file based on the parentType and
     * value specified, computing it first if necessary. This may be null if the
     * path is not valid.
     *
     * @return The pathname string
     */
    public String getAbsolutePath()
    {
        // The result is cached; later state changes need reset() or a require call before they are
        // seen.
        if (!isComputed)
        {
            compute();
        }
        return absolutePath;
    }

    /**
     * Returns the full absolute path to the file based on the parentType and
     * value specified if the parentType is not Maven.
     *
     * @return The pathname string
     */
    public String getPathValueOrAbsolute()
    {
        // Maven locators show their coordinates rather than a resolved file path.
        return isMavenDependency() ? pathValue : getAbsolutePath();
    }

    /**
     * Returns the base filename for the jar file. This will be null if no dependency path has been set.
     *
     * @return The filename string without a leading folder
     */
    public String getFilename()
    {
        return filename;
    }

    public List<RootContainerDefinitionOpener> getTransitiveDependencies()
    {
        // Callers always get a list, empty when none has been set.
        return Optional.ofNullable(transitiveDependencies).orElse(Collections.emptyList());
    }

    public void setTransitiveDependencies(List<RootContainerDefinitionOpener> transitiveDependencies)
    {
        this.transitiveDependencies = transitiveDependencies;
    }

    @Override
    public String getValidationMessage()
    {
        // The placeholder check is repeated so the message is correct even before compute() runs.
        return "- Please Specify -".equals(pathValue) ? "No value has been specified" : validationError;
    }

    @Override
    public boolean isValid()
    {
        return getValidationMessage() == null;
    }

    /**
     * Returns a new DiskFileLocator with everything the same as this except (possibly)
     * the parentType. The path will change such that the absolute path remains the same.
     */
    public DiskFileLocator copyWithNewParentType(String newParentType)
    {
        DiskFileParentType newType = DiskFileParentType.forName(newParentType);
        // A placeholder has no absolute path to preserve, so only the text is carried over.
        if ("- Please Specify -".equals(pathValue))
        {
            return copyWithSameRelativePath(newType);
        }
        else if ((newType == DiskFileParentType.ABSOLUTE) || (parentType == DiskFileParentType.ABSOLUTE))
        {
            return copyWithSameAbsolutePath(newType);
        }
        else
        {
            return copyWithSameRelativePath(newType);
        }
    }

    /**
     * Returns a new DiskFileLocator with the same parentType as this.
     * The pathExpression value is set to the pathExpression passed in.
     */
    public DiskFileLocator copyWithSameParentType(String path)
    {
        File f = new File(path);

        if (f.isAbsolute())
        {
            return cloneWithModification(parentType, path);
        }
        else
        {
            // An empty relative path means the parent directory itself only for PROJECT_FILE;
            // elsewhere it becomes the placeholder.
            if ((path.length() == 0) && (parentType != DiskFileParentType.PROJECT_FILE))
            {
                path = "- Please Specify -";
            }
            DiskFileLocator dfl = new DiskFileLocator(parentType, path);
            copyResidualProperties(dfl);
            return dfl;
        }
    }

    /**
     * Called when beginning to write to this object from the XML file.
     */
    @Override
    public void beginConstruction(ConfigDecodableDecoder decoder, ConfigDecodable parent)
            throws ConfigFileStructureException
    {
    }

    /**
     * Called when finished writing to this object from the XML file.
     */
    @Override
    public void endConstruction(ConfigDecodableDecoder decoder, ConfigDecodable parent)
            throws ConfigFileStructureException
    {
        // Both attributes must have been decoded, or the stored element is rejected.
        if (isIncomplete())
        {
            throw new ConfigFileStructureException("Cannot construct incomplete value");
        }
    }

    /**
     * Write the object to the XMLSerializer
     */
    @Override
    public void encodeAsXML(String elementName, XMLSerializer serializer) throws Exception
    {
        if (elementName == null)
        {
            elementName = "DiskFilePropertyValue";
        }

        AttributesImpl atts = new AttributesImpl();
        // The display name is written so that forName() can read it back.
        atts.addAttribute(null, null, PARENT_ATTRIBUTE, "xs:string", parentType.toString());
        atts.addAttribute(null, null, PATH_ATTRIBUTE, "xs:string", pathValue);
        serializer.startElement(null, null, elementName, atts);
        serializer.endElement(null, null, elementName);
    }

    /**
     * Returns the handler for the child element; there are no child elements.
     */
    @Override
    public ConfigDecodable getHandler(String qName) throws Exception
    {
        return null;
    }

    @Override
    public void setObjectValue(String qName, Object value) throws Exception
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setStringValue(String qName, String value) throws Exception
    {
        switch (qName)
        {
            case PARENT_ATTRIBUTE:
                setParentType(value);
                // setParentType() stores null for an unknown name, which is turned into a
                // structure error here.
                if (parentType == null)
                {
                    throw new ConfigFileStructureException(MessageFormat.format("Unrecognised Parent Type value [{0}]", value));
                }
                break;
            case PATH_ATTRIBUTE:
                if (value != null)
                {
                    // Separators are normalised for the current platform before the path is
                    // stored.
                    String replacement = FileUtils.setFileSeparator(value);
                    setPathValue(replacement);
                }
                else
                {
                    throw new IllegalArgumentException("Path cannot be null.");
                }
                break;
            default:
                throw new ConfigFileStructureException(MessageFormat.format("Unknown qName [{0}]", qName));
        }
    }

    // copy everything except parentType and pathExpression
    private void copyResidualProperties(DiskFileLocator dfl)
    {
        dfl.setProject(project);
        if (checkExists) dfl.requireExists();
        if (alsoCheck != null) dfl.alsoCheck = alsoCheck;
        dfl.customValidationFunction = customValidationFunction;
        // A computed source yields a computed copy, so validation state carries across.
        if (isComputed) dfl.compute();
    }

    private boolean isIncomplete()
    {
        return (parentType == null) || (pathValue == null);
    }

    private String convertRelativePath(DiskFileParentType parentType, String absolutePath)
    {
        DiskFileLocatorParent pv = new DiskFileLocatorParent(project);
        String newParentPath = pv.getParentPath(parentType);
        if (newParentPath == null)
        {
            throw new IllegalArgumentException(MessageFormat.format("Relative location ''{0}'' is not defined.", parentType));
        }
        // With no absolute path the raw path value is used; this is the case when the source has
        // no resolved path.
        String abs = ((absolutePath == null) && (pathValue != null)) ? pathValue : absolutePath;
        return (abs != null) ? FileUtils.pathRelativeToAncestor(newParentPath, abs) : null;
    }

    private DiskFileLocator copyWithSameRelativePath(DiskFileParentType newParentType)
    {
        DiskFileLocator dfv = new DiskFileLocator(newParentType, (pathValue != null) ? pathValue : "");
        copyResidualProperties(dfv);
        return dfv;
    }


    private DiskFileLocator copyWithSameAbsolutePath(DiskFileParentType newParentType)
    {
        return cloneWithModification(newParentType, getAbsolutePath());
    }

    private DiskFileLocator cloneWithModification(DiskFileParentType type, String absolutePath)
    {
        DiskFileLocator dfv;
        if (type == DiskFileParentType.ABSOLUTE)
        {
            // If no absolute path could be resolved the old path text is kept so the copy is never
            // null.
            dfv = new DiskFileLocator(type, Optional.ofNullable(absolutePath).orElse(pathValue));
        }
        else if (type == DiskFileParentType.MAVEN_DEPENDENCY)
        {
            // Maven coordinates do not depend on the parent, so they are copied unchanged.
            dfv = new DiskFileLocator(type, pathValue);
        }
        else
        {
            String relativePath = convertRelativePath(type, absolutePath);
            if (relativePath == null)
            {
                // A path outside the new parent yields null and becomes the placeholder.
                relativePath = "- Please Specify -";
            }
            dfv = new DiskFileLocator(type, relativePath);
        }
        copyResidualProperties(dfv);
        return dfv;
    }

    private String getCanonicalPath(File f)
    {
        try
        {
            // Canonicalisation resolves ".." and links; on I/O failure the plain absolute path is
            // used instead.
            return f.getCanonicalPath();
        }
        catch (IOException ignored)
        {
        }
        return f.getAbsolutePath();
    }

    public void addCustomRequirement(Function<String, String> customValidationFunction)
    {
        this.customValidationFunction = customValidationFunction;
    }

    private void additionallyRequire(Requirement what)
    {
        // Forces the next getAbsolutePath() to re-validate with the new requirement.
        isComputed = false;
        alsoCheck = what;
    }

    public void setValidationError(String error)
    {
        this.validationError = error;
    }

    public boolean isMavenDependency()
    {
        return parentType == DiskFileParentType.MAVEN_DEPENDENCY;
    }

    public boolean coordinatesMatch(String coordinates)
    {
        return pathValue.equalsIgnoreCase(coordinates);
    }

    public void setDependencyPath(File jarFile)
    {
        if (isMavenDependency() && jarFile != null)
        {
            //note this is unvalidated
            computeAndCheck(jarFile);
            // Strips the extension, for example lib-1.0.jar gives lib-1.0; a name with no dot
            // makes substring throw.
            filename = jarFile.getName().substring(0, jarFile.getName().lastIndexOf("."));
        }
    }

    public Optional<MavenArtifactCoordinates> getDependencyCoordinates()
    {
        return MavenArtifactCoordinates.parse(pathValue);
    }

}

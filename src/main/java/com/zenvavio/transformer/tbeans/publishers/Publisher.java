package com.zenvavio.transformer.tbeans.publishers;

import com.zenvavio.actionrequests.IActionRequest;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigType;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.dad.PublisherInvocation;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.tbeans.TBean;
import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.NestedMapElement;
import com.zenvavio.util.StringUtils;

import java.io.File;
import java.util.Map;

/**
 * Base for publishers that write HTML output under the output location, in a subdirectory named by
 * the style. Subclasses supply canPublish, publish and the per-file produceXml.
 */
public abstract class Publisher extends TBean
{
    /** The name of the style; also used as the output subdirectory. */
    private String _style;

    /**
     * This is the name that will be used to annotate the published output.
     * 
     * This is the relative name of the config file that holds the publisher
     * information.
     */
    protected String _publisherInfoName;

    /** The location of the output from the publisher. */
    protected String _outputLocation;

    /** True if this publisher should publish libraries. */
    private boolean _publishLibraries;

    // --------------------------------------------------------------------
    // Field Types & Constants
    // --------------------------------------------------------------------
    private static final String PROPERTY_STYLE = "Style";

    private static final String PROPERTY_OUTPUT_LOCATION = "OutputLocation";

    // --------------------------------------------------------------------
    // Configuration Methods
    // --------------------------------------------------------------------
    /**
     * Get the pattern used to instantiate this TBean.
     * 
     * @return the instance pattern code (2).
     */
    public int instancePattern()
    {
        return CONTEXT_SPECIFIC;
    }

    /**
     * Reads the style from the configuration rather than from the properties map. The owner must
     * be a PublisherInvocation, otherwise the cast throws ClassCastException.
     */
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        setStyle((String) configuration.getPropertyValue(PROPERTY_STYLE));

        // The owner is expected to be a PublisherInvocation.
        PublisherInvocation pi = (PublisherInvocation) owner;
        final ConfigFile publishInfoConfigFile = pi.getPublisherInfoReference().getConfigFile();
        // The relative name of the publisher info config file is kept to annotate the published
        // output.
        _publisherInfoName = publishInfoConfigFile.getRelativeName();
    }

    /**
     * See superclass for documentation.
     */
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        super.validateConfiguration(owner, configuration);
        final String style = (String) configuration.getPropertyValue(PROPERTY_STYLE);
        if (StringUtils.isBlank(style))
        {
            // A blank style is rejected here because it names the output subdirectory in
            // getAndCheckFileName.
            configuration.setPropertyUnusable(PROPERTY_STYLE, PROPERTY_STYLE + " must be set");
        }
    }

    /**
     * @return true if we want to publish libraries.
     */
    public boolean publishLibraries()
    {
        return _publishLibraries;
    }

    /**
     * @param publishLibraries
     *            true if we want to publish libraries.
     */
    public void setPublishLibraries(boolean publishLibraries)
    {
        _publishLibraries = publishLibraries;
    }

    /**
     * Set the style to be applied to the named config object.
     * 
     * @param style
     *            The name of the style to be applied.
     * 
     */
    protected void setStyle(String style)
    {
        _style = style;
    }

    /**
     * Get the style to be applied to the named config object.
     * 
     * @return The name of the style to be applied.
     * 
     */
    protected String getStyle()
    {
        return _style;
    }

    /**
     * Set the output location of the XML file.
     * 
     * @param fileLoc
     *            The location of self XML file.
     * 
     */
    public void setOutputLocation(String fileLoc)
    {
        _outputLocation = fileLoc;
    }

    /**
     * Get the output location of the XML file.
     * 
     * @return The location of self XML file.
     * 
     */
    public String getOutputLocation()
    {
        return _outputLocation;
    }

    /**
     * See Base class for documentation.
     * 
     */
    public abstract boolean canPublish(ConfigType configType, String name, Project project);

    /**
     * See Base class for documentation.
     * 
     */
    public abstract void publish(IActionRequest action, ConfigFileGroup projectGroup, String outputLocation, String dialogDescription)
            throws Exception;

    /**
     * See Base class for documentation.
     * 
     */
    public abstract void publish(IActionRequest action, ConfigFile configFile, String outputLocation, String dialogDescription)
            throws Exception;

    /**
     * Get the depth of the directory corresponding to self config file.
     * 
     * @param file
     *            file to have it's directory depth be calculated.
     */
    protected int getDirectoryDepth(ConfigFile file)
    {
        // Counts separator characters in the file name, so "a/b/c" gives 2 and a bare name gives
        // 0. Only File.separatorChar counts, so a name with the other platform's separator reads
        // as depth 0.
        return StringUtils.count(file.getName(), File.separatorChar);
    }

    /**
     * Works out the name of the generated file, checks that the directory
     * exists and generates name.
     * 
     * @param file
     *            the config file being processed.
     * @return absolute path of html file to generate.
     */
    protected String getAndCheckFileName(ConfigFile file)
    {
        final String fileName = file.getName();
        // The output goes to outputLocation/style. A null _outputLocation makes this relative to
        // the style alone.
        final File parentDir = new File(_outputLocation, _style);
        if (!parentDir.exists())
        {
            // Checks mkdirs only when the directory was absent. A failure, including a race in
            // which another thread created it first, raises RuntimeException.
            if (!parentDir.mkdirs())
            {
                throw new RuntimeException("Failed to create directory '" + parentDir + "'");
            }
        }
        // The file name may hold subdirectories, which are not created here. For example "x/y"
        // gives outputLocation/style/x/y.html.
        final File f = new File(parentDir, fileName + ".html");
        return f.getAbsolutePath();
    }

    /**
     * Produces the XML for the Config files contained in the ConfigFileGroup
     * passed. This is delegated to the abstract method.
     * 
     * @param group
     *            The group containing the files to output.
     * @param outputLocation
     *            The name of the directory where the output will be stored.
     * @param dialogDescription
     *            text file description to be used in the title of the report.
     * @param cssStyleSheetName
     *            name of style sheet to publish using.
     * @return the output location.
     */
    protected String produceXml(ConfigFileGroup group, String outputLocation, String dialogDescription, String cssStyleSheetName)
    {
        // Visits every leaf of the group and runs the per-file produceXml on each. The given
        // outputLocation is returned unchanged.
        XmlProductionRecursion recurse = new XmlProductionRecursion(outputLocation, dialogDescription, cssStyleSheetName);
        group.recurse(recurse);
        // A file that failed is reported once the rest of the group has been produced.
        if (recurse._failure != null)
        {
            throw recurse._failure;
        }
        return outputLocation;
    }

    /**
     * Produces the XML for the Config file passed.
     * 
     * @param outputLocation
     *            The name of the directory where the output will be stored.
     * @param dialogDescription
     *            text file description to be used in the title of the report.
     * @param cssStyleSheetName
     *            name of style sheet to publish using.
     * @throws Exception
     */
    protected abstract String produceXml(ConfigFile file, String outputLocation, String dialogDescription, String cssStyleSheetName)
            throws Exception;

    /**
     * Recursion callback that produces XML for each config file leaf, using the settings captured
     * at construction.
     */
    class XmlProductionRecursion extends NestedMap.Recursion
    {
        String _location;

        String _dialogDescription;

        String _cssStyleSheetName;

        /** The first failure, with any later ones added to it as suppressed exceptions. */
        RuntimeException _failure;

        XmlProductionRecursion(String location, String dialogDescription, String cssStyleSheetName)
        {
            _location = location;
            _dialogDescription = dialogDescription;
            _cssStyleSheetName = cssStyleSheetName;
        }

        public void leafCallback(NestedMap origin, NestedMapElement file)
        {
            try
            {
                // Each leaf must be a ConfigFile. An exception from one file does not stop the rest;
                // it is kept and passed on to the caller when the group is done.
                produceXml((ConfigFile) file, _location, _dialogDescription, _cssStyleSheetName);
            }
            catch (Exception e)
            {
                RuntimeException failure = new RuntimeException("Failed to produce XML for '" + file + "'", e);
                if (_failure == null)
                {
                    _failure = failure;
                }
                else
                {
                    _failure.addSuppressed(failure);
                }
            }
        }

    }

}

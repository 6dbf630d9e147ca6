package com.ellaria.translator.util;

import com.ellaria.translator.configfiles.MetadataFile;
import com.ellaria.translator.configfiles.prolog.model.LibraryProlog;
import com.ellaria.translator.configfiles.prolog.model.Prolog;
import com.ellaria.translator.configfiles.prolog.util.XMLSerializerFormatType;
import com.ellaria.translator.configfiles.prolog.xml.PrologSerializer;
import com.ellaria.translator.dad.Metadata;
import com.zenvavio.transformer.configfiles.ArtefactRole;
import com.zenvavio.transformer.configfiles.ConfigFileIOException;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DiskFileLocator;
import com.zenvavio.transformer.configfiles.IRootContainerOpener;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.RootContainerDefinition;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.dad.LookupTable;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TableEntry;
import com.zenvavio.util.StringUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class ProjectUtils {

    public static final String METADATA_TAG = "Metadata";
    private ProjectUtils() {
    }

    /**
     * Creates the metadata ({@value MetadataFile#METADATA_FILENAME}) for the specified project dir.
     * If the metadata file already exists, erase it and re-create a blank new one.
     *
     * @param projectDir the project dir. If null the project is located in the Current Runtime Dir.
     * @param updater the updater used for the metadata and the prolog
     * @throws ProjectCreationException thrown when the metadata file cannot be written.
     */
    public static void createMetadataFile(String projectDir, ConfigUpdater updater) throws ProjectCreationException {
        // A blank or null directory leaves folder null, and new File(null, name) resolves against
        // the current working directory.
        File folder = null;
        if (StringUtils.isNotBlank(projectDir))
            folder = new File(projectDir);

        createMetadataFile(folder, updater);

    }

    /**
     * Creates the metadata ({@value MetadataFile#METADATA_FILENAME}) for the specified project dir.
     * If the metadata already exists, erase it and re-create a blank new one.
     */
    public static void createMetadataFile(File projectDir, ConfigUpdater updater) throws ProjectCreationException {
        File file = new File(projectDir, MetadataFile.METADATA_FILENAME);
        String path = file.getAbsolutePath();
        // The old file is removed first, so a failed write leaves no metadata file at all rather
        // than a stale one.
        if (file.exists())
            TransformerEnv.deleteFile(path);

        Metadata m = new Metadata();
        // The mandatory-property check and the prolog update both run before anything is written.
        m.checkMandatoryProperty(updater);
        Prolog prolog = new Prolog();
        prolog.update(updater);
        String xml = m.writeXML(METADATA_TAG);

        try {
            String prologXml = new PrologSerializer(XMLSerializerFormatType.FORMATTED_FRAGMENT).serialize(prolog);
            // The prolog fragment comes first and the Metadata XML follows it in the same file.
            TransformerEnv.writeFile(path, prologXml + xml);
        } catch (ConfigFileIOException e) {
            throw new ProjectCreationException(MessageFormat.format("Could not write file ''{0}''.", path), e);
        }

    }

    /**
     * Gets the external libraries as lookup table.
     * 
     * @param project the project
     * @return the external libraries as lookup table
     */
    public static Optional<LookupTable> getExternalLibrariesAsLookupTable(Project project){
        // Each step yields empty on null; the final cast throws ClassCastException if the property
        // value is not a LookupTable.
        return Optional.ofNullable(project)
                .map(Project::getProperties)
                .map(props -> props.getProjectProperty("externalLibraries"))
                .map(Property::getValue)
                .map(LookupTable.class::cast);
    }

    
    /**
     * Gets the external libraries as DiskFileLocator list.
     * 
     * @param project the project
     * @return the external libraries list
     */
    public static List<DiskFileLocator> getExternalLibraries(Project project){
        // A missing property gives an empty list, never null.
        return getExternalLibrariesAsLookupTable(project)
                .map(lookupTable -> lookupTable.stream().map(TableEntry::getOut).map(DiskFileLocator.class::cast).collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }    
    
    
    /**
     * Opens the container as a side effect; true only when the prolog's library role resolves to
     * DEPLOYED_LIB.
     */
    public static boolean isDeployedLib(IRootContainerOpener rco){
        return Optional.ofNullable(rco).map(opener -> {
            opener.open();
            return opener.getProlog();
        })
        .map(LibraryProlog::getLibraryRole)
        .map(ArtefactRole::getRoleForString)
        .filter(artefactRole -> artefactRole == ArtefactRole.DEPLOYED_LIB)
        .isPresent();
    }

    /**
     * True whenever the opener is non-null and getProlog returns non-null, whatever the role.
     */
    public static boolean isTranslatorLib(IRootContainerOpener rco){
        return Optional.ofNullable(rco).map(opener -> {
            opener.open();
            return opener.getProlog();
        }).isPresent();
    }

    /**
     * Only a RootContainerDefinition whose classpath config prefix is exactly this path counts.
     */
    public static boolean isCamelLib(Object o) {
        return Optional.ofNullable(o)
                .filter(RootContainerDefinition.class::isInstance)
                .map(RootContainerDefinition.class::cast)
                .map(RootContainerDefinition::getClasspathConfigServerPrefix)
                .filter(prefix -> "com/ellaria/translator/camellib".equals(prefix))
                .isPresent();
    }
}

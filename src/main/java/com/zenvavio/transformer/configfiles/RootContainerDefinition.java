/*
 * Describes where a root container lives: either a disk file locator, or a classpath prefix with
 * an optional class loader, plus an optional encoding name. It is filled either by the static
 * factories or by the config decoder through getHandler, setStringValue and endConstruction, and
 * is written back out by encodeAsXML. makeRootContainer turns it into a concrete container: a
 * directory, an archive file, a classpath archive, or a MissingRootContainer that carries the
 * reason. When both a locator and a prefix are set, the locator wins in toString, getAbsolutePath,
 * makeRootContainer and encodeAsXML.
 */
package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.util.XMLSerializer;
import com.zenvavio.validation.ValidatedValue;

import java.io.File;
import java.util.Optional;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class RootContainerDefinition
   implements ConfigDecodable, ValidatedValue
{
   public  final static String ROOT_CONTAINER_DEFINITION_ELEMENT = "RootContainerDefinition";
   public  final static String LOCALCONFIGSERVER_ELEMENT = "LocalConfigServerDefinition";
   public  final static String CLASSPATHCONFIGSERVER_ELEMENT = "ClasspathConfigServerDefinition";
   public  final static String ENCODING_ATTRIBUTE        = "encoding";
   public  final static String PREFIX_ATTRIBUTE          = "prefix";
   private final static String UNRECOGNIZED_ERROR_MSG = "Unrecognized field ";
   
   /**
    * Set by the factories or the setter, or created empty by getHandler for the decoder to fill
    * in.
    */
   private DiskFileLocator localConfigServerDefinition;
   private String          classpathConfigServerPrefix;
   /**
    * Only set together with the prefix; a prefix decoded from XML leaves it null, and it is handed
    * to ClasspathArchive as it stands.
    */
   private ClassLoader     classLoader;
   private String          encodingName;

   
   /**
    * Make a Root Container Definition from a path name.  The parent type
    * defaults to absolute.
    */
   public static RootContainerDefinition makeRootContainerDefinitionForPath(String aPath) {
      return makeRootContainerDefinitionForPath(null, aPath);
   }

   /**
    * With a locator, a given cache directory replaces the locator's own path but keeps its parent
    * type. Without a locator, the cache directory becomes a classpath prefix with no class loader.
    * If the cache directory is also null, both fields stay null and makeRootContainer throws
    * IllegalStateException.
    */
   public static RootContainerDefinition makeRootContainerDefinition(DiskFileLocator proposedClassPath, String proposedCacheDir) {
      RootContainerDefinition rootContainerDefinition;
      if(proposedClassPath!=null)
           rootContainerDefinition = RootContainerDefinition
                  .makeRootContainerDefinitionForPath(proposedClassPath.getParentTypeValue(), Optional.ofNullable(proposedCacheDir).orElse(proposedClassPath.getAbsolutePath()));
      else {
         rootContainerDefinition = new RootContainerDefinition();
         rootContainerDefinition.setClasspathConfigServerParameters(proposedCacheDir, null);
      }
      return rootContainerDefinition;
   }
   
   public static RootContainerDefinition makeRootContainerDefinitionForPath(DiskFileParentType parentType, String aPath) {
      RootContainerDefinition rcd = new RootContainerDefinition();
      DiskFileLocator dfv;
      // An empty path always becomes a PROJECT_FILE locator with an empty name and ignores
      // parentType; otherwise a null parentType falls back to ABSOLUTE.
      if (aPath.length() == 0) {
         // shortcut
         dfv = new DiskFileLocator(DiskFileParentType.PROJECT_FILE, "");
      }
      else {
         dfv = new DiskFileLocator(Optional.ofNullable(parentType).orElse(DiskFileParentType.ABSOLUTE), aPath);
      }
      dfv.requireExists();
      rcd.setLocalConfigServerDefinition(dfv);
      return rcd;
   }
   
   @Override
   public String toString() {
      if (localConfigServerDefinition!=null) return localConfigServerDefinition.toString();
      if (classpathConfigServerPrefix!=null) return classpathConfigServerPrefix;
      return "Empty Definition";
   }


   // --- get/set ---
   public DiskFileLocator getLocalConfigServerDefinition()           { return localConfigServerDefinition;          }
   public void            setLocalConfigServerDefinition(DiskFileLocator v) { localConfigServerDefinition = v;             }

   public String          getClasspathConfigServerPrefix()           { return classpathConfigServerPrefix;          }
   public void            setClasspathConfigServerParameters(String prefix, ClassLoader cl)
                                                                            { classpathConfigServerPrefix = prefix; classLoader=cl;    }
   public String          getEncodingName()                          { return encodingName;      }
   public void            setEncodingName(String s)                  { encodingName = s;         }


   /**
    * Only the disk locator is bound to a project; for a classpath definition this does nothing.
    */
   public void setProject(Project p) {
      if (localConfigServerDefinition != null) {
         localConfigServerDefinition.setProject(p);
      }
   }


   String getAbsolutePath() {
      String result;
      if (localConfigServerDefinition!=null) {
         result = localConfigServerDefinition.getAbsolutePath();
      }
      else if (classpathConfigServerPrefix!=null) {
         // A relative prefix is resolved against the process working directory, as java.io.File
         // does.
         File f = new File(classpathConfigServerPrefix);
         result = f.getAbsolutePath();
      }
      else {
         throw new IllegalStateException("No definition has been provided for this root container");
      }
      return result;
   }
   

   /**
    * isLibrary only reaches makeRootFileContainer, where it decides whether a plain archive file
    * is accepted and whether a failure is printed as a warning or as an error.
    */
   public RootContainer makeRootContainer(boolean isLibrary) {
      RootContainer result;

      if (localConfigServerDefinition != null) {
         localConfigServerDefinition.compute();
         String absolutePath = localConfigServerDefinition.getAbsolutePath();
         String validationMessage = localConfigServerDefinition.getValidationMessage();
         
         // A locator that fails validation gives a MissingRootContainer without checking the file
         // system. It is named by its path, or by its toString when the path is null.
         if (validationMessage!=null) {
            String fileName = absolutePath==null ? localConfigServerDefinition.toString() : absolutePath;
            result = new MissingRootContainer(fileName, validationMessage);
         }
         else {
            result = makeRootFileContainer(absolutePath, isLibrary);
         }
      }
      else if (classpathConfigServerPrefix != null) {
         ClasspathArchive classpathArchive = new ClasspathArchive(classpathConfigServerPrefix, classLoader);
         // A missing _FILE_LIST does not throw here; the archive is still returned, but with its
         // unusable message set to the missing-list text.
         if (!classpathArchive.fileListFound()) {
            String s = classpathArchive.getMissingFileListErrorMessage();
            classpathArchive.setUnusable(s);
         }
         result = classpathArchive;
      }
      else {
         throw new IllegalStateException("No definition has been provided for this root container");
      }
      return result;
   }


   // --- implementation of the interface ConfigDecodable ---
   @Override
   public ConfigDecodable getHandler(String qName) throws Exception {
      // Called by the decoder for each child element. A LocalConfigServerDefinition child creates
      // a fresh locator and stores it in the field at once, so a second such child replaces the
      // first. A ClasspathConfigServerDefinition child gets an inner decoder that writes the
      // prefix back into this object. Any other name gets null.
      ConfigDecodable result;
      if (qName.equals(LOCALCONFIGSERVER_ELEMENT)) {
         localConfigServerDefinition = new DiskFileLocator();
         result       = localConfigServerDefinition;
      }
      else if (qName.equals(CLASSPATHCONFIGSERVER_ELEMENT)) {
         result = new MyClasspathConfigServerDecodable();   
      }
      else {
         result = null;
      }
      return result;
   }


   @Override
   public void beginConstruction(ConfigDecodableDecoder decode, ConfigDecodable parent) throws ConfigFileStructureException {
   }


   @Override
   public void endConstruction(ConfigDecodableDecoder decode, ConfigDecodable parent) throws ConfigFileStructureException {
      // Runs after the children are decoded and rejects a definition that got neither child.
      if (localConfigServerDefinition == null && classpathConfigServerPrefix == null) {
         throw new ConfigFileStructureException("A config server definition must be specified");
      }
   }


   /**
    * Object values are ignored here, while unknown string values are rejected.
    */
   @Override
   public void setObjectValue(String qName, Object value) throws Exception {
   }


   @Override
   public void setStringValue(String qName, String value) throws Exception {
      // encoding is the only accepted attribute; any other name raises
      // ConfigFileStructureException.
      if (qName.equals(ENCODING_ATTRIBUTE)) {
         setEncodingName(value);
      }
      else {
         throw new ConfigFileStructureException(UNRECOGNIZED_ERROR_MSG + qName);
      }
   }


   @Override
   public void encodeAsXML(String elementName, XMLSerializer serializer) throws Exception {
      // A null element name defaults to RootContainerDefinition; the encoding attribute is written
      // only when set, and otherwise the attribute list is null.
      if (elementName == null) {
         elementName = ROOT_CONTAINER_DEFINITION_ELEMENT;
      }
      Attributes atts = null;
      if(encodingName != null){
	      AttributesImpl a = new AttributesImpl();
	      a.addAttribute(null, null, ENCODING_ATTRIBUTE, "xs:string", encodingName);
	      atts = a;
      }
      serializer.startElement(null, null, elementName, atts);

      // Only one child is written: the locator, or else an empty ClasspathConfigServerDefinition
      // element that carries the prefix. The class loader is not written, so a definition decoded
      // from this XML has a null loader.
      if (localConfigServerDefinition != null) {
         localConfigServerDefinition.encodeAsXML(LOCALCONFIGSERVER_ELEMENT, serializer);
      }
      else if (classpathConfigServerPrefix != null) {
          AttributesImpl a = new AttributesImpl();
          a.addAttribute(null, null, PREFIX_ATTRIBUTE, "xs:string", classpathConfigServerPrefix);
          serializer.startElement(null, null, CLASSPATHCONFIGSERVER_ELEMENT, a);
          serializer.endElement(null, null, CLASSPATHCONFIGSERVER_ELEMENT);
      }
      
      serializer.endElement(null, null, elementName);
   }

   
   // --- private ---
   private static RootContainer makeRootFileContainer(String fileName, boolean library)
      throws ConfigFileIOException
   {
      RootContainer result;
      FileStatus    fileStatus;
      String        errorMessage;

      // A null status means the path does not exist. Directories are accepted in both modes;
      // anything else is accepted only for a library, and only when it is an archive.
      fileStatus = TransformerEnv.getFileStatus(fileName);
      errorMessage = null;
      if (fileStatus == null) {
         errorMessage = "does not exist";
         result = new MissingRootContainer(fileName, "No such file or directory");
      }
      else if (fileStatus.isDirectory()) {
         result = new RootDirectory(fileStatus, library);
      }
      else if (library) {
         if (fileStatus.isArchive()) {
            result = new ArchiveFile(fileStatus);
         }
         else {
            errorMessage = "must be an archive or directory";
            result = new MissingRootContainer(fileName, "not an archive or directory");
         }
      }
      else {
         result = new MissingRootContainer(fileName, "must be a directory");
         errorMessage = "not a directory";
      }
      
      // errorMessage is the short text for the printed notice and is separate from the reason
      // stored in the MissingRootContainer. For example, a missing library at /x prints the
      // warning "Unable to open library - '/x' does not exist".
      if (errorMessage != null) {
         StringBuilder sb = new StringBuilder();
         sb.append("Unable to open ")
           .append(library ? "library" : "root directory")
           .append(" - '")
           .append(fileName)
           .append("' ")
           .append(errorMessage);
         if (library) {
            TransformerEnv.printWarning(sb.toString());
         }
         else {
            TransformerEnv.printError(sb.toString());
         }
      }
      return result;
   }


   // --- is the resource definition valid ?
   @Override
   public boolean isValid() {
      // A classpath or empty definition counts as valid; only a locator, when present, is checked.
      return ((localConfigServerDefinition == null) || localConfigServerDefinition.isValid());
   }


   @Override
   public String getValidationMessage() {
      // Gives no message when there is no locator, matching isValid.
      return (localConfigServerDefinition == null) ? null : localConfigServerDefinition.getValidationMessage(); 
   }

   
   // --- private ---
   private class MyClasspathConfigServerDecodable implements ConfigDecodable {
      /**
       * Decodes the ClasspathConfigServerDefinition element: it takes no children, accepts only
       * the prefix attribute, and stores the prefix in the enclosing definition.
       */
      @Override
      public ConfigDecodable getHandler(String qName) throws Exception {
         return null;
      }


      @Override
      public void beginConstruction(ConfigDecodableDecoder decode, ConfigDecodable parent) throws ConfigFileStructureException {
      }


      @Override
      public void endConstruction(ConfigDecodableDecoder decode, ConfigDecodable parent) throws ConfigFileStructureException {
         // Checked after the attributes are set, so an element without a prefix attribute fails
         // here.
         if (getClasspathConfigServerPrefix() == null) {
            throw new ConfigFileStructureException("A prefix must be specified for a ClasspathConfigServer");
         }
      }


      @Override
      public void setObjectValue(String qName, Object value) throws Exception {
         throw new ConfigFileStructureException(UNRECOGNIZED_ERROR_MSG + qName);
      }


      @Override
      public void setStringValue(String qName, String value) throws Exception {
         if (qName.equals(PREFIX_ATTRIBUTE)) {
            // Going through the enclosing setter also sets the class loader to null.
            setClasspathConfigServerParameters(value, null);
         }
         else {
            throw new ConfigFileStructureException(UNRECOGNIZED_ERROR_MSG + qName);
         }
      }


      @Override
      public void encodeAsXML(String elementName, XMLSerializer serializer) throws Exception {
         // The enclosing encodeAsXML writes this element itself.
         throw new UnsupportedOperationException("Should be handled by enclosing class");
      }
   }
}

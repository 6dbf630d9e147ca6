package com.zenvavio.transformer.configfiles;

import com.ellaria.translator.configfiles.prolog.model.LibraryProlog;
import com.ellaria.translator.configfiles.prolog.util.XMLSerializerFormatType;
import com.ellaria.translator.configfiles.prolog.xml.LibraryPrologSerializer;
import com.zenvavio.util.StringUtils;

import java.util.Map;

/*
 * This class contains the essential details of a root container for the
 * purpose of testing whether a proposed root container can be merged -
 * basically it contains the ProjectKey and its version.
 */
public class RootContainerKeyAndVersionDetails {
   // --- fields representing the characteristics of the project ---
   String              ircoName;
   String              projectKey;
   String              version;
   ProjectReleaseStatus        status;
   LibraryProlog       libraryProlog;
   String              error;
    
   static RootContainerKeyAndVersionDetails fromRootContainerOpener(IRootContainerOpener irco, String ircoName) {
      RootContainerKeyAndVersionDetails r = new RootContainerKeyAndVersionDetails();
      r.ircoName       = ircoName;
      r.projectKey     = irco.getProjectKey();
      r.version        = irco.getProjectVersion();
      // Status strings that are not recognised become NA and never null.
      r.status         = getStatusForString(irco.getProjectStatus());
      r.libraryProlog  = irco.getProlog();
      return r;
   }

   
   public static RootContainerKeyAndVersionDetails fromProlog(LibraryProlog prolog) {
      RootContainerKeyAndVersionDetails r = new RootContainerKeyAndVersionDetails();
      r.projectKey     = prolog.getProjectKey();
      r.version        = prolog.getLibraryVersion();
      r.status         = getStatusForString(prolog.getProjectStatus());
      r.libraryProlog  = prolog;
      return r;
   }

   public String getErrorMessage() {
      if (error == null) return null;
      
      return ProjectKeyAndVersionUtils.getErrorPrefix(ircoName, projectKey) +
                               error;
   }

   // --- check the compatibility of this deployed version with an expected version ---
   void checkDeployedVsExpected(LibraryProlog expectedProlog) {
      RootContainerKeyAndVersionDetails expected = fromProlog(expectedProlog);
      // check the version number is the same
      if (ProjectKeyAndVersionUtils.compareVersions(expected.version, version) != 0) {
         error = "has wrong version: required " + expected.version;
      }
      // check the project status is the same
      else if (expected.status != status) {
         error = "has wrong status: required " + expected.status;
      }
      // check the build is the same
      else if (status != ProjectReleaseStatus.TEST && !fullCheck(expected)) {
         error = "is wrong build: required Host " + expectedProlog.getHost() + " Timestamp " + expectedProlog.getTimestamp();
      }
   }

   // --- check the compatibility as a top level ---
   public void checkTopLevel(ProjectReleaseStatus  statusMain, Map<String, RootContainerKeyAndVersionDetails> resolvedKeys) {
      // if the main project is released, check that the main project is not TEST.
      if (statusMain == ProjectReleaseStatus.RELEASED && status == ProjectReleaseStatus.TEST) {
         error = "has TEST status";
      }
      
      // An error from the TEST check is kept even when there is no key to register.
      if (StringUtils.isValueNotSpecified(projectKey)) {
         // no project key for this one
         return;
      }
      
      if (resolvedKeys != null){
         RootContainerKeyAndVersionDetails prior = resolvedKeys.get(projectKey);
         // A key already claimed by another top level is an error, and then includes are not
         // examined.
         if (prior != null) {
            error = "Project Key is resolved from another library";
         }
         else {
            resolvedKeys.put(projectKey, this);
         }
      }
      if (error == null && libraryProlog != null) {
         for (LibraryProlog include : libraryProlog.getIncludes()) {
            RootContainerKeyAndVersionDetails ircvi = fromProlog(include);
            ircvi.checkInclude(this, statusMain, resolvedKeys);
         }
      }
   }

   // --- check this as an included project in the project under test ---
   void checkInclude(RootContainerKeyAndVersionDetails topLevel, ProjectReleaseStatus statusMain, Map<String, RootContainerKeyAndVersionDetails> resolvedKeys) {
      // check the detail of this reference to the resolvedKeys map
      if (projectKey != null && resolvedKeys != null) {
         RootContainerKeyAndVersionDetails prior = resolvedKeys.get(projectKey);
         if (prior != null) {   
            // A full prolog mismatch is an error; a prolog that matches fully but differs in
            // version or build only produces a warning.
            if (!fullCheck(prior)) {
               topLevel.error = "includes an incompatible version of Project Key " + projectKey;
            }
            else if (!checkVersionAndBuild(prior)) {
               TransformerEnv.printWarning(ProjectKeyAndVersionUtils.getErrorPrefix(topLevel.ircoName, topLevel.projectKey) + "may include an incompatible version of Project Key " + projectKey);
            }
         }
         else {
            // The first project seen for a key becomes the reference for every later include of
            // that key.
            resolvedKeys.put(projectKey, this);
         }
      }
      // check the main project status
      if (statusMain == ProjectReleaseStatus.RELEASED && status == ProjectReleaseStatus.TEST) {
         topLevel.error = "includes TEST version of Project Key " + projectKey;
      }
      // check my includes
      for (LibraryProlog include : libraryProlog.getIncludes()) {
         RootContainerKeyAndVersionDetails ircvi = fromProlog(include);
         ircvi.checkInclude(topLevel, statusMain, resolvedKeys);
      }
   }

   // --- check the project under test and a deployed project are compatible ---
   // --- this comparison performs a full match of the Prolog ---
   private boolean fullCheck(RootContainerKeyAndVersionDetails other) {
      boolean result;

      if (other.libraryProlog == null) {
         // no prolog to compare against, so the two cannot match
         result = false;
      }
      else {
         String me;
         String you;
         
         // The prologs may be subclasses of LibraryProlog, so copy them into
         // plain LibraryProlog objects before serializing
         LibraryProlog actual;
         // Subclasses are copied into a plain LibraryProlog so that both sides serialise in the
         // same form and only the prolog fields are compared.
         if (libraryProlog.getClass().equals(LibraryProlog.class)) {
            actual = libraryProlog;
         }
         else {
            actual = new LibraryProlog(libraryProlog);
         }
         LibraryProlog expected;
         if (other.libraryProlog.getClass().equals(LibraryProlog.class)) {
            expected = other.libraryProlog;
         }
         else {
            expected = new LibraryProlog(other.libraryProlog);
         }
         me = (new LibraryPrologSerializer(XMLSerializerFormatType.FORMATTED_FRAGMENT)).serialize(actual);
         you = (new LibraryPrologSerializer(XMLSerializerFormatType.FORMATTED_FRAGMENT)).serialize(expected);
         result = me.equals(you);
      }
      return result;
   }

   // --- check the project under test and a deployed project are compatible ---
   // --- this comparison is only on the Version and Build ---
   public boolean checkVersionAndBuild(RootContainerKeyAndVersionDetails other) {
      // Assumes this object's prolog and its version and build numbers are not null.
      return other.libraryProlog != null &&
             libraryProlog.getVersionNumber().equals(other.libraryProlog.getVersionNumber()) &&
             libraryProlog.getBuildNumber().equals(other.libraryProlog.getBuildNumber());
   }

   //--- convert a string to the corresponding status enumeration ---
   private static ProjectReleaseStatus getStatusForString(String statusString) {
      ProjectReleaseStatus result = ProjectReleaseStatus.getStatusForString(statusString);
      if (result == null) {
         // unknown status string - fall back to NA
         result = ProjectReleaseStatus.NA;
      }
      return result;
   }
   
   // --- implement the getters ---
   public String getIrcoName() {
      return ircoName;
   }

   public String getProjectKey() {
      return projectKey;
   }

   public String getVersion() {
      return version;
   }

   public ProjectReleaseStatus getStatus() {
      return status;
   }

   public LibraryProlog getLibraryProlog() {
      return libraryProlog;
   }

   public String getError() {
      return error;
   }
}

/*
 * Serves as the root of a config-file directory tree and holds tree-wide settings: the transformer
 * version number, an upgrade action, an encoding and a message recorded by setUnusable. File
 * status, reads and writes by name are handed straight to TransformerEnv.
 * getTransformerVersionNumber works out the version lazily and caches it in a field shared with
 * the inner VersionRecursion. That recursion walks the tree and takes the version from the prolog
 * of the first file it visits whose content is a ConfigFile relating to a config object. If no
 * such file exists, the version of the running build is used.
 */
package com.zenvavio.transformer.configfiles;

import com.ellaria.translator.configfiles.prolog.model.Prolog;
import com.ellaria.translator.configfiles.prolog.xml.PrologParser;
import com.zenvavio.build.VersionNumber;
import com.zenvavio.transformer.RuntimeBuildInfo;
import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.NestedMapElement;

public class RootDirectory extends Directory implements RootContainer {

  // note the transformer version number may differ from prolog@transformerversion!
  private VersionNumber _transformerVersionNumber;
  /**
   * Defaults to IGNORE until setUpgradeBehaviour is called.
   */
  private UpgradeAction _upgradeBehaviour = UpgradeAction.IGNORE;
  private String _encoding;
  private String _unusableErrorMessage;

  public RootDirectory(FileStatus xFileStatus, boolean xLibrary) {
    super(xFileStatus, xLibrary);
  }

  public VersionNumber getTransformerVersionNumber() {
    if (_transformerVersionNumber != null) {
      return _transformerVersionNumber;
    }

    //scan the tree and take the first version number found
    VersionRecursion vr = new VersionRecursion();
    // recurse only works through side effects: VersionRecursion writes the outer
    // _transformerVersionNumber field, which is checked straight after.
    recurse(vr);
    if (_transformerVersionNumber != null) return _transformerVersionNumber;

    //no version found
    RuntimeBuildInfo info = RuntimeBuildInfo.getInstance();
    // The fallback is cached too, so later calls never rescan the tree, even if matching files are
    // added afterwards.
    _transformerVersionNumber = info.getTransformerVersionNumber();
    return _transformerVersionNumber;
  }

  private class VersionRecursion extends Recursion {
    public boolean branchPreCallback(NestedMap origin, NestedMap branch) {
      // Answers whether a version is still missing, so branches met after the version is found can
      // be passed over.
      return _transformerVersionNumber == null;
    }

    public void leafCallback(NestedMap origin, NestedMapElement value) {
      if (value instanceof PhysicalFile) {
        // Checked per leaf because more leaves can be visited after the version is set.
        if (_transformerVersionNumber != null) return; //already found

        PhysicalFile fizz = (PhysicalFile)value;
        Object fizzContent = fizz.getContent();
        if (fizzContent instanceof ConfigFile) {
          ConfigFile cf = (ConfigFile)fizzContent;
          if (cf.relatesToConfigObject()) {
            try {
              byte[] b = fizz.readBinaryFile();
              String content = cf.getTextFromBytes(b);
              int idx = Prolog.getEndOfPrologIndex(content);
              // An index of -1 means no end of prolog was found, so nothing is parsed and the
              // assumed version below applies.
              if (idx != -1) {
                String prologString = content.substring(0, idx);
                Prolog prolog = new PrologParser().createProlog(prologString);
                _transformerVersionNumber = prolog.getTransformerVersionNumber();
              }
              // This also covers a prolog that carries no version, so the first matching file
              // settles the value whether or not its prolog names one.
              if (_transformerVersionNumber == null) {
                // files without a transformer version number in the prolog get an assumed version
                _transformerVersionNumber = ConfigFile.getTransformerAssumedPrologVersion();
              }
            }
            catch (ConfigFileStructureException e) {
              // After the exception is displayed the field stays null, so the walk goes on and
              // tries later files.
              TransformerEnv.displayException(e, true);
            }
          }
        }
      }
    }
  }

  public UpgradeAction getUpgradeBehaviour() {
    return _upgradeBehaviour;
  }

  public void setUpgradeBehaviour(UpgradeAction behaviour) {
    _upgradeBehaviour = behaviour;
  }

  public String getEncoding() {
    return _encoding;
  }

  public void setEncoding(String encoding) {
    _encoding = encoding;
  }

  public FileStatus getFileStatus(String fileName) {
    return TransformerEnv.getFileStatus(fileName);
  }

  public byte[] readBinaryFile(String fileName) {
    return TransformerEnv.readBinaryFile(fileName);
  }

  public FileStatus writeBinaryFile(String fileName, byte[] bytes) {
    return TransformerEnv.writeBinaryFile(fileName, bytes);
  }

  /**
   * Nothing is released here.
   */
  public void finished() {
    //nothing to do
  }

  public void setUnusable(String errorMessage) {
    _unusableErrorMessage = errorMessage;
  }

  public String getUnusableErrorMessage() {
    return _unusableErrorMessage;
  }
}

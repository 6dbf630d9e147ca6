/*
 * Acts as the root container for the project properties while also being a physical file. It
 * reports itself as its own root, passes file status lookups and binary reads and writes straight
 * to TransformerEnv, and works out the transformer version once from the prolog of its content.
 */
package com.zenvavio.transformer.configfiles;

import com.ellaria.translator.configfiles.prolog.model.Prolog;
import com.zenvavio.build.VersionNumber;

public class ProjectPropertiesFile extends PhysicalFile implements RootContainer {
    private VersionNumber _transformerVersionNumber;
    private UpgradeAction _upgradeBehaviour = UpgradeAction.IGNORE;

    public ProjectPropertiesFile(FileStatus fileStatus) throws ConfigFileIOException {
        _isLibrary = false;
        setFileStatus(fileStatus);
        setName("Project Properties");
    }

    @Override
    public RootContainer getRootContainer() {
        return this;
    }

    @Override
    public VersionNumber getTransformerVersionNumber() {
        // The version is worked out on the first call and cached, so later calls return the same
        // value without reading the content again.
        if (_transformerVersionNumber == null) {
            Object o = this.getContent();
            if (o instanceof ConfigFile) {
                ConfigFile cf = (ConfigFile) o;
                boolean shouldClose = false;
                // A closed file is opened only long enough to read its prolog and closed
                // afterwards, so the file's open state is left as it was found.
                if (!cf.isOpen()) {
                    shouldClose = true;
                    cf.openWithoutListening(this);
                }

                Prolog prolog = cf.getProlog();
                if (prolog != null) {
                    _transformerVersionNumber = prolog.getTransformerVersionNumber();
                }

                if (shouldClose) {
                    cf.closeWithoutListening(this);
                }
            }

            // The assumed prolog version is used when the content is not a ConfigFile or its
            // prolog gives no version.
            if (_transformerVersionNumber == null) {
                _transformerVersionNumber = ConfigFile.getTransformerAssumedPrologVersion();
            }
        }

        return _transformerVersionNumber;
    }

    @Override
    public UpgradeAction getUpgradeBehaviour() {
        return _upgradeBehaviour;
    }

    @Override
    public void setUpgradeBehaviour(final UpgradeAction behaviour) {
        _upgradeBehaviour = behaviour;
    }

    @Override
    public String getEncoding() {
        return null;
    }

    @Override
    public void finished() {
        // nothing to do
    }

    @Override
    public FileStatus getFileStatus(final String fileName) {
        return TransformerEnv.getFileStatus(fileName);
    }

    @Override
    public byte[] readBinaryFile(final String fileName) {
        return TransformerEnv.readBinaryFile(fileName);
    }

    @Override
    public FileStatus writeBinaryFile(final String fileName, final byte[] bytes) {
        return TransformerEnv.writeBinaryFile(fileName, bytes);
    }

    @Override
    public void setUnusable(String errorMessage) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getUnusableErrorMessage() {
        return null; //Not implemented in this interface
    }
}

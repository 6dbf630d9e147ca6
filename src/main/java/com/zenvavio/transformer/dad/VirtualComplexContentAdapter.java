/*
 * Supplies defaults for in-memory complex content that belongs to no config file: it reports no
 * defining config object, answers false to every insert, append and delete query, and throws
 * UnsupportedOperationException from each add or remove call. Subclasses still supply the
 * compositor.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;

/**
 * Adapter for implementations of ComplexContent that exist 'virtually' in memory and do not actually exist as part of the structure of config files.
 */
public abstract class VirtualComplexContentAdapter implements ComplexContentInterface {

    @Override
    public ConfigObject getDefiningConfigObject() {
        return null;
    }

    @Override
    public boolean canInsert(int index) {
        return false;
    }

    @Override
    public boolean canAppend() {
        return false;
    }

    @Override
    public boolean canDelete(int index) {
        return false;
    }

    @Override
    public void addChild(ChildType child, ConfigUpdater originator) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addChild(int index, ChildType child, ConfigUpdater originator) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeChild(int index, ConfigUpdater originator) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int rgetCompositorType() {
        // Read from the subclass's dgetCompositor, so a null compositor would throw here.
        return dgetCompositor().asInt();
    }
}

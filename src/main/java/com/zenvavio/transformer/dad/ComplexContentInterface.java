/*
 * A common contract for the child list of complex content: counting children, finding DadNode
 * children by index or name, the compositor and its int form, the defining ConfigObject, and child
 * edits that callers check first with canInsert, canAppend and canDelete.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.dad.simpletypes.Compositor;

public interface ComplexContentInterface
{
    Compositor dgetCompositor();

    int dgetChildCount();

    int dgetIndexOfChild(Object aChild);

    DadNode dgetChild(int index);

    DadNode dgetChildOfName(String name);

    ConfigObject getDefiningConfigObject();

    boolean canInsert(int index);

    boolean canAppend();

    boolean canDelete(int index);

    void addChild(ChildType child, ConfigUpdater originator);

    void addChild(int index, ChildType child, ConfigUpdater originator);

    void removeChild(int index, ConfigUpdater originator);

    int rgetChildIndexForName(String name);

    int rgetCompositorType();
}

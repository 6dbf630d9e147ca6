/*
 * Opens a Project from a tpj file name, attaching a TDataSourcesFactory before open() is called.
 */
package com.zenvavio.transformer.plugin;

import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.TransformerProjectManager;

public class TpjFileProjectManager extends TransformerProjectManager {

    protected Project openProject(String tpjFileName) {
        // A ConfigFileStructureException becomes an IllegalArgumentException without the original
        // cause attached.
        try {
            Project p = new Project(tpjFileName, false);
            p.setDataSources(new TDataSourcesFactory());
            p.open();
            return p;
        } catch (ConfigFileStructureException ignore) {
            // should never happen unless tpj file is malformed
            throw new IllegalArgumentException("tpj file is malformed");
        }
    }

}

/*
 * Serves as both config updater and file writer: getWriter returns this same object, and each
 * update is described as "New Project".
 */
package com.ellaria.translator.util;

import com.zenvavio.transformer.configfiles.ConfigFileWriter;
import com.zenvavio.transformer.configfiles.ConfigUpdater;

public class ProjectWriter implements ConfigFileWriter, ConfigUpdater {
    private static final String UPDATE_DESCRIPTION = "New Project";

    @Override
    public String getUpdateDescription() {
        return UPDATE_DESCRIPTION;
    }

    @Override
    public ConfigFileWriter getWriter() {
        return this;
    }
}

/*
 * Kinds of file entry; FileStatus treats both SCM kinds as read-only.
 */
package com.zenvavio.transformer.configfiles;

public enum FileType {
    FILE,
    DIRECTORY,
    ARCHIVE,
    SCM_REPOSITORY_FILE,
    SCM_REPOSITORY_DIRECTORY
}

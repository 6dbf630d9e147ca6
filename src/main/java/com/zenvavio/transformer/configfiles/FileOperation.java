/*
 * Empty class with no fields or methods.
 */
package com.zenvavio.transformer.configfiles;

public class FileOperation {
}

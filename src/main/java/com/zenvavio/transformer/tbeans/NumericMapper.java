/*
 * An empty marker interface with no methods, implemented by NumericMapperFunction.
 */
package com.zenvavio.transformer.tbeans;

public interface NumericMapper {
}

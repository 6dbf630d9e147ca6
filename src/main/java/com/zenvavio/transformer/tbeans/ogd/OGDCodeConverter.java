/*
 * Adds nothing to BaseSwiftCodeConverter; it only gives that converter a name in this package.
 */
package com.zenvavio.transformer.tbeans.ogd;

import com.zenvavio.transformer.tbeans.swift.BaseSwiftCodeConverter;

public class OGDCodeConverter extends BaseSwiftCodeConverter {
}

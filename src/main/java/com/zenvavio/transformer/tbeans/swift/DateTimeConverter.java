package com.zenvavio.transformer.tbeans.swift;

/**
 * Swift date and time in the format 8!n6!n (yyyyMMddHHmmss).
 */
public class DateTimeConverter extends BaseSwiftDateTimeConverter {
	
	public DateTimeConverter() {
		// Eight date digits then six time digits, e.g. 20080312163700.
		super("8!n6!n", "yyyyMMddHHmmss");
	}
	

}

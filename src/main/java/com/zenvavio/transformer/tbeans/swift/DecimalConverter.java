package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;

import java.util.Map;

/** 
 * A Swift decimal converter that takes its decimal mark from the Swift format
 * and normalizes a ',' decimal mark to '.'. At most one decimal mark is allowed,
 * and a mark other than the configured one is rejected.
 **/
public class DecimalConverter extends  BaseSwiftDecimalConverter
{
	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
	{	
		super.setProperties(owner, properties, configuration);
		
		// The decimal mark is only taken from the format when it is a SwiftFormat; otherwise the
		// inherited value stays.
		if(_format instanceof SwiftFormat){
			_decimalMark = ((SwiftFormat)_format).getDecimalMark();
		}
	}
		
	@Override
	protected void normalizeDecimal(StringBuilder buff, int firstDigit, int len) 
			throws SwiftBotConstructionException
	{
		// Only characters from firstDigit up to len are examined; characters other than ',' and
		// '.' are left unchanged.
		boolean decimalSeen = false;
		for(int i = firstDigit; i < len; i++){
			switch(buff.charAt(i)){
				case ',':
					// A ',' mark is rewritten to '.' before the duplicate check, so output always
					// uses '.'.
					if(_decimalMark == ','){
						buff.setCharAt(i, '.');
						if(decimalSeen){
							// A second decimal mark in the value is reported as an excessive
							// subfield.
							throw new SwiftBotConstructionException(FormatMatchStatus.EXCESSIVE_SUBFIELD);
						}
						decimalSeen = true;
					}else{
						// A mark that differs from the configured one counts as a character set
						// error, e.g. "1.5" when the mark is ','.
						throw new SwiftBotConstructionException(FormatMatchStatus.CHARSET_ERROR);
					}
					break;
				case '.':
					if(_decimalMark == '.'){
						if(decimalSeen){
							throw new SwiftBotConstructionException(FormatMatchStatus.EXCESSIVE_SUBFIELD);
						}
						decimalSeen = true;
					}else{
						throw new SwiftBotConstructionException(FormatMatchStatus.CHARSET_ERROR);
					}
					break;
			}
		}
	}
}

package com.zenvavio.transformer.mom;

import java.util.HashMap;
import java.util.Map;

/**
 * This ReadableMessage class keeps a Map of the linenumbers with their offset positions
 * for faster retrieval of the offset position pased on a line number and a relative offset.
 * In order to benefit from this cache mapping it is necessary to reuse the CachedStringRMC instance.
 *
 */
public class CachedStringRMC extends StringRMC {
    /**
     * Maps a 1-based line number to the char offset where that line starts, filled lazily as lines
     * are scanned.
     */
    private Map<Integer, Integer> _lineMap=new HashMap<Integer, Integer>();

    /**
     * @param text - the base text for this ReadableMessage Object
     */
    public CachedStringRMC(String text) {
        super(text);
    }
    
    /**
     * Returns start of line plus offset minus 1, so offset is 1-based; returns -1 when the line is
     * beyond the text.
     */
    public int getPositionForLineAndOffset(int line, int offset) {
        int lineCount=1;
        
        if (_lineMap.containsKey(line)) return _lineMap.get(line) + offset - 1;
        
        // Resumes scanning from the nearest cached line below the target instead of from the start
        // of the text.
        for(int l=line-1; l>=1; l--) {
            if (_lineMap.containsKey(l)) {
                int start=_lineMap.get(l);
                lineCount=l;
                return getOffsetForLine(line, offset, start, lineCount);
            }
        }
        
        return  getOffsetForLine(line, offset, 0, lineCount);
    }
    
    private int getOffsetForLine(int line, int offset, int start, int lineCount) {
          boolean lineStart=true;
          for(int i=start; i<_chars.length; i++) {
              if(lineStart) {
                  // Records each line start met while scanning so later calls for this or a lower
                  // line hit the cache.
                  if (!_lineMap.containsKey(lineCount)) _lineMap.put(lineCount, i);
                  lineStart=false;
              }
              
              if(line==lineCount) {
                  return i + offset - 1;
              } else if (lineCount>line){
                  return -1;
              }
              if(_chars[i]=='\n'){lineCount++;lineStart=true;}
          } 
          return -1;
      }
}

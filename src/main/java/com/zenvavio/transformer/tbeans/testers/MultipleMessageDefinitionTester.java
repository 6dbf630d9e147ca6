/*
 * Extends the message definition test with two optional file layouts. With IgnoreHeader set, the
 * input assembler splits off the first record of the file as a non-content header and puts it back
 * when recombining. With the inherited _inhibitMessageLabels set, the output file is assembled
 * with a concatenating splitter, not the basic one. In every other case the basic provider from
 * the superclass is used.
 */
package com.zenvavio.transformer.tbeans.testers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.tbeans.testers.dataregion.AssemblerProvider;
import com.zenvavio.transformer.tbeans.testers.dataregion.FileRegion;
import com.zenvavio.transformer.tbeans.testers.dataregion.RegionAssembler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultipleMessageDefinitionTester extends MessageDefinitionTester
{
  /**
   * Stays false unless an IgnoreHeader property is present.
   */
  private boolean _ignoreHeader = false;

  @Override
  public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
  {
    super.setProperties(owner, properties, configuration);
    
    Object o = properties.get("IgnoreHeader");
    if (o != null) 
    {
      // A non-Boolean value for IgnoreHeader throws ClassCastException here.
      _ignoreHeader = (Boolean)o;
    }    
  }  
  
  @Override
  public AssemblerProvider getDataRegionAssemblerProvider(boolean inputFile)
  {
    if (inputFile && _ignoreHeader) 
    {
      return new BasicAssemblerProvider(this, true) 
      {
        // The region argument is not used; every input file gets the same header-stripping
        // assembler.
        public RegionAssembler<FileRegion> getAssembler(FileRegion region) 
        {
          return new IgnoreHeaders(new SplitterBySeparator(MultipleMessageDefinitionTester.this),
              MultipleMessageDefinitionTester.this.getCommentString());
        }
      };
    }
    else if (!inputFile && _inhibitMessageLabels)
    {
      return new BasicAssemblerProvider(this, false)
      {
        public RegionAssembler<FileRegion> getAssembler(FileRegion region) 
        {
          // The string passed in is the explanation for the choice of this splitter.
          DataSplitter splitter = new ConcatenatesSplitter("InhibitMessageLabels has been set to true");
          return new FileRegion.OutputAssembler(splitter);
        }
      };
    }
    return new BasicAssemblerProvider(this, inputFile);
  }

  /**
   * splitOffHierarchicalContent and combineHierarchicalContent undo each other: the first record
   * is moved into a non-content region and later joined back in front of the content.
   */
  private static class IgnoreHeaders extends FileRegion.InputAssembler
  {
    IgnoreHeaders(DataSplitter splitter, String commentString)
    {
      super(splitter, commentString);
    }

    /**
     * With separator "|", the content "H|A|B" keeps "H" as a non-content region and returns "A|B".
     * If splitting gives no parts, null is returned and nothing is stored. Content that is not
     * byte[] is treated as a String.
     */
    protected Object splitOffHierarchicalContent(FileRegion region)
    {
      Object o = super.splitOffHierarchicalContent(region);
      if (o instanceof byte[])
      {
        List<byte[]> l = getSplitter().splitBytes((byte[])o);

        if (l.isEmpty())
        {
          return null;
        }

        region.addNonContentRegion(l.remove(0));
        return getSplitter().joinBytes(l);
      }
      else
      {
        List<String> l = getSplitter().splitString((String)o);
        if (l.isEmpty())
        {
          return null;
        }
        region.addNonContentRegion(l.remove(0));
        return getSplitter().joinString(l);
      }
    }

    /**
     * Joins the stored header and the content with the splitter, then adds a trailing EOL. If
     * either one is null, the other is returned unchanged, with no EOL added.
     */
    protected Object combineHierarchicalContent(FileRegion region, Object hierarchicalContent)
    {
      DataSplitter splitter = getSplitter();
      Object nc = region.getNonContentData();
      if (nc == null)
      {
        return hierarchicalContent;
      }
      else if (hierarchicalContent == null)
      {
        return nc;
      }

      Object combined;
      if (hierarchicalContent instanceof String && nc instanceof String)
      {
        List<String> l = new ArrayList<>(2);
        l.add((String)nc);
        l.add((String)hierarchicalContent);
        combined = splitter.joinString(l);
      }
      else if (hierarchicalContent instanceof byte[] && nc instanceof byte[])
      {
        List<byte[]> l = new ArrayList<>(2);
        l.add((byte[])nc);
        l.add((byte[])hierarchicalContent);
        combined = splitter.joinBytes(l);
      }
      else
      {
        // A header and content of different types (String and byte[]) cannot be joined.
        throw new IllegalStateException("data is not a legal combination of byte[] or String" + nc.getClass().getName() + " vs " + hierarchicalContent.getClass().getName());
      }

      return addTrailingEOL(region, combined);
    }
  }


}

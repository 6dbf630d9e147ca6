/*
 * Group that caches lookups of its config files by keys that a pluggable producer derives from
 * each file's contents, with one lazily built map per producer. The first lookup for a producer
 * opens every named file without listening, stores each non-null key (or each element of a List
 * key) against the file, and closes the file again. A project listener, registered on first use,
 * discards all maps when a definition file or the group tree changes, so the next lookup rebuilds
 * them. Subclasses supply the lookup by namespace and root element name.
 */
package com.zenvavio.transformer.configfiles.configfilegroups;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition;
import com.zenvavio.transformer.configfiles.ConfigFileVanishedException;
import com.zenvavio.transformer.configfiles.FileChangedEvent;
import com.zenvavio.transformer.configfiles.FileChangingEvent;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.ProjectListener;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.util.CompositeKey;
import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.NestedMapElement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Top level structure for uniquely named nodes e.g. Message Definitions.
 * 
 */
public abstract class TopLevelDadNodes extends ConfigFileGroup
{
  private ProjectListener      _projectListener;
  /**
   * Holds one key-to-file map per producer object, so each shared constant producer gets its own
   * map.
   */
  private final Map<CacheKeyProducer, Map<Object, ConfigFile>> _cachedMap = new HashMap<CacheKeyProducer, Map<Object, ConfigFile>>();

  protected TopLevelDadNodes(ConfigFileGroupDefinition definition)
  {
    super(definition);
  }

  public ConfigFile getConfigFile(CacheKeyProducer cacher, Object id)
  {
    Project project = getProject();
    // Locks on the project when there is one, else on this group. scrapMap makes the same choice,
    // so a rebuild and a clear never interleave.
    Object projectLock = project == null ? this:project;
    synchronized (projectLock)
    {
      Map<Object, ConfigFile> map = _cachedMap.get(cacher);
      if (map == null)
      {
        map = new HashMap<Object, ConfigFile>();
        _cachedMap.put(cacher, map);
        String[] name = relativeNamesToArray();
        for (int i = 0; i < name.length; i++)
        {
          ConfigFile cf = configFileForName(name[i]);
          if (cf != null)
          {
            try
            {
              // A file that vanishes before it can be opened is skipped and gets no entry.
              cf.openWithoutListening(this);
            }
            catch (ConfigFileVanishedException ex)
            {
              // ignore - just won't be in the map
              continue;
            }
            Object key = cacher.getCacheKey(cf);
            if (key != null)
            {
              // A List key maps each of its elements to the same file. A repeated key is
              // overwritten, so the last file in name order wins.
              if (key instanceof List)
              {
                Iterator itr = ((List)key).iterator();
                while (itr.hasNext())
                {
                  Object obj = itr.next();
                  map.put(obj, cf);
                }
              }
              else
              {
                map.put(key, cf);
              }
            }
            cf.closeWithoutListening(this);
          }
        }
      }
      // The listener is registered only once. scrapMap removes it and clears the field, so the
      // next lookup registers a fresh one.
      if (_projectListener == null && project != null)
      {
        _projectListener = new MyProjectListener();
        project.addProjectListener(_projectListener);
      }
      // An id that no producer key matches gives null.
      return map.get(id);
    }
  }

  /**
   * The caches and the listener are dropped before the superclass finishes the group.
   */
  public void finished()
  {
    scrapMap();
    super.finished();
  }

  private void scrapMap()
  {
    Project project = getProject();
    Object projectLock = project == null ? this:project;
    synchronized (projectLock)
    {
      if (project != null)
      {
        project.removeProjectListener(_projectListener);
      }
      _projectListener = null;
      _cachedMap.clear();
    }
  }
  
  /**
   * Interface for special caching of {@link ConfigFile}s.
   *
   */
  public interface CacheKeyProducer
  {
    /**
     * 
     * @param cf The ConfigFile
     * @return The key for caching. If there is more than one key it may be
     * provided as a List.
     */
    public Object getCacheKey(ConfigFile cf);
  }
  
  public abstract static class QNameCacheKeyProducer implements CacheKeyProducer
  {
    public static CompositeKey getCacheKeyForQName(String namespaceURI, String localName)
    {
      return new CompositeKey(localName, namespaceURI);
    }

  }

  public abstract ConfigFile getConfigFile(String nsURI, String rootElementName);
  
  class MyProjectListener implements ProjectListener
  {

    /**
     * Only files whose config class is a DadNode or a message definition group clear the caches.
     * Files with no type are ignored.
     */
    private void handleFileEvent(ConfigFile cf)
    {
      if (cf.getType() != null)
      {
        Class<?> c = cf.getType().getConfigClass();
        if ((DadNode.class).isAssignableFrom(c) ||
              (com.zenvavio.transformer.dad.MessageDefinitionGroup.class.isAssignableFrom(c)))
        {
          scrapMap();
        }
      }
      
    }
    
    public void fileChanging(FileChangingEvent event)
    {
      // Nothing to do
    }

    public void fileChanged(FileChangedEvent event)
    {
      // Only content changes count; other property changes leave the caches in place.
      if ("ContentChanged".equals(event.getPropertyName()))
      {
        ConfigFile cf = (ConfigFile)event.getSource();
        handleFileEvent(cf);
      }
    }

    public void fileDiscardUnsaved(ConfigFile source)
    {
      handleFileEvent(source);
    }

    public void projectGroupChanged(NestedMapElement[] path)
    {
      // The caches are cleared when the last path element is any TopLevelDadNodes group, not only
      // this one.
      if (path[path.length - 1] instanceof TopLevelDadNodes)
      {
        scrapMap();
      }
    }

    public void projectGroupInsertion(List<NestedMap> path, 
          NestedMapElement element)
    {
      projectGroupChanged(path.toArray(new NestedMap[0]));
    }

    public void projectGroupRemoval(List<NestedMap> path, 
          NestedMapElement element)
    {
      projectGroupChanged(path.toArray(new NestedMap[0]));
    }
    
  }
  
}

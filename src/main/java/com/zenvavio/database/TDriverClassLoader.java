package com.zenvavio.database;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader a {@link TDriver} loads its JDBC driver class with: it looks in the jar files and
 * directories of the driver's classpath after its parent.
 */
public class TDriverClassLoader extends URLClassLoader
{
    /**
     * @param urls the driver's classpath entries as URLs.
     */
    public TDriverClassLoader(URL[] urls)
    {
        // The parent is the system class loader, and lookups go to the parent first, so classes
        // found there win over the driver's classpath.
        super(urls);
    }
}

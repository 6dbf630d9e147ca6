package com.zenvavio.transformer;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is similar to {@link RuntimeBuildInfo} in it provide internal
 * properties from the classpath. <br>
 * The properties are read from the overridden.properties resource, so that
 * whatever pom is used to construct a module's jar, THE overridden.properties
 * file will dictate the behaviour of Transformer.
 * 
 */
public class OverriddenProperties {
    private static final Logger LOGGER = LoggerFactory.getLogger("OverriddenProperties");

    private static OverriddenProperties properties;

    /**
     * The properties object loaded from the 'overridden.properties' resource.
     */
    private final Properties prop = new Properties();

    private OverriddenProperties() {
        // A missing resource makes getResourceAsStream return null, and load then throws. That
        // exception, like any read failure, is swallowed, leaving the properties empty, so
        // getProperty returns null for every key.
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("overridden.properties");) {
            prop.load(is);
        } catch (Exception innored) {
        }
        dumpProperties();
    }

    /**
     * Lazily created once under the class lock; the resource is read only on first use, and later
     * edits to it are not seen.
     */
    public static synchronized OverriddenProperties getOverriddenProperties() {
        if (properties == null) {
            properties = new OverriddenProperties();
        }
        return properties;
    }

    public String getProperty(String key) {
        return prop.getProperty(key);
    }

    /**
     * Print the overridden properties using established logging mechanism (used
     * for testing/tracing).
     */
    private void dumpProperties() {
        for (Map.Entry<Object, Object> entry : prop.entrySet()) {
            // Every key and value is logged at info level when the instance is created.
            LOGGER.info("{} : {}", entry.getKey(), entry.getValue());
        }
    }
}

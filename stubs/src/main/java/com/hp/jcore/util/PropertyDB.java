/*
 * Stand-in for the host's property database (host API): a driver's
 * private data, read from a properties file. Sections are not used.
 */
package com.hp.jcore.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyDB {

    private Properties m_props = new Properties();

    public PropertyDB(InputStream in) throws IOException {
        m_props.load(in);
    }

    public String getString(String section, String key) {
        return m_props.getProperty(key);
    }

    public boolean getBoolean(String section, String key, boolean defaultValue) {
        String value = m_props.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}

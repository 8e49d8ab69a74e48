/* Stand-in for the V3X platform class com.rentedex.v3x.common.constants.SystemProperties: only the members the engine calls. */
package com.rentedex.v3x.common.constants;

import com.rentedex.v3x.common.SystemEnvironment;

import java.util.Properties;

/**
 * The platform's system settings: the JVM's system properties over a few defaults.
 * <p>
 * Defaults: {@code db.jdbc.batch_size} = 20, and {@code v3x.application.folder} = the folder
 * {@link SystemEnvironment#getA8ApplicationFolder()} reports. A system property of the same name wins.
 */
public final class SystemProperties {

    private static final SystemProperties INSTANCE = new SystemProperties();

    /** Placeholders nested deeper than this are left as they are (guards against cycles). */
    private static final int MAX_DEPTH = 10;

    private SystemProperties() {
    }

    public static SystemProperties getInstance() {
        return INSTANCE;
    }

    /** @return a fresh copy of all settings: the defaults, overridden by the current system properties */
    public Properties getAllProperties() {
        Properties all = new Properties();
        all.setProperty("db.jdbc.batch_size", "20");
        all.setProperty("v3x.application.folder", SystemEnvironment.getA8ApplicationFolder());
        Properties system = System.getProperties();
        for (String name : system.stringPropertyNames()) {
            all.setProperty(name, system.getProperty(name));
        }
        return all;
    }

    /** @return the setting {@code key}, or null when there is none */
    public String getProperty(String key) {
        return getAllProperties().getProperty(key);
    }

    /**
     * Replaces each {@code ${name}} in {@code text} by the value of {@code name} in {@code properties};
     * placeholders in the values are replaced too. Placeholders without a value stay as they are.
     *
     * @return the text with the placeholders replaced; null when {@code text} is null
     */
    public static String interpolateHelper(String text, Properties properties) {
        return interpolate(text, properties, 0);
    }

    private static String interpolate(String text, Properties properties, int depth) {
        if (text == null || properties == null || depth > MAX_DEPTH || text.indexOf("${") < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        int pos = 0;
        while (pos < text.length()) {
            int start = text.indexOf("${", pos);
            int end = start < 0 ? -1 : text.indexOf('}', start + 2);
            if (start < 0 || end < 0) {
                out.append(text, pos, text.length());
                break;
            }
            out.append(text, pos, start);
            String name = text.substring(start + 2, end);
            String value = properties.getProperty(name);
            if (value == null) {
                out.append(text, start, end + 1);
            } else {
                out.append(interpolate(value, properties, depth + 1));
            }
            pos = end + 1;
        }
        return out.toString();
    }
}

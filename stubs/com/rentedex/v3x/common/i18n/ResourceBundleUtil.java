/* Stand-in for the V3X platform class com.rentedex.v3x.common.i18n.ResourceBundleUtil: only the members the engine calls. */
package com.rentedex.v3x.common.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads messages from the platform's resource bundles.
 */
public final class ResourceBundleUtil {

    private ResourceBundleUtil() {
    }

    /**
     * @param bundle base name of a {@link ResourceBundle}, e.g.
     *        {@code com.rentedex.v3x.common.resources.i18n.RentedexCommonResources}
     * @param key message key
     * @return the message for the default locale, or the key itself when the bundle or the key is missing
     */
    public static String getString(String bundle, String key) {
        if (bundle == null || key == null) {
            return key;
        }
        try {
            return ResourceBundle.getBundle(bundle).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}

/*
 * Looks up messages in the CMServerResources bundle for the default locale and fills the numbered
 * placeholders %1 to %3. Each overload calls the one with one fewer parameter, then substitutes
 * its own placeholder.
 */
package com.zenlenor.contentmaster;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Localize {
    static private final String BUNDLE_NAME = "com.zenlenor.contentmaster.CMServerResources";//$NON-NLS-1$

    /**
     * Loaded at class initialization; if the bundle cannot be found, getBundle throws and the
     * class fails to initialize.
     */
    static private ResourceBundle RESOURCE_BUNDLE =
        ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault());

    static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e) {
            // A missing key returns the key between exclamation marks, for example "!ERR_X!",
            // instead of throwing.
            return '!' + key + '!';
        }
    }

    static String getString(String key, String param1) {
        String s = getString(key);
        s = replaceAll(s, "%1", param1);
        return s;
    }

    static String getString(String key, String param1, String param2) {
        // Placeholders are replaced in order, so a param1 value that contains "%2" is itself
        // replaced by param2.
        String s = getString(key, param1);
        s = replaceAll(s, "%2", param2);
        return s;
    }

    static String getString(String key, String param1, String param2, String param3) {
        String s = getString(key, param1, param2);
        s = replaceAll(s, "%3", param3);
        return s;
    }

    /**
     * Replaces each non-overlapping occurrence from left to right, so "%1 of %1" with "3" gives "3
     * of 3". A null replacement is appended as the text "null".
     */
    static private String replaceAll(
        String source,
        String pattern,
        String replacement) {
        if (source == null) {
            return null;
        }
        if (pattern == null) {
            return source;
        }
        StringBuffer ret = new StringBuffer();
        int pos = source.indexOf(pattern);
        int start = 0;
        int len = pattern.length();
        while (pos >= 0) {
            ret.append(source.substring(start, pos));
            ret.append(replacement);
            start = pos + len;
            pos = source.indexOf(pattern, start);
        }
        ret.append(source.substring(start));

        return ret.toString();
    }
}

/*
 * Loads icons from "/icons/<size>/<name>" on the classpath for the four size folders and caches
 * them in a static map shared by every caller. A name without a dot gets ".png" added. A missing
 * resource is logged and returns null without being cached, so later calls look it up again.
 */
package se.pelrabex.mt.ui.internal;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * UIIconStore.java
 * <BR>
 * Loads/caches icons from a directory (hard-coded
 * to "icons") in the classpath.Subdirectories
 * are "tiny", "small", "medium", and "large".
 * <BR>
 * 
 */
public class UIIconStore {

    private static Map<String, HiDpiIcon> cache = new HashMap<> ();


    public static HiDpiIcon getTinyIcon(String name) {
        return getIcon("tiny", name);
    }


    public static HiDpiIcon getSmallIcon(String name) {
        return getIcon("small", name);
    }


    public static HiDpiIcon getMediumIcon(String name) {
        return getIcon("medium", name);
    }


    public static HiDpiIcon getLargeIcon(String name) {
        return getIcon("large", name);
    }


    private static HiDpiIcon getIcon(String size, String name) {
        String path = "";
        if (!name.contains(".")) {
            name += ".png";
        }
        // The key is the size followed by the name; getSmallIcon("save") uses key "smallsave.png"
        // and path "/icons/small/save.png".
        if (cache.containsKey(size + name)) {
            return cache.get(size + name);
        } else {
            path = "/icons/" + size + "/" + name;
            URL url = UIIconStore.class.getResource(path);
            if (url == null) {
                Logger.getLogger(UIIconStore.class.getName()).log(Level.SEVERE, "Icon not found: {0}", path);
                return null;
            } else {
                HiDpiIcon icon = new HiDpiIcon(url);
                cache.put(size + name, icon);
                return icon;
            }
        }
    }
}

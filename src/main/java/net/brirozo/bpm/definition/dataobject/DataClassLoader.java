/*
 * Class loader whose search path is one location held statically; setUrl must run before
 * construction, since each new loader reads the shared array then.
 */
package net.brirozo.bpm.definition.dataobject;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class DataClassLoader extends URLClassLoader{

    private static URL[] url;
    
    public DataClassLoader(){
        super(getUrl());
    }
    
    public static URL[] getUrl() {
        return url;
    }
    
    public static void setUrl(String classpath) {
        try {
            File file = new File(classpath);
            url = new URL[]{file.toURL()};
        } catch (MalformedURLException e) {
            // A path that cannot form a URL yields an empty search path instead of failing.
            url = new URL[0];
        }
    }
    
}

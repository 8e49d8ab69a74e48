/* Stand-in for the V3X platform class com.rentedex.v3x.common.SystemEnvironment: only the members the engine calls. */
package com.rentedex.v3x.common;

import java.io.File;

/**
 * Where the host application lives. The engine reads its engine home below
 * {@code <application folder>/WEB-INF/lib/engine_home}.
 */
public final class SystemEnvironment {

    /** System property naming the application folder. */
    static final String APPLICATION_FOLDER_PROPERTY = "v3x.application.folder";

    /** Folder used when the property is not set: the web application that ships in the repository. */
    static final String DEFAULT_APPLICATION_FOLDER = "src/main/webapp";

    private SystemEnvironment() {
    }

    /**
     * @return the value of the system property {@code v3x.application.folder}, or the absolute
     *         path of {@code src/main/webapp} (relative to the working directory) when it is not set
     */
    public static String getA8ApplicationFolder() {
        String folder = System.getProperty(APPLICATION_FOLDER_PROPERTY);
        if (folder == null || folder.trim().length() == 0) {
            folder = new File(DEFAULT_APPLICATION_FOLDER).getAbsolutePath();
        }
        return folder;
    }
}

/*
 * Both methods build paths from AppEnv's Context, so setContext must run first; getCurrentFile
 * goes through getSaveDir and so also creates the folder.
 */
package config;

import java.io.File;

import common.AppEnv;

/**
 * The route files live in a "route" folder of the app's files dir: the Dart side saves them there
 * and the Leaf core reads them from there.
 */
public class RouteFiles {
    /** Returns the route folder's path, making the folder when it is missing. */
    public String getSaveDir() {
        File dir = new File(AppEnv.getContext().getFilesDir(), "route");
        dir.mkdirs();
        return dir.getPath();
    }

    /** Returns the path of the type's file, site.dat or geo.mmdb, or null while it is missing. */
    public String getCurrentFile(String type) {
        // Any type other than "site", null included, maps to geo.mmdb.
        File file = new File(getSaveDir(), "site".equals(type) ? "site.dat" : "geo.mmdb");
        return file.exists() ? file.getPath() : null;
    }
}

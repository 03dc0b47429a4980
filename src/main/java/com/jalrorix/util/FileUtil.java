package com.jalrorix.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileUtil {

    /** The app's directory for recordings and downloaded files. */
    public static File getFileCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "files");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** Where a download of url is kept; the file may not exist yet. */
    public static File getCachedFile(Context context, String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // The hash prefix keeps URLs that share a file name apart. A URL with no path segment
        // gives a name ending in "_null".
        return new File(getFileCacheDir(context), Integer.toHexString(url.hashCode()) + "_" + name);
    }
}

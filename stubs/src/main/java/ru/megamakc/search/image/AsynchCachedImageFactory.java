package ru.megamakc.search.image;

import java.io.File;

import org.gudy.azureus2.core3.util.FileUtil;

/**
 * Stand-in for the host's image cache: its folder in the host's user folder.
 */
public class AsynchCachedImageFactory {

    public static File getImageFolder() {
        File folder = FileUtil.getUserFile("images");
        FileUtil.mkdirs(folder);
        return folder;
    }
}

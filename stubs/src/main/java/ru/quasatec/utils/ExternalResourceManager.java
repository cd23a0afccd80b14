package ru.quasatec.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the host's lookup of files that belong to a video.
 */
public class ExternalResourceManager {

    private static final ExternalResourceManager INSTANCE = new ExternalResourceManager();

    public static ExternalResourceManager getInstance() {
        return INSTANCE;
    }

    /**
     * The subtitle files whose names start with the video's name without its extension: beside
     * the video, and in rootDir (in its subfolders too when deep).
     */
    public List<File> detectSubtitles(File video, File rootDir, boolean deep) {
        String name = video.getName();
        String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        Set<File> found = new LinkedHashSet<File>();
        collect(video.getAbsoluteFile().getParentFile(), base, false, found);
        if (rootDir != null) {
            collect(rootDir.getAbsoluteFile(), base, deep, found);
        }
        return new ArrayList<File>(found);
    }

    private static void collect(File dir, String base, boolean deep, Set<File> found) {
        File[] files = dir == null ? null : dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory() && deep) {
                collect(file, base, true, found);
            } else if (file.getName().startsWith(base) && file.getName().toLowerCase().matches(".*\\.(srt|ass|ssa|sub|idx|smi)")) {
                found.add(file);
            }
        }
    }
}

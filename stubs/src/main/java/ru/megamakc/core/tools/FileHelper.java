package ru.megamakc.core.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the host's file helper.
 */
public class FileHelper {

    public static void copyDirectory(File source, File target) throws IOException {
        target.mkdirs();
        for (File file : source.listFiles()) {
            File copy = new File(target, file.getName());
            if (file.isDirectory()) {
                copyDirectory(file, copy);
            } else {
                Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}

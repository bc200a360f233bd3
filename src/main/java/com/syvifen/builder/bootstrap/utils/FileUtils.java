package com.syvifen.builder.bootstrap.utils;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtils {

    private static final String STORAGE_DIRECTORY = ".syvifen-builder";

    private FileUtils() {
    }

    public static File getUserStorageDirectory() {
        File dir = new File(System.getProperty("user.home"), STORAGE_DIRECTORY);
        dir.mkdirs();
        return dir;
    }

    public static long copy(InputStream input, OutputStream output) throws IOException {
        return ByteStreams.copy(input, output);
    }

    /**
     * Moves a file so that readers of the target see either the old or the new content. A source on
     * another file system is first copied next to the target.
     */
    public static void atomicMove(File source, File target) throws IOException {
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            File sibling = File.createTempFile(target.getName(), ".tmp", target.getParentFile());
            Files.move(source.toPath(), sibling.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(sibling.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}

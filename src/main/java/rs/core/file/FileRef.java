/*
 * Wraps a path string; every query makes a new java.io.File, so it reads the disk as it is at the
 * moment of the call.
 */
package rs.core.file;

import java.io.File;

/** A file or folder named by its path. */
public class FileRef {
    private final String path;

    public FileRef(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean exists() {
        return new File(path).exists();
    }

    /** Makes the folder and its parents; true when it made the folder, false when it was there. */
    public boolean mkdirs() {
        return new File(path).mkdirs();
    }
}

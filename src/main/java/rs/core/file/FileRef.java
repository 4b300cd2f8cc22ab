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

    /** Makes the folder and its parents; true when it exists afterwards. */
    public boolean mkdirs() {
        File file = new File(path);
        return file.mkdirs() || file.isDirectory();
    }
}

/*
 * Creates a local directory for a new landscape, named "p" plus the next number from Diagnostics,
 * and stores its path as the id.
 */
package yo.lib.mp.model.landscape;

import connectivity.ConnectivityChecker;

import nav.Diagnostics;

import rs.core.file.FileRef;

import yo.lib.mp.model.Disk;

public final class AcquireNewFileLandscapeIdTask extends AcquireNewLandscapeIdTask {

    @Override
    public void doRun() {
        String storageDirPath = Disk.getStorageDirPath(6);
        String landscapeId;
        setLandscapeName("p" + Diagnostics.nextNumber());
        landscapeId = storageDirPath + "/" + getLandscapeName();
        if (ConnectivityChecker.INSTANCE.useFileUri()) {
            landscapeId = "file://" + landscapeId;
        }
        // When mkdirs returns false the id is null; the name is still set.
        setId(!new FileRef(landscapeId).mkdirs() ? null : landscapeId);
    }
}

/*
 * Acquires an id for a new author landscape in the storage-access-framework landscape folder, or
 * in a local directory when that folder is unavailable. doStart decides the route. If the storage
 * dir is not available, it forgets the current folder, dispatches a major change and creates a
 * file-based child task. doRun then either runs that child inline and copies its name and id, or
 * creates an entry named "p" plus the next number in the MY folder and uses its URI string as the
 * id.
 */
package yo.lib.mp.model.landscape.saf;

import android.net.Uri;

import rs.core.MpLoggerKt;

import saf.SafFiles;

import storage.StorageFolder;

import nav.Diagnostics;

import yo.lib.mp.model.YoStorageExtensionsKt;
import yo.lib.mp.model.landscape.AcquireNewFileLandscapeIdTask;
import yo.lib.mp.model.landscape.AcquireNewLandscapeIdTask;
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier;
import yo.lib.mp.model.storage.YoStorage;

public final class AcquireNewSafLandscapeIdTask extends AcquireNewLandscapeIdTask {

    /**
     * Non-null only when doStart found the storage dir unavailable, which switches doRun to the
     * local-directory route.
     */
    private AcquireNewFileLandscapeIdTask childTask;

    @Override
    public void doRun() {
        AcquireNewFileLandscapeIdTask childTask = this.childTask;
        if (childTask != null) {
            // The child's doRun is called directly on this task's thread rather than being started
            // as a separate task.
            childTask.doRun();
            setLandscapeName(childTask.getLandscapeName());
            setId(childTask.getId());
        } else {
            MpLoggerKt.p("AuthorLandscape.LandscapeStorage", "acquiring landscape id ...");
            StorageFolder storageFolder = YoStorageExtensionsKt.getLandscapeStorage(YoStorage.INSTANCE)
                    .findOrCreateDir(LandscapeStorage.StorageDirType.MY);
            // If the MY folder cannot be found or created, the method returns with neither a name
            // nor an id set.
            if ((storageFolder) == null) return;
            setLandscapeName("p" + Diagnostics.nextNumber());
            String landscapeName = getLandscapeName();
            if (landscapeName == null) {
                throw new IllegalStateException("Required value was null.");
            }
            StorageFolder child = SafFiles.INSTANCE.createFile(storageFolder, landscapeName);
            String uri;

            Uri childUri = child != null ? child.getUri() : null;
            // A failed createFile or a missing URI leaves the id null, while the name stays set.
            uri = childUri != null ? childUri.toString() : null;

            if (uri != null) {
                MpLoggerKt.p("AuthorLandscape.LandscapeStorage", "new landscape id " + uri);
            }
            setId(uri);
        }
    }

    @Override
    protected void doStart() {
        LandscapeStorage landscapeStorage = YoStorageExtensionsKt.getLandscapeStorage(YoStorage.INSTANCE);
        if (!landscapeStorage.isStorageDirAvailable()) {
            MpLoggerKt.p("AuthorLandscape.LandscapeStorage", "SAF storage NOT available");
            landscapeStorage.forgetCurrentStorageFolder();
            LandscapeStorageNotifier.INSTANCE.dispatchMajorChange();
            childTask = new AcquireNewFileLandscapeIdTask();
        }
        // The fallback child is chosen before the base start logic runs.
        super.doStart();
    }
}

/*
 * Builds the list of upgrade steps to run when the app starts after an update, based on the
 * version code saved by the previous run. Each step checks that stored code against a threshold,
 * and most also check a boolean in OptionsStorage that is set once the step is done. Some steps
 * change options right away during addMigrationTasks. Others are added to the TaskList and only
 * run when that list runs. The last task added stores the running version code, so later launches
 * skip every step whose threshold is below it.
 */
package app.migration;

import android.content.Context;
import android.os.Build;

import platform.AppContext;
import app.Edition;
import app.permission.AppUtils;

import base.App;
import logging.Logger;

import rs.core.task.RunnableTask;
import rs.core.task.TaskList;

import storage.LandscapeStorageMigrationTask;

import threading.TaskThreads;

import yo.core.options.GeneralOptions;
import yo.core.options.OptionsStorage;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.storage.YoStorage;

public class MigrationController {
    /**
     * Taken from the App singleton when the controller is created, and read later by the
     * background tasks through MigrationController.this.
     */
    private Context context = App.getInstance().getContext();

    /**
     * For each id, looks up its LandscapeInfo, sets the transform of orientations 1 and 2 to null,
     * and calls apply on it. An empty array does nothing.
     */
    private static void clearOrientationTransforms(String[] landscapeIds) {
        String[] ids = landscapeIds;
        int length = ids.length;
        int i = 0;
        while (i < length) {
            String id = ids[i];
            LandscapeInfo info = LandscapeInfoCollection.get(id);
            info.getOrientationInfo(1).transform = null;
            info.getOrientationInfo(2).transform = null;
            info.apply();
            i++;
        }
    }

    /**
     * Every check here reads the same stored version code, because it only changes in the final
     * queued task. So the synchronous steps run before any queued task does.
     */
    public void addMigrationTasks(TaskList list) {
        GeneralOptions options = GeneralOptions.INSTANCE;
        // The legacy timestamp is copied only when the current one is still 0 and the legacy one
        // is positive. For example, a legacy value of 0 leaves both unchanged.
        if (options.getVersionCode() < 844 && OptionsStorage.getTimestamp() == 0 && OptionsStorage.getLegacyTimestamp() > 0) {
            OptionsStorage.setTimestamp(OptionsStorage.getLegacyTimestamp());
        }

        // The flag is set in the same step, so this runs at most once even before the version code
        // is updated.
        if (options.getVersionCode() < 1335 && !GeneralOptions.isSettingsUpgraded()) {
            GeneralOptions.setSettingsUpgraded(true);
            GeneralOptions.setFirstLegacyOption(false);
            GeneralOptions.setSecondLegacyOption(false);
        }

        // All three conditions must hold: the UNLIMITED edition, an SDK below Q, and a stored code
        // below 694. The task sets its own flag when it finishes, so it is queued again on each
        // launch until it completes.
        if (AppContext.INSTANCE.getEdition() == Edition.UNLIMITED && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && options.getVersionCode() < 694) {
            boolean migrated = OptionsStorage.getBoolean("unlimited_landscape_references_migrated", false);
            if (!migrated) {
                list.add(new UnlimitedLandscapeReferencesRenameTask());
            }
        }

        if (options.getVersionCode() < 655) {
            boolean dbDropped = OptionsStorage.getBoolean("weather_database_droped", false);
            if (!dbDropped) {
                // The database and its -shm and -wal side files are deleted together. The flag is
                // written only after the deletes, inside the background task.
                list.add(new RunnableTask(TaskThreads.BACKGROUND) {
                    @Override
                    public void doRun() {
                        Context context = MigrationController.this.context;
                        context.getDatabasePath("weather.db").delete();
                        context.getDatabasePath("weather.db-shm").delete();
                        context.getDatabasePath("weather.db-wal").delete();
                        OptionsStorage.setBoolean("weather_database_droped", true);
                    }
                });
            }
        }

        if (options.getVersionCode() < 1006) {
            boolean upgraded = OptionsStorage.getBoolean("upgraded_to_2_27_7", false);
            if (!upgraded) {
                options.setPhotoLandscapeEnabled(false);
                GeneralOptions.setLong("photoLandscape", 0);
                OptionsStorage.setBoolean("upgraded_to_2_27_7", true);
            }
        }

        // This check uses <= where the others use <, so a stored code of exactly 1045 still
        // qualifies. The trial values are applied right away, but the flag is set only after the
        // background deletion. If that task does not run, the trial is reset again on the next
        // launch.
        if (options.getVersionCode() <= 1045) {
            boolean upgraded = OptionsStorage.getBoolean("upgraded_to_2_29_16", false);
            if (!upgraded) {
                Logger.logWithTag("MigrationController", "upgraded_to_2_29_16");
                LandscapeInfo landscapeInfo = LandscapeInfoCollection.getOrNull("com.yowindow.ocean");
                landscapeInfo.setTrialDaysCounter(7);
                landscapeInfo.setTrialTimestamp(System.currentTimeMillis());
                landscapeInfo.setRewardedTrial(false);
                landscapeInfo.apply();
                list.add(new RunnableTask(TaskThreads.BACKGROUND) {
                    @Override
                    public void doRun() {
                        YoModel.INSTANCE.getShowcaseRepo().deleteShowcaseRecords();
                        OptionsStorage.setBoolean("upgraded_to_2_29_16", true);
                    }
                });
            }
        }

        // This batch and the next one clear transforms for different landscapes, each with its own
        // threshold and flag, and each sets its flag immediately.
        if (options.getVersionCode() < 1799) {
            boolean upgraded = OptionsStorage.getBoolean("upgraded_to_2_45_24", false);
            if (!upgraded) {
                String[] landscapeIds = new String[]{"com.yowindow.town", "com.yowindow.seaside", "com.yowindow.station", "com.yowindow.americana", "com.yowindow.airport"};
                clearOrientationTransforms(landscapeIds);
                OptionsStorage.setBoolean("upgraded_to_2_45_24", true);
            }
        }

        if (options.getVersionCode() < 1833) {
            boolean upgraded = OptionsStorage.getBoolean("upgraded_to_2_46_8", false);
            if (!upgraded) {
                String[] landscapeIds = new String[]{"com.yowindow.valley", "com.yowindow.oriental"};
                clearOrientationTransforms(landscapeIds);
                OptionsStorage.setBoolean("upgraded_to_2_46_8", true);
            }
        }

        // Queued on every call, with no version or flag check.
        list.add(new WeatherCacheMigrationTask());
        
        if (options.getVersionCode() < 904 && !OptionsStorage.isMigrationDone()) {
            list.add(new Version904MigrationTask());
        }

        // Queued only when the migration reports it is needed and the landscape storage access is
        // already initialized.
        if (LandscapeStorageMigrationTask.isNeeded() && YoStorage.getLandscapeStorageAccess().isInitialized()) {
            list.add(new LandscapeStorageMigrationTask());
        }

        // Once every step has run, the options are of the running version, so no step runs again.
        list.add(new RunnableTask(TaskThreads.BACKGROUND) {
            @Override
            public void doRun() {
                GeneralOptions.setLong("version_code", AppUtils.getVersionCode(MigrationController.this.context));
            }
        });
    }

}

/*
 * Runs as a ThreadTask that selects every appdata row from the app database and appends them to a
 * list held for the caller.
 */
package yo.lib.mp.model.appdata;

import appdata.AppdataEntity;

import app.database.DatabaseHolder;

import nav.Diagnostics;

import java.util.ArrayList;
import java.util.List;

import rs.core.task.ThreadTask;

public final class LoadAppdataFileEntities extends ThreadTask {

    private final List<AppdataEntity> entities = new ArrayList<>();

    public LoadAppdataFileEntities() {
        super(Diagnostics.getLooper());
    }

    @Override
    public void doRun() {
        for (AppdataEntity entity : (List<AppdataEntity>) DatabaseHolder.INSTANCE.getDatabase().getAppdataQueries().selectAll().executeAsList()) {
            entities.add(entity);
        }
    }

    /**
     * Returns the task's own list rather than a copy, and it stays empty until doRun has run.
     */
    public final List<AppdataEntity> getEntities() {
        return entities;
    }
}

/*
 * Keeps grandpa's state in plain fields that change only through refresh, recordExit and the
 * setters. All the getters read those fields. The work done comes only from the seconds passed to
 * recordExit, and it is reset when refresh sees a new local day. Season, rain and dark keep the
 * values from the last refresh, so refresh has to run before the getters show the current day.
 * Level, mood and headwear are all worked out from the work done, the season and the rain, and are
 * never stored.
 */
package app.grandpa.model;

import app.gesture.scroll.ActorView;
import yo.lib.mp.gl.landscape.context.LandscapeContext;

/**
 * Grandpa's condition through the day: how much of the day's work he has done (progress, from the
 * time he has spent out of the house since the day began), what that makes of him (level, active
 * while still fresh, mood, sweating), what he wears on his head for the season, and the chance of
 * his next small scene. refresh() reads the landscape's day, season and weather again.
 */
public class GrandpaController {
    public enum Headwear { NAKED, HEADBAND, WINTER_HAT }

    /** Seconds out of the house that make a full day's work. */
    private static final float DAY_WORK_SECONDS = 1800f;
    /**
     * Milliseconds in one day, used to turn the local time into a day number.
     */
    private static final long DAY_MS = 86_400_000L;

    private final ActorView view;
    /**
     * No real day number matches this, so the first refresh always counts as a new day.
     */
    private long day = Long.MIN_VALUE;
    private float outSeconds;
    private float chance = 0.05f;
    private float speed = 1f;
    private String season = "summer";
    private boolean raining;
    private boolean dark;

    public GrandpaController(ActorView view) {
        this.view = view;
    }

    /** Reads the day, season and weather; a new day starts his work afresh. */
    public void refresh() {
        LandscapeContext context = view.getLandscapeContext();
        // floorDiv rounds down for negative times as well; 90,000,000 ms of local time is day 1.
        long today = Math.floorDiv(context.getModel().getMoment().localTimeMs(), DAY_MS);
        if (today != day) {
            day = today;
            outSeconds = 0f;
        }
        season = context.getSeasonModel().getSeasonId();
        // Any rain above 0 counts as rain.
        raining = context.getWeather().getRain() > 0f;
        dark = context.getLight().isDark();
    }

    /** He came back in after [seconds] out of the house. */
    public void recordExit(float seconds) {
        outSeconds += seconds;
    }

    /** How much of the day's work is done, 0 to 1. */
    public float getProgress() {
        // 900 seconds out gives 0.5; anything from 1800 seconds up gives 1.
        return Math.min(outSeconds / DAY_WORK_SECONDS, 1f);
    }

    public float getIntensity() {
        return getProgress();
    }

    /** How much strength is left for the day, 1 to 0. */
    public float getFactor() {
        return 1f - getProgress();
    }

    /** 0 while fresh, 1 past a third of the day's work, 2 past two thirds. */
    public int getLevel() {
        // Progress 0.5 gives 1.5, which becomes level 1; progress 1 gives 3, which is held at 2.
        return Math.min((int) (getProgress() * 3f), 2);
    }

    /** Fresh enough to stretch before the work. */
    public boolean isActive() {
        return getLevel() == 0;
    }

    public boolean getActive() {
        return isActive();
    }

    public boolean isRunning() {
        return isActive();
    }

    public float progress() {
        return getProgress();
    }

    /** 0 as usual, 1 happy (fresh and dry), 2 sad (in the rain). */
    public int getMood() {
        // Rain comes first, so he is sad in the rain however fresh he is.
        if (raining) return 2;
        return isActive() ? 1 : 0;
    }

    /** Warm and dry summer days make him sweat. */
    public boolean isSweating() {
        // Only the exact season id "summer" counts.
        return season.equals("summer") && !raining;
    }

    public Headwear getHeadwear() {
        // Winter is checked first, so in winter he wears the hat whatever the rain.
        if (season.equals("winter")) return Headwear.WINTER_HAT;
        return isSweating() ? Headwear.NAKED : Headwear.HEADBAND;
    }

    /** At night he stays in and starts nothing. */
    public boolean isIdle() {
        return dark;
    }

    public float getChance() {
        return chance;
    }

    public void setChance(float chance) {
        this.chance = chance;
    }

    /** How fast he walks, 1 as usual. */
    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}

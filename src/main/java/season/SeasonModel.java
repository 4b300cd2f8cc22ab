/*
 * Works out which season a landscape's moment falls in, and whether it lies in the New Year
 * holiday period, from its local calendar date. update recomputes both and reports only season
 * changes. The getters and the two alias methods all read the stored season.
 */
package season;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The season a landscape shows, taken from the month of its moment's local time, as in the
 * northern hemisphere: December to February winter, March to May spring, June to August summer,
 * September to November autumn.
 */
public class SeasonModel {
    public enum Season {
        WINTER("winter"), SPRING("spring"), SUMMER("summer"), AUTUMN("autumn");

        private final String id;

        Season(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Starts as summer, so a first update in any other season returns true.
     */
    private Season season = Season.SUMMER;
    private boolean holiday;

    public Season getSeason() {
        return season;
    }

    public String getSeasonId() {
        return season.getId();
    }

    /** Whether it is the time of the New Year holidays, from December 20 to January 14. */
    public boolean isHoliday() {
        return holiday;
    }

    /** Takes the season of [localTimeMs] (local time, as ms since the epoch); true when it changed. */
    public boolean update(long localTimeMs) {
        // Reads the calendar in UTC because the given milliseconds already hold local time; any
        // other zone would shift the date.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(localTimeMs);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The holiday flag is refreshed on every call, even when the season stays the same and
        // false is returned.
        holiday = month == Calendar.DECEMBER && day >= 20 || month == Calendar.JANUARY && day <= 14;
        // Calendar months count from 0. For example, December (11) gives (11+1)%12/3 = 0, winter,
        // and March (2) gives 3/3 = 1, spring.
        Season next = Season.values()[(month + 1) % 12 / 3];
        if (next == season) return false;
        season = next;
        return true;
    }

    /** [getSeasonId] under the name the horse part gives it. */
    public String seasonId() {
        return getSeasonId();
    }

    /** The id of the season now ([getSeasonId]). */
    public String current() {
        return getSeasonId();
    }
}

/*
 * Keeps at most one pending tick on the captured thread, because every schedule cancels it before
 * posting. running and ticking are independent, so a paused timer can start, change its delay or
 * stop, and posts only once it is resumed.
 */
package time;

import android.os.SystemClock;
import rs.core.event.Signal;
import rs.core.thread.ThreadController;

/**
 * Ticks every delay ms, repeatCount times (0: until stopped), on the thread it was made on, through
 * that thread's looper. Each tick dispatches the timer on onTick (also called signal); a timer that
 * made its last tick is no longer running when its listeners run.
 */
public class TimeoutTimer {
    public final Signal<TimeoutTimer> onTick = new Signal<>();
    public final Signal<TimeoutTimer> signal = onTick;
    public String tag;

    private final ThreadController thread = ThreadController.current();
    private final int repeatCount;
    private final Runnable tick = this::tick;
    private long delay;
    private int currentCount;
    private boolean running;
    private boolean ticking = true;
    private long dueMs;
    private long remainingMs;

    public TimeoutTimer(long delay) {
        this(delay, 0);
    }

    public TimeoutTimer(long delay, int repeatCount) {
        if (thread == null) throw new IllegalStateException("TimeoutTimer needs a thread with a looper");
        this.delay = delay;
        this.repeatCount = repeatCount;
    }

    public long getDelay() {
        return delay;
    }

    /** A running timer starts counting the new delay from now. */
    public void setDelay(long delay) {
        this.delay = delay;
        // While paused, this only stores the delay as the remaining time.
        if (running) schedule(delay);
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        if (running) return;
        running = true;
        schedule(delay);
    }

    public void stop() {
        // Keeps currentCount: with repeatCount 3, stopping after two ticks and starting again
        // gives one more tick.
        running = false;
        thread.cancel(tick);
    }

    /** Stops the timer and counts its ticks from zero again. */
    public void reset() {
        stop();
        currentCount = 0;
    }

    /** Pauses the countdown (false) and resumes it where it was (true); the timer stays running. */
    public void setTicking(boolean value) {
        if (ticking == value) return;
        ticking = value;
        if (!running) return;
        if (value) {
            schedule(remainingMs);
        } else {
            thread.cancel(tick);
            // Remembers the time still to go, so resuming posts only that; it is 0 when the tick
            // is already overdue.
            remainingMs = Math.max(0, dueMs - SystemClock.uptimeMillis());
        }
    }

    private void schedule(long ms) {
        thread.cancel(tick);
        if (!ticking) {
            remainingMs = ms;
            return;
        }
        dueMs = SystemClock.uptimeMillis() + ms;
        thread.postDelayed(tick, ms);
    }

    private void tick() {
        // With repeatCount 3, ticks one and two reschedule, and the third stops the timer and
        // zeroes the count.
        if (repeatCount > 0 && ++currentCount >= repeatCount) {
            running = false;
            currentCount = 0;
        } else {
            // Rescheduled before listeners run, so the interval counts from the tick, and a
            // listener's stop cancels the next tick.
            schedule(delay);
        }
        onTick.dispatch(this);
    }
}

/*
 * Runs an alarm inside the main activity. handleAlarmIntent or handleAlarmInstance loads the
 * AlarmInstance by id, registers a receiver for "deskclock.ALARM_DONE", shows the alarm display on
 * the UI thread and starts an AlarmPrompt on the GL thread controller. The prompt's result comes
 * back on the UI thread: 1 snoozes and finishes the activity, 2 dismisses. Both broadcast an
 * AlarmStateManager action intent and clear the current instance. After a dismiss, a wake timer
 * keeps the alarm screen up until the screen-off timeout, counted from alarm start, has passed. An
 * ALARM_DONE broadcast stops the sound, releases the prompt and leaves alarm mode. pauseAlarm
 * snoozes a pending alarm, and dispose frees the sound, timer and receiver.
 */
package app.ui;

import alarmview.DisplayContainer;

import debug.DebugLog;

import alarm.AlarmInstance;

import window.MainWindow;

import logging.Logger;

import time.TimeoutTimer;

import model.ModelHolder;

import threads.GeoMath;

import prompt.AlarmPrompt;

import nav.DebugFlags;

import app.permission.AppUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.TimeUnit;

import rs.core.event.SignalListener;

import yo.activity.MainActivity;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;

public class MainAlarmController {
    private final HostFragment host;
    /**
     * Non-null only while registered, which lets unregisterReceiver run safely more than once.
     */
    private BroadcastReceiver alarmDoneReceiver;
    /**
     * Alarm currently shown, or null; set by handleAlarmStart and cleared by snooze, dismiss and
     * ALARM_DONE.
     */
    private AlarmInstance myAlarmInstance;
    /**
     * Single pending wake timer, or null when none runs.
     */
    private TimeoutTimer wakeTimer;
    /**
     * Replaced in the constructor by the system screen-off timeout.
     */
    private long screenOffTimeout = 10000L; // 10 sec
    private DisplayContainer alarmSound;

    private final SignalListener promptFinishListener = new SignalListener() {
        private void handleResult(int result) {
            // Results that arrive after the activity starts finishing, or after the instance was
            // cleared (for example by ALARM_DONE), are dropped.
            if (!host.isFinishing() && myAlarmInstance != null) {
                // 1 - snooze, 2 - dismiss
                if (result == 1) {
                    snoozeAlarm("MAIN_DIALOG");
                    // Only snooze closes the activity; dismiss leaves it to the wake timer.
                    getMainActivity().finish();
                } else if (result == 2) {
                    dismissAlarm("MAIN_DIALOG");
                }
            }
        }

        public void onEvent(Object event) {
            AlarmPrompt alarmPrompt = getRootModel().getModel().getScreen().getAlarmPrompt();
            // Removed before reading so one prompt run delivers one result; startAlarmSession adds
            // it again.
            alarmPrompt.signal.removeListener(promptFinishListener);
            int result = alarmPrompt.result;
            log("onAlarmPromptFinish: result=%d", result);
            // The result is read here and then handled on the UI thread, where snooze and dismiss
            // run.
            getMainActivity().runOnUiThread(() -> handleResult(result));
        }
    };

    private SignalListener wakeTimerListener = new SignalListener() {
        public void onEvent(Object event) {
            onTick((TimeoutTimer) event);
        }

        public void onTick(TimeoutTimer timeouttimer) {
            // A tick that arrives after stopWakeTimer cleared the field is ignored.
            if (wakeTimer == null)
                return;

            log("onWakeTimerTick::onEvent");
            stopWakeTimer();
            if (getMainActivity().isAlarmActive()) {
                // Example: timeout 60000 ms, alarm started 45000 ms ago, so 45000 < 60000 and the
                // timer restarts for 15000 ms; at the next tick elapsed is at least 60000 and the
                // alarm stops.
                long elapsed = System.currentTimeMillis() - (host.getAlarmStartTime());
                if (elapsed >= screenOffTimeout) {
                    getMainActivity().stopAlarm();
                    return;
                }
                startWakeTimer(screenOffTimeout - elapsed);
            }
        }
    };

    public MainAlarmController(HostFragment hostFragment) {
        host = hostFragment;

        alarmSound = new DisplayContainer(host.getActivity());
        // System setting in milliseconds; a missing setting yields the -1 default, which becomes
        // one minute.
        screenOffTimeout = Settings.System.getLong(getMainActivity().getContentResolver(), "screen_off_timeout", -1L);
        if (screenOffTimeout == -1L)
            screenOffTimeout = TimeUnit.MINUTES.toMillis(1L);
    }

    private void log(String message, Object... args) {
        String tag = "MainAlarmController";
        DebugLog.log(tag + "::" + message, args);
    }

    private void onAlarmDone(Intent intent) {
        String reason = intent.getStringExtra("reason");
        log("onAlarmDone: %s", reason);
        unregisterReceiver();
        if (myAlarmInstance == null) {
            log("MainAlarmController", "onAlarmDone: NO current alarm running!");
            return;
        }
        // Cleared before the prompt release is posted, so a late prompt result is ignored.
        myAlarmInstance = null;
        getRootModel().getGlThreadController().post(this::releaseAlarmInstance);
        alarmSound.stopSound();
        if (getMainActivity().isAlarmActive()) {
            getMainActivity().stopAlarm();
        }
    }

    private void registerReceiver() {
        // Registering at most once keeps unregisterReceiver() able to remove the single receiver
        // held.
        if (alarmDoneReceiver != null) {
            return;
        }
        log("registerReceiver");
        alarmDoneReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if ("deskclock.ALARM_DONE".equals(intent.getAction())) {
                    onAlarmDone(intent);
                }
            }
        };

        FragmentActivity activity = host.requireActivity();
        IntentFilter intentfilter = new IntentFilter("deskclock.ALARM_DONE");
        // Registered as not exported, so broadcasts from other apps are not delivered to this
        // receiver.
        activity.registerReceiver(alarmDoneReceiver, intentfilter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void snoozeAlarm(String reason) {
        log("snoozeAlarm: %s", reason);
        GeoMath.checkThread();
        alarmSound.stopSound();
        if (getMainActivity().isAlarmActive()) {
            getMainActivity().stopAlarm();
        }
        // Built from the instance before the field is cleared; the reason becomes
        // SNOOZE_MAIN_DIALOG or SNOOZE_PAUSE.
        Intent intent = AlarmStateManager.createActionIntent(
                getMainActivity().getApplicationContext(),
                "SNOOZE_" + reason,
                myAlarmInstance,
                4
        );
        myAlarmInstance = null;
        getMainActivity().sendBroadcast(intent);
    }

    private void startWakeTimer(long delay) {
        // Logged in whole seconds, so 15000 ms shows as 15.
        log("startWakeTimer: %d sec", delay / 1000L);
        // Any running timer is stopped first, so only one timer and listener pair exists.
        stopWakeTimer();
        wakeTimer = new TimeoutTimer(delay, 1);
        wakeTimer.signal.addListener(wakeTimerListener);
        wakeTimer.start();
    }

    private void stopWakeTimer() {
        if (wakeTimer != null) {
            log("stopWakeTimer");
            wakeTimer.stop();
            wakeTimer.signal.removeListener(wakeTimerListener);
            wakeTimer = null;
        }
    }

    private void unregisterReceiver() {
        if (alarmDoneReceiver == null) {
            return;
        }
        log("unRegisterReceiver");
        // Uses the activity the fragment currently has, while registration used requireActivity().
        host.getActivity().unregisterReceiver(alarmDoneReceiver);
        alarmDoneReceiver = null;
    }

    /**
     * Closes the prompt if it is still active; skipped once the host is finishing.
     */
    private void releaseAlarmInstance() {
        if (host.isFinishing()) {
            return;
        }
        AlarmPrompt alarmPrompt = getRootModel().getModel().getScreen().getAlarmPrompt();
        if (alarmPrompt.isActive()) {
            alarmPrompt.dismiss();
        }
    }

    private void dismissAlarm(String reason) {
        log("dismissAlarm()");
        GeoMath.checkThread();
        alarmSound.stopSound();
        // The reason becomes DISMISS_MAIN_DIALOG; the intent is built before the instance is
        // cleared.
        Intent intent = AlarmStateManager.createActionIntent(
                getMainActivity().getApplicationContext(),
                "DISMISS_" + reason,
                myAlarmInstance,
                7
        );
        myAlarmInstance = null;
        getMainActivity().sendBroadcast(intent);
        // If the activity is still in alarm mode, the screen stays up for a full timeout before
        // the tick logic stops it.
        if (getMainActivity().isAlarmActive()) {
            startWakeTimer(screenOffTimeout);
        }
    }

    private MainActivity getMainActivity() {
        return (MainActivity) host.getActivity();
    }

    private MainWindow getRootModel() {
        return host.getMainWindow();
    }

    private void handleAlarmStart(long instanceId) {
        registerReceiver();
        // A missing or stale id loads null; the activity then leaves alarm mode.
        myAlarmInstance = AlarmInstance.load(getMainActivity().getContentResolver(), instanceId);
        log("handleAlarmStart(), myAlarmInstance=" + myAlarmInstance + ", alarmInstanceId=" + instanceId);
        if (myAlarmInstance == null) {
            finishActivityIfNeeded();
            return;
        }
        AppUtils.checkNotNull(getRootModel().getGlThreadController(), "GL thread controller is null");

        // The display is shown before the readiness check, so it appears even when the prompt
        // session cannot start.
        getMainActivity().runOnUiThread(this::showAlarmPrompt);

        // When the GL side is not ready, an exception is logged and no prompt session starts.
        if (!getRootModel().isReady()) {
            IllegalStateException exception = new IllegalStateException("GL thread is not ready yet");
            Logger.instance.exception(exception);
            return;
        }
        getRootModel().getGlThreadController().post(this::startAlarmSession);
    }

    private void showAlarmPrompt() {
        alarmSound.show(myAlarmInstance);
    }

    /**
     * Runs on the GL thread controller; attaches the result listener before starting the prompt.
     */
    private void startAlarmSession() {
        if (host.isFinishing()) {
            return;
        }
        AlarmPrompt alarmPrompt = getRootModel().getModel().getScreen().getAlarmPrompt();
        alarmPrompt.signal.addListener(promptFinishListener);
        alarmPrompt.start();
    }

    public boolean isAlarmRunning() {
        return AlarmService.isRunning();
    }

    public void finishActivityIfNeeded() {
        if (getMainActivity().isAlarmActive()) {
            getMainActivity().stopAlarm();
        }
    }

    /**
     * A pending alarm is snoozed with reason PAUSE and its prompt released; timer and receiver go
     * first in any case.
     */
    public void pauseAlarm() {
        stopWakeTimer();
        unregisterReceiver();
        if (myAlarmInstance != null) {
            snoozeAlarm("PAUSE");
            getRootModel().getGlThreadController().post(this::releaseAlarmInstance);
        }
    }

    /**
     * Unlike pauseAlarm, this does not snooze a pending alarm.
     */
    public void dispose() {
        if (DebugFlags.logEnabled)
            log("dispose");
        alarmSound.stopSound();
        alarmSound.release();
        stopWakeTimer();
        unregisterReceiver();
    }

    public void handleAlarmIntent(Intent intent) {
        // Throws until the model is loaded; an intent without an "_id" extra is logged and
        // ignored, so the -1 default is never used.
        if (!ModelHolder.model.isLoaded()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }
        if (!intent.hasExtra("_id")) {
            log("handleAlarmIntent(), alarm intent has NO alarm instance id");
            return;
        }
        handleAlarmStart(intent.getLongExtra("_id", -1L));
    }

    /**
     * Same loaded-model rule as handleAlarmIntent, then starts from the instance's id.
     */
    public void handleAlarmInstance(AlarmInstance alarmInstance) {
        if (!ModelHolder.model.isLoaded()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }
        handleAlarmStart(alarmInstance.id);
    }
}

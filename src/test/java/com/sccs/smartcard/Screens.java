package com.sccs.smartcard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import app.bluetooth.channel.ConnectTask;
import app.bluetooth.device.BluetoothState;
import app.bluetooth.device.DeviceDialog;
import app.bluetooth3.ConnectionManager;
import app.device.DeviceSession;
import app.task.AppState;

import stubs.AndroidKeyStoreProvider;

/** Drives the app's screens as an operator does. */
final class Screens {
    private Screens() {
    }

    /**
     * Starts the app as a new process would: no key in memory (the key store kept), no reader
     * session or Bluetooth link left from an earlier test.
     */
    static MainActivity start() {
        AppState.secretKey = null;
        AppState.secretKeySet = false;
        ConnectionManager.disconnect();
        DeviceSession.instance = null;
        BluetoothState.connected = false;
        BluetoothState.connectedAddress = null;
        DeviceDialog.deviceConnected = false;
        ConnectTask.connectStep = 0;
        AppState.fprConnected = false;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
        AndroidKeyStoreProvider.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static void menu(MainActivity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        idle();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Idles the main looper until condition holds; worker threads run meanwhile. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The text of the newest snackbar, or null. */
    static String snackbar(MainActivity activity) {
        List<TextView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        return found.isEmpty() ? null : found.get(found.size() - 1).getText().toString();
    }

    private static void collect(View view, List<TextView> found) {
        if (view.getId() == android.support.design.R.id.snackbar_text) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog deviceList() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount() > 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static MainActivity connected() {
        MainActivity activity = start();
        chooseReader(activity);
        return activity;
    }

    /** Scans from the menu, chooses the first reader found and waits for the connection. */
    static void chooseReader(MainActivity activity) {
        menu(activity, MainActivity.MENU_READER);
        AlertDialog list = deviceList();
        shadowOf(list).clickOnItem(0);
        list.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> activity.readerConnected);
    }

    /** Answers the activity's request with a picked content address whose data is content. */
    static void pickContent(MainActivity activity, Intent request, String address, byte[] content) {
        Uri uri = Uri.parse(address);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(content));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Runs a call on a worker thread, as the app's tasks run, idling the main looper until it returns. */
    static <T> T onWorker(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        waitFor(task::isDone);
        return task.get();
    }

    /** Runs a call that waits on the (still) clock, moving the clock on until it returns. */
    static <T> T withClock(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
            Thread.sleep(300);
        }
        return task.get();
    }
}

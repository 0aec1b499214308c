package com.lanvevel.ble.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.lanvevel.ble.android.activities.MainActivity;
import com.lanvevel.ble.android.services.BluetoothCommService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host: Bluetooth on, the service created and bound as Android binds it, and Google Play
 * through FakeAppUpdateManager. Tests launch MainActivity as a user starts the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected BluetoothAdapter adapter;
    protected BluetoothCommService service;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected FakeAppUpdateManager updates;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        service = Robolectric.buildService(BluetoothCommService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothCommService.class), service.onBind(new Intent()));
    }

    @After
    public void tearDownHost() {
        service.disconnect();
    }

    protected void grantAll() {
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.POST_NOTIFICATIONS");
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        updates = new FakeAppUpdateManager(activity);
        try {
            java.lang.reflect.Field field = MainActivity.class.getDeclaredField("mAppUpdateMan");
            field.setAccessible(true);
            field.set(activity, updates);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        controller.setup();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    protected String text(int id) {
        final TextView view = activity.findViewById(id);
        return view == null ? null : String.valueOf(view.getText());
    }

    /** The text of the snackbar in view, or null. */
    protected String snackbar() {
        return text(com.google.android.material.R.id.snackbar_text);
    }

    protected void clickSnackbarAction() {
        final View action = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        action.performClick();
        idle();
    }
}

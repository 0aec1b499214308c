/*
 * Hosts the app's Bluetooth LE screens, and opens them only after an in-app update check, a chain
 * of runtime permission requests and an enabled Bluetooth adapter. onCreate starts the update
 * check. onStart runs checkPermissions, which asks for one missing permission at a time and
 * re-enters itself from each grant result until all pass. checkBTLE then either asks to enable
 * Bluetooth or calls begin, which starts and binds BluetoothCommService. onServiceConnected shows
 * the device screen when the service already holds a device, or the scanner otherwise. onStop
 * unbinds, so each onStart runs the chain and binds again.
 */
package com.lanvevel.ble.android.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.lanvevel.ble.android.R;
import com.lanvevel.ble.android.fragments.BLEDeviceFragment;
import com.lanvevel.ble.android.fragments.BLEScannerFragment;
import com.lanvevel.ble.android.services.BluetoothCommService;
import com.lanvevel.ble.android.util.NotificationUtils;

public class MainActivity extends AppCompatActivity implements ServiceConnection {

    /**
     * Last rationale dialog shown, kept so onDestroy can dismiss it before the window goes away.
     */
    private AlertDialog mAlertDialog;
    private View mRootCoord;
    /**
     * Listens to adapter state for the activity's whole life: registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver mBtStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state =
                        intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                //noinspection SwitchIntDef
                switch (state) {
                    // Only the switch to off matters. checkBTLE then finds the adapter disabled,
                    // clears the back stack and asks the user to turn Bluetooth on again; other
                    // states are ignored.
                    case BluetoothAdapter.STATE_OFF:
                        checkBTLE();
                        break;
                }
            }
        }
    };

    /**
     * Result of bindService. onStop unbinds only when it is true, since unbindService throws for a
     * connection that was never registered.
     */
    private boolean mBound;
    /**
     * Result of the system's enable-Bluetooth prompt: acceptance starts and binds the service,
     * anything else leaves a lasting notice whose retry asks again.
     */
    private final ActivityResultLauncher<Intent> mStartBluetoothForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    begin();
                } else {
                    showBluetoothRequiredNotice();
                }
            });

    private AppUpdateManager mAppUpdateMan;
    /**
     * Permission and notice string from the last requestPermission call, read by the grant
     * callback below to pick the notice shown on a final denial.
     */
    private String mRequestedPermission;
    private int mPermissionNotice;
    private final ActivityResultLauncher<String> mStartPermissionForResult = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                // A denial with no rationale left to show is final: asking again would be refused
                // at once, so the permission's notice and its retry are shown instead. A result
                // that reaches a recreated activity has no permission recorded and asks again.
                if (isGranted || mRequestedPermission == null
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, mRequestedPermission)) {
                    checkPermissions();
                } else {
                    showPermissionRequiredNotice(mPermissionNotice);
                }
            });
    /**
     * Result of the flexible update flow. Whatever the outcome, checkPermissions runs afterwards,
     * so the permission chain continues after the update prompt.
     */
    private final ActivityResultLauncher<IntentSenderRequest> mStartUpdateForResult = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            result -> {
                // The in-app update failed, offer to retry
                if (result.getResultCode() == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                    Snackbar snackbar = Snackbar.make(mRootCoord, R.string.update_failed, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(R.string.retry, view -> checkForUpdate());
                    snackbar.show();
                }

                checkPermissions();
            });
    private BluetoothCommService mService;

    /**
     * The service is started as well as bound, so the unbind in onStop does not end it; a started
     * service keeps running until it is stopped.
     */
    private void begin() {
        final Intent intent = new Intent(this, BluetoothCommService.class);
        startService(intent);
        mBound = bindService(intent, this, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }

    /**
     * A missing adapter is treated like a disabled one, so the enable prompt is launched in both
     * cases. The back stack is cleared first, so no device or scanner screen stays up while
     * Bluetooth is off.
     */
    private void checkBTLE() {
        final BluetoothManager btMan = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = btMan.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            clearBackstack();

            final Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mStartBluetoothForResult.launch(enableBT);
        } else {
            begin();
        }
    }

    /**
     * Asks the Play Store for an update. Only when one is available and flexible updates are
     * allowed does it register an install listener and start the flow, whose result returns
     * through mStartUpdateForResult. Otherwise nothing more happens here, and onStart's permission
     * check runs on its own. The manager is created once, so a retry from the failure snackbar
     * reuses it.
     */
    private void checkForUpdate() {
        if (mAppUpdateMan == null) {
            mAppUpdateMan = AppUpdateManagerFactory.create(this);
        }

        mAppUpdateMan.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                final InstallStateUpdatedListener installListener = new InstallStateUpdatedListener() {
                    @Override
                    public void onStateUpdate(InstallState state) {
                        switch (state.installStatus()) {
                            // Once the update is downloaded, the user is offered an install
                            // snackbar. The case has no break, so control falls into the next
                            // cases and the listener is unregistered too.
                            case InstallStatus.DOWNLOADED: {
                                completeUpdate();
                            }
                            case InstallStatus.INSTALLED:
                            case InstallStatus.FAILED:
                            case InstallStatus.CANCELED: {
                                mAppUpdateMan.unregisterListener(this);
                            }
                        }
                    }
                };

                mAppUpdateMan.registerListener(installListener);
                final AppUpdateOptions updateOptions = AppUpdateOptions
                        .defaultOptions(AppUpdateType.FLEXIBLE);

                try {
                    mAppUpdateMan.startUpdateFlowForResult(
                            appUpdateInfo, mStartUpdateForResult, updateOptions);
                } catch (Exception ex) {
                    mAppUpdateMan.unregisterListener(installListener);
                    checkPermissions();
                }
            }
        });
    }

    /**
     * Stops at the first missing permission, in a fixed order: BLUETOOTH_SCAN on Android 12 and
     * later (ACCESS_FINE_LOCATION before that), then BLUETOOTH_CONNECT on 12 and later, then
     * POST_NOTIFICATIONS on 13 and later. Each grant re-enters this method. On an Android 13
     * device with nothing granted it runs four times, asking scan, connect and notifications in
     * turn before reaching checkBTLE.
     */
    @SuppressLint("InlinedApi")
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                clearBackstack();
                maybeRequestScanPermission();
                return;
            }
        } else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            clearBackstack();
            maybeRequestLocationPermission();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            clearBackstack();
            maybeRequestConnectPermission();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            clearBackstack();
            maybeRequestNotificationPermission();
            return;
        }

        checkBTLE();
    }

    private void clearBackstack() {
        // The pop is skipped when the lifecycle is below CREATED, or after the state was saved
        // (stopped), where the fragment manager must not be changed; onStart checks again.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)
                && !getSupportFragmentManager().isStateSaved()) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Installing is left to the user: the snackbar stays until its action asks the update manager
     * to finish the downloaded update.
     */
    private void completeUpdate() {
        final Snackbar snackbar = Snackbar.make(mRootCoord, R.string.update_ready, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.install, view -> {
            mAppUpdateMan.completeUpdate();
        });
        snackbar.show();
    }

    /**
     * Null until onServiceConnected runs, and again after the service disconnects, so callers must
     * check it.
     */
    public BluetoothCommService getService() {
        return mService;
    }

    /**
     * Shows the rationale dialog when the system says one is due, otherwise requests at once. The
     * notice string passed along is the one shown if the request ends in a final denial; the other
     * three maybeRequest methods follow the same pattern.
     */
    @RequiresApi(api=Build.VERSION_CODES.S)
    private void maybeRequestConnectPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT)) {
            showBTConnectRationaleDialog();
        } else {
            requestPermission(Manifest.permission.BLUETOOTH_CONNECT, R.string.bt_connect_permission_required);
        }
    }

    private void maybeRequestLocationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            showLocationRationaleDialog();
        } else {
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, R.string.location_permission_required);
        }
    }

    @RequiresApi(api=Build.VERSION_CODES.S)
    private void maybeRequestScanPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN)) {
            showBTScanRationaleDialog();
        } else {
            requestPermission(Manifest.permission.BLUETOOTH_SCAN, R.string.bt_scan_permission_required);
        }
    }

    @RequiresApi(api=Build.VERSION_CODES.TIRAMISU)
    private void maybeRequestNotificationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
            showNotificationRationaleDialog();
        } else {
            requestPermission(Manifest.permission.POST_NOTIFICATIONS, R.string.notification_permission_required);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The status notification channel is set up on every creation, before the service or
        // fragments start.
        NotificationUtils.createChannel(getString(R.string.notif_channel_id_status),
                getString(R.string.notif_channel_id_status_name), NotificationManager.IMPORTANCE_DEFAULT);

        setSupportActionBar(findViewById(R.id.toolbar));
        mRootCoord = findViewById(R.id.root_coord);

        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBtStateReceiver, filter);

        // Only the update check starts here; the permission chain begins in onStart.
        checkForUpdate();
    }

    @Override
    protected void onDestroy() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        unregisterReceiver(mBtStateReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The toolbar's up arrow acts like the system back button.
        if (itemId == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast relies on the binder coming from BluetoothCommService's LocalBinder.
        final BluetoothCommService.LocalBinder binder = (BluetoothCommService.LocalBinder) service;
        mService = binder.getService();
        BluetoothDevice device = null;

        if (mService != null) {
            // While this activity is bound, the service leaves the foreground and its notification
            // is removed.
            mService.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            device = mService.getDevice();
        }

        final Fragment fragment;
        // With no device held by the service, it is told to disconnect and the scanner is shown;
        // with one, the device screen opens directly under the device's name.
        if (device == null) {
            if (mService != null) {
                mService.disconnect();
            }

            fragment = new BLEScannerFragment();
        } else {
            fragment = BLEDeviceFragment.newInstance(device, device.getName());
        }

        // replace, not add, so the content area holds a single fragment after each binding.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment).commit();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Runs only when the connection is lost, not on unbind. mBound stays true, so onStop still
        // unbinds.
        mService = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkPermissions();
    }

    @Override
    protected void onStop() {
        // The service keeps running unbound while the activity is not visible; onStart binds again
        // through the permission chain.
        if (mBound) {
            unbindService(this);
            mBound = false;
        }

        super.onStop();
    }

    /**
     * The permission and its notice are stored before launching, because the system dialog's
     * result arrives later in mStartPermissionForResult.
     */
    private void requestPermission(String permission, int noticeResId) {
        mRequestedPermission = permission;
        mPermissionNotice = noticeResId;
        mStartPermissionForResult.launch(permission);
    }

    private void showBluetoothRequiredNotice() {
        // Indefinite, so the notice stays until the user retries, and the retry restarts the whole
        // Bluetooth check.
        final Snackbar snackbar = Snackbar.make(mRootCoord, R.string.bluetooth_services_required, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.retry, view -> checkBTLE());
        snackbar.show();
    }

    /**
     * Shared by final denials and by the cancel button of each rationale dialog. Retry restarts
     * the chain from the first permission, so permissions granted since then are skipped.
     */
    private void showPermissionRequiredNotice(int resId) {
        final Snackbar snackbar = Snackbar.make(mRootCoord, resId, Snackbar.LENGTH_INDEFINITE);
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.setAction(R.string.retry, view -> checkPermissions());
        snackbar.show();
    }

    @RequiresApi(api=Build.VERSION_CODES.S)
    private void showBTConnectRationaleDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through its buttons: cancel shows the required
        // notice, OK requests the permission.
        builder.setCancelable(false);
        builder.setTitle(R.string.bt_connect_permission_rationale_title);
        builder.setMessage(R.string.bt_connect_permission_rationale_message);
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> showPermissionRequiredNotice(R.string.bt_connect_permission_required));
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> requestPermission(Manifest.permission.BLUETOOTH_CONNECT, R.string.bt_connect_permission_required));
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    @RequiresApi(api=Build.VERSION_CODES.S)
    private void showBTScanRationaleDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Same flow as the connect dialog, for BLUETOOTH_SCAN; the dialog is kept in mAlertDialog
        // for dismissal in onDestroy.
        builder.setCancelable(false);
        builder.setTitle(R.string.bt_scan_permission_rationale_title);
        builder.setMessage(R.string.bt_scan_permission_rationale_message);
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> showPermissionRequiredNotice(R.string.bt_scan_permission_required));
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> requestPermission(Manifest.permission.BLUETOOTH_SCAN, R.string.bt_scan_permission_required));
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    private void showLocationRationaleDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Used before Android 12, where scanning is gated by fine location instead of
        // BLUETOOTH_SCAN.
        builder.setCancelable(false);
        builder.setTitle(R.string.location_permission_rationale_title);
        builder.setMessage(R.string.location_permission_rationale_message);
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> showPermissionRequiredNotice(R.string.location_permission_required));
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, R.string.location_permission_required));
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    @RequiresApi(api=Build.VERSION_CODES.TIRAMISU)
    private void showNotificationRationaleDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Reached only on Android 13 and later, after scan and connect are granted, as the last
        // step before checkBTLE.
        builder.setCancelable(false);
        builder.setTitle(R.string.notification_permission_rationale_title);
        builder.setMessage(R.string.notification_permission_rationale_message);
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> showPermissionRequiredNotice(R.string.notification_permission_required));
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> requestPermission(Manifest.permission.POST_NOTIFICATIONS, R.string.notification_permission_required));
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }
}

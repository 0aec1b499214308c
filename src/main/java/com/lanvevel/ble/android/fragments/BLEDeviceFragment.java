/*
 * Runs the screen for a single device, which newInstance passes in as arguments along with its
 * name. The screen takes BluetoothCommService from MainActivity and registers for its callbacks
 * from onViewCreated until onDestroyView, and each callback becomes a label or button-state
 * update. Text typed into the two 16-character code fields is stored into the shared SparkCommand
 * constants. Pressing send enqueues ACTIVATE or SET_TIME, and when the service reports the write
 * status for that command, onWriteStatus enqueues the matching code command. Back and Disconnect
 * both disconnect and replace this screen with the scanner screen.
 */
package com.lanvevel.ble.android.fragments;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.lanvevel.ble.android.R;
import com.lanvevel.ble.android.activities.MainActivity;
import com.lanvevel.ble.android.enums.SparkCommand;
import com.lanvevel.ble.android.enums.SparkState;
import com.lanvevel.ble.android.interfaces.SparkDeviceListener;
import com.lanvevel.ble.android.services.BluetoothCommService;
import com.lanvevel.ble.android.util.HandledRunnable;

public class BLEDeviceFragment extends Fragment implements View.OnClickListener, SparkDeviceListener, MenuProvider {

    private static final String TAG = "BLEDeviceFragment";

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String BT_DEVICE_KEY = "bt_device";
    private static final String NAME_KEY = "name";

    private EditText mActivationCode;
    private TextView mActivationTime;
    private Button mConnect;
    private Button mDisconnect;
    private TextView mConnectionStatus;
    private InputMethodManager mImm;
    private BluetoothDevice mDevice;
    private String mName;
    /**
     * Obtained from MainActivity and may be null, so every use checks it first.
     */
    private BluetoothCommService mService;
    private Button mSendActivationCode;
    private Button mSendTimeCode;
    private TextView mSignalStrength;
    private TextView mSpark;
    private TextView mSystemStatus;
    private EditText mTimeCode;

    /**
     * Any editor action, whatever its actionId or event, clicks the send button. Returning true
     * consumes the action so the keyboard's default handling does not run.
     */
    private final TextView.OnEditorActionListener mActivationCodeEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            mSendActivationCode.performClick();
            return true;
        }
    };

    /**
     * Swaps in a fresh scanner screen without adding to the back stack, so pressing back leaves
     * the device screen instead of returning to it.
     */
    private final OnBackPressedCallback mBackCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (mService != null) {
                mService.disconnect();
            }

            getParentFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_main, new BLEScannerFragment())
                    .commit();
        }
    };

    private final HandledRunnable mSparkResetRunner = new HandledRunnable() {
        @Override
        public void run() {
            mSpark.setText(null);
        }
    };

    private final TextView.OnEditorActionListener mTimeCodeEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            mSendTimeCode.performClick();
            return true;
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public BLEDeviceFragment() {
    }

    /**
     * This is the only supported way to create the fragment, because onCreate throws if there are
     * no arguments.
     */
    public static BLEDeviceFragment newInstance(BluetoothDevice device, String name) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(BT_DEVICE_KEY, device);
        arguments.putString(NAME_KEY, name);

        BLEDeviceFragment fragment = new BLEDeviceFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onClick(View view) {

        int viewId = view.getId();

        if (viewId == R.id.send_activation_code) {
            // Hides the keyboard before sending. Only the opening command is queued here; the code
            // itself follows from onWriteStatus.
            mImm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            if (mService != null)
                mService.enqueueCommand(SparkCommand.ACTIVATE);

        } else if (viewId == R.id.send_time_code) {
            mImm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            if (mService != null)
                mService.enqueueCommand(SparkCommand.SET_TIME);

        } else if (viewId == R.id.connect) {
            // The Connect button is disabled even when there is no service, so it stays off until
            // onDisconnected enables it again.
            if (mService != null) {
                Snackbar.make(view, R.string.connecting, Snackbar.LENGTH_LONG).show();
                mService.connect(mDevice);
                mBackCallback.setEnabled(true);
            }
            view.setEnabled(false);

        } else if (viewId == R.id.disconnect) {
            // Navigation happens only when there is a service; without one the button is just
            // disabled.
            if (mService != null) {
                mService.disconnect();
                getParentFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_main, new BLEScannerFragment())
                        .commit();
            }
            view.setEnabled(false);
            mBackCallback.setEnabled(true);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments == null) {
            // Fragments built with the empty constructor, without newInstance, fail here.
            throw new RuntimeException("Missing bundle, use newInstance(...) method.");
        } else {
            mDevice = arguments.getParcelable(BT_DEVICE_KEY);
            mName = arguments.getString(NAME_KEY);
        }
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.device_fragment_menu, menu);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.settings) {
            // Unlike the scanner swaps, settings is added to the back stack, so back brings this
            // screen back.
            getParentFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_main, new SettingsFragment(), "settings")
                    .addToBackStack("settings")
                    .commit();
            return true;
        } else
            return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Re-enabled on each view creation because the callback object lives as long as the
        // fragment, not the view.
        mBackCallback.setEnabled(true);

        return inflater.inflate(R.layout.fragment_ble_device, container, false);
    }

    @Override
    public void onDestroyView() {
        // Unregisters so the service stops calling methods that touch this view's widgets after
        // they are gone.
        if (mService != null)
            mService.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setSubtitle(mName);
        }

        // Both are bound to the view lifecycle owner, so the dispatcher and activity drop them
        // when the view is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), mBackCallback);
        requireActivity().addMenuProvider(this, getViewLifecycleOwner());

        // The cast assumes the host activity is MainActivity; any other host throws
        // ClassCastException.
        mService = ((MainActivity) requireActivity()).getService();
        if (mService != null)
            mService.addListener(this);

        mSendActivationCode = view.findViewById(R.id.send_activation_code);
        mSendActivationCode.setOnClickListener(this);

        mActivationCode = view.findViewById(R.id.activation_code);
        mActivationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Enabled only at exactly 16 characters: 15 or 17 disable it.
                mSendActivationCode.setEnabled(editable.length() == 16);
                // Each edit stores the whole text into the shared ACTIVATION_CODE constant, and
                // that constant is what is sent later. Clearing the field with setText(null) runs
                // this watcher as well, which disables Send and stores an empty value.
                SparkCommand.ACTIVATION_CODE.setValue(editable.toString());
            }
        });

        mSendTimeCode = view.findViewById(R.id.send_time_code);
        mSendTimeCode.setOnClickListener(this);

        mTimeCode = view.findViewById(R.id.time_code);
        mTimeCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same 16-character rule as the activation code, and the text is stored into
                // SET_TIME_CODE.
                mSendTimeCode.setEnabled(editable.length() == 16);
                SparkCommand.SET_TIME_CODE.setValue(editable.toString());
            }
        });

        mActivationCode.setOnEditorActionListener(mActivationCodeEditorListener);
        mTimeCode.setOnEditorActionListener(mTimeCodeEditorListener);

        mImm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        mSystemStatus = view.findViewById(R.id.activation_status);
        mSystemStatus.setText(R.string.loading);

        mConnectionStatus = view.findViewById(R.id.connection_status);
        mActivationTime = view.findViewById(R.id.identifier);
        mSignalStrength = view.findViewById(R.id.signal_strength);
        // Placeholder shown until the first onCountdown.
        mActivationTime.setText("--:--:--");
        mSpark = view.findViewById(R.id.spark);

        mDisconnect = view.findViewById(R.id.disconnect);
        mDisconnect.setOnClickListener(this);

        mConnect = view.findViewById(R.id.connect);
        mConnect.setOnClickListener(this);

        // A disconnected service is connected automatically by simulating a click on Connect. Any
        // other state is replayed onto the new widgets.
        if (mService != null) {
            SparkState state = mService.getState();
            if (state == SparkState.DISCONNECTED)
                mConnect.performClick();
            else
                syncInitialState(state);
        }
    }

    /**
     * Rebuilds the screen for a view created partway through a session. Every state past
     * connecting first calls onConnected to set the connection label and buttons, then the
     * callback for that state. DISCONNECTED is handled by the caller, and a null state matches no
     * branch.
     */
    private void syncInitialState(SparkState state) {

        if (state == SparkState.ACTIVATED) {
            onConnected();
            onActivated();
        } else if (state == SparkState.ACTIVATION_REQUIRED) {
            onConnected();
            onActivationRequired();
        } else if (state == SparkState.ACTIVATION_CODE_APPLIED) {
            onConnected();
            onActivationCodeApplied();
        } else if (state == SparkState.INVALID_ACTIVATION_CODE) {
            onConnected();
            onInvalidActivationCode();
        } else if (state == SparkState.TIME_CODE_APPLIED) {
            onConnected();
            onTimeCodeApplied();
        } else if (state == SparkState.INVALID_TIME_CODE) {
            onConnected();
            onInvalidTimeCode();
        } else if (state == SparkState.DISCOVERING_SERVICES) {
            onConnected();
            onDiscoveringServices();
        } else if (state == SparkState.SERVICE_DISCOVERY_FAILED) {
            onConnected();
            onServiceDiscoveryFailed();
        } else if (state == SparkState.CONNECTED) {
            onConnected();
        } else if (state == SparkState.CONNECTING) {
            onConnecting();
        }
    }

    @Override
    public void onActivated() {
        mSystemStatus.setText(R.string.activated);
    }

    @Override
    public void onActivationCodeApplied() {
        mSystemStatus.setText(R.string.activation_code_applied);
        // Clearing the field also resets the stored ACTIVATION_CODE value through the text
        // watcher.
        mActivationCode.setText(null);
    }

    @Override
    public void onActivationRequired() {
        mSystemStatus.setText(R.string.activation_required);
    }

    @Override
    public void onConnected() {
        mConnectionStatus.setText(R.string.connected);
        mConnect.setEnabled(false);
        mDisconnect.setEnabled(true);
    }

    @Override
    public void onConnecting() {
        mSystemStatus.setText(R.string.loading);
        mConnectionStatus.setText(R.string.connecting);
        mConnect.setEnabled(false);
        mDisconnect.setEnabled(true);
    }

    @Override
    public void onCountdown(long h, long m, long s) {
        // Each part is zero-padded to two digits: 1, 5 and 9 become "01:05:09", while values of
        // 100 or more print all their digits.
        @SuppressLint("DefaultLocale") String countdown = String.format("%02d:%02d:%02d", h, m, s);
        mActivationTime.setText(countdown);
    }

    @Override
    public void onDisconnected() {
        mConnectionStatus.setText(R.string.disconnected);
        mConnect.setEnabled(true);
        mDisconnect.setEnabled(false);
    }


    @Override
    public void onDiscoveringServices() {
        Snackbar.make(mActivationCode, R.string.discovering, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onInvalidActivationCode() {
        mActivationCode.setText(null);
        mSystemStatus.setText(R.string.invalid_activation_code);
    }

    @Override
    public void onInvalidTimeCode() {
        mSystemStatus.setText(R.string.invalid_time_code);
        mTimeCode.setText(null);
    }

    @Override
    public void onRssiReceived(int rssi) {
        // Non-negative readings show "-". Otherwise -45 is excellent, -50 and -73 are good, and
        // -74 or lower is poor, because both limits are strict.
        String strength = rssi >= 0 ? "-" : rssi > -50 ? getString(R.string.excellent) : rssi > -74 ? getString(R.string.good) : getString(R.string.poor);
        mSignalStrength.setText(strength);
    }

    @Override
    public void onServiceDiscoveryFailed() {
        mSystemStatus.setText(R.string.service_discovery_failed);
        // Without a service nothing else would reset the buttons, so they are reset here directly.
        if (mService != null) {
            mService.disconnect();
        } else {
            mDisconnect.setEnabled(false);
            mConnect.setEnabled(true);
        }
    }

    @Override
    public void onSparkDetected() {
        mSpark.setText(R.string.spark_detected);
        // Passes 1500L to mSparkResetRunner, whose run clears this label.
        mSparkResetRunner.executeSingular(1500L);
    }

    @Override
    public void onTimeCodeApplied() {
        mSystemStatus.setText(R.string.time_code_applied);
        mTimeCode.setText(null);
    }

    @Override
    public void onWriteStatus(SparkCommand command, boolean wasSuccessful) {
        if (mService == null)
            return;

        // This is the second step of each two-step send, and it runs whether or not wasSuccessful
        // is true. Status reports for the code commands or GET_CODE enqueue nothing, which ends
        // the chain.
        if (command == SparkCommand.ACTIVATE)
            mService.enqueueCommand(SparkCommand.ACTIVATION_CODE);
        else if (command == SparkCommand.SET_TIME)
            mService.enqueueCommand(SparkCommand.SET_TIME_CODE);
    }
}

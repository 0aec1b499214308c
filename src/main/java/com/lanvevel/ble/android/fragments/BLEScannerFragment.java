/*
 * Lists nearby Bluetooth LE devices that advertise the profile's service, sorted by name, and
 * opens a device screen when one is tapped. onViewCreated sets up the list and calls init, which
 * builds the scanner, settings and service filter. onResume starts a scan and onPause stops it.
 * Results reach OurScanCallback, are merged into mDeviceList, and are posted to the adapter. The
 * mScanning flag guards every start and stop, and it decides which of the scan or stop menu items
 * is shown.
 */
package com.lanvevel.ble.android.fragments;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.lanvevel.ble.android.R;
import com.lanvevel.ble.android.adapters.ScanResultsRecyclerViewAdapter;
import com.lanvevel.ble.android.gatt.SolmaxProfile;
import com.lanvevel.ble.android.util.HandledRunnable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class BLEScannerFragment extends Fragment implements AdapterView.OnItemClickListener, MenuProvider {
        /**
         * Handler() binds to the Looper of the thread that loads this class, and every UI update
         * from the scan callback is posted through it.
         */
        private static final Handler sHandler = new Handler();
        /**
         * Because the comparator only compares names, two devices with the same name count as one
         * entry, and so do two unnamed devices, which both compare as "". The first device seen is
         * kept. A device reported again on each advertisement is not re-added, so the set also
         * removes repeats.
         */
        private final TreeSet<BluetoothDevice> mDeviceList = new TreeSet<>(new DeviceNameSorter());
        private final ArrayList<ScanFilter> mScanFilters = new ArrayList<>();
        /**
         * True from a successful start until the next stop; getAndSet on it ensures startScan and
         * stopScan each run once per scan.
         */
        private final AtomicBoolean mScanning = new AtomicBoolean();
        /**
         * Whenever this runs it ends the scan; startScanning hands it to executeSingular with
         * 10000.
         */
        private final HandledRunnable mStopRunner = new HandledRunnable() {
                @Override
                public void run() {
                        stopScanning();
                }
        };
        private BluetoothAdapter mBtAdapter;
        private RecyclerView mRecycler;
        private GridLayoutManager mLayoutManager;
        private ScanResultsRecyclerViewAdapter mListAdapter;
        private BluetoothLeScanner mScanner;
        private ScanSettings mScanSettings;
        private OurScanCallback mScanCallback;
        private Snackbar mStatusSnackbar;

        /**
         * Must run after mBtAdapter is set in onViewCreated; each call appends another copy of the
         * same filter to mScanFilters.
         */
        @SuppressLint("MissingPermission")
        private void init() {
                mScanCallback = new OurScanCallback();
                mScanner = mBtAdapter.getBluetoothLeScanner();
                mScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
                // Only report devices advertising the Solmax service
                final ParcelUuid parcelUuid = new ParcelUuid(SolmaxProfile.SERVICE_UUID);
                final ScanFilter filter = new ScanFilter.Builder().setServiceUuid(parcelUuid).build();
                mScanFilters.add(filter);
        }

        /**
         * Keeps the list to a single column after any configuration change, matching the span
         * count set in onViewCreated.
         */
        @Override
        public void onConfigurationChanged(@NonNull Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                mLayoutManager.setSpanCount(1);
        }

        @Override
        public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.scan_fragment_menu, menu);
        }

        @SuppressLint("InflateParams")
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                return inflater.inflate(R.layout.fragment_ble_scanner, container, false);
        }

        @Override
        public void onDestroyView() {
                stopScanning();
                super.onDestroyView();
        }

        /**
         * The scan is stopped before navigating so no more results are posted to this fragment's
         * adapter; a null item does nothing.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                stopScanning();
                final BluetoothDevice device = mListAdapter.getItem(position);
                if (device == null) return;

                final FragmentManager fragmentManager = getParentFragmentManager();
                // The device screen replaces this one without a back stack entry, unlike the
                // settings screen.
                fragmentManager.beginTransaction()
                        .replace(R.id.content_main, BLEDeviceFragment.newInstance(device, device.getName()))
                        .commit();
        }

        @Override
        public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                final int itemId = menuItem.getItemId();
                if (itemId == R.id.scan) {
                        startScanning();
                        return true;
                } else if (itemId == R.id.stop) {
                        stopScanning();
                        return true;
                } else if (itemId == R.id.settings) {
                        final FragmentManager manager = getParentFragmentManager();
                        // Added to the back stack under "settings", so Back returns to this
                        // scanner, whose onResume starts a new scan.
                        manager.beginTransaction()
                                .replace(R.id.content_main, new SettingsFragment(), "settings")
                                .addToBackStack("settings")
                                .commit();
                        return true;
                }

                return false;
        }

        /**
         * Exactly one of the two items is visible: stop while scanning, scan otherwise.
         */
        @Override
        public void onPrepareMenu(@NonNull Menu menu) {
                final MenuItem stopItem = menu.findItem(R.id.stop);
                final MenuItem scanItem = menu.findItem(R.id.scan);
                stopItem.setVisible(mScanning.get());
                scanItem.setVisible(!mScanning.get());
        }

        @Override
        public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
                final BluetoothManager btManager = (BluetoothManager) requireContext().getSystemService(Context.BLUETOOTH_SERVICE);
                // With no Bluetooth adapter, setup ends here, so no menu is added, init never
                // runs, and mScanner stays null, which makes startScanning a no-op.
                if ((mBtAdapter = btManager.getAdapter()) == null) return;
                final ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
                if (actionBar != null) {
                        actionBar.setDisplayHomeAsUpEnabled(false);
                        actionBar.setSubtitle(null);
                }
                // Passing the view lifecycle owner removes the menu provider when this view is
                // destroyed.
                requireActivity().addMenuProvider(this, getViewLifecycleOwner());
                final RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
                itemAnimator.setAddDuration(500);
                itemAnimator.setRemoveDuration(500);
                // A grid with a span count of 1 lays the results out as a single column.
                mLayoutManager = new GridLayoutManager(getContext(), 1);
                mListAdapter = new ScanResultsRecyclerViewAdapter(getContext(), this);
                mRecycler = rootView.findViewById(android.R.id.list);
                mRecycler.setItemAnimator(itemAnimator);
                mRecycler.setLayoutManager(mLayoutManager);
                mRecycler.setAdapter(mListAdapter);
                // init runs last, after the adapter exists, because scan callbacks post updates to
                // mListAdapter.
                init();
        }

        /**
         * errorCode is not shown; the notice stays until dismissed or until Retry calls
         * startScanning again.
         */
        private void showScanFailedNotice(int errorCode) {
                sHandler.post(() -> {
                        mStatusSnackbar = Snackbar.make(requireView(), R.string.scan_failed, Snackbar.LENGTH_INDEFINITE);
                        mStatusSnackbar.setAction(R.string.retry, view -> startScanning());
                        mStatusSnackbar.show();
                });
        }

        @SuppressLint("MissingPermission")
        private void startScanning() {
                // Already scanning: leave the running scan and its stop runner alone. No scanner
                // (Bluetooth off or missing when the view was made): nothing to start.
                if (mScanning.get() || mScanner == null) return;
                // mScanning is false here, so this only refreshes the menu; it does not call
                // stopScan.
                stopScanning();
                // getAndSet makes only the caller that flips the flag from false to true start the
                // scan.
                if (!mScanning.getAndSet(true)) {
                        mDeviceList.clear();
                        // Clearing the adapter is posted, so it runs on the handler's thread
                        // before any result update posted after it.
                        sHandler.post(() -> mListAdapter.setListItems(new ArrayList<>()));
                        mScanner.startScan(mScanFilters, mScanSettings, mScanCallback);
                        // The snackbar is built in one post and shown in a second one, so show
                        // runs after later posts already in the queue.
                        sHandler.post(() -> {
                                mStatusSnackbar = Snackbar.make(mRecycler, R.string.scanning_devices, Snackbar.LENGTH_INDEFINITE);
                                sHandler.post(() -> mStatusSnackbar.show());
                        });
                        mStopRunner.executeSingular(10000);
                }
                // isVisible is checked so the menu is only rebuilt while the fragment is shown,
                // and so requireActivity is not reached otherwise.
                if (isVisible()) requireActivity().invalidateMenu();
        }

        @SuppressLint("MissingPermission")
        private void stopScanning() {
                // getAndSet(false) lets only the first stop after a start call stopScan; later
                // calls only refresh the menu.
                if (mScanning.getAndSet(false)) {
                        mScanner.stopScan(mScanCallback);
                        // Dismiss is posted to the same handler, so it queues behind any pending
                        // snackbar posts.
                        if (mStatusSnackbar != null) sHandler.post(() -> mStatusSnackbar.dismiss());
                }
                if (isVisible()) requireActivity().invalidateMenu();
        }

        /**
         * Pausing always ends the scan, so scanning only runs while the fragment is resumed.
         */
        @Override
        public void onPause() {
                stopScanning();
                super.onPause();
        }

        @Override
        public void onResume() {
                super.onResume();
                startScanning();
        }

        /**
         * Sorts devices by name with plain String.compareTo, treating a null name as "". For
         * example, "Beta" sorts after "Alpha", and an unnamed device sorts before both.
         */
        @SuppressWarnings("unused")
        private static final class DeviceNameSorter implements Comparator<BluetoothDevice> {
                @SuppressLint("MissingPermission")
                @Override
                public int compare(BluetoothDevice devA, BluetoothDevice devB) {
                        final String nameA = devA.getName() != null ? devA.getName() : "";
                        final String nameB = devB.getName() != null ? devB.getName() : "";
                        return nameA.compareTo(nameB);
                }
        }

        /**
         * Runs on the scanner's callback thread; each result is added to mDeviceList, and the list
         * shown is replaced by a copy made when the posted update runs.
         */
        private final class OurScanCallback extends ScanCallback {
                @SuppressLint("MissingPermission")
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                        for (ScanResult result : results) {
                                mDeviceList.add(result.getDevice());
                        }
                        sHandler.post(() -> mListAdapter.setListItems(new ArrayList<>(mDeviceList)));
                }

                @Override
                public void onScanFailed(int errorCode) {
                        // An already-started scan is left running and mScanning is left unchanged;
                        // any other error stops the scan and shows the retry notice.
                        if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) return;
                        stopScanning();
                        showScanFailedNotice(errorCode);
                }

                @SuppressLint("MissingPermission")
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                        mDeviceList.add(result.getDevice());
                        sHandler.post(() -> mListAdapter.setListItems(new ArrayList<>(mDeviceList)));
                }
        }
}

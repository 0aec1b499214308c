/*
 * Shows the Bluetooth devices found by a scan as a list of names and reports taps to the listener
 * given at construction. The owner hands over each new device list through setListItems, which
 * diffs it against the list currently held and dispatches only the inserts, removals, moves and
 * changes to the RecyclerView. Two rows count as the same device when their addresses match
 * ignoring case, and as unchanged when their names also match that way. onCreateViewHolder
 * inflates a row and onBindViewHolder fills in its name from the current list.
 */
package com.lanvevel.ble.android.adapters;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvevel.ble.android.R;

import java.util.ArrayList;
import java.util.Objects;

public class ScanResultsRecyclerViewAdapter extends RecyclerView.Adapter<ScanResultsRecyclerViewAdapter.DeviceViewHolder> {

    private final AdapterView.OnItemClickListener mListener;
    private final Context mContext;

    /**
     * Replaced wholesale by setListItems, which stores the caller's list itself and not a copy, so
     * later changes the caller makes to that list reach the adapter without any diff or
     * notification.
     */
    private ArrayList<BluetoothDevice> mDeviceList = new ArrayList<>();

    public ScanResultsRecyclerViewAdapter(Context context, AdapterView.OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
    }

    @SuppressWarnings("SameParameterValue")
    public BluetoothDevice getItem(int position) {
        return mDeviceList.get(position);
    }

    @Override
    public int getItemCount() {
        return mDeviceList.size();
    }

    @Override
    public void onBindViewHolder(final DeviceViewHolder holder, int position) {
        // Binds only the device name; a null entry returns early and leaves the holder's text
        // unchanged.
        BluetoothDevice item = getItem(position);
        if (item == null) {
            return;
        }

        holder.mName.setText(item.getName());
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.list_item_device, parent, false);
        return new DeviceViewHolder(view);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setListItems(ArrayList<BluetoothDevice> devices) {
        // The diff must be computed while mDeviceList still holds the old list. For example, old
        // [A, B] and new [B, C] give a removal of A and an insertion of C, with B kept in place.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DeviceDiffCallback(mDeviceList, devices));
        result.dispatchUpdatesTo(this);
        // Swapped in after dispatch, so rebinding triggered by those notifications reads from the
        // new list.
        mDeviceList = devices;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so a device's id changes whenever rows before it are inserted or
        // removed.
        return position;
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        final TextView mName;

        DeviceViewHolder(View view) {
            super(view);

            mName = view.findViewById(R.id.name);

            // With a null listener the row gets no click handler at all. Otherwise the listener
            // receives a null parent, the row view, the holder's current adapter position (which
            // RecyclerView reports as NO_POSITION once the row is removed) and the position-based
            // id.
            if (mListener != null) {
                view.setOnClickListener(v -> mListener.onItemClick(null, view, getAbsoluteAdapterPosition(), getItemId()));
            }
        }
    }

    /**
     * Compares two device lists for DiffUtil. It holds references to both lists, so neither list
     * should change while the diff runs.
     */
    private static class DeviceDiffCallback extends DiffUtil.Callback {
        private final ArrayList<BluetoothDevice> mOldDevices;
        private final ArrayList<BluetoothDevice> mNewDevices;

        DeviceDiffCallback(ArrayList<BluetoothDevice> oldDevices, ArrayList<BluetoothDevice> newDevices) {
            mOldDevices = oldDevices;
            mNewDevices = newDevices;
        }

        @Override
        public int getOldListSize() {
            return mOldDevices.size();
        }

        @Override
        public int getNewListSize() {
            return mNewDevices.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            BluetoothDevice oldDevice = mOldDevices.get(oldItemPosition);
            BluetoothDevice newDevice = mNewDevices.get(newItemPosition);
            // A device's identity is its address, matched ignoring case, so "aa:bb" and "AA:BB"
            // count as one row that can move or be updated rather than removed and reinserted.
            return oldDevice.getAddress().equalsIgnoreCase(newDevice.getAddress());
        }

        @SuppressLint("MissingPermission")
        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            BluetoothDevice oldDevice = mOldDevices.get(oldItemPosition);
            BluetoothDevice newDevice = mNewDevices.get(newItemPosition);
            if (!oldDevice.getAddress().equalsIgnoreCase(newDevice.getAddress())) {
                return false;
            }

            // Once addresses match, only the name decides, with no name taken as "". A name that
            // changes only in case still counts as unchanged.
            return Objects.toString(oldDevice.getName(), "").equalsIgnoreCase(Objects.toString(newDevice.getName(), ""));
        }
    }
}

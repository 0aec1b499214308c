/*
 * Bound Android service that holds one BLE GATT connection to a Spark device and runs a
 * newline-terminated text protocol over it. After services are discovered, a single-thread
 * scheduled executor ticks every 600 ms; each tick sends at most one queued command on the TX
 * characteristic and queues a status request after three idle ticks. Replies arrive as
 * notifications and are buffered until a newline, then parsed into states, countdowns and spark
 * events that are posted to listeners on the main thread. The command queue, listener set, mState
 * and characteristic fields are touched from the main thread, the GATT callback thread and the
 * executor thread. While the app is in the background and a connection object exists, the service
 * shows a notification and runs in the foreground.
 */
package com.lanvevel.ble.android.services;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.github.nisrulz.zentone.ZenTone;
import com.github.nisrulz.zentone.wave_generators.SineWaveGenerator;
import com.github.nisrulz.zentone.wave_generators.WaveByteArrayGenerator;
import com.lanvevel.ble.android.R;
import com.lanvevel.ble.android.activities.MainActivity;
import com.lanvevel.ble.android.enums.SparkCommand;
import com.lanvevel.ble.android.enums.SparkState;
import com.lanvevel.ble.android.gatt.SolmaxProfile;
import com.lanvevel.ble.android.interfaces.SparkDeviceListener;
import com.lanvevel.ble.android.util.HandledRunnable;
import com.lanvevel.ble.android.util.NotificationUtils;
import com.lanvevel.ble.android.util.Persistence;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothCommService extends Service implements DefaultLifecycleObserver {

	private static final String TAG = BluetoothCommService.class.getSimpleName();
	
	/**
	 * Every listener callback is posted through this main-looper handler, so listeners run on the
	 * main thread whichever thread announced the event.
	 */
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	/**
	 * Lets clients bound in the same process call the service's public methods directly.
	 */
	public class LocalBinder extends Binder {

		public BluetoothCommService getService() {
			return BluetoothCommService.this;
		}
	}

	/**
	 * Handles connection changes, sets up the characteristics after discovery and parses the
	 * device's text replies.
	 */
	private class SolMaxGattCallback extends BluetoothGattCallback {

		private final AtomicBoolean mConnected = new AtomicBoolean();

		/**
		 * Collects notification fragments until a full newline-terminated line has arrived.
		 */
		private String mMessage = "";

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

			// Only a successful move to connected starts discovery; any other status or state,
			// including a failed connect, takes the disconnect path.
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				mConnected.set(true);

				announceStateChange(SparkState.CONNECTED);

				announceStateChange(SparkState.DISCOVERING_SERVICES);

				// Runs on the GATT callback thread and can block it for up to 21 attempts of 50 ms
				// each.
				discoverServices(gatt);
			} else {
				mConnected.set(false);

				// Stops the polling tick and drops queued commands so nothing stale is sent over a
				// later connection.
				if (mTask != null) {
					mTask.cancel(true);
					mTask = null;
				}

				if (mExecutor != null) {
					mExecutor.shutdownNow();
					mExecutor = null;
				}
				
				mCommandQueue.clear();

				announceStateChange(SparkState.DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {

			if (status != BluetoothGatt.GATT_SUCCESS) {
				announceStateChange(SparkState.SERVICE_DISCOVERY_FAILED);
				return;
			}

			// Each lookup below is tried up to 21 times, 50 ms apart: counter runs from 0 to 20
			// before the loop condition fails.
			int counter = 0;
			BluetoothGattService svc = null;
			do {
				SystemClock.sleep(50);
				svc = gatt.getService(SolmaxProfile.SERVICE_UUID);
				if (svc != null) {
					break;
				}
				counter++;
			} while (counter <= 20);

			// Without the service no polling starts and no further state is announced.
			if (svc == null) {
				return;
			}

			counter = 0;

			do {
				SystemClock.sleep(50);
				mTxChar = svc.getCharacteristic(SolmaxProfile.CHARACTERISTIC_TX_COMMAND_UUID);
				if (mTxChar != null) {
					break;
				}
				counter++;
			} while (counter <= 20);

			if (mTxChar == null) {
				Log.d(TAG, "TX characteristic locate fail!");
			} else {
				// For TX only the local notification flag is set; the descriptor write below is
				// done for RX alone.
				enableNotifications(mTxChar);
			}

			counter = 0;

			do {
				SystemClock.sleep(50);
				mRxChar = svc.getCharacteristic(SolmaxProfile.CHARACTERISTIC_RX_UUID);

				if (mRxChar == null) {
					counter++;
					// In a do-while, continue jumps to the condition check, so this loop retries
					// exactly like the two above.
					continue;
				}

				break;
			} while (counter <= 20);

			if (mRxChar == null) {
				Log.d(TAG, "RX characteristic locate fail!");
			} else {
				// The descriptor is written only if the local notification flag was accepted.
				if (enableNotifications(mRxChar)) {
					writeDescriptor(mRxChar);
				}
			}

			// Each discovery creates a fresh executor. The counter is reset to 0 so the first
			// tick, 50 ms later, reads RSSI and then sends the queued GET_CODE status request.
			mExecutor = Executors.newSingleThreadScheduledExecutor();
			mCommandQueue.add(SparkCommand.GET_CODE);
			mDurationCounter = 0;
			mTask = mExecutor.scheduleAtFixedRate(mCommandRunner, 50, 600, TimeUnit.MILLISECONDS);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// A null value means the write did not come from the tick or was already reported;
			// clearing it below reports each command once.
			if (mLastCommand == null) {
				return;
			}
			announceWriteStatus(mLastCommand, status == BluetoothGatt.GATT_SUCCESS);
			mLastCommand = null;
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// The characteristic value is decoded from offset 0 and appended; for example
			// "CODEINFO,1," followed by "100,200,5\n" forms one message.
			mMessage += characteristic.getStringValue(0);

			if (TextUtils.isEmpty(mMessage)) {
				return;
			}

				if (!mMessage.endsWith("\n")) {  // message not complete yet, just return!
					return;
				}
				// Trimming drops the newline and surrounding spaces before the exact comparisons
				// below.
				mMessage = mMessage.trim();
				if (TextUtils.isEmpty(mMessage)) {
					return;
				}

				Log.d(TAG, "Message received: " + mMessage);
				
				SparkState state = null;

				// The fixed phrases are compared ignoring case, but the CODEINFO prefix and the
				// "invalid code" test are case-sensitive.
				if ("spark".equalsIgnoreCase(mMessage)) {// Got a spark?
					// Got spark while deactived, don't process
					if (mActivated.get()) {
						announceSpark();
						Log.d(TAG, "spark signal received");
					}
					
				} else if ("please enter activation code".equalsIgnoreCase(mMessage) || "please enter time code".equalsIgnoreCase(mMessage)) {
					// Both prompts are treated the same.
					state = SparkState.ACTIVATION_REQUIRED;
					Log.d(TAG, "released activate semaphore");

				} else if ("activated".equalsIgnoreCase(mMessage)) {
					state = SparkState.ACTIVATION_CODE_APPLIED;
					Log.d(TAG, "!!!    activated   !!!");
					
				} else if ("time code applied".equalsIgnoreCase(mMessage)) {
					state = SparkState.TIME_CODE_APPLIED;
					Log.d(TAG, "time code applied!!");

				} else if ("invalid time code".equalsIgnoreCase(mMessage)) {
					state = SparkState.INVALID_TIME_CODE;
					
				} else if (mMessage.startsWith("CODEINFO,")) {

					try {
						// Expected form: CODEINFO,flag,start,end,extra. With fewer fields nextToken
						// throws NoSuchElementException (empty fields between commas are skipped), and
						// a bad number throws NumberFormatException; both are caught below.
						final StringTokenizer tokenizer = new StringTokenizer(mMessage, ",");
						tokenizer.nextToken();

						final String activationFlag = tokenizer.nextToken();
						final String startTime = tokenizer.nextToken();
						final String endTime = tokenizer.nextToken();
						final String extraTime = tokenizer.nextToken();

						// Only the exact flag "1" counts as activated; this flag also gates spark
						// handling above.
						mActivated.set("1".equals(activationFlag));

						if (mActivated.get()) {
							// ACTIVATED is posted before the countdown, and the handler runs posts
							// in order.
							announceStateChange(SparkState.ACTIVATED);

							long startStamp = Long.parseLong(startTime);
							long endStamp = Long.parseLong(endTime);
							// parseInt rejects values outside the int range, which the catch below
							// absorbs.
							long extraSeconds = Integer.parseInt(extraTime);

							// Example: start 1000, end 4600, extra 125 gives 3725 s, so hours 1,
							// leftover 125, minutes 2, seconds 5. A negative total yields negative
							// parts, because Java division truncates toward zero.
							long time = (endStamp - startStamp) + extraSeconds;
							long hours = time / 3600;
							long leftover = time - (hours * 3600);
							long minutes = leftover / 60;
							long seconds = leftover - (minutes * 60);

							announceCountdown(hours, minutes, seconds);

						} else { // no active code
							 // With no listeners registered, this announcement also disconnects
							 // the device.
							 announceStateChange(SparkState.ACTIVATION_REQUIRED);
							 announceCountdown(0, 0, 0);
						}
					} catch (NoSuchElementException | NumberFormatException ex) {
						// A malformed reply is dropped, and the buffer is still reset below.
					}

				} else if (mMessage.contains("invalid code")) {// Encountered invalid activation code.
					// This test runs only after every earlier exact match has failed.
					state = SparkState.INVALID_ACTIVATION_CODE;
				}

				// reset message
				mMessage = "";

			// Spark and CODEINFO replies announce directly and leave state null.
			if (state != null) {
				announceStateChange(state);
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// Failed RSSI reads are dropped silently.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				announceRssi(rssi);
			}
		}

		/**
		 * Tries up to 21 times: the post-increment test lets loop reach 20 before it stops.
		 */
		private void discoverServices(final BluetoothGatt gatt) {
			int loop = 0;
			boolean success = false;

			do {
				// short delay before each attempt
				SystemClock.sleep(50);
				success = gatt.discoverServices();

				if (success) {
					break;
				}
			} while (loop++ < 20);

			if (!success) {
				announceStateChange(SparkState.SERVICE_DISCOVERY_FAILED);
			}
		}

		/**
		 * Sets the local notification flag on the field mGatt rather than the callback's gatt,
		 * trying up to 21 times 50 ms apart.
		 */
		private boolean enableNotifications(final BluetoothGattCharacteristic characteristic) {

			int counter = 0;
			boolean notificationSet = false;

			do {
				SystemClock.sleep(50);
				notificationSet = mGatt.setCharacteristicNotification(characteristic, true);
				if (notificationSet) {
					break;
				}
				counter++;
			} while (counter <= 20);

			if (!notificationSet) {
				Log.d(TAG, "set characteristic notification fail!");
			}

			return notificationSet;
		}

		/**
		 * Runs three retried steps in order: locate the client configuration descriptor, set its
		 * enable-notification value, then write it. Each step gets up to 21 tries, and a failed
		 * step logs and stops the chain.
		 */
		private void writeDescriptor(final BluetoothGattCharacteristic characteristic) {

			int counter = 0;
			BluetoothGattDescriptor descriptor;

			do {
				SystemClock.sleep(50);
				descriptor = characteristic.getDescriptor(SolmaxProfile.CHARACTERISTIC_CLIENT_CONFIGURATION_UUID);
				if (descriptor != null) {
					break;
				}
				counter++;
			} while (counter <= 20);

			if (descriptor == null) {
				Log.d(TAG, "descriptor locate fail!");
				return;
			}

			counter = 0;
			boolean valueSet = false;
			do {
				SystemClock.sleep(50);
				valueSet = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				if (valueSet) {
					break;
				}
				counter++;
			} while (counter <= 20);

			if (!valueSet) {
				Log.d(TAG, "descriptor set notification value fail!");
				return;
			}

			counter = 0;
			boolean written = false;
			do {
				SystemClock.sleep(50);
				written = mGatt.writeDescriptor(descriptor);
				if (written) {
					break;
				}
				counter++;
			} while (counter <= 20);

			if (!written) {
				Log.d(TAG, "descriptor write fail!");
			}
		}
	}

	/**
	 * One polling tick on the executor thread. With no user commands the cycle is: send at tick t,
	 * idle at t+1 and t+2, queue GET_CODE at t+3, and read RSSI then send at t+4, so status is
	 * requested every 2.4 s.
	 */
	private final class CommandRunnable implements Runnable {

		@Override
		public void run() {
			// Ticks do nothing until discovery has found both characteristics, or after disconnect
			// has cleared mGatt.
			if (mGatt == null || mTxChar == null || mRxChar == null) {
				return;
			}
			
			// The counter is 0 only after discovery or after the idle branch has queued GET_CODE,
			// so RSSI is read once per status cycle.
			if (mDurationCounter == 0 && !mListeners.isEmpty()) {
				// read RSSI before each periodic status request
				mGatt.readRemoteRssi();
			}
			
			// The lock keeps other threads from changing the queue while the tick takes from it.
			synchronized (mCommandQueue) {
				// The LinkedHashSet iterator yields the oldest insertion first. A command already
				// waiting is not queued a second time.
				final Iterator<SparkCommand> queueIter = mCommandQueue.iterator();

				if (queueIter.hasNext()) {// commands waiting to be sent?
					// process command
					final SparkCommand command = queueIter.next();
					queueIter.remove();
				
					// Restarts the idle count, so the next status request comes three idle ticks
					// after this send.
					mDurationCounter = 1;
					// Must be set before the write so onCharacteristicWrite can pair its result
					// with this command.
					mLastCommand = command;
				
					// The newline terminator matches the framing of the device's replies.
					mTxChar.setValue(command.getValue() + "\n");
					Log.d(TAG, "Sending: " + command.getValue());
					// The boolean result is not checked; only onCharacteristicWrite reports the
					// outcome.
					mGatt.writeCharacteristic(mTxChar);
				} else {
					// no commands waiting
				
					// request status after three idle ticks
					mDurationCounter++;
					if (mDurationCounter > 3) {
						mCommandQueue.add(SparkCommand.GET_CODE);
						mDurationCounter = 0;
					}
				}
			}
		}	
	}
	
	/**
	 * mListeners is a plain HashSet, so adding the same listener twice keeps one entry.
	 */
	public void addListener(final SparkDeviceListener listener) {
		mListeners.add(listener);
	}

	/**
	 * Like the other announce methods, it skips posting when nobody listens and passes its values
	 * to the main thread.
	 */
	private void announceCountdown(final long hours, final long minutes, final long seconds) {
		if (mListeners.isEmpty()) {
			return;
		}
		sHandler.post(new Runnable() {
			
			@Override
			public void run() {
				for (SparkDeviceListener listener : mListeners) {
					listener.onCountdown(hours, minutes, seconds);
				}				
			}
		});
	}
	
	private void announceRssi(final int rssi) {
		if (mListeners.isEmpty()) {
			return;
		}
		sHandler.post(new Runnable() {
			
			@Override
			public void run() {
				for (SparkDeviceListener listener : mListeners) {
					listener.onRssiReceived(rssi);
				}
			}
		});
	}
	
	/**
	 * The tone is played even when no listener is registered.
	 */
	private void announceSpark() {
		notifySpark();
		
		if (mListeners.isEmpty()) {
			return;
		}
		sHandler.post(new Runnable() {
			
			@Override
			public void run() {
				for (SparkDeviceListener listener : mListeners) {
					listener.onSparkDetected();
				}
			}
		});			
	}
	
	/**
	 * mState is updated at once on the calling thread, before listeners run, so getState already
	 * returns the new state.
	 */
	private void announceStateChange(final SparkState state) {
		mState = state;
		
		if (mListeners.isEmpty()) {
			return;
		}
		sHandler.post(new Runnable() {

			@Override
			public void run() {
				for (final SparkDeviceListener listener : mListeners) {
					switch (state) {
					case ACTIVATED:
						listener.onActivated();
						break;
					case ACTIVATION_REQUIRED:
						listener.onActivationRequired();
						break;
					case ACTIVATION_CODE_APPLIED:
						listener.onActivationCodeApplied();
						break;
					case CONNECTED:
						listener.onConnected();
						break;
					case CONNECTING:
						listener.onConnecting();
						break;
					case DISCONNECTED:
						listener.onDisconnected();
						break;
					case DISCOVERING_SERVICES:
						listener.onDiscoveringServices();
						break;
					case INVALID_ACTIVATION_CODE:
						listener.onInvalidActivationCode();
						break;
					case INVALID_TIME_CODE:
						listener.onInvalidTimeCode();
						break;
					case SERVICE_DISCOVERY_FAILED:
						listener.onServiceDiscoveryFailed();
						break;
					case TIME_CODE_APPLIED:
						listener.onTimeCodeApplied();
						break;
					}
				}
			}
		});
		
		// disconnect announces DISCONNECTED, which re-enters this method once, overwrites mState
		// and does not match this test again.
		if (mState == SparkState.ACTIVATION_REQUIRED && mListeners.isEmpty()) {
			disconnect();
		}
	}
	
	private void announceWriteStatus(final SparkCommand command, final boolean success) {
		if (mListeners.isEmpty()) {
			return;
		}
		sHandler.post(new Runnable() {
			
			@Override
			public void run() {
				for (final SparkDeviceListener listener : mListeners) {
					listener.onWriteStatus(command, success);
				}
			}
		});
	}
	
	/**
	 * A null device is ignored. Any existing connection is torn down first, so listeners see
	 * DISCONNECTED and then CONNECTING. autoConnect is true.
	 */
	public void connect(final BluetoothDevice device) {
		if (device == null) {
			return;
		}
		disconnect();

		announceStateChange(SparkState.CONNECTING);

		mDevice = device;
		mGatt = device.connectGatt(this, true, mGattCallback);
	}

	/**
	 * DISCONNECTED is announced even when nothing was connected.
	 */
	public void disconnect() {
		if (mGatt != null) {
			mGatt.close();
			mGatt.disconnect();
			mGatt = null;
		}
		
		if (mExecutor != null) {
			mExecutor.shutdownNow();
			mExecutor = null;
		}
		mCommandQueue.clear();

		announceStateChange(SparkState.DISCONNECTED);
		
		mDurationCounter = 0;
	}
	
	/**
	 * The command waits until a polling tick sends it. A disconnect or a dropped connection clears
	 * it first, and a command that is already queued is ignored.
	 */
	public void enqueueCommand(final SparkCommand command) {
		mCommandQueue.add(command);
	}

	public BluetoothDevice getDevice() {
		return mDevice;
	}

	public SparkState getState() {
		return mState;
	}
	
	/**
	 * The stored duration is in units of 100 ms; settings outside 1 to 20 fall back to 400 ms. For
	 * example, 5 gives 500 ms, and 0 or 25 give 400 ms.
	 */
	private void notifySpark() {
		if (!Persistence.shouldNotifyOnSpark()) {
			return;
		}
		
		// A spark that arrives while the tone plays does not restart or extend it.
		if (!mZenTone.isPlaying()) {
			int duration = Persistence.getNotifySoundDuration() * 100;
			
			mZenTone.play(3600f, 100, mWaveGenerator);

			if (duration < 100 || duration > 2000) {
				duration = 400;
			}
			// This runner's run method stops the tone, and it is handed the duration computed
			// above.
			mNotifyResetRunner.executeSingular(duration);
		}
	}
	
	@Override
	public IBinder onBind(final Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The binder is created here, so onBind returns it for any bind after creation.
		mBinder = new LocalBinder();

		// Observing the process lifecycle makes onStart and onStop follow the app moving to the
		// foreground and the background.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
	}

	@Override
	public void onDestroy() {
		// The polling is stopped and the tone released before disconnect, which then closes the
		// GATT connection and announces DISCONNECTED.
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
		
		if (mExecutor != null) {
			mExecutor.shutdownNow();
			mExecutor = null;
		}

		mZenTone.stop();
		mZenTone.release();

		disconnect();

		stopForeground(STOP_FOREGROUND_REMOVE);

		ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);

		super.onDestroy();
	}

	@Override
	public void onStart(LifecycleOwner lifecycleOwner) {
		// Once the app is visible again, the service drops foreground status and removes its
		// notification.
		stopForeground(STOP_FOREGROUND_REMOVE);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// START_STICKY is returned on every path, so after a restart the service may receive a
		// null intent, which is ignored here.
		if (intent == null) {
			return START_STICKY;
		}
		final String action = intent.getAction();
		if (TextUtils.isEmpty(action)) {
			return START_STICKY;
		}
		switch (action) {
			case "action_connect": {
				final BluetoothDevice device = intent.getParcelableExtra("extra_device");
				if (device == null) {
					break;
				}
				connect(device);
				break;
			}
			case "action_disconnect": {
				disconnect();
				break;
			}
			// This is the action behind the notification's stop button.
			case "action_stop": {
				disconnect();
				stopForeground(STOP_FOREGROUND_REMOVE);
				stopSelf();
				break;
			}
		}

		return START_STICKY;
	}

	@Override
	public void onStop(LifecycleOwner lifecycleOwner) {
		// With no connection object, going to the background ends the service.
		if (mGatt == null) {
			stopForeground(STOP_FOREGROUND_REMOVE);
			stopSelf();
			return;
		}

		final String channelId = getString(R.string.notif_channel_id_status);

		// If the status channel is disabled, the service stays in the background without a
		// notification.
		if (!NotificationUtils.isChannelEnabled(channelId)) {
			return;
		}

		final Intent notifIntent = new Intent(this, MainActivity.class);
		
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		
		// From Android 12 on, a PendingIntent must state whether it is mutable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flags |= PendingIntent.FLAG_MUTABLE;
		}

		final PendingIntent activityIntent = PendingIntent.getActivity(this, 0, notifIntent, flags);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
				.setSmallIcon(R.drawable.ic_notify)
				.setContentTitle(getString(R.string.notification_status_title))
				.setContentText(getString(R.string.notification_status_message))
				.setContentIntent(activityIntent)
				.setAutoCancel(true)
				.setOngoing(true)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setDefaults(NotificationCompat.DEFAULT_ALL);

		final Intent stopIntent = new Intent(this, BluetoothCommService.class);
		stopIntent.setAction("action_stop");
		// Both PendingIntents use request code 0, but they target an activity and a service, so
		// they do not replace each other.
		final PendingIntent stopPIntent = PendingIntent.getService(this, 0, stopIntent, flags);
		builder.addAction(new NotificationCompat.Action(R.drawable.close_octagon_outline, getString(R.string.stop), stopPIntent));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// From Android 10 on, the connected-device foreground type is passed. A resource id
			// serves as the notification id because startForeground needs a non-zero id.
			startForeground(R.string.app_name, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
		} else {
			startForeground(R.string.app_name, builder.build());
		}
	}

	public void removeListener(final SparkDeviceListener listener) {
		mListeners.remove(listener);
	}
	
	private LocalBinder mBinder;
	private BluetoothDevice mDevice;
	private BluetoothGatt mGatt;

	private ScheduledExecutorService mExecutor;
	
	/**
	 * Counts ticks since the last send; 0 makes the next tick read RSSI.
	 */
	private int mDurationCounter;
	
	/**
	 * Set by the tick and cleared by the write callback.
	 */
	private SparkCommand mLastCommand;
	
	/**
	 * Set during discovery. While either is null, every tick returns at once.
	 */
	private BluetoothGattCharacteristic mTxChar;
	private BluetoothGattCharacteristic mRxChar;
	private Future<?> mTask;

	/**
	 * Written by CODEINFO replies and read before a spark is handled.
	 */
	private final AtomicBoolean mActivated = new AtomicBoolean();
	
	// Shared by the main thread, the GATT callbacks and the polling tick.
	private final Set<SparkCommand> mCommandQueue = Collections.synchronizedSet(new LinkedHashSet<>());
	private final CommandRunnable mCommandRunner = new CommandRunnable();
	private final SolMaxGattCallback mGattCallback = new SolMaxGattCallback();
	
	/**
	 * Not synchronized: it is changed and iterated on the main thread, but isEmpty is also read
	 * from the GATT and executor threads.
	 */
	private final HashSet<SparkDeviceListener> mListeners = new HashSet<>();
	
	private final WaveByteArrayGenerator mWaveGenerator = new SineWaveGenerator();
	private final ZenTone mZenTone = new ZenTone();
	
	/**
	 * Stops the spark tone once the notify duration has elapsed.
	 */
	private final HandledRunnable mNotifyResetRunner = new HandledRunnable() {
		
		@Override
		public void run() {
			mZenTone.stop();
		}
	};

	/**
	 * Starts as DISCONNECTED and is written by whichever thread calls announceStateChange.
	 */
	private SparkState mState = SparkState.DISCONNECTED;
}

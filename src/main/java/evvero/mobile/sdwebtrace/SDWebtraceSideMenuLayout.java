/*
 * Side menu view that keeps the menu in step with the selected tracking device and that device's
 * recent history. A device-update listener on `TraceSharedDataProvider` checks the stored
 * selection against the latest device list, sets the placeholder and loading flags and rebuilds
 * the menu. A click listener does the same when the user picks a device, then shows the map.
 * refreshHistory polls on a Timer for the selected device's status list over a six-hour window and
 * inserts history items after the first four menu entries. Device updates are subscribed from
 * slide open until slide close or detach. destroyCurrentTimer stops polling and aborts any request
 * still running.
 */
package evvero.mobile.sdwebtrace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import evvero.mobile.core.SDAsyncTask;
import evvero.mobile.core.SDLogger;
import evvero.mobile.core.ui.sidemenu.SDSideMenuLayout;
import evvero.mobile.core.ui.sidemenu.SDSideMenuProvider;
import evvero.mobile.modules.map.MapActivity;
import evvero.mobile.modules.trace.device.service.DeviceHistoryStatusListService;
import evvero.mobile.modules.trace.device.service.DeviceHistoryStatusListServiceInput;
import evvero.mobile.modules.trace.device.service.DeviceHistoryStatusListServiceOutput;
import evvero.mobile.modules.trace.device.service.DeviceListService;
import evvero.mobile.modules.trace.device.service.DeviceListServiceOutput;
import evvero.mobile.sdwebtrace.SDWebtraceDeviceSelectionMenuItem.OnMenuDeviceItemClickListener;
import evvero.mobile.sdwebtrace.TraceSharedDataProvider.DeviceInfoListener;
import evvero.mobile.service.SDHttpServiceOutput;

public class SDWebtraceSideMenuLayout extends SDSideMenuLayout {
	/**
	 * Hours before the end of the current hour that each history request covers.
	 */
	private static final int lastHour = 6;
	private TraceSharedDataProvider sharedDataProvider;
	private Timer refreshTimer;
	private DeviceListService deviceListService;
	DeviceHistoryStatusListService mHistoryStatusListService;

	/**
	 * Polling period in milliseconds for both refresh methods. The first run happens at once,
	 * because both schedule with a delay of 0.
	 */
	private int refreshInterval = 10000;

	private OnMenuDeviceItemClickListener menuDeviceItemClickListener;
	private OnMenuDeviceItemClickListener additionalMenuDeviceItemClickListener;
	private DeviceInfoListener deviceInfoListener;

	private ArrayList<DeviceHistoryMenuItem> historyItems = new ArrayList<DeviceHistoryMenuItem>();
	/**
	 * Starts at -3 rather than -1, the no-selection value. This way the first update counts as a
	 * change even when nothing is selected, and the menu gets reloaded.
	 */
	private int lastSelectedID = -3;

	public SDWebtraceSideMenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A cancelled Timer cannot be scheduled again, so refreshHistory replaces this one each
		// time.
		refreshTimer = new Timer();
	}

	public SDWebtraceSideMenuLayout(Context context) {
		super(context);
		refreshTimer = new Timer();
	}

	@Override
	protected void initialize(Context context) {
		super.initialize(context);

		// In edit mode no provider or listeners are created.
		if (!isInEditMode()) {
			sharedDataProvider = TraceSharedDataProvider.defaultDataProvider();

			menuDeviceItemClickListener = new OnMenuDeviceItemClickListener() {
				@Override
				public void onClick(DeviceListServiceOutput deviceInfo, int deviceID) {
					// A null `deviceInfo` means the user chose no device. The selection is stored
					// as -1, polling stops and the placeholder item is shown.
					if (deviceInfo == null) {
						sharedDataProvider.selectedMenuDeviceID = -1;
						sharedDataProvider.saveLastSelectedDeviceID();
						// Recording the new ID here means the next device update sees no change
						// and skips a second reload.
						lastSelectedID = sharedDataProvider.selectedMenuDeviceID;

						destroyCurrentTimer();

						SDWebtraceMenuItemProvider.setNoSelectedDeviceVisible(true);
						SDWebtraceMenuItemProvider.setShowLoading(false);

						SDWebtraceMenuItemProvider.reload("sg");
						notifyDataSetChanged();
					} else {
						sharedDataProvider.selectedMenuDeviceID = deviceInfo.deviceID;
						sharedDataProvider.saveLastSelectedDeviceID();
						lastSelectedID = sharedDataProvider.selectedMenuDeviceID;

						SDWebtraceMenuItemProvider.setNoSelectedDeviceVisible(false);
						SDWebtraceMenuItemProvider.setShowLoading(true);

						SDWebtraceMenuItemProvider.reload("sg");

						notifyDataSetChanged();
						// The reload just removed all history items; this polls at once to fetch
						// and insert them again.
						refreshHistory();
					}

					// On the map screen the menu closes and the history layer is cleared. From any
					// other screen the map is started and the current activity finishes, which
					// requires the context to be an Activity.
					if (context instanceof MapActivity) {
						slideClose();
						((MapActivity) context).clearDeviceHistoryLayer();
					} else {
						Intent intent = new Intent(context, MapActivity.class);
						context.startActivity(intent);
						((Activity) context).finish();
					}

					// The outside listener runs last, after the selection is saved and the
					// navigation has started.
					if (additionalMenuDeviceItemClickListener != null) {
						additionalMenuDeviceItemClickListener.onClick(deviceInfo, deviceID);
					}
				}
			};
			// initiate and reload first time
			SDWebtraceMenuItemProvider.setNoSelectedDeviceVisible(true);
			SDWebtraceMenuItemProvider.setShowLoading(false);
			// The listener is attached to the shared selection item, so it stays in place through
			// every later reload.
			SDWebtraceMenuItemProvider.setDeviceItemClickListener(menuDeviceItemClickListener);

			SDWebtraceMenuItemProvider.reload("sg");

			deviceInfoListener = new DeviceInfoListener() {
				@Override
				public void onReceiveDeviceUpdate(TraceSharedDataProvider senderDataProvider,
						ArrayList<DeviceListServiceOutput> deviceInfoList) {

					int deviceInfoSize = 0;

					boolean foundDevice = false;

					if (deviceInfoList != null) {
						deviceInfoSize = deviceInfoList.size();

						for (DeviceListServiceOutput device : deviceInfoList) {
							// Looks for the stored selection in the new list. When nothing
							// matches, the branches below choose a replacement.
							if (device.deviceID == sharedDataProvider.selectedMenuDeviceID) {
								foundDevice = true;
								break;
							}
						}

						if (!foundDevice) {
							// A device was selected but is no longer in the list. The first listed
							// device takes its place, or -1 if the list is empty. Example:
							// selected 42, list [7, 9] gives 7.
							if (sharedDataProvider.selectedMenuDeviceID != -1) {
								if (deviceInfoSize > 0) {
									sharedDataProvider.selectedMenuDeviceID = deviceInfoList.get(0).deviceID;
								} else {
									sharedDataProvider.selectedMenuDeviceID = -1;
								}
								sharedDataProvider.saveLastSelectedDeviceID();
							} else {
								// With no selection, a device is picked automatically only when
								// exactly one exists. With two or more, the user must choose.
								if (deviceInfoSize == 1) {
									sharedDataProvider.selectedMenuDeviceID = deviceInfoList.get(0).deviceID;
									sharedDataProvider.saveLastSelectedDeviceID();
								}
							}
						}
					}

					// Reloads only when the selection has changed since the last update. Example:
					// last 7, now 7 means no reload, so the inserted history items stay in the
					// list.
					if (lastSelectedID != sharedDataProvider.selectedMenuDeviceID) {
						if (sharedDataProvider.selectedMenuDeviceID > -1) {
							SDWebtraceMenuItemProvider.setNoSelectedDeviceVisible(false);
							SDWebtraceMenuItemProvider.setShowLoading(true);

							SDWebtraceMenuItemProvider.reload("sg");

							refreshHistory();
						} else {
							SDWebtraceMenuItemProvider.setNoSelectedDeviceVisible(true);
							SDWebtraceMenuItemProvider.setShowLoading(false);

							SDWebtraceMenuItemProvider.reload("sg");
						}
					}

					// The device picker is enabled only when more than one device is listed.
					SDWebtraceMenuItemProvider.setDeviceSelectionEnabled(deviceInfoList != null && deviceInfoSize > 1);
					SDWebtraceMenuItemProvider.setCurrentDeviceID(sharedDataProvider.selectedMenuDeviceID);

					lastSelectedID = sharedDataProvider.selectedMenuDeviceID;

					// Notifies even without a reload, so the selection item shows the current ID
					// and enabled state.
					notifyDataSetChanged();
				}

				@Override
				public void onReceiveDeviceError(TraceSharedDataProvider senderDataProvider) {
				}
			};
		}
	}

	/**
	 * Starts polling, then a one-shot timer stops it after 2000 ms and cancels itself. With a
	 * 10000 ms period, only the immediate first tick runs.
	 */
	@Override
	protected void initializeChild(Context context) {
		super.initializeChild(context);
		// initiate
		refreshHistory();
		final Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				destroyCurrentTimer();
				t.cancel();
			}
		}, 2000);
	}

	@Override
	protected void onDetachedFromWindow() {

		if (deviceListService != null) {
			deviceListService.abort();
		}
		// Polling and the device subscription are both ended before the view leaves the window.
		destroyCurrentTimer();
		sharedDataProvider.unsubscribeDeviceUpdate(deviceInfoListener);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!isInEditMode()) {
			// Pushes the cached device list straight away, so the menu shows the current selection
			// without waiting for the next update.
			deviceInfoListener.onReceiveDeviceUpdate(sharedDataProvider, sharedDataProvider.deviceInfoList);
		}
	}

	@Override
	protected void onSlideOpened() {
		refreshHistory();
		// Subscribes first, then replays the cached list, so the menu is current as soon as it
		// opens.
		sharedDataProvider.subscribeDeviceUpdate(deviceInfoListener);
		deviceInfoListener.onReceiveDeviceUpdate(sharedDataProvider, sharedDataProvider.deviceInfoList);
		super.onSlideOpened();
	}

	@Override
	protected void onSlideClosed() {
		destroyCurrentTimer();

		sharedDataProvider.unsubscribeDeviceUpdate(deviceInfoListener);
		super.onSlideClosed();
	}

	/**
	 * Synchronized with both refresh methods, so cancelling and replacing the timer and request
	 * field cannot interleave.
	 */
	synchronized private void destroyCurrentTimer() {
		if (refreshTimer != null)
			refreshTimer.cancel();

		if (mHistoryStatusListService != null) {
			mHistoryStatusListService.abort();
			mHistoryStatusListService = null;
		}

		refreshTimer = null;
	}

	public void setMenuDeviceItemClickListener(OnMenuDeviceItemClickListener listener) {
		additionalMenuDeviceItemClickListener = listener;
	}

	synchronized public void refreshHistory() {

		destroyCurrentTimer();

		// A fresh Timer is needed because the previous one was just cancelled.
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {

				// Each tick does its work in `onPostExecute`; `doInBackground` does nothing.
				new SDAsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Zeroes minutes and seconds, adds one hour for the end, then subtracts
						// lastHour for the start. Example: 14:37 gives an end of 15:00 and a start
						// of 09:00.
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);

						calendar.add(Calendar.HOUR_OF_DAY, 1);
						Date endDate = calendar.getTime();

						calendar.add(Calendar.HOUR_OF_DAY, -lastHour);
						Date startDate = calendar.getTime();

						// While nothing is selected, no request is sent, but the timer keeps
						// ticking.
						if (sharedDataProvider.selectedMenuDeviceID > -1) {
							DeviceHistoryStatusListServiceInput input = new DeviceHistoryStatusListServiceInput(
									sharedDataProvider.selectedMenuDeviceID, 10, startDate, endDate, 1500, 120);

							// Kept in the field so that destroyCurrentTimer can abort it.
							mHistoryStatusListService = new DeviceHistoryStatusListService(input) {
								@Override
								public void onSuccess(SDHttpServiceOutput<DeviceHistoryStatusListServiceOutput> output) {
									SDLogger.debug("refreh history status list with timer SUCCESS");

									// The reload resets the list to the base items, which removes
									// the previous history items before the new ones go in.
									SDWebtraceMenuItemProvider.setShowLoading(false);

									SDWebtraceMenuItemProvider.reload("sg");

									historyItems.clear();

									// Checks the selection again, since it may have become -1
									// while the request was running.
									if (sharedDataProvider.selectedMenuDeviceID > -1) {
										int childSize = output.childs.size();

										for (int i = 0; i < childSize; i++) {
											DeviceHistoryMenuItem item = new DeviceHistoryMenuItem(output.childs.get(i),
													sharedDataProvider.selectedMenuDeviceID);
											historyItems.add(item);

											// Inserting each item at index 4 reverses their order.
											// For children A, B, C the menu shows C, B, A after
											// the status info item.
											SDSideMenuProvider.items.add(4, item);
										}
									}

									notifyDataSetChanged();
								}

								// A failure leaves the loading flag, the list and historyItems as
								// they were.
								@Override
								public void onFailed(Exception exception) {
								}
							};

							mHistoryStatusListService.executeAsync();
						}
					}
				}.executeTask();
			}
		}, 0, refreshInterval);
	}

	/**
	 * Does the same as refreshHistory, but each tick is posted to a Handler made on the calling
	 * thread. That thread must have a Looper.
	 */
	synchronized public void refreshHistoryRequest() {

		destroyCurrentTimer();

		refreshTimer = new Timer();

		final Handler handler = new Handler();

		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {

				handler.post(new Runnable() {
					@Override
					public void run() {

						Calendar c = Calendar.getInstance();
						c.set(Calendar.MINUTE, 0);
						c.set(Calendar.SECOND, 0);

						c.add(Calendar.HOUR_OF_DAY, 1);
						Date endDate = c.getTime();

						c.add(Calendar.HOUR_OF_DAY, -lastHour);
						Date startDate = c.getTime();

						if (sharedDataProvider.selectedMenuDeviceID > -1) {
							DeviceHistoryStatusListServiceInput input = new DeviceHistoryStatusListServiceInput(
									sharedDataProvider.selectedMenuDeviceID, 10, startDate, endDate, 1500, 120);

							mHistoryStatusListService = new DeviceHistoryStatusListService(input) {
								@Override
								public void onSuccess(SDHttpServiceOutput<DeviceHistoryStatusListServiceOutput> output) {
									SDLogger.debug("refreh history status list with timer SUCCESS");

									SDWebtraceMenuItemProvider.setShowLoading(false);

									SDWebtraceMenuItemProvider.reload("sg");

									historyItems.clear();

									if (sharedDataProvider.selectedMenuDeviceID > -1) {
										int childSize = output.childs.size();

										for (int i = 0; i < childSize; i++) {
											DeviceHistoryMenuItem item = new DeviceHistoryMenuItem(output.childs.get(i),
													sharedDataProvider.selectedMenuDeviceID);
											historyItems.add(item);

											// As in refreshHistory, each insert at index 4 puts
											// the children in reverse order.
											SDSideMenuProvider.items.add(4, item);
										}
									}

									notifyDataSetChanged();
								}

								@Override
								public void onFailed(Exception exception) {
								}
							};

							mHistoryStatusListService.executeAsync();
						}
					}
				});
			}
		}, 0, refreshInterval);
	}
}

/*
 * Keeps one long-poll request to the backend running and acts on the events each response carries.
 * start sends the command with this object as listener; onResponse and onError clear the in-flight
 * command and then either poll again, or stop and send the user to the maintenance or login
 * screen. Events either change session state (paid services, freepoints, counters) or go to the
 * current activity. Events that arrive while no activity is current wait in eventQueue until
 * processEventQueue replays them. The started and stopped flags decide whether restore re-sends:
 * only when connected, not already started and not stopped.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.HttpCommandListener;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.Counters;
import com.talbevan.android.meetserver.models.LongPollEvent;
import com.talbevan.android.meetserver.models.PopupDialogMessage;
import com.talbevan.android.meetserver.models.PopupNotificationMessage;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.responses.LongPollResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LongPollManager implements HttpCommandListener {

	/**
	 * The in-flight poll; it is null from the moment a response or error arrives until the next
	 * start, so stop cancels only a request that exists.
	 */
	private HttpCommand longPollCommand;
	/**
	 * True from start until the next response, error or stop; restore refuses to send while it is
	 * set.
	 */
	private boolean started;
	/**
	 * Set by stop or by a response that ends polling; restore refuses to send until start is
	 * called explicitly and clears it.
	 */
	private boolean stopped;
	/**
	 * Holds activity-bound events that arrived with no current activity; it is drained by
	 * EventDispatcher.run on its own worker thread, hence the concurrent queue.
	 */
	private ConcurrentLinkedQueue<LongPollEvent> eventQueue = new ConcurrentLinkedQueue<>();
	
    /**
     * Only a tariff plan that exists and reports isAdmobTariff is toggled; a null plan or any
     * other plan is left as it is.
     */
    private void activateAdmobTariff(User user, boolean activate) {
        User.TariffPlan tariffPlan = user.getTariffPlan();
        if (tariffPlan != null && tariffPlan.isAdmobTariff()) {
            tariffPlan.setActive(activate);
        }
    }

    /**
     * The menu refresh is skipped when no activity is current; the premium flag is still stored on
     * the user.
     */
    private void activatePremium(User user, boolean activate) {
        user.setPremium(activate);
        MeetActivity activity = MeetApp.getInstance().getCurrentActivity();
        if (activity != null) {
            activity.updateMenuFragment();
        }
    }

    /**
     * True only when there is an active network in state CONNECTED; with no network
     * getActiveNetworkInfo gives null and the result is false.
     */
    private boolean checkConnection() {
    	MeetApp app = MeetApp.getInstance();
    	ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    	return networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
    }
    
	private void processActivityRequiredEvent(MeetActivity activity, LongPollEvent event) {
		// With no activity the event is queued for processEventQueue rather than dropped.
		if (activity == null) {
			eventQueue.add(event);
		} else {
			if (event.isNewMessage()) {
				activity.onNewMessage(event);
			} else if (event.isSystemMessage()) {
				activity.onNewNotification(event);
			} else if (event.isGiftReceived()) {
				activity.onNewNotification(event);
			} else if (event.isPointPurchased()) {
				activity.onNewNotification(event);
			} else if (event.isFavoriteMe()) {
				activity.onNewNotification(event);
			} else if (event.isWatchMe()) {
				activity.onNewNotification(event);
			} else if (event.isLikeMe()) {
				activity.onNewNotification(event);
			} else if (event.isInfoMessage()) {
				activity.onNewNotification(event);
			} else if (event.isNoPhotos()) {
				AddPhotoDialog.show(activity);
			} else if (event.isPopupDialog()) {
				PopupDialogMessage message = event.getPopupDialogMessage();
				// Popup dialogs and notifications are shown only when HrefAction.isCorrectScheme
				// accepts their href; otherwise they are dropped, as is any event type that
				// matches no branch here.
				if (HrefAction.isCorrectScheme(message.getHref())) {
					activity.showPopupDialog(message);
				}
			} else if (event.isPopupNotifcation()) {
				PopupNotificationMessage message = event.getPopupNotificationMessage();
				if (HrefAction.isCorrectScheme(message.getHref())) {
					activity.showPopupNotification(message);
				}
			} else if (event.isNewBuzz()) {
                activity.onNewBuzzEventsCount(event.getBuzzEventsCount());
			} else if (event.isContactReadChat()) {
				activity.onContactReadChat(event.getContactId());
			} else if (event.isNewWish()) {
				activity.onNewWish(event.getWish());
			} else if (event.isRemoveWish()) {
				activity.onRemoveWish(event.getWish());
			}
		}
	}
	
	/**
	 * Returns {needRestart, throwUser, underMaintenance} in that order, read by index in
	 * onResponse. Each terminal event overwrites the first two flags, while underMaintenance stays
	 * true once set. Example: events [underMaintenance, throwUser] give {false, true, true}, and
	 * onResponse checks maintenance first, so the maintenance screen wins.
	 */
	private boolean[] processLongPollResponse(LongPollResponse response) {
		boolean needRestart = true;
		boolean throwUser = false;
		boolean underMaintenance = false;
		MeetApp app = MeetApp.getInstance();
		SessionState state = app.getSessionState();
		AppState appState = app.getAppState();
		List<LongPollEvent> events = response.getEvents();
		if (events != null) {
			// Counters are collected rather than merged at once, so that they can be sorted and
			// the menu refreshed once per response.
			List<Counters> countersList = new ArrayList<>(1);
			for (LongPollEvent event : events) {
				// These cases end polling with no redirect screen.
				if (event.isAnotherLongPoll() || event.isClientClosed() || event.isNoSession()) {
					needRestart = false;
					throwUser = false;
				} else if (event.isThrowUser()) {
					needRestart = false;
					throwUser = true;
				} else if (event.isTimeOut()) {
					needRestart = false;
					throwUser = false;
				} else if (event.isUnderMaintenance()) {
					needRestart = false;
					throwUser = false;
					underMaintenance = true;
				} else if (event.isServiceOrdered()) {
					String serviceName = event.getServiceName();
					User user = state.getUser();
					if (PaymentService.VIEW_GUESTS.getKey().equals(serviceName)) {
						user.setViewGuests(true);
						appState.setRefreshNotifications(true);
					} else if (PaymentService.VIEW_FAV_ME.getKey().equals(serviceName)) {
						user.setViewWhoFavouriteMe(true);
						appState.setRefreshNotifications(true);
					} else if (PaymentService.VIEW_LIKES_ME_WANT_DATE.getKey().equals(serviceName)) {
						user.setViewWhoLikesMeWantDate(true);
					} else if (PaymentService.VIEW_LIKERS.getKey().equals(serviceName)) {
						user.setViewLikers(true);
					} else if (PaymentService.ADMOB_TARIFF.getKey().equals(serviceName)) {
						activateAdmobTariff(user, true);
					} else if (PaymentService.PREMIUM.getKey().equals(serviceName)) {
						activatePremium(user, true);
					}
				} else if (event.isServiceExpired()) {
					String serviceName = event.getServiceName();
					User user = state.getUser();
					if (PaymentService.VIEW_GUESTS.getKey().equals(serviceName)) {
						user.setViewGuests(false);
						appState.setRefreshNotifications(true);
					} else if (PaymentService.VIEW_FAV_ME.getKey().equals(serviceName)) {
						user.setViewWhoFavouriteMe(false);
						appState.setRefreshNotifications(true);
					} else if (PaymentService.VIEW_LIKES_ME_WANT_DATE.getKey().equals(serviceName)) {
						user.setViewWhoLikesMeWantDate(false);
					} else if (PaymentService.VIEW_LIKERS.getKey().equals(serviceName)) {
						user.setViewLikers(false);
					} else if (PaymentService.ADMOB_TARIFF.getKey().equals(serviceName)) {
						activateAdmobTariff(user, false);
					} else if (PaymentService.PREMIUM.getKey().equals(serviceName)) {
						activatePremium(user, false);
					}
				} else if (event.isFreepoints()) {
					state.setFreepoints(event.getFreepoints());
					MeetActivity activity = app.getCurrentActivity();
					if (activity != null) {
						activity.updateMenuFragment();
					}
				} else if (event.isCounters()) {
					countersList.add(event.getCounters());
				} else if (event.isRenewPushToken()) {
					app.renewPushToken();
				} else {
					processActivityRequiredEvent(app.getCurrentActivity(), event);
				}
			}
			int size = countersList.size();
			// Sorting uses the Counters' own ordering, so that merges into the session counters
			// happen in that order.
			if (size > 1) {
				Collections.sort(countersList);
			}
			if (size > 0) {
				for (Counters counters : countersList) {
					counters.mergeTo(state.getCounters());
				}
				MeetActivity activity = app.getCurrentActivity();
				if (activity != null) {
					activity.updateMenuFragment();
				}
			}
		}
		return new boolean[] {needRestart, throwUser, underMaintenance};
	}
	
	@Override
	public void beforeSend(HttpCommand command) {		
	}

	@Override
	public void afterReceive(HttpCommand command) {
	}

	@Override
	public void onPartSent(HttpCommand command, int completed, int total) {
	}

	@Override
	public void onError(HttpCommand command, int code, String description) {
		// Both flags are cleared first, so that restore can send again; the retry happens only
		// while the session is valid, and restore adds its own checks for connectivity and
		// stopped.
		started = false;
		longPollCommand = null;
		if (MeetApp.getInstance().getSessionState().isSessionValid()) {
			restore();
		}
	}

	@Override
	public void onResponse(HttpCommand command, Response response) {
		started = false;
		longPollCommand = null;
		// Assumes the backend delivers a LongPollResponse for this command; the cast fails
		// otherwise.
		boolean[] values = processLongPollResponse((LongPollResponse) response);
		boolean needRestart = values[0];
		boolean throwUser = values[1];
		boolean underMaintenance = values[2];
		if (needRestart) {
			start();
		} else {
			// Blocks later restore calls until start is called again.
			stopped = true;
			MeetActivity activity = MeetApp.getInstance().getCurrentActivity();
			if (activity != null) {
				if (underMaintenance) {
					MaintenanceActivity.show(activity, R.string.under_maintenance);
				} else if (throwUser) {
					LogRegActivity.show(activity, false, false, true);
				}
			}
		}
	}
	
	/**
	 * Each call starts a new worker thread that drains the queue and exits when it finds it empty.
	 * Dispatch itself runs on the handler's thread, and an event that still finds no activity is
	 * queued again.
	 */
	public void processEventQueue() {
		new EventDispatcher().start();
	}
	
	public void restore() {
		if (checkConnection() && !started && !stopped) {
			start();
		}
	}
	
	/**
	 * Sends without checking started; only restore guards against a second in-flight poll.
	 */
	public void start() {
		longPollCommand = MeetApp.getBackend().sendLongPollCommand(this);
		started = true;
		stopped = false;
	}
	
	/**
	 * The flags are set before the cancel, so a restore triggered meanwhile will not re-send.
	 */
	public void stop() {
		started = false;
		stopped = true;
		if (longPollCommand != null) {
			longPollCommand.cancel();
		}		
	}
	
	private class EventDispatcher implements Runnable, Handler.Callback {

		/**
		 * Handler(Callback) binds to the Looper of the thread constructing the dispatcher, so
		 * handleMessage runs on the thread that called processEventQueue, and that thread must
		 * have a Looper.
		 */
		private final Handler handler = new Handler(this);
		
		public EventDispatcher() {
			
		}
		
		@Override
		public boolean handleMessage(Message msg) {
			LongPollEvent event = (LongPollEvent) msg.obj;
			MeetActivity activity = MeetApp.getInstance().getCurrentActivity();
			processActivityRequiredEvent(activity, event);
			return true;
		}
		
		public void start() {
			new Thread(this, EventDispatcher.class.getSimpleName()).start();
		}
		
		@Override
		public void run() {
			while (true) {
				LongPollEvent event = eventQueue.poll();
				if (event == null) {
					break;
				} else {
					// The what value 1 is not read by handleMessage; only obj carries the event.
					handler.obtainMessage(1, event).sendToTarget();
				}
			}
		}
		
	}

}

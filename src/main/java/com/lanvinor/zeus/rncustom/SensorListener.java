/*
 * Runs as an Android background service that tracks steps from two sources: the device step sensor
 * and Google Fit. Sensor readings go into the shared static AndroidPedometer, and
 * updateIfNecessary throttles how often they are written to Database. Fit data points and
 * daily-total callbacks update the Fit count, and updateIfNecessaryGFit throttles the notification
 * refresh and the "SensorListenerSteps" broadcast. onStartCommand wires everything up: the Fit
 * client, receivers, the sensor, the midnight runner and a restart alarm. App broadcasts then
 * decide whether the Fit listener stays live and whether backgroundTaskRunner later stops the
 * service.
 */
package com.lanvinor.zeus.rncustom;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.lanvinor.zeus.MainActivity;
import com.lanvinor.zeus.R;
import com.lanvinor.zeus.steps.API23Wrapper;
import com.lanvinor.zeus.steps.API26Wrapper;
import com.lanvinor.zeus.steps.ShutdownRecevier;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

public class SensorListener extends Service implements SensorEventListener, OnDataPointListener, GoogleFitService.HistoryResponse {
	public final static String TAG = "TPodSensorListener";

	/**
	 * Fifteen minutes in milliseconds; both save paths treat a last save older than this as stale
	 * and save again even without a large step gain.
	 */
	public final static int SCHEDULED_FETCHER_TIME_DELAY = 15 * 60 * 1000;
	/**
	 * Five minutes; the delay before backgroundTaskRunner does a final save and stops the service
	 * when nothing needs live steps.
	 */
	public final static int BACKGROUND_TIME_FOR_SERVICE = 5 * 60 * 1000;
	private final static long MICROSECONDS_IN_ONE_MINUTE = 60000000;
	private static Handler handler = new Handler();
	/**
	 * Static Fit client; null means it was never created or authorization failed in onFailure, and
	 * getNotification then shows the not-authorized text.
	 */
	private static GoogleFitService service;
	/**
	 * Shared step state (sensor count, Fit count and their last-save marks); public static so the
	 * static getNotification can read it without a service instance.
	 */
	public static AndroidPedometer androidPedometer;
	/**
	 * Starts at HIGH so readings are accepted before any accuracy callback arrives;
	 * onSensorChanged drops readings while the accuracy is anything else.
	 */
	private static int pedometerAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
	private final BroadcastReceiver shutdownReceiver = new ShutdownRecevier();
	/**
	 * Built once by setStopNowAction and reused for every later notification.
	 */
	private static PendingIntent pIntentStopNow;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Registered in onStartCommand through PedometerUtility and unregistered in onDestroy; it only
	 * forwards to onTPodBroadcastReceived.
	 */
	private BroadcastReceiver tpodReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onTPodBroadcastReceived(context, intent);
		}
	};

	/**
	 * Posted only when no screen, notification or observer needs live steps: it forces a last
	 * sensor save and a Fit refresh, then stops the service.
	 */
	private Runnable backgroundTaskRunner = new Runnable() {
		@Override
		public void run() {
			updateIfNecessary();
			updateIfNecessaryGFit(true);
			stopSelf();
		}
	};

	/**
	 * Scheduled for the start of the next day in the app timezone and reposts itself each run. If
	 * the stored Fit date is no longer today and matches goalDate, the goal is cleared so the
	 * notification stops showing the previous day's progress. A fresh daily total is then
	 * requested, and its result arrives in onSuccess.
	 */
	private Runnable nextDayStepResetRunner = new Runnable() {
		@Override
		public void run() {
			SharedPreferences prefs = getSharedPreferences("pedometer", Context.MODE_PRIVATE);
			boolean isToday = androidPedometer.getSimpleDateFormat().format(new Date()).equalsIgnoreCase(androidPedometer.getFitStepsDate());
			String goalDate = prefs.getString("goalDate", null);
			if (goalDate != null && !isToday && androidPedometer.getFitStepsDate() != null && androidPedometer.getFitStepsDate().equalsIgnoreCase(goalDate)) {
				prefs.edit().putInt("currentGoal", 0).commit();
				updateIfNecessaryGFit(true);
			}
			if (handler != null) {
				// Milliseconds from now until the start of tomorrow in the app timezone, so the
				// next run lands at the day boundary.
				long nextSchedulerDelay = Util.getTomorrow(androidPedometer.getAppTimezone()) - System.currentTimeMillis();
				handler.postDelayed(nextDayStepResetRunner, nextSchedulerDelay);
			}
			if (service != null) {
				service.getDailyTotal(SensorListener.this, androidPedometer);
			}
		}
	};

	@Override
	public void onDataPoint(DataPoint dataPoint) {
		// Only a positive result counts as new steps; in that case observers are told and the
		// daily total is fetched again to get the authoritative count.
		if (Util.processFitDataPoint(dataPoint) > 0) {
			sendStepsChangedBroadcast("googlefit");
			if (service != null)
				service.getDailyTotal(SensorListener.this, androidPedometer);
		}
	}

	/**
	 * Integer.MAX_VALUE is treated as "no result". Within the same day the count never goes down:
	 * with 5000 stored, a total of 4990 is ignored and 5010 is accepted. A new date always
	 * replaces the stored count, even if it is lower.
	 */
	@Override
	public void onSuccess(String date, int totalSteps) {
		if (totalSteps == Integer.MAX_VALUE || date == null) return;
		// Any usable response resets the error count, so onFailure will retry again on later
		// failures.
		androidPedometer.setFitErrorCount(0);
		boolean isSameDay = date.equalsIgnoreCase(androidPedometer.getFitStepsDate());
		if (isSameDay && totalSteps <= androidPedometer.getFitSteps()) return;
		// Captured before the overwrite so the goal check compares goalDate against the day being
		// left, not the new one.
		String previousDate = androidPedometer.getFitStepsDate();
		androidPedometer.setFitSteps(totalSteps);
		androidPedometer.setFitStepsDate(date);
		if (!isSameDay) {
			SharedPreferences prefs = getSharedPreferences("pedometer", Context.MODE_PRIVATE);
			//handle new day goal
			String goalDate = prefs.getString("goalDate", null);
			if (goalDate != null && previousDate != null && previousDate.equalsIgnoreCase(goalDate)) {
				prefs.edit().putInt("currentGoal", 0).commit();
			}

			//pedometer has steps but no entry for today yet
			Database db = Database.getInstance(this);
			int steps = db.getSteps(Util.getToday(androidPedometer.getAppTimezone()));
			// Integer.MIN_VALUE from getSteps means there is no row for today yet. If the sensor
			// already has a count, updateIfNecessary inserts the new day.
			if (androidPedometer.getPedometerSteps() > 0 && steps == Integer.MIN_VALUE) {
				updateIfNecessary();
			}
			db.close();
		}
		// Forced on a new day so the notification and broadcast show the new, usually lower count
		// instead of being skipped by the throttle.
		updateIfNecessaryGFit(!isSameDay);
	}

	/**
	 * If re-authorizing fails, the client is dropped and the midnight runner cancelled. Otherwise
	 * the call is retried while the error count is below 3. Counts 0, 1 and 2 retry; the fourth
	 * straight failure (count reaching 4) stops retrying and is reported to Bugsnag, until
	 * onSuccess resets the count.
	 */
	@Override
	public void onFailure(Exception e) {
		Log.w(TAG, String.valueOf(e.getMessage()));
		e.printStackTrace();
		if (service != null) {
			if (!service.authorize()) {
				service = null;
				if (handler != null)
					handler.removeCallbacks(nextDayStepResetRunner);
			} else {
				if (androidPedometer.getFitErrorCount() < 3) {
					service.getDailyTotal(SensorListener.this, androidPedometer);
				}
			}
		}
		androidPedometer.setFitErrorCount(androidPedometer.getFitErrorCount() + 1);
		if (androidPedometer.getFitErrorCount() > 3) {
			Bugsnag.notify(e);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		pedometerAccuracy = accuracy;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Readings at or below zero, or too large for an int, are dropped before the (int) cast.
		if (event.values[0] >= Integer.MAX_VALUE
				|| event.values[0] <= 0) return;
		if (pedometerAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
			androidPedometer.setPedometerSteps((int) event.values[0]);
			Util.checkPedometerIntegrity(this, androidPedometer);
			//test & save if necessary for db
			updateIfNecessary();
		}
	}

	/**
	 * Saves when the count gained more than SAVE_OFFSET_STEPS, or the last save is over 15 minutes
	 * old, or it was not today. A count below the last saved value is rejected outright. Returns
	 * true only when a save happened.
	 */
	private boolean updateIfNecessary() {
		if (androidPedometer.getPedometerSteps() <= 0
				|| (androidPedometer.getPedometerSteps() < androidPedometer.getPedometerLastSavedSteps()))
			return false;

		if (androidPedometer.getPedometerSteps() > androidPedometer.getPedometerLastSavedSteps() + AndroidPedometer.SAVE_OFFSET_STEPS
				|| System.currentTimeMillis() > androidPedometer.getPedometerLastSavedTime() + SCHEDULED_FETCHER_TIME_DELAY
				|| !Util.isToday(androidPedometer.getPedometerLastSavedTime(), androidPedometer.getAppTimezone())) {
			Database db = Database.getInstance(this);
			//no entry for today yet: start a new day
			if (db.getSteps(Util.getToday(androidPedometer.getAppTimezone())) == Integer.MIN_VALUE) {
				// Sensor count minus the stored pauseCount, which defaults to the current count
				// (difference 0). Example: steps 12000 and pauseCount 11500 give a difference of
				// 500, so the day row starts at 11500 and pauseCount moves up to 12000. With no
				// pauseCount, the row starts at 12000.
				int pauseDifference = androidPedometer.getPedometerSteps() -
						getSharedPreferences("pedometer", Context.MODE_PRIVATE)
								.getInt("pauseCount", androidPedometer.getPedometerSteps());
				db.insertNewDay(Util.getToday(androidPedometer.getAppTimezone()), androidPedometer.getPedometerSteps() - pauseDifference);
				// pauseCount only moves forward, and only when it lagged behind the sensor count.
				if (pauseDifference > 0) {
					getSharedPreferences("pedometer", Context.MODE_PRIVATE).edit()
							.putInt("pauseCount", androidPedometer.getPedometerSteps()).commit();
				}
			}
			// Runs after the possible insert, so today's row exists before the current count is
			// stored against it.
			db.saveCurrentSteps(androidPedometer.getPedometerSteps());
			db.close();
			// The next threshold check measures the step gain and elapsed time from this point.
			androidPedometer.setPedometerLastSavedSteps(this, androidPedometer.getPedometerSteps(), System.currentTimeMillis());
			androidPedometer.persistPedometerSteps(this);
			showNotification();
			sendStepsChangedBroadcast("pedometer");
			return true;
		}

		return false;
	}

	/**
	 * Writes nothing to Database: a passing call only moves the Fit save marks forward, refreshes
	 * the notification and broadcasts the Fit source.
	 */
	private boolean updateIfNecessaryGFit(boolean force) {
		//todo find a better way for handling out of sync, maybe use alarm time
		// A forced call always saves; otherwise small gains within the fetch delay on the same day
		// are skipped.
		if (((androidPedometer.getFitSteps() <= 0) && !force)
				|| (!force && androidPedometer.getFitSteps() <= androidPedometer.getFitLastSavedSteps() + AndroidPedometer.SAVE_OFFSET_STEPS_FIT
				&& System.currentTimeMillis() <= androidPedometer.getFitLastSavedTime() + SCHEDULED_FETCHER_TIME_DELAY
				&& Util.isToday(androidPedometer.getFitLastSavedTime(), androidPedometer.getAppTimezone()))) {
			return false;
		}
		androidPedometer.setFitLastSavedSteps(androidPedometer.getFitSteps());

		androidPedometer.setFitLastSavedTime(System.currentTimeMillis());
		showNotification();
		sendStepsChangedBroadcast("googlefit");
		return true;
	}

	private void showNotification() {
		// Skipped entirely when the user turned the notification off.
		if (androidPedometer.isShouldShowNotification()) {
			// On API 26 and later the notification is posted through startForeground; the one id
			// makes each call replace the same notification.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				//noinspection ConstantConditions
				startForeground(AndroidPedometer.NOTIFICATION_ID, SensorListener.getNotification(this));
			} else {
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
						.notify(AndroidPedometer.NOTIFICATION_ID, SensorListener.getNotification(this));
			}
		}
	}


	private void sendStepsChangedBroadcast(String source) {
		// Sent only while some screen asked to observe steps; the "source" extra tells receivers
		// whether the sensor or Google Fit changed.
		if (androidPedometer.isObserveSteps()) {
			Intent intent = new Intent();
			intent.setAction("SensorListenerSteps");
			intent.putExtra("source", source);
			sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Setup happens only when the device uses automatic time; otherwise stored step data is
		// cleared and nothing is registered. The service is sticky either way.
		if (Util.isTimeAutomatic(this)) {
			initAndroidPedometer(false);
			reRegisterGoogleFit();
			PedometerUtility.addShutdownReceiver(this, shutdownReceiver);
			PedometerUtility.addTPodReceiver(this, tpodReceiver);
			PedometerUtility.reRegisterSensor(this, this);
			updateIfNecessary();
			// Not forced, so it only takes effect if the Fit count passed the throttle.
			updateIfNecessaryGFit(false);
			showNotification();

			// Restart at the earlier of midnight or three hours from now. At 22:30 midnight wins;
			// at 10:00 the alarm is set for 13:00. FLAG_UPDATE_CURRENT with the same request code
			// replaces the earlier pending restart.
			long triggerAtTime = Math.min(Util.getTomorrow(androidPedometer.getAppTimezone()), System.currentTimeMillis() + 3 * 60 * 60 * 1000);
			AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			PendingIntent pi = PendingIntent.getService(getApplicationContext(), 4245,
					new Intent(this, SensorListener.class), PendingIntent.FLAG_UPDATE_CURRENT);
			// API 23 and later go through API23Wrapper; older devices use the plain RTC alarm.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				API23Wrapper.setAlarmWhileIdle(am, AlarmManager.RTC, triggerAtTime, pi);
			} else {
				am.set(AlarmManager.RTC, triggerAtTime, pi);
			}
		} else {
			Util.clearStepData(this);
		}

		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initAndroidPedometer(false);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		// Same restart rule as onStartCommand but capped at one hour, so the service comes back
		// after the app is swiped away.
		long triggerAtTime = Math.min(Util.getTomorrow(androidPedometer.getAppTimezone()), System.currentTimeMillis() + 60 * 60 * 1000);
		PendingIntent pi = PendingIntent.getService(this, 4246,
				new Intent(this, SensorListener.class), 0);
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC,
				triggerAtTime, pi);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// All teardown steps share one try block, so a failure in any step is logged and the steps
		// after it are skipped.
		try {
			((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);

			if (service != null) {
				service.unregisterFitnessDataListener(this);
				// Marked paused so a later resume or observe request registers the Fit sources
				// again.
				androidPedometer.setPausedFitListener(true);
			}
			if (handler != null) {
				handler.removeCallbacks(nextDayStepResetRunner);
				handler.removeCallbacks(backgroundTaskRunner);
			}
			unregisterReceiver(tpodReceiver);
			unregisterReceiver(shutdownReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Existing step state is kept unless reRegister is true; the notification flag and timezone
	 * are always reread from settings, since they can change between starts.
	 */
	private void initAndroidPedometer(boolean reRegister) {
		if (androidPedometer == null || reRegister) {
			androidPedometer = new AndroidPedometer();
		}
		androidPedometer.setShouldShowNotification(Util.getShouldShowPedometerNotification(this));
		androidPedometer.setAppTimezone(Util.getAppTimezone(this));
	}

	/**
	 * A value is accepted only when its date matches the stored Fit date; otherwise a fresh daily
	 * total is requested. Callers here pass the stored values, so the effect is a forced re-save
	 * and re-broadcast.
	 */
	public void setCurrentSteps(int currentSteps, String date) {
		if (date != null && date.equalsIgnoreCase(androidPedometer.getFitStepsDate())) {
			androidPedometer.setFitSteps(currentSteps);
			androidPedometer.setFitStepsDate(date);
			updateIfNecessaryGFit(true);
		} else {
			if (service != null) {
				service.getDailyTotal(SensorListener.this, androidPedometer);
			}
		}
	}

	/**
	 * Without a Fit client it shows the not-authorized text. With steps and a positive goal, it
	 * shows either a reached message or a progress bar with the remaining count. For example, goal
	 * 8000 and 6500 steps give progress 6500/8000 and a text built from "1,500" in the default
	 * locale format.
	 */
	public static Notification getNotification(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pedometer", Context.MODE_PRIVATE);
		int goal = prefs.getInt("currentGoal", 0);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = API26Wrapper.getNotificationBuilder(context);
		} else {
			//noinspection deprecation
			builder = new Notification.Builder(context);
		}
		if (service == null) {
			builder.setContentText(context.getString(R.string.your_progress_will_be_shown_here_soon_not_auth))
					.setContentTitle(context.getString(R.string.background_notification_not_auth_title));
		} else {
			if (androidPedometer.getNotificationSteps() > 0) {
				NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
				builder.setContentTitle(format.format(androidPedometer.getNotificationSteps()) + " " + context.getString(R.string.steps));
				if (goal > 0) {
					if (androidPedometer.getNotificationSteps() >= goal) {
						builder.setContentText(context.getString(R.string.goal_reached_notification, format.format(androidPedometer.getNotificationSteps())));
					} else {
						builder.setProgress(goal, androidPedometer.getNotificationSteps(), false);
						builder.setContentText(context.getString(R.string.notification_text, format.format(goal - androidPedometer.getNotificationSteps())));
					}
				}
			} else {
				builder.setContentText(context.getString(R.string.your_progress_will_be_shown_here_soon))
						.setContentTitle("0 steps");
			}
		}
		setStopNowAction(context, builder);
		builder.setPriority(Notification.PRIORITY_LOW)
				.setShowWhen(false)
				.setContentIntent(PendingIntent.getActivity(context, 4244,
						new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT))
				.setSmallIcon(R.drawable.ic_thunder_icon)
				.setOngoing(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			//noinspection deprecation
			builder.setColor(context.getResources().getColor(R.color.primary_dark));
		}
		return builder.build();
	}

	/**
	 * The Stop action opens the notification-settings deep link in a fresh task.
	 */
	private static void setStopNowAction(Context context, Notification.Builder builder) {
		if (pIntentStopNow != null) {
			builder.addAction(0, "Stop", pIntentStopNow);
		} else {
			Uri uri = Uri.parse("thunderpodapp://Screen/NotificationSetting");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pIntentStopNow = PendingIntent.getActivity(context, 4243, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.addAction(0, "Stop", pIntentStopNow);
		}
	}

	@SuppressWarnings({"unused"})
	private static void setClaimAction(Context context, Notification.Builder builder) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("thunderpodapp://Screen/Activity"));
		PendingIntent pIntentClaim = PendingIntent.getBroadcast(context, 4245, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.addAction(0, "CLAIM REWARD", pIntentClaim);
	}

	/**
	 * The client is created once. Only after authorization succeeds does it cancel this instance's
	 * pending runners, fetch the total, register the Fit sources and schedule the midnight runner.
	 * The five-minute stop runner is posted only when the app is in the background and neither the
	 * notification nor an observer needs live steps.
	 */
	private void reRegisterGoogleFit() {
		if (service == null) {
			service = new GoogleFitService(getApplicationContext());
		}
		if (service.authorize()) {
			if (handler == null) {
				handler = new Handler();
			} else {
				// Removing first keeps repeated onStartCommand calls from stacking extra copies of
				// either runner.
				handler.removeCallbacks(nextDayStepResetRunner);
				handler.removeCallbacks(backgroundTaskRunner);
			}

			//fetch steps
			service.getDailyTotal(this, androidPedometer);
			service.findFitnessDataSources(this);
			androidPedometer.setPausedFitListener(false);

			//initiate resetter
			long nextSchedulerDelay = Util.getTomorrow(androidPedometer.getAppTimezone()) - System.currentTimeMillis();
			handler.postDelayed(nextDayStepResetRunner, nextSchedulerDelay);

			if (!MainActivity.isInForeground && !androidPedometer.isShouldShowNotification() && !androidPedometer.isObserveSteps()) {
				handler.postDelayed(backgroundTaskRunner, BACKGROUND_TIME_FOR_SERVICE);
			}
		}
	}

	private void onTPodBroadcastReceived(Context context, Intent intent) {
		// Only the "StepGoalsListener" action is handled; its "type" extra picks the branch, and
		// unknown types do nothing.
		if ("StepGoalsListener".equalsIgnoreCase(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			switch (bundle.getString("type", "")) {
				case "sendSteps":
				case "setSteps":
					// Re-sends the stored Fit count through setCurrentSteps, which forces a
					// notification update and broadcast.
					setCurrentSteps(androidPedometer.getFitSteps(), androidPedometer.getFitStepsDate());
					break;
				case "observeSteps":
					boolean shouldObserve = bundle.getBoolean("shouldObserve", false);
					boolean observeSteps = androidPedometer.isObserveSteps();
					androidPedometer.setObserveSteps(shouldObserve);

					//below code only matters when app is not active and notification bar is hidden
					if (!MainActivity.isInForeground && observeSteps != shouldObserve) {
						if (shouldObserve) {
							handler.removeCallbacks(backgroundTaskRunner);
							if (androidPedometer.isPausedFitListener()) {
								if (service != null) {
									service.findFitnessDataSources(this);
									androidPedometer.setPausedFitListener(false);
								}
							}
						} else {
							if (!androidPedometer.isShouldShowNotification()) {
								if (service != null) service.unregisterFitnessDataListener(this);
								androidPedometer.setPausedFitListener(true);
								handler.postDelayed(backgroundTaskRunner, BACKGROUND_TIME_FOR_SERVICE);
							}
						}
					}
					break;
				case "changeTimezone":
					Util.validateAndGetAppTimezone(this, androidPedometer.getAppTimezone().getID());
					// Replaces the shared AndroidPedometer with a new instance, so counts and save
					// marks held in the old one are no longer used.
					initAndroidPedometer(true);
					break;
				case "onHostResume":
					// The app came to the foreground: cancel any pending stop and resume the Fit
					// listener if it was paused.
					handler.removeCallbacks(backgroundTaskRunner);
					if (androidPedometer.isPausedFitListener()) {
						if (service != null) service.findFitnessDataSources(this);
						androidPedometer.setPausedFitListener(false);
					}
					break;
				case "onHostPause":
					// The app went to the background: pause the listener and schedule the stop
					// only when neither the notification nor an observer needs live steps.
					if (!androidPedometer.isShouldShowNotification() && !androidPedometer.isObserveSteps()) {
						handler.postDelayed(backgroundTaskRunner, BACKGROUND_TIME_FOR_SERVICE);
						if (service != null) {
							service.unregisterFitnessDataListener(this);
							androidPedometer.setPausedFitListener(true);
						}
					}
					break;
			}
		}
	}
}

/*
 * Android service that keeps location tracking running for a user, vehicle and driver state, and
 * hands collected coordinates to CoordinatesHelper every five minutes and on demand. Start, stop
 * and force-send commands arrive through onStartCommand or through bind intents. Start and stop
 * save their choice in LastTrackingOptions, so onCreate after a sticky restart resumes tracking
 * with the saved values. A single Tracker, created on the first start with the borders data, gets
 * updated values on each later start and is stopped on stop. Static fields share the current
 * location, the state and a timestamped location history that is summed into the distance covered
 * in the past hour.
 */
package com.syrabex.gorillatracks.services.position;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.services.R;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.position.borders.BordersHolder;
import com.syrabex.gorillatracks.services.utils.NotificationUtil;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PositionTrackerService extends Service implements GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener
{

	public static final String POS_SERVICE = "POS_SERVICE";

	static final String COMMAND_FORCE_SEND = "com.syrabex.gorillatracks.services.position.COMMAND_FORCE_SEND";
	/**
	 * Minutes, used both as the first delay and as the gap between periodic sends.
	 */
	private static final long SEND_DELAY = 5;
	public static final String COMMAND_START_TRACKING = "com.syrabex.gorillatracks.services.position.COMMAND_START_TRACKING";
	static final String COMMAND_STOP_TRACKING = "com.syrabex.gorillatracks.services.position.COMMAND_STOP_TRACKING";
	public static final String EXTRA_USER_ID = "com.syrabex.gorillatracks.services.position.EXTRA_USER_ID";
	public static final String EXTRA_VEHICLE_ID = "com.syrabex.gorillatracks.services.position.EXTRA_VEHICLE_ID";
	public static final String EXTRA_STATE= "com.syrabex.gorillatracks.services.position.EXTRA_STATE";

	/**
	 * 60 * 60 * 1000.
	 */
	public static final long ONE_HOUR_IN_MILLISECONDS = 3600000;
	private Tracker mTracker;
	private ScheduledExecutorService mExecutor;
	/**
	 * Returned from onBind so that bound clients in the same process can reach this instance
	 * through getService.
	 */
	private IBinder mBinder = new MyBinder();

	/**
	 * Keyed by millisecond timestamp; a concurrent map lets getDistanceForPastHour copy it while
	 * another thread modifies it.
	 */
	public static Map<Long, Location> sDistancesForPastHour = new ConcurrentHashMap<>();

	/**
	 * Initialized so readers never see null; until it is replaced it holds latitude and longitude
	 * 0.
	 */
	public static Location sCurrentLocation = new Location("1");
	public static String sCurrentState = "";
	private BordersHolder mBordersHolder;
	private CoordinatesHelper mCoordinatesHelper;
	private GoogleApiClient mGoogleApiClient;

	@Override
	public IBinder onBind(Intent intent)
	{
		// A bind intent carrying the start action starts tracking, or updates it with that
		// intent's values. Any other bind stops current tracking.
		if(intent != null)
		{
			if(PositionTrackerService.COMMAND_START_TRACKING.equals(intent.getAction()))
			{
				startTracking(intent.getLongExtra(PositionTrackerService.EXTRA_USER_ID, -1),
											intent.getLongExtra(PositionTrackerService.EXTRA_VEHICLE_ID, -1),
											intent.getIntExtra(PositionTrackerService.EXTRA_STATE, -1));
			}
			else
			{
				stopTracking();
			}
		}
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent)
	{
		if(intent != null)
		{
			// Mirrors onBind; rebinding reaches this method because onUnbind returns true.
			if(PositionTrackerService.COMMAND_START_TRACKING.equals(intent.getAction()))
			{
				startTracking(intent.getLongExtra(PositionTrackerService.EXTRA_USER_ID, -1),
											intent.getLongExtra(PositionTrackerService.EXTRA_VEHICLE_ID, -1),
											intent.getIntExtra(PositionTrackerService.EXTRA_STATE, -1));
			}
			else
			{
				stopTracking();
			}
		}
		super.onRebind(intent);
	}

	public static Notification getNotificationForService(Context context)
	{
		Intent notificationIntent = new Intent(context, EldService.class);
		PendingIntent pendingIntent =
			PendingIntent.getActivity(context, 0, notificationIntent, 0);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O)
		{
			NotificationChannel generalNotificationChannel = new NotificationChannel("Shift.General",
				"Shift", NotificationManager.IMPORTANCE_DEFAULT);
			generalNotificationChannel.setDescription("Channel for general notification.");
			notificationManager.createNotificationChannel(generalNotificationChannel);
		}
		NotificationCompat.Builder foregroundNotificationBuilder = new NotificationCompat.Builder(context,
			"Shift.Location");


		foregroundNotificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
		foregroundNotificationBuilder.setContentText("Shift is running in background.");
		foregroundNotificationBuilder.setContentTitle("Shift");
		foregroundNotificationBuilder.setContentIntent(pendingIntent);
		// Not ongoing, so the user can dismiss it.
		foregroundNotificationBuilder.setOngoing(false);
		return foregroundNotificationBuilder.build();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// On Android O and later a service started with startForegroundService must call
			// startForeground soon after starting or the system stops the app, so this runs first;
			// 112 is the notification id that stopForeground later removes.
			startForeground(112,
				NotificationUtil.getNotificationForForegroundService(this, PositionTrackerService.class));
		}
		mBordersHolder = new BordersHolder();
		mBordersHolder.init(this);
		mExecutor = Executors.newSingleThreadScheduledExecutor();
		// The first send comes SEND_DELAY minutes after creation and each later one comes
		// SEND_DELAY minutes after the previous run finishes, so a slow send pushes the next one
		// back.
		mExecutor.scheduleWithFixedDelay(mSendDataToServer, SEND_DELAY, SEND_DELAY, TimeUnit.MINUTES);
		mCoordinatesHelper = CoordinatesHelper.getInstance();

		// Create an instance of GoogleAPIClient.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
			.addApi(ActivityRecognition.API)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.build();
		mGoogleApiClient.connect();

		// After a START_STICKY restart the intent is null and starts nothing, so the saved options
		// are the only way tracking resumes.
		LastTrackingOptions lastTrackingOptions = new LastTrackingOptions(this);
		if(lastTrackingOptions.isTrackingOn())
		{
			startTracking(lastTrackingOptions.getUserId(), lastTrackingOptions.getVehicleId(),
										lastTrackingOptions.getDriverStateOrdinal());
		}
	}

	@Override
	public void onDestroy()
	{
		// stopTracking also saves tracking as off, so a later onCreate will not resume; if the
		// process is killed without onDestroy the saved flag stays on and a restart resumes.
		stopTracking();
		// shutdown lets a send already in progress finish but cancels the future periodic runs.
		mExecutor.shutdown();
		mGoogleApiClient.disconnect();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			stopForeground(true);
			stopSelf();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			// The actions are checked separately; an intent has one action, so at most one branch
			// runs.
			if(COMMAND_START_TRACKING.equals(intent.getAction()))
			{
				startTracking(intent.getLongExtra(EXTRA_USER_ID, -1),
					intent.getLongExtra(EXTRA_VEHICLE_ID, -1),
					intent.getIntExtra(EXTRA_STATE, -1));
			}
			if(COMMAND_STOP_TRACKING.equals(intent.getAction()))
			{
				stopTracking();
			}
			if(COMMAND_FORCE_SEND.equals(intent.getAction()))
			{
				trySendLast();
			}
		}
		// START_STICKY asks the system to recreate the service with a null intent after killing
		// it, which is why onCreate restores the saved tracking options.
		return START_STICKY;
	}

	/**
	 * run is synchronized on this runnable, so a forced send on its own thread and a scheduled run
	 * never call sendCoordinates at the same time.
	 */
	private final Runnable mSendDataToServer = new Runnable()
	{

		@Override
		public synchronized void run()
		{
			if(mCoordinatesHelper== null)
			{
				mCoordinatesHelper = CoordinatesHelper.getInstance();
			}
			mCoordinatesHelper.sendCoordinates(false);
		}
	};

	private void trySendLast()
	{
		// A new thread lets a forced send run right away instead of waiting for the executor's
		// next slot, and keeps the work off the calling thread.
		new Thread(mSendDataToServer).start();
	}

	public class MyBinder extends Binder
	{
		public PositionTrackerService getService()
		{
			return PositionTrackerService.this;
		}
	}

	/**
	 * The tracker is stopped and the service ended only when a tracker exists, but the
	 * tracking-off flag is saved every time, so the next onCreate will not resume.
	 */
	private void stopTracking()
	{
		if(mTracker != null)
		{
			mTracker.stop();
			mTracker = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				stopForeground(true);
				stopSelf();
			}
			else
			{
				stopSelf();
			}
		}
		LastTrackingOptions lastTrackingOptions = new LastTrackingOptions(this);
		lastTrackingOptions.setTrackingOff().save();
	}

	/**
	 * The options are saved before the tracker is touched, so a restart resumes with the newest
	 * values. Repeated starts reuse the existing tracker and only update its values.
	 * driverStateOrdinal must be a valid ordinal: the -1 default for a missing extra makes
	 * values()[-1] throw.
	 */
	private void startTracking(long userId, Long vehicleId, int driverStateOrdinal)
	{
		LastTrackingOptions lastTrackingOptions = new LastTrackingOptions(this);
		lastTrackingOptions.setValues(userId, vehicleId, driverStateOrdinal).setTrackingOn().save();

		if(mTracker == null)
		{
			mTracker = new Tracker(this, mBordersHolder);
			mTracker.start();
		}
		mTracker.setValues(userId, vehicleId, DriverState.values()[driverStateOrdinal]);
		// Broadcasts the last known fix right away, so receivers get a position before the tracker
		// reports one.
		PositionTrackerHelper.getLastKnownLocation(getApplicationContext(), new LocationCallBack()
		{
			@Override
			public void onLastLocation(Location lastLocation)
			{
				if(lastLocation!=null)
				{
					PositionTrackerHelper.sendNewPosition(getApplicationContext(),lastLocation);
				}
			}
		});

	}

	/**
	 * Keys are millisecond timestamps. Entries from the last hour are chained in time
	 * order and straight-line gaps are added up. Example: three fixes 200 m and 300 m apart give
	 * 500.
	 */
	public static float getDistanceForPastHour()
	{
		long currentTime = new Date().getTime();
		float distance = 0;
		Location previousLocation = null;
		// Copying into a TreeMap sorts the entries by timestamp and gives a snapshot unaffected by
		// concurrent writes; old entries are skipped here, not removed.
		for (Map.Entry<Long, Location> entry : new TreeMap<>(sDistancesForPastHour).entrySet())
		{
			// Example: with now = 5,000,000, key 1,300,000 is skipped (1,300,000 + 3,600,000 =
			// 4,900,000 is less than now) and key 1,500,000 is kept (5,100,000).
			if (currentTime <= entry.getKey() + ONE_HOUR_IN_MILLISECONDS)
			{
				if (previousLocation == null)
				{
					previousLocation = entry.getValue();
				}
				else
				{
					Location newLocation = entry.getValue();
					distance += previousLocation.distanceTo(newLocation);
					previousLocation = newLocation;
				}
			}
		}
		return distance;
	}
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind instead of onBind when clients bind again.
		return true;
	}

	@Override
	public void onConnected(@Nullable Bundle bundle)
	{

	}

	@Override
	public void onConnectionSuspended(int i)
	{

	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
	{

	}
}

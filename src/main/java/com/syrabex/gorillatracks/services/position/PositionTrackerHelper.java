/*
 * Static helpers that start, nudge and stop the position tracking service through explicit
 * intents, pass coordinates between the app's components as a broadcast limited to this package,
 * and read or reverse-geocode device locations. New fixes go out through sendNewPosition and reach
 * a receiver registered by registerPositionReceiver, which unpacks them with getPosition. The
 * sender and receiver sides share the private action and extra keys declared at the end of the
 * class. The location lookups drop fixes that CoordinateValidator rejects, so callers get null or
 * an empty result rather than invalid coordinates.
 */
package com.syrabex.gorillatracks.services.position;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.services.position.borders.StateBorder;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class PositionTrackerHelper
{
	/**
	 * The state travels as its ordinal, and the service turns it back by indexing
	 * DriverState.values(), so reordering the enum changes what queued or saved ordinals mean;
	 * state must not be null.
	 */
	public static void startTracking(final Context context, final Long userId, final Long vehicleId, final DriverState state)
	{
		Intent intent = new Intent(context,PositionTrackerService.class);
		intent.setAction(PositionTrackerService.COMMAND_START_TRACKING);
		intent.setPackage(context.getPackageName());
		intent.putExtra(PositionTrackerService.EXTRA_USER_ID, userId);
		intent.putExtra(PositionTrackerService.EXTRA_VEHICLE_ID, vehicleId);
		intent.putExtra(PositionTrackerService.EXTRA_STATE, state.ordinal());
		Log.d("GPS", "STARTING TRACKING");
		// From Android O a background caller must use startForegroundService, and the service
		// meets the matching startForeground requirement in its onCreate.
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O)
		{
			context.startForegroundService(intent);
		}
		else
		{
			context.startService(intent);
		}
	}

	/**
	 * The force-send command makes the service push stored coordinates at once instead of waiting
	 * for its periodic run; if the service is not running, this also creates it.
	 */
	public static void notifyConnectionPossible(final Context context)
	{
		Intent intent = new Intent(context,PositionTrackerService.class);
		intent.setAction(PositionTrackerService.COMMAND_FORCE_SEND);
		intent.setPackage(context.getPackageName());
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O)
		{
			context.startForegroundService(intent);
		}
		else
		{
			context.startService(intent);
		}
	}

	public static void notifyStateChanges(final Context context, final StateBorder border)
	{

	}

	public static void endTracking(final Context context)
	{
		Intent intent = new Intent(context,PositionTrackerService.class);
		intent.setAction(PositionTrackerService.COMMAND_STOP_TRACKING);
		intent.setPackage(context.getPackageName());
		// stopService does not deliver this intent to onStartCommand; tracking is torn down by the
		// service's onDestroy, which calls stopTracking.
		context.stopService(intent);
	}

	public static void registerPositionReceiver(final Context context, final BroadcastReceiver receiver)
	{
		// On Android 13 and later a receiver registered at runtime must declare whether it is
		// exported; not exported limits it to this app's own broadcasts, matching the package set
		// in sendNewPosition.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(receiver, new IntentFilter(ACTION_POSITION), Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(receiver, new IntentFilter(ACTION_POSITION));
	}

	public static Position getPosition(final Intent receiverIntent)
	{
		// Missing extras read as 0, so an intent without coordinates yields the position 0,0
		// rather than failing.
		return new Position(receiverIntent.getDoubleExtra(KEY_LAT, 0), receiverIntent.getDoubleExtra(KEY_LON, 0));
	}

	public static void sendNewPosition(final Context context, final Location currentLocation)
	{
		// setPackage confines delivery to receivers in this app.
		Intent broadcastIntent = new Intent(ACTION_POSITION);
		broadcastIntent.setPackage(context.getPackageName());
		broadcastIntent.putExtra(KEY_LAT, currentLocation.getLatitude());
		broadcastIntent.putExtra(KEY_LON, currentLocation.getLongitude());
		context.sendBroadcast(broadcastIntent);
	}

	/**
	 * Synchronous lookup that asks every enabled provider for its cached fix and keeps the one
	 * with the smallest accuracy radius; for example, a 5 m GPS fix beats a 30 m network fix. It
	 * returns null when no provider has a cached fix or when the chosen fix fails validation, and
	 * in that case no other fix is tried.
	 */
	public static Location getLastKnownLocation(final Context context)
	{
		LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = mLocationManager.getProviders(true);
		Location bestLocation = null;
		for(String provider: providers)
		{
			Location l = mLocationManager.getLastKnownLocation(provider);
			if(l == null)
			{
				continue;
			}
			// getAccuracy is a radius in meters, so smaller is better; the first non-null fix
			// seeds the comparison.
			if(bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy())
			{
				bestLocation = l;
			}
		}
		if(bestLocation!=null && CoordinateValidator.isValid(bestLocation.getLatitude(), bestLocation.getLongitude()))
		{
			return bestLocation;
		}
		return null;
	}

	/**
	 * Asynchronous variant using the fused provider: the callback is called once, with a valid
	 * location or with null when the result is missing, invalid, or the task fails.
	 */
	public static void getLastKnownLocation(final Context context, LocationCallBack locationCallBack)
	{
		FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
		mFusedLocationClient.getLastLocation()
			.addOnSuccessListener(new OnSuccessListener<Location>()
			{
				@Override
				public void onSuccess(Location location)
				{
					// Got last known location. In some rare situations this can be null.
					if(location!=null)
					{
						Log.d("LOCATION","LAST LOC:"+location.getLatitude()+","+location.getLongitude());
						// Invalid coordinates are reported as null, so callers need only one null
						// check.
						if(CoordinateValidator.isValid(location.getLatitude(), location.getLongitude()))
						{
							locationCallBack.onLastLocation(location);
						}
						else
						{
							locationCallBack.onLastLocation(null);
						}
					}
					else
					{
						locationCallBack.onLastLocation(null);
					}

				}
			}).addOnFailureListener(new OnFailureListener()
		{
			@Override
			public void onFailure(@NonNull Exception e)
			{
				ConnectionLog.d("LOCATION","Error trying to get last GPS location");
				e.printStackTrace();
				locationCallBack.onLastLocation(null);
			}
		});
	}

	/**
	 * Reverse-geocodes with a US locale and returns the first match, or null when the location is
	 * null or invalid, no address is found, or the lookup throws IOException; the Geocoder lookup
	 * blocks, so it should not run on the main thread.
	 */
	public static Address getGeoInfo(final Context context, final Location location)
	{
		Geocoder geocoder = new Geocoder(context, Locale.US);
		List<Address> addresses;
		Address address= null;
		if(location!=null && CoordinateValidator.isValid(location.getLatitude(), location.getLongitude()))
		{
			try
			{
				addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1); // Here 1 represent max location result to returned
				if(addresses != null && addresses.size()>0)
				{
					address = addresses.get(0);
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		return address;
	}

	/**
	 * The caller supplies the Geocoder, so one instance and locale can be reused across calls. The
	 * result joins locality and admin area when both exist ("Austin, Texas"), otherwise it uses
	 * whichever one exists, and it is an empty string on no match, an invalid location or
	 * IOException.
	 */
	public static String getLocationFromCoordinates(final Geocoder geocoder, final Location location)
	{
		String locationText = "";
		if(location!=null && CoordinateValidator.isValid(location.getLatitude(), location.getLongitude()))
		{
			try
			{
				List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if(addresses != null && addresses.size()>0)
				{
					if(addresses.get(0).getAdminArea()!= null)
					{
						if(addresses.get(0).getLocality() != null)
						{
							locationText = addresses.get(0).getLocality()+ ", " + addresses.get(0).getAdminArea();
						}
						else
						{
							locationText = addresses.get(0).getAdminArea();
						}
					}
					else if(addresses.get(0).getLocality() != null)
					{
						locationText = addresses.get(0).getLocality();
					}
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		return locationText;
	}

	/**
	 * Immutable pair of coordinates unpacked from a position broadcast.
	 */
	public static class Position
	{
		private final double mLatitude;
		private final double mLongitude;

		public Position(double latitude, double longitude)
		{
			mLatitude = latitude;
			mLongitude = longitude;
		}

		public double getLatitude()
		{
			return mLatitude;
		}

		public double getLongitude()
		{
			return mLongitude;
		}
	}

	/**
	 * Sender and receiver helpers must use these same keys; changing a value on one side alone
	 * stops delivery.
	 */
	private static final String ACTION_POSITION = "com.app.fleetlocate.services.position.ACTION_POSITION";
	private static final String KEY_LAT = "com.app.fleetlocate.services.position.KEY_LAT";
	private static final String KEY_LON = "com.app.fleetlocate.services.position.KEY_LON";
}

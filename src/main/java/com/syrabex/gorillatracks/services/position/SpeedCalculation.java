/*
 * Estimates a smoothed speed in miles per hour from consecutive location fixes. Each
 * calculateSpeed call adds the speed between the previous and current fix, weighted by their gap
 * in milliseconds, to a map keyed by speed; when the fixes are more than a minute apart it clears
 * the map instead. getFilteredWeightedMean drops speeds outside three standard deviations of the
 * time-weighted mean and takes the time-weighted mean of the rest. The map comes from the caller
 * and is changed in place, so reusing one map across instances carries the history from fix to
 * fix.
 */
package com.syrabex.gorillatracks.services.position;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SpeedCalculation
{
	private static final long MIN_TIME_BEFORE_RESET_SET = 15;
	private static final long MIN_TIME_UPDATE_MSECS = 4000;
	private final Map<Double, ArrayList<Long>> mSpeedSet;
	private final Location mLocation;
	private final Location mPrevLocation;

	private static final double MPS_TO_MPH_COEFFICIENT = 0.44704;

	public SpeedCalculation(Map<Double, ArrayList<Long>> speedSet, Location location, Location prevLocation)
	{
		mSpeedSet = speedSet;
		mLocation = location;
		// Without a previous fix the current one is reused, giving a zero gap and zero distance;
		// the speed is then 0/0 = NaN, which calculateSpeed skips.
		mPrevLocation = prevLocation == null ? location: prevLocation;
	}

	public void calculateSpeed()
	{
		// A gap over 60,000 ms discards all stored samples, and the current sample is not added
		// either.
		if(mLocation.getTime() - mPrevLocation.getTime() > 60000)
		{
			mSpeedSet.clear(); // clear set because it is outdated for average speed calculation
		}
		else
		{
			double speed = convertSpeedInMPH(mPrevLocation, mLocation);
			if(!Double.isNaN(speed) && !Double.isInfinite(speed))
			{
				Log.d(SpeedCalculation.class.getSimpleName(),"got speed: " + speed +"mph");
				addValueToSpeedMap(mSpeedSet, speed, mLocation.getTime() - mPrevLocation.getTime());
			}
		}
	}

	public void addValueToSpeedMap(Map<Double, ArrayList<Long>> speedMap, double speed, long duration)
	{
		ArrayList<Long> durations;
		// Equal speeds share one key and each duration is appended; for example, two 30 mph
		// samples of 4000 and 5000 ms give 30 -> [4000, 5000].
		if(speedMap.containsKey(speed))
		{
			durations = speedMap.get(speed);
			if(durations == null)
				durations = new ArrayList<>();
			durations.add(duration);
		}
		else
		{
			durations = new ArrayList<>();
			durations.add(duration);
		}
		speedMap.put(speed, durations);
	}

	/**
	 * Example: 10 mph for 1000 ms and 20 mph for 1000 ms give mean 15 and deviation 5, so the
	 * bounds are 0 to 30, both speeds are kept and the result is 15. An empty map yields NaN.
	 */
	public double getFilteredWeightedMean()
	{
		Map<Double, ArrayList<Long>> filteredSpeedSet = new HashMap<>();
		double speedWeightedMean = getSpeedWeightedMean(mSpeedSet);
		double deviation = getDeviation(mSpeedSet);
		for(double speed : mSpeedSet.keySet())
		{
			if(isWithinThreeSigmaRule(speed, speedWeightedMean, deviation))
			{
				filteredSpeedSet.put(speed, mSpeedSet.get(speed));
			}
		}
		return getSpeedWeightedMean(filteredSpeedSet);
	}

	public double convertSpeedInMPH(Location startLocation, Location endLocation)
	{
		long elapsedTimeMilli = endLocation.getTime() - startLocation.getTime();
		// Partial seconds are kept. Example: 4500 ms counts as 4.5 s.
		double secondsElapsed = elapsedTimeMilli / 1000.0;
		float distanceInMeters = endLocation.distanceTo(startLocation);
		double speedInMPS = distanceInMeters / secondsElapsed;
		// One mile per hour is 0.44704 m/s; for example, 10 m/s / 0.44704 ≈ 22.37 mph.
		return speedInMPS / MPS_TO_MPH_COEFFICIENT;
	}

	public double getSpeedWeightedMean(Map<Double, ArrayList<Long>> speedSet)
	{
		double weightedSpeed = 0;
		long totalTime = 0;
		for(double speed : speedSet.keySet())
		{
			for(long time : speedSet.get(speed))
			{
				weightedSpeed += time * speed;
				totalTime += time;
			}
		}
		// With no samples totalTime is 0 and the result is 0/0 = NaN.
		return weightedSpeed / totalTime;
	}

	/**
	 * Unweighted spread of the distinct speeds around the weighted mean: each key counts once,
	 * however many durations it holds.
	 */
	public double getDeviation(Map<Double, ArrayList<Long>> speedSet)
	{
		double speedWeightedMean = getSpeedWeightedMean(speedSet);
		double sum = 0;
		for(double speed : speedSet.keySet())
		{
			sum += Math.pow(speed - speedWeightedMean, 2);
		}
		return Math.sqrt(sum / speedSet.size());
	}

	public boolean isWithinThreeSigmaRule(double element, double dataMean, double stdDeviation)
	{
		// true when the value lies within three standard deviations of the mean, bounds included
		return (element >= dataMean - (3 * stdDeviation) && element <= dataMean + (3 * stdDeviation));
	}
}

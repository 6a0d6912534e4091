package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the Play-services place request (play-services-location, not served here): a
 * PlaceFilter with its interval, priority and expiration time, as zzg reads and writes them.
 */
public class zzf implements Parcelable {

    public static final zzg CREATOR = new zzg();

    /**
     * The interval a request gets when its parcel has none: one hour.
     */
    static final long DEFAULT_INTERVAL = 60 * 60 * 1000;

    final int versionCode;
    private final PlaceFilter filter;
    private final long interval;
    private final int priority;
    private final long expirationTime;

    public zzf(int versionCode, PlaceFilter filter, long interval, int priority, long expirationTime) {
        this.versionCode = versionCode;
        this.filter = filter;
        this.interval = interval;
        this.priority = priority;
        this.expirationTime = expirationTime;
    }

    public PlaceFilter zzpH() {
        return filter;
    }

    public long getInterval() {
        return interval;
    }

    public int getPriority() {
        return priority;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        zzg.writeToParcel(this, parcel, flags);
    }

}

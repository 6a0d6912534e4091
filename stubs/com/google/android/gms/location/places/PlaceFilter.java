/*
 * Holds only the fields zze parcels and offers no getters for them, unlike the Play-services
 * PlaceFilter.
 */
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Stand-in for the Play-services place filter (play-services-location, not served here): the
 * fields zze reads and writes.
 */
public class PlaceFilter implements Parcelable {

    public static final zze CREATOR = new zze();

    final int versionCode;
    final List<Integer> integerList;
    final boolean flag;
    final List<zzj> entryList;
    final List<String> stringList;

    public PlaceFilter(int versionCode, List<Integer> integerList, boolean flag, List<String> stringList, List<zzj> entryList) {
        this.versionCode = versionCode;
        this.integerList = integerList;
        this.flag = flag;
        this.entryList = entryList;
        this.stringList = stringList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        zze.writeToParcel(this, parcel, flags);
    }

}

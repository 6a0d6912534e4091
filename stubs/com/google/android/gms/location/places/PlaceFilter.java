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

    final int a;
    final List<Integer> b;
    final boolean c;
    final List<zzj> d;
    final List<String> e;

    public PlaceFilter(int versionCode, List<Integer> integerList, boolean flag, List<String> stringList, List<zzj> entryList) {
        a = versionCode;
        b = integerList;
        c = flag;
        d = entryList;
        e = stringList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        zze.a(this, parcel, flags);
    }

}

package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.zza;
import com.google.android.gms.common.internal.safeparcel.zzb;

/**
 * Stand-in for the Play-services entries a PlaceFilter lists (play-services-location, not served
 * here). It carries no fields: it is written as an empty safe-parcel object, and any fields found
 * when reading one are skipped.
 */
public class zzj implements Parcelable {

    public static final Parcelable.Creator<zzj> CREATOR = new Parcelable.Creator<zzj>() {

        @Override
        public zzj createFromParcel(Parcel parcel) {
            parcel.setDataPosition(zza.zzJ(parcel));
            return new zzj();
        }

        @Override
        public zzj[] newArray(int size) {
            return new zzj[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        zzb.zzH(parcel, zzb.zzK(parcel));
    }

}

/*
 * Writes and reads `PlaceFilter` as numbered fields in a parcel. `writeToParcel` puts
 * `integerList` under id 1, `flag` under 3, `entryList` under 4, `stringList` under 6 and
 * `versionCode` under 1000. It passes the position from `zzb.zzK` to `zzb.zzH` after the last
 * field. `zzdB` reads headers back in any order until `end` and builds the filter through the
 * constructor. The ids on both sides must stay equal for a filter to survive the round trip.
 */
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.zza;
import com.google.android.gms.common.internal.safeparcel.zzb;

import java.util.ArrayList;

public class zze implements Parcelable.Creator {

    static void writeToParcel(PlaceFilter placeFilter, Parcel parcel, int flags) {
        // Kept so that `zzb.zzH` can complete the header once every field is written.
        int headerPosition = zzb.zzK(parcel);
        zzb.zza(parcel, 1, placeFilter.integerList, false);
        zzb.zzc(parcel, 1000, placeFilter.versionCode);
        zzb.zza(parcel, 3, placeFilter.flag);
        zzb.zzc(parcel, 4, placeFilter.entryList, false);
        zzb.zzb(parcel, 6, placeFilter.stringList, false);
        zzb.zzH(parcel, headerPosition);
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return zzdB(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return zzfC(size);
    }

    public PlaceFilter zzdB(Parcel parcel) {
        boolean flag = false;
        // Absolute parcel position where this object's fields stop; the loop below reads up to it.
        int end = zza.zzJ(parcel);
        int versionCode = 0;
        ArrayList<String> stringList = null;
        ArrayList<zzj> entryList = null;
        ArrayList<Integer> integerList = null;
        // Fields can arrive in any order; one that never shows up keeps its starting value here:
        // null lists, false and 0.
        while (parcel.dataPosition() < end) {
            int header = zza.zzI(parcel);
            switch (zza.zzaP(header)) {
                case 1:
                    integerList = zza.zzB(parcel, header);
                    break;
                case 3:
                    flag = zza.zzc(parcel, header);
                    break;
                case 4:
                    entryList = zza.zzc(parcel, header, zzj.CREATOR);
                    break;
                case 6:
                    stringList = zza.zzC(parcel, header);
                    break;
                case 1000:
                    versionCode = zza.zzg(parcel, header);
                    break;
                // Ids this reader does not know are handed to `zza.zzb` with their header, and
                // reading goes on with the next field.
                default:
                    zza.zzb(parcel, header);
                    break;
            }
        }
        // The loop ends once the position reaches `end`, so any other value means the last field
        // ran past the object's bounds.
        if (parcel.dataPosition() != end) {
            throw new zza.zza("Overread allowed size end=" + end, parcel);
        }
        return new PlaceFilter(versionCode, integerList, flag, stringList, entryList);
    }

    public PlaceFilter[] zzfC(int size) {
        return new PlaceFilter[size];
    }
}

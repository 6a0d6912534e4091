/*
 * Writes and reads `zzf` as numbered parcel fields: `versionCode` under 1000, the `PlaceFilter`
 * from `zzpH` under 2, then interval, priority and expiration time under 3, 4 and 5. `zzdC` reads
 * the fields in any order up to `end`. The filter is decoded through `PlaceFilter.CREATOR`, so the
 * nested object follows the format in `zze`. It then checks that reading stopped exactly at `end`
 * before calling the constructor.
 */
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.zza;
import com.google.android.gms.common.internal.safeparcel.zzb;

public class zzg implements Parcelable.Creator {

    static void writeToParcel(zzf request, Parcel parcel, int flags) {
        int headerPosition = zzb.zzK(parcel);
        zzb.zzc(parcel, 1000, request.versionCode);
        // `flags` is passed on so that the nested filter is written with the same write flags as
        // the outer object.
        zzb.zza(parcel, 2, request.zzpH(), flags, false);
        zzb.zza(parcel, 3, request.getInterval());
        zzb.zzc(parcel, 4, request.getPriority());
        zzb.zza(parcel, 5, request.getExpirationTime());
        zzb.zzH(parcel, headerPosition);
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return zzdC(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return zzfE(size);
    }

    /**
     * Each header's id chooses the field, and the readers match the writer: `zzi` takes the two
     * long fields and `zzg` the two int fields.
     */
    public zzf zzdC(Parcel parcel) {
        int end = zza.zzJ(parcel);
        int versionCode = 0;
        PlaceFilter placeFilter = null;
        // Defaults apply when a field is missing: interval from zzf.DEFAULT_INTERVAL, priority 102,
        // and an expiration of Long.MAX_VALUE.
        long interval = zzf.DEFAULT_INTERVAL;
        int priority = 102;
        long expirationTime = Long.MAX_VALUE;
        while (parcel.dataPosition() < end) {
            int header = zza.zzI(parcel);
            switch (zza.zzaP(header)) {
                case 2:
                    placeFilter = (PlaceFilter) zza.zza(parcel, header, PlaceFilter.CREATOR);
                    break;
                case 3:
                    interval = zza.zzi(parcel, header);
                    break;
                case 4:
                    priority = zza.zzg(parcel, header);
                    break;
                case 5:
                    expirationTime = zza.zzi(parcel, header);
                    break;
                case 1000:
                    versionCode = zza.zzg(parcel, header);
                    break;
                // Unknown ids are handed to `zza.zzb`, and the fields that were never read keep
                // the defaults set above.
                default:
                    zza.zzb(parcel, header);
                    break;
            }
        }
        // Stopping anywhere other than `end` means a field overran the object, which is reported
        // as an exception and not returned as a partly read request.
        if (parcel.dataPosition() != end) {
            throw new zza.zza("Overread allowed size end=" + end, parcel);
        }
        return new zzf(versionCode, placeFilter, interval, priority, expirationTime);
    }

    public zzf[] zzfE(int size) {
        return new zzf[size];
    }
}

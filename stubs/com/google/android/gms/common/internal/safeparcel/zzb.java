package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Stand-in for the Play-services safe-parcel writer (play-services-basement, not served here), with
 * the members zze/zzg call. Each field is an int header, its id in the low 16 bits and its size in
 * bytes in the high 16 bits (0xFFFF there: the size follows as an int), then its value. An object
 * is a field of id OBJECT_HEADER holding its fields; zza reads all of this back.
 */
public class zzb {

    /**
     * The library marks objects with id 20293 (0x4F45), not this value, so parcels it wrote fail
     * zzJ here.
     */
    static final int OBJECT_HEADER = 0x5AFE;

    private static void header(Parcel parcel, int id, int size) {
        parcel.writeInt(size << 16 | id);
    }

    /**
     * Opens a field whose size zzH writes once its value is in; returns where the value starts.
     */
    private static int begin(Parcel parcel, int id) {
        parcel.writeInt(0xFFFF << 16 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    public static int zzK(Parcel parcel) {
        return begin(parcel, OBJECT_HEADER);
    }

    public static void zzH(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    public static void zzc(Parcel parcel, int id, int value) {
        header(parcel, id, 4);
        parcel.writeInt(value);
    }

    public static void zza(Parcel parcel, int id, boolean value) {
        header(parcel, id, 4);
        parcel.writeInt(value ? 1 : 0);
    }

    public static void zza(Parcel parcel, int id, long value) {
        header(parcel, id, 8);
        parcel.writeLong(value);
    }

    /**
     * A null value is written as an empty field when nullable, else left out; either way it reads
     * back as null. The same holds for the lists and parcelables below.
     */
    private static boolean writeNull(Parcel parcel, int id, Object value, boolean nullable) {
        if (value == null && nullable) {
            header(parcel, id, 0);
        }
        return value == null;
    }

    public static void zza(Parcel parcel, int id, List<Integer> list, boolean nullable) {
        if (writeNull(parcel, id, list, nullable)) {
            return;
        }
        int start = begin(parcel, id);
        parcel.writeInt(list.size());
        for (Integer value : list) {
            parcel.writeInt(value);
        }
        zzH(parcel, start);
    }

    public static void zzb(Parcel parcel, int id, List<String> list, boolean nullable) {
        if (writeNull(parcel, id, list, nullable)) {
            return;
        }
        int start = begin(parcel, id);
        parcel.writeStringList(list);
        zzH(parcel, start);
    }

    public static <T extends Parcelable> void zzc(Parcel parcel, int id, List<T> list, boolean nullable) {
        if (writeNull(parcel, id, list, nullable)) {
            return;
        }
        int start = begin(parcel, id);
        parcel.writeTypedList(list);
        zzH(parcel, start);
    }

    public static void zza(Parcel parcel, int id, Parcelable value, int flags, boolean nullable) {
        if (writeNull(parcel, id, value, nullable)) {
            return;
        }
        int start = begin(parcel, id);
        value.writeToParcel(parcel, flags);
        zzH(parcel, start);
    }

}

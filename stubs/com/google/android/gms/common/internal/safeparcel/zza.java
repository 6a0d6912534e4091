package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Stand-in for the Play-services safe-parcel reader (play-services-basement, not served here), with
 * the members zze/zzg call; it reads what zzb writes. Its failure type zza.zza comes from
 * ReadFailure, because a Java class may not declare a member class of its own name.
 */
public class zza implements ReadFailure {

    public static int zzI(Parcel parcel) {
        return parcel.readInt();
    }

    public static int zzaP(int header) {
        return header & 0xFFFF;
    }

    private static int size(Parcel parcel, int header) {
        int size = header >>> 16;
        return size == 0xFFFF ? parcel.readInt() : size;
    }

    /**
     * Reads an object header and returns where the object ends.
     */
    public static int zzJ(Parcel parcel) {
        int header = zzI(parcel);
        int size = size(parcel, header);
        int start = parcel.dataPosition();
        // In this class the simple name zza is the failure type inherited from ReadFailure.
        if (zzaP(header) != zzb.OBJECT_HEADER) {
            throw new zza("Expected object header. Got 0x" + Integer.toHexString(header), parcel);
        }
        int end = start + size;
        if (size < 0 || end > parcel.dataSize()) {
            throw new zza("Size read is invalid start=" + start + " end=" + end, parcel);
        }
        return end;
    }

    private static void expectSize(Parcel parcel, int header, int expected) {
        int size = size(parcel, header);
        if (size != expected) {
            throw new zza("Expected size " + expected + " got " + size, parcel);
        }
    }

    public static int zzg(Parcel parcel, int header) {
        expectSize(parcel, header, 4);
        return parcel.readInt();
    }

    public static long zzi(Parcel parcel, int header) {
        expectSize(parcel, header, 8);
        return parcel.readLong();
    }

    public static boolean zzc(Parcel parcel, int header) {
        expectSize(parcel, header, 4);
        return parcel.readInt() != 0;
    }

    public static ArrayList<Integer> zzB(Parcel parcel, int header) {
        int size = size(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int count = parcel.readInt(); count > 0; count--) {
            list.add(parcel.readInt());
        }
        parcel.setDataPosition(start + size);
        return list;
    }

    public static ArrayList<String> zzC(Parcel parcel, int header) {
        int size = size(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        ArrayList<String> list = parcel.createStringArrayList();
        parcel.setDataPosition(start + size);
        return list;
    }

    public static <T> ArrayList<T> zzc(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int size = size(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        ArrayList<T> list = parcel.createTypedArrayList(creator);
        parcel.setDataPosition(start + size);
        return list;
    }

    public static <T extends Parcelable> T zza(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int size = size(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        T value = creator.createFromParcel(parcel);
        parcel.setDataPosition(start + size);
        return value;
    }

    /**
     * Skips a field.
     */
    public static void zzb(Parcel parcel, int header) {
        int size = size(parcel, header);
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

}

interface ReadFailure {

    /**
     * Thrown when a parcel's headers and its contents disagree.
     */
    class zza extends RuntimeException {

        public zza(String message, Parcel parcel) {
            super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
        }
    }

}

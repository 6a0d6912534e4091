/*
 * Writes PlaceFilter and zzf into a Parcel and reads them back through their CREATORs, checking
 * that every field, including the filter nested in zzf, survives. It then builds parcels by hand
 * through zzb to show that a reader skips a field id it does not know and still consumes the whole
 * object, and that an object whose recorded size ends inside a field makes reading throw zza.zza.
 */
package com.google.android.gms.location.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.zza;
import com.google.android.gms.common.internal.safeparcel.zzb;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaceFilterParcelTest {

    private static PlaceFilter filter() {
        return new PlaceFilter(1, Arrays.asList(7, 34), true, Arrays.asList("a", "b"), Arrays.asList(new zzj(), new zzj()));
    }

    private static void assertFilter(PlaceFilter f) {
        assertEquals(1, f.versionCode);
        assertEquals(Arrays.asList(7, 34), f.integerList);
        assertTrue(f.flag);
        assertEquals(2, f.entryList.size());
        assertEquals(Arrays.asList("a", "b"), f.stringList);
    }

    private static Parcel written(android.os.Parcelable p) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        // Rewinds so createFromParcel reads from the first byte written.
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void placeFilterRoundTrip() {
        assertFilter((PlaceFilter) PlaceFilter.CREATOR.createFromParcel(written(filter())));
    }

    @Test
    public void requestRoundTripKeepsItsFilter() {
        zzf back = (zzf) zzf.CREATOR.createFromParcel(written(new zzf(2, filter(), 5000, 100, 123456789L)));
        assertEquals(2, back.versionCode);
        assertEquals(5000, back.getInterval());
        assertEquals(100, back.getPriority());
        assertEquals(123456789L, back.getExpirationTime());
        assertFilter(back.zzpH());
    }

    @Test
    public void unknownFieldIsSkippedAndOverreadThrows() {
        Parcel parcel = Parcel.obtain();
        int start = zzb.zzK(parcel);
        // Field 1 carries the version and field 3 the flag; id 99 is not a PlaceFilter field.
        zzb.zzc(parcel, 1000, 1);
        zzb.zzb(parcel, 99, Arrays.asList("extra"), false);
        zzb.zza(parcel, 3, true);
        zzb.zzH(parcel, start);
        parcel.setDataPosition(0);
        PlaceFilter back = (PlaceFilter) PlaceFilter.CREATOR.createFromParcel(parcel);
        assertEquals(1, back.versionCode);
        assertTrue(back.flag);
        // Fields never written stay null.
        assertNull(back.integerList);
        // The skipped field is consumed too, so reading ends at the end of the data.
        assertEquals(parcel.dataSize(), parcel.dataPosition());

        // The object's size stops 4 bytes short of its last field.
        Parcel cut = Parcel.obtain();
        start = zzb.zzK(cut);
        zzb.zza(cut, 5, 7L);
        cut.setDataPosition(cut.dataPosition() - 4);
        zzb.zzH(cut, start);
        cut.setDataPosition(0);
        // Reading the long runs past the recorded end and throws.
        assertThrows(zza.zza.class, () -> zzf.CREATOR.createFromParcel(cut));
    }
}

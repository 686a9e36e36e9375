/*
 * Rebuilds a StringPair from a parcel written by StringPair.writeToParcel, matching field ids 1
 * and 2 to first and second.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StringPairCreator implements Parcelable.Creator<StringPair> {
    @Override
    public StringPair createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        String first = null;
        String second = null;

        // Reads tagged fields up to the end offset from validateObjectHeader; a field absent from
        // the parcel leaves its string null.
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1: // first
                    first = SafeParcelReader.createString(in, header);
                    break;
                case 2: // second
                    second = SafeParcelReader.createString(in, header);
                    break;
                default:
                    // Unknown ids are skipped by the size in their header, so parcels with extra
                    // fields still read.
                    SafeParcelReader.skipUnknownField(in, header);
            }
        }

        // Fails when reading did not stop exactly at the end offset, for example when a field ran
        // past it.
        SafeParcelReader.ensureAtEnd(in, end);
        return new StringPair(first, second);
    }

    @Override
    public StringPair[] newArray(int size) {
        return new StringPair[size];
    }
}

/*
 * Rebuilds a NamedCount from a SafeParcel: it reads tagged fields up to the end offset from the
 * object header, fills label from field 1 and count from field 2, skips other ids, and checks that
 * reading stopped exactly at the end.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class NamedCountCreator implements Parcelable.Creator<NamedCount> {
    @Override
    public NamedCount createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        String label = null;
        // A missing count field leaves zero; a missing label stays null.
        int count = 0;
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1: // label
                    label = SafeParcelReader.createString(in, header);
                    break;
                case 2: // count
                    count = SafeParcelReader.readInt(in, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, header);
            }
        }
        SafeParcelReader.ensureAtEnd(in, end);
        return new NamedCount(label, count);
    }

    @Override
    public NamedCount[] newArray(int size) {
        return new NamedCount[size];
    }
}

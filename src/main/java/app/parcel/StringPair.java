/*
 * Parcelable holder of two strings, written as SafeParcel fields 1 and 2 in an object header and
 * rebuilt by StringPairCreator.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class StringPair extends AbstractSafeParcelable {
    private final String first;
    private final String second;
    public static final Parcelable.Creator<StringPair> CREATOR = new StringPairCreator();

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The returned start offset lets finishObjectHeader write the object's total length once
        // the fields are in.
        int start = SafeParcelWriter.beginObjectHeader(out);

        SafeParcelWriter.writeString(out, 1, this.first, false);
        SafeParcelWriter.writeString(out, 2, this.second, false);

        SafeParcelWriter.finishObjectHeader(out, start);
    }


    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}

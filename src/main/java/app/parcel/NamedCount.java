/*
 * Parcelable pair of a label and a count, written as SafeParcel fields 1 and 2 inside an object
 * header; NamedCountCreator reads the same ids back.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class NamedCount extends AbstractSafeParcelable {
    private final String label;
    private final int count;
    public static final Parcelable.Creator<NamedCount> CREATOR = new NamedCountCreator();

    public final String getLabel() {
        return this.label;
    }

    public final int getCount() {
        return this.count;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(out);
        // With false, a null label is left out of the parcel, and the creator then reads it back
        // as null.
        SafeParcelWriter.writeString(out, 1, this.label, false);
        SafeParcelWriter.writeInt(out, 2, this.count);
        SafeParcelWriter.finishObjectHeader(out, start);
    }

    public NamedCount(String label, int count) {
        this.label = label;
        this.count = count;
    }
}

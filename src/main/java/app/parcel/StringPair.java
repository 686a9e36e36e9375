package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcelable.BaseParcelable;
import app.parcelable.ParcelWriter;

public final class StringPair extends BaseParcelable {
    private final String first;
    private final String second;
    public static final Parcelable.Creator<StringPair> CREATOR = new StringPairCreator();

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Field ids 1 and 2 must match the cases in StringPairCreator, or the strings come back in
        // the wrong slots.
        int start = ParcelWriter.beginWriting(out);

        ParcelWriter.writeString(out, 1, this.first, false);
        ParcelWriter.writeString(out, 2, this.second, false);

        ParcelWriter.finishWriting(out, start);
    }


    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}

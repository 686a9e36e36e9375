package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcelable.ParcelReader;

public final class StringPairCreator implements Parcelable.Creator<StringPair> {
    @Override
    public StringPair createFromParcel(Parcel in) {
        int end = ParcelReader.beginReading(in);
        String first = null;
        String second = null;

        // Reads tagged fields up to the end offset from beginReading; a field absent from the
        // parcel leaves its string null.
        while (in.dataPosition() < end) {
            int header = ParcelReader.readHeader(in);
            switch (ParcelReader.getFieldId(header)) {
                case 1: // first
                    first = ParcelReader.readString(in, header);
                    break;
                case 2: // second
                    second = ParcelReader.readString(in, header);
                    break;
                default:
                    // An unknown id is skipped rather than read, so the loop still reaches end.
                    ParcelReader.skipField(in, header);
            }
        }

        ParcelReader.finishReading(in, end);
        return new StringPair(first, second);
    }

    @Override
    public StringPair[] newArray(int size) {
        return new StringPair[size];
    }
}

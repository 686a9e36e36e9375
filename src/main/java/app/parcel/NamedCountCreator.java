package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcelable.ParcelReader;

public final class NamedCountCreator implements Parcelable.Creator<NamedCount> {
    @Override
    public NamedCount createFromParcel(Parcel in) {
        int end = ParcelReader.beginReading(in);
        String label = null;
        // With no field 2 in the parcel the count reads back as 0, and with no field 1 the label
        // reads back as null.
        int count = 0;
        while (in.dataPosition() < end) {
            int header = ParcelReader.readHeader(in);
            switch (ParcelReader.getFieldId(header)) {
                case 1: // label
                    label = ParcelReader.readString(in, header);
                    break;
                case 2: // count
                    count = ParcelReader.readInt(in, header);
                    break;
                default:
                    // An unknown id is skipped so the position still advances towards end.
                    ParcelReader.skipField(in, header);
            }
        }
        ParcelReader.finishReading(in, end);
        return new NamedCount(label, count);
    }

    @Override
    public NamedCount[] newArray(int size) {
        return new NamedCount[size];
    }
}

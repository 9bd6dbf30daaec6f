/*
 * Writes parcelables, strings and lists into a Parcel as sections: a header int with the property
 * id, a length int, then the payload. Every write method calls beginHeader and finishHeader as a
 * pair around its payload, the first reserving the length slot and the second filling it. A null
 * value writes nothing, not even a header.
 */
package app.morph;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public abstract class SafeParcelWriter {
    public static void writeParcelable(Parcel parcel, int propertyId, Parcelable value, int flags) {
        if (value == null) {
            return;
        }
        int sectionId  = beginHeader(parcel, propertyId);
        value.writeToParcel(parcel, flags);
        finishHeader(parcel, sectionId);
    }

    public static void writeString(Parcel parcel, int propertyId, String value) {
        if (value == null) {
            return;
        }
        int sectionId  = beginHeader(parcel, propertyId);
        parcel.writeString(value);
        finishHeader(parcel, sectionId);
    }

    public static void writeParcelableArray(Parcel parcel, int propertyId, Parcelable[] value, int flags) {
        if (value == null) {
            return;
        }
        int sectionId  = beginHeader(parcel, propertyId);
        int arrayLength = value.length;
        parcel.writeInt(arrayLength);
        int dataPosition = 0;

        for (int i = 0; i < arrayLength; i++) {
            Parcelable parcelElement = value[i];
            if (parcelElement != null) {
                dataPosition = parcel.dataPosition();
                // The 1 is a placeholder, overwritten with the element's byte length once the
                // element is written; a null element is a single 0.
                parcel.writeInt(1);
                int objectStart = parcel.dataPosition();
                parcelElement.writeToParcel(parcel, flags);
                int objectEnd = parcel.dataPosition();
                parcel.setDataPosition(dataPosition);
                parcel.writeInt(objectEnd - objectStart);
                parcel.setDataPosition(objectEnd);
            } else {
                parcel.writeInt(0);
            }
        }

        finishHeader(parcel, sectionId);
    }

    public static void writeParcelableList(Parcel parcel, int propertyId, List value) {
        if (value == null) {
            return;
        }
        int sectionId  = beginHeader(parcel, propertyId);
        int arrayLength = value.size();
        parcel.writeInt(arrayLength);
        int dataPosition = 0;

        for (int i = 0; i < arrayLength; i++) {
            // Each element must be a Parcelable, else the cast throws; unlike the array form,
            // elements are written with flags 0.
            Parcelable parcelElement = (Parcelable) value.get(i);
            if (parcelElement != null) {
                dataPosition = parcel.dataPosition();
                parcel.writeInt(1);
                int objectStart = parcel.dataPosition();
                parcelElement.writeToParcel(parcel, 0);
                int objectEnd = parcel.dataPosition();
                parcel.setDataPosition(dataPosition);
                parcel.writeInt(objectEnd - objectStart);
                parcel.setDataPosition(objectEnd);
            } else {
                parcel.writeInt(0);
            }
        }

        finishHeader(parcel, sectionId);
    }

    public static int beginHeader(Parcel parcel, int propertyId) {
        // The upper 16 bits are all set and the id fills the lower 16, then a 0 reserves the
        // length; the returned position is where the payload starts.
        parcel.writeInt(-65536 | propertyId);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    public static void finishHeader(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        // The length slot is the 4 bytes just before start, e.g. start 8 and end 28 write 20 at
        // position 4, then the position returns to the end.
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    public static void writeIntPacked(Parcel parcel, int propertyId, int value) {
        // The value goes in the upper 16 bits and the id in the lower, so both must fit in 16 bits
        // to stay apart.
        parcel.writeInt((value << 16) | propertyId);
    }
}

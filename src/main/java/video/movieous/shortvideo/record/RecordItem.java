/*
 * Holds one recorded clip's file path and duration and passes it between components as a
 * Parcelable. Fields are written and read in the same order, string then long. deleteFile removes
 * the clip's file and resets the item to empty.
 */
package video.movieous.shortvideo.record;

import android.os.Parcel;
import android.os.Parcelable;

import video.movieous.engine.base.utils.FileUtil;

public class RecordItem implements Parcelable {

    public String filePath;
    public long duration;

    public RecordItem() {
    }

    /**
     * Must read in exactly the order writeToParcel writes, path first and then duration.
     */
    public RecordItem(Parcel in) {
        filePath = in.readString();
        duration = in.readLong();
    }

    public static final Creator<RecordItem> CREATOR = new Creator<RecordItem>() {
        @Override
        public RecordItem createFromParcel(Parcel source) {
            return readRecordItem(source);
        }

        @Override
        public RecordItem[] newArray(int size) {
            return newRecordArray(size);
        }

        public RecordItem readRecordItem(Parcel source) {
            return new RecordItem(source);
        }

        public RecordItem[] newRecordArray(int size) {
            return new RecordItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(filePath);
        out.writeLong(duration);
    }
    
    /**
     * Clears both fields afterwards, so the item no longer points at the deleted clip.
     */
    public void deleteFile() {
        FileUtil.deleteFile(filePath);
        duration = 0;
        filePath = null;
    }
}

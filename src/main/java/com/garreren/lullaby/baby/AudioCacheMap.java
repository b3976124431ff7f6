package com.garreren.lullaby.baby;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.garreren.lullaby.baby.CacheItem.Status;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The CacheStore that holds the items in memory. It travels in Intents as a Parcelable and is
 * kept on disk through write and read. The files live in the app's folder on external storage.
 * The screens' refresh tasks use it from a background thread, so access to the items is
 * synchronized.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /** A shared instance that stands for "no cache"; nothing should write to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    private final String cachePath = new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.garreren.lullaby.baby/cache").getPath();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /** The item held for itemId, added first when there is none. */
    private synchronized CacheItem item(String itemId) {
        CacheItem item = items.get(itemId);
        if (item == null) {
            item = new CacheItem();
            items.put(itemId, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getCacheItem(String itemId) {
        CacheItem item = items.get(itemId);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return cachePath;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String itemId, int progress) {
        item(itemId).progress = progress;
    }

    @Override
    public void setItemState(String itemId, int progress, Status status) {
        setProgress(itemId, progress);
        setStatus(itemId, status);
    }

    /** Only a status that differs from the item's is a change and reaches the listener. */
    @Override
    public void setStatus(String itemId, Status status) {
        CacheItem item = item(itemId);
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(itemId, status);
            }
        }
    }

    @Override
    public void setFilePath(String itemId, String filePath) {
        item(itemId).filePath = filePath;
    }

    @Override
    public void setDownloaded(String itemId, boolean downloaded) {
        item(itemId).downloaded = downloaded;
    }

    @Override
    public synchronized boolean hasItem(String itemId) {
        return items.containsKey(itemId);
    }

    @Override
    public boolean isCached(String itemId) {
        return getCacheItem(itemId).downloaded;
    }

    @Override
    public Status getStatus(String itemId) {
        return getCacheItem(itemId).status;
    }

    @Override
    public String getFilePath(String itemId) {
        return getCacheItem(itemId).filePath;
    }

    @Override
    public String getFileName(String itemId) {
        return new File(getFilePath(itemId)).getName();
    }

    /** A new name every time, keeping the extension of the item's address. */
    @Override
    public String generateFilePath(String itemId) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(itemId);
        String name = UUID.randomUUID().toString();
        if (extension.length() > 0) {
            name += "." + extension;
        }
        return new File(cachePath, name).getPath();
    }

    /** Writes the items as a count and then, per item, its id, status, flag, path and progress. */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
        }
    }

    /** Reads what write wrote. */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.item(in.readUTF());
            item.status = Status.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.filePath = in.readUTF();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The same fields as write; the listener stays behind. */
    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.filePath);
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = source.readInt(); n > 0; n--) {
                CacheItem item = map.item(source.readString());
                item.status = Status.valueOf(source.readString());
                item.downloaded = source.readInt() != 0;
                item.filePath = source.readString();
                item.progress = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

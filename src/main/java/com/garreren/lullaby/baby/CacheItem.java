package com.garreren.lullaby.baby;

/**
 * One entry of the audio cache: where its file is, whether the file was downloaded, how far a
 * download or playback got, and its current Status.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;
    public boolean downloaded;
    public String filePath = "";
    public int progress;

    /**
     * A fresh item with status NONE and no file, handed out for an item the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

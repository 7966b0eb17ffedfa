package com.dalvaza.com;

/**
 * One cached URI: where its file goes, its size, whether the file is there, and its status.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public int size;
    public boolean flag;    // A file is there.
    public Status status = Status.READY;

    static CacheItem empty()
    {
        return new CacheItem();
    }
}

/*
 * Lets a client set the listener that is told of status changes of cache keys.
 */
package com.dalvaza.com;

public interface AudioCacheController
{
    void setStatusListener(StatusListener listener);

    interface StatusListener
    {
        void onStatusChange(String key, CacheItem.Status status);
    }
}

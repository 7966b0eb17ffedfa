/*
 * Deletes files on a background thread and gives the callback, if any, one result on the main
 * thread.
 */
package com.dalvaza.com;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background, then reports on the main thread whether all are gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface FileDeleteCallback
    {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean allDeleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path counts as gone if it was deleted or is already absent. One failure makes the
            // result false, but later paths are still tried, and no paths at all gives true.
            if (!file.delete() && file.exists()) {
                allDeleted = false;
            }
        }
        return allDeleted;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}

package com.talnolia.music2018;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and gives the outcome to its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    private final FileDeleteCallback callback;

    //Constructors
    public FileDeleteTask(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    //Methods
    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onDeleted(deleted);
    }
}

package com.zenrobex.audiolibros;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it is gone.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultListener {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    FileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file did not exist or could
        // not be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread.
        if (listener != null) {
            listener.onDeleteResult(deleted);
        }
    }
}

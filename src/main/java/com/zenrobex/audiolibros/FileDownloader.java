/*
 * Downloads a URL to a local path on the IntentService worker thread, one intent at a time,
 * checking for an existing file, the HTTP status and the content type before copying. Each step is
 * reported as a local broadcast whose action is BROADCAST_PREFIX plus the step. Every broadcast
 * carries FROM_URI and AUDIO_CACHE_FILENAME, so a receiver can tell which download and cache it is
 * about. onDestroy raises the volatile cancelled flag, which the copy loop checks between reads,
 * and a cancelled or failed copy deletes its partial file. The connection is disconnected on every
 * path.
 */
package com.zenrobex.audiolibros;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * IntentService that downloads one URL to a file per intent and reports DOWNLOADING, PROGRESS and
 * then DOWNLOADED, CANCELLED or ERROR as local broadcasts. A response of an unacceptable type, an
 * HTTP error or a stop before the end leaves no file behind.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.zenrobex.audiolibros.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.zenrobex.audiolibros.extra.";

    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a download that is still running
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        final String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        // Only passed through into every broadcast; the download itself never reads the cache.
        final String cacheFilename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        final File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            // Without OVERWRITE an existing file is left untouched and reported as ERROR.
            if (file.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
                broadcastError(fromUri, cacheFilename, "File already exists: " + toPath);
                return;
            }
            // Sent before connecting, so it comes ahead of any connection error.
            broadcast(createIntent("DOWNLOADING", fromUri, cacheFilename).putExtra(EXTRA_PREFIX + "TO_PATH", toPath));
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Only 2xx continues; a 404, for example, is reported as HTTP 404 followed by the
            // server's message.
            if (code < 200 || code >= 300) {
                broadcastError(fromUri, cacheFilename, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off and the type is lowercased, so "Audio/MPEG; charset=x" is
            // matched as "audio/mpeg"; entries of the list must be lowercase to match.
            if (type != null && unacceptable != null &&
                unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(fromUri, cacheFilename, "Unacceptable content type: " + type);
                return;
            }
            // This is -1 when the server gives no length, and it is broadcast as TOTAL_BYTES as it
            // stands.
            final long total = connection.getContentLengthLong();
            long progress = 0;
            boolean complete = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[65536];
                // cancelled is tested before each read, and a read of -1 ends the copy; each read
                // of up to 64 KiB sends one PROGRESS.
                for (int n; !cancelled && (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    broadcast(createIntent("PROGRESS", fromUri, cacheFilename)
                        .putExtra(EXTRA_PREFIX + "TO_PATH", toPath)
                        .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress)
                        .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                }
                // Stays false when the loop stops on cancel or when a read or write throws.
                complete = !cancelled;
            } finally {
                // Runs before an exception reaches the catch below, so the file is deleted before
                // the ERROR or CANCELLED is sent.
                if (!complete) {
                    file.delete();
                }
            }
            // Only a cancel gets here with complete false, because a thrown exception skips to the
            // catch.
            if (!complete) {
                broadcast(createIntent("CANCELLED", fromUri, cacheFilename));
                return;
            }
            final Intent downloaded = createIntent("DOWNLOADED", fromUri, cacheFilename)
                .putExtra(EXTRA_PREFIX + "TO_PATH", toPath)
                .putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                downloaded.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", autoplayIntent);
            }
            broadcast(downloaded);
        } catch (IOException e) {
            // Any I/O failure, from connecting through writing, becomes ERROR carrying the
            // exception's text.
            broadcastError(fromUri, cacheFilename, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent createIntent(String what, String fromUri, String cacheFilename) {
        final Intent intent = new Intent(BROADCAST_PREFIX + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FROM_URI", fromUri);
        intent.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", cacheFilename);
        return intent;
    }

    private void broadcastError(String fromUri, String cacheFilename, String message) {
        broadcast(createIntent("ERROR", fromUri, cacheFilename).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }
}

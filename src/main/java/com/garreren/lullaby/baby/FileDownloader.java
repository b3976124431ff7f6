/*
 * Queues each non-cancel command's download on a single worker thread, followed by a task that
 * calls stopSelf with that command's startId. A cancel instead runs at once on the main thread and
 * meets the running download through shared state: runningUri, connection and cancelled, guarded
 * by lock. download claims that state, streams the response into a .part file and renames it to
 * the target when complete. It then clears the state and broadcasts one outcome built by answer.
 */
package com.garreren.lullaby.baby;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over http(s) to TO_PATH, one download at a time on its own worker thread.
 * The CANCEL action is handled at once on the main thread, so it reaches the running download,
 * which stops before its next read. The body goes to TO_PATH.part and is renamed to TO_PATH
 * only when complete. Every outcome is broadcast with FROM_URI and TO_PATH: DOWNLOADING once
 * the response is accepted, then DOWNLOADED (with AUTOPLAY), CANCELLED or ERROR (with
 * ERROR_MESSAGE).
 */
public class FileDownloader extends Service {

    /**
     * A single thread, so downloads run one after another in the order their commands arrived.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Guards runningUri and connection, which the main thread's cancel and the worker's download
     * both read and write.
     */
    private final Object lock = new Object();
    private String runningUri;
    private HttpURLConnection connection;
    /**
     * Volatile so the worker's read loop sees a cancel set on the main thread without taking the
     * lock.
     */
    private volatile boolean cancelled;

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if ("com.garreren.lullaby.baby.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancel(intent.getStringExtra("com.garreren.lullaby.baby.extra.FROM_URI"));
        } else {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                }
            });
        }
        // As IntentService does: the service stops once everything started before has run.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // stopSelf(startId) stops the service only if startId is the latest command, so a
                // command that arrived later keeps it running.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    /** Only the download running for fromUri is stopped; its connection is closed at once. */
    private void cancel(String fromUri) {
        synchronized (lock) {
            // A cancel for an address that is queued but not yet running is ignored, and that
            // download still runs later.
            if (fromUri != null && fromUri.equals(runningUri)) {
                cancelled = true;
                if (connection != null) {
                    // Disconnecting makes a blocked read fail; the resulting IOException is
                    // recorded, but the cancelled flag still makes the outcome CANCELLED.
                    connection.disconnect();
                }
            }
        }
    }

    private void download(Intent intent) {
        String fromUri = intent.getStringExtra("com.garreren.lullaby.baby.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.garreren.lullaby.baby.extra.TO_PATH");
        File file = new File(toPath);
        File part = new File(toPath + ".part");
        String error = null;
        synchronized (lock) {
            runningUri = fromUri;
            // Reset for each download, so a cancel aimed at an earlier download does not carry
            // over to this one.
            cancelled = false;
        }
        try {
            // OVERWRITE defaults to false, so an existing file ends as ERROR without any request
            // being made.
            if (file.exists() && !intent.getBooleanExtra("com.garreren.lullaby.baby.extra.OVERWRITE", false)) {
                throw new IOException(toPath + " already exists");
            }
            HttpURLConnection c = (HttpURLConnection) new URL(fromUri).openConnection();
            synchronized (lock) {
                connection = c;
            }
            try {
                String accept = intent.getStringExtra("com.garreren.lullaby.baby.extra.ACCEPT_HEADER");
                if (accept != null) {
                    c.setRequestProperty("Accept", accept);
                }
                // Accepts only 2xx responses: 200 and 206 give 2, while 304 gives 3 and 404 gives
                // 4, and both of those throw.
                if (c.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + c.getResponseCode() + " " + c.getResponseMessage() + " from " + fromUri);
                }
                // Only the media type counts, without parameters such as charset.
                String type = c.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.garreren.lullaby.baby.extra.UNACCEPTABLE_MIME_TYPES");
                // For example, "Audio/MPEG; charset=x" is compared as "audio/mpeg".
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    throw new IOException("Unacceptable content type " + type + " from " + fromUri);
                }
                sendBroadcast(answer("DOWNLOADING", fromUri, toPath));
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The flag is checked before each read, so a cancel can leave a partial .part
                    // file, which is deleted below.
                    while (!cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                c.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        boolean stopped;
        synchronized (lock) {
            // Reads the flag and clears the running state under the lock, so a cancel arriving
            // after this point finds no matching address and does nothing.
            stopped = cancelled;
            runningUri = null;
            connection = null;
        }
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else if (error == null) {
            // The rename happens only when there was no error and no cancel; if it fails, the
            // outcome becomes ERROR with a message.
            if (part.renameTo(file)) {
                result = "DOWNLOADED";
            } else {
                error = "Unable to write " + toPath;
            }
        }
        // The part file is removed for every outcome except DOWNLOADED.
        if (!result.equals("DOWNLOADED")) {
            part.delete();
        }
        Intent broadcastIntent = answer(result, fromUri, toPath);
        if (result.equals("DOWNLOADED")) {
            broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.AUTOPLAY", intent.getBooleanExtra("com.garreren.lullaby.baby.extra.AUTOPLAY", false));
        } else if (result.equals("ERROR")) {
            broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.ERROR_MESSAGE", error);
        }
        sendBroadcast(broadcastIntent);
    }

    private static Intent answer(String result, String fromUri, String toPath) {
        Intent broadcastIntent = new Intent("com.garreren.lullaby.baby.FileDownloader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.TO_PATH", toPath);
        return broadcastIntent;
    }

    @Override
    public void onDestroy() {
        // shutdown lets already-queued tasks run but accepts no new ones.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

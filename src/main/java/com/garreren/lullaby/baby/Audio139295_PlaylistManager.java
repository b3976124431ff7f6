/*
 * Runs playlist jobs one at a time on the IntentService worker thread. Depending on the intent
 * action, a job loads a saved playlist file, expands the current playlist with tracks from
 * string-array resources, or saves it to a file. The current playlist sits in a static field that
 * load, expand and save all share, so expand and save only have something to work on after a load
 * or setLoadedPlaylist has filled it. Each setStatus call also writes the status to private
 * SharedPreferences, where the static helpers read it. Outcomes go out as broadcasts carrying a
 * filename, playlist id or status name, and a cancel request skips the queue in onStartCommand.
 */
package com.garreren.lullaby.baby;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio139295_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file that holds the single "STATUS" key; setStatus and
     * readStatus must use the same name for the persisted status to be seen.
     */
    private static final String PREFS_NAME = "com.garreren.lullaby.baby.Audio139295.PlaylistManager";

    /**
     * In-memory copy of the last status, used for the STATUS extra of broadcasts and by onDestroy.
     * It is volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus	            status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so a later service instance in the same process still sees the playlist that an
     * earlier instance loaded or expanded.
     */
    private          static Playlist            loadedPlaylist;
    /**
     * Reader or writer of the job in progress, kept in a field so the main thread can mark it
     * cancelled from onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistFile      playlistLoader;
    private volatile Playlist.PlaylistExpander  playlistExpander;
    /**
     * Set by a CANCEL intent and checked by the load and expand paths; nothing in this class sets
     * it back to false.
     */
    private volatile boolean                    cancelled;

    public Audio139295_PlaylistManager() {
        super("Audio139295_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    // loadPlaylist
    //
    // Loads the playlist from its saved file. Returns null if the file is missing,
    // could not be read or is older than maxFileAge (when maxFileAge is positive).
    //
    private Playlist loadPlaylist(String filename, long maxFileAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The clock is read before the read starts, so the file age is measured from when
                // the load began. For example, with the one-day default of 86,400,000 ms and a
                // file stamped two hours earlier, fileAge is 7,200,000, which gives FRESH.
                long currentTimeInMillisecs = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                // A cancelled read sets no status, so the status stays LOADING and the method
                // returns null; an invalid one sets ERROR_LOADING.
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else if (!playlistLoader.isCancelled()) {
                    long fileAge = currentTimeInMillisecs - playlistLoader.timestamp;
                    // A negative age (timestamp later than now) counts as stale, unless maxFileAge
                    // is zero or negative, which turns the age check off entirely.
                    if (maxFileAge <= 0 || (fileAge >= 0 && fileAge <= maxFileAge)) {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        // Playlist too old and not loaded
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch(FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // readStatus
    //
    // Get the current status from SharedPrefs.
    //
    static PlaylistStatus readStatus(ContextWrapper c)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // setStatus stores name(), which valueOf maps back. A stored string that is not a
            // constant name would make valueOf throw IllegalArgumentException.
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE operate on without a LOAD first.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    // savePlaylist
    //
    // Saves the playlist to the given file so it can be loaded later.
    //
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and reports ERROR_SAVING
        // with no playlist id.
        if (playlist != null && filename != null && !"".equals(filename)) {

            // SAVING is set here as well, because the EXPAND path calls this method directly. It
            // also tells onDestroy to leave the writer running.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
                    // SAVED is persisted before the broadcast, so a receiver that checks
                    // readStatus sees the finished state.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("com.garreren.lullaby.baby.Audio139295.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // setStatus
    //
    // Update the current status from within the service.
    //
    private void setStatus(PlaylistStatus playlistStatus) {
        // The field is updated first, then persisted with commit(), which writes synchronously on
        // the calling thread.
        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status field, so callers must set the failure status before
     * calling. A null filename or id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.garreren.lullaby.baby.Audio139295.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        // This helper and the two below read the persisted status, not the field, so any component
        // with a context can poll it while a job runs.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING
        		|| playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While SAVING, the writer is left alone so the file write can finish. Otherwise a load or
        // save in progress is marked CANCELLED, and a pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Resources res;
            String filename;
            final String action = intent.getAction();
            if ("com.garreren.lullaby.baby.Audio139295.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.garreren.lullaby.baby.PlaylistManager.extra.FILENAME");
                // The maximum age defaults to one day; passing zero or a negative value accepts a
                // file of any age.
                long maxAge = intent.getLongExtra("com.garreren.lullaby.baby.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read.
                    if (cancelled
                            || ((playlistLoader != null && playlistLoader.isCancelled())
                                || (playlistExpander != null && playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.garreren.lullaby.baby.Audio139295.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast, so receivers calling
                            // getLoadedPlaylist get the new playlist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.garreren.lullaby.baby.Audio139295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        notLoadedIntent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    // A missing or empty filename extra fails at once without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.garreren.lullaby.baby.Audio139295.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                // Expansion starts from the static playlist; if nothing has been loaded, it ends
                // in ERROR_EXPANDING with no id.
                Playlist basePlaylist = loadedPlaylist;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    // Each of these extras names a string-array resource that getStringArray reads
                    // below, giving parallel arrays of files, titles, descriptions and track
                    // types.
                    int fileResId = intent.getIntExtra("com.garreren.lullaby.baby.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleResId = intent.getIntExtra("com.garreren.lullaby.baby.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.garreren.lullaby.baby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typeResId = intent.getIntExtra("com.garreren.lullaby.baby.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.garreren.lullaby.baby.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off the save. A null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.garreren.lullaby.baby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null && (res = getResources()) != null) {
                        playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (playlistExpander != null) {
                            String[] playFiles = res.getStringArray(fileResId);
                            String[] titles = res.getStringArray(titleResId);
                            String[] descriptions = res.getStringArray(descResId);
                            String[] trackTypes = res.getStringArray(typeResId);
                            // The base playlist's metadata is copied onto the expander before the
                            // tracks are added and build runs.
                            playlistExpander.description = basePlaylist.description;
                            playlistExpander.imageName = basePlaylist.imageName;
                            playlistExpander.category = basePlaylist.category;
                            playlistExpander.language = basePlaylist.language;
                            playlist = playlistExpander.addTracks(playFiles, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A cancel that arrives during addTracks or build shows up only in the
                    // expander's own state, so that state is checked before the result is used.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.garreren.lullaby.baby.Audio139295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            loadedPlaylist = playlist;
                            expandedIntent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expanded broadcast, so status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.garreren.lullaby.baby.Audio139295.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds; if nothing has been loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.garreren.lullaby.baby.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.garreren.lullaby.baby.Audio139295.PlaylistManager.action.CANCEL".equals(action)) {
                // see onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel requests are handled here, ahead of the queued work
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here, on the main thread, because onHandleIntent would only see it
            // after the running job finished. stopSelf() then stops the service, which leads to
            // onDestroy.
            if ("com.garreren.lullaby.baby.Audio139295.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super, which queues it for onHandleIntent, whose
        // CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through a local broadcast. A cancel request is handled earlier, on the
 * main thread in onStartCommand, by flagging the storage or expander object that the worker is
 * using. Each status change is written both to a volatile field, which the broadcasts read, and to
 * SharedPreferences, which the static isXxx checks read from other components. A static
 * last-playlist slot is filled when a load or expand succeeds. Expand and save read that slot, so
 * they need a playlist to have been placed there first.
 */
package com.zenrobex.audiolibros;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1610965202_fb5258a7e4_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "com.zenrobex.audiolibros.Audioplayer_1610965202_fb5258a7e4.PlaylistManager.";
  public  static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
  public  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public  static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
  public  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  /**
   * These success actions are private. Outside code can match them through getActionPrefix, while
   * only the error action is exposed directly.
   */
  private static final String PLAYLIST_LOADED_ACTION    = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED_ACTION= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_EXPANDED_ACTION  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_SAVED_ACTION     = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public  static final String ERROR_ACTION              = ACTION_PREFIX + "broadcast.ERROR";
  public  static final String EXTRA_FILENAME              = "com.zenrobex.audiolibros." + "PlaylistManager" + ".extra.FILENAME";
  public  static final String EXTRA_TITLES_RES_ID         = "com.zenrobex.audiolibros." + "PlaylistManager" + ".extra.TITLES_RES_ID";
  public  static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.zenrobex.audiolibros." + "PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
  public  static final String EXTRA_FILES_RES_ID          = "com.zenrobex.audiolibros." + "PlaylistManager" + ".extra.FILES_RES_ID";
  public  static final String EXTRA_TRACK_TYPES_RES_ID    = "com.zenrobex.audiolibros." + "PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
  public  static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.zenrobex.audiolibros." + "PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
  public  static final String EXTRA_STATUS                = "com.zenrobex.audiolibros." + "PlaylistManager" + ".extra.STATUS";
  public  static final String EXTRA_PLAYLIST_ID           = "com.zenrobex.audiolibros." + "PlaylistManager" + ".extra.PLAYLIST_ID";
  public  static final String EXTRA_MAX_AGE_MILLISECS     = "com.zenrobex.audiolibros." + "PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
  /**
   * Name of the SharedPreferences file that holds only the status entry under STATUS_STORAGE_KEY.
   */
  public  static final String STORAGE_FILENAME = "com.zenrobex.audiolibros.Audioplayer_1610965202_fb5258a7e4.PlaylistManager";
  public  static final String STATUS_STORAGE_KEY = "STATUS";
  /**
   * Static, so it outlives each service instance. It is written before a loaded or expanded
   * broadcast goes out, and it is the source for expand and save.
   */
  private static Playlist lastPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * The fields below are volatile because onStartCommand and onDestroy write them on the main
   * thread while onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.Storage playlistStore;
  private volatile Playlist.Expander expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1610965202_fb5258a7e4_PlaylistManager() {
    super("Audioplayer_1610965202_fb5258a7e4_PlaylistManager");
  }

  static boolean isExpanding(ContextWrapper cw) {
    final PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    final PlaylistStatus status = readStatus(cw);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper cw) {
    final PlaylistStatus status = readStatus(cw);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Returns UNKNOWN when the key was never written. Stored values come from setStatus as enum
   * names, so valueOf can map them back.
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = cw.getSharedPreferences(STORAGE_FILENAME, MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains(STATUS_STORAGE_KEY))) {
      status = PlaylistStatus.valueOf(prefs.getString(STATUS_STORAGE_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static Playlist getLastPlaylist() {
    return lastPlaylist;
  }

  static void setLastPlaylist(Playlist playlist) {
    lastPlaylist = playlist;
  }

  /**
   * A max age of 0 switches off the freshness check in loadPlaylist. Without this extra,
   * onHandleIntent falls back to one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    final Intent intent = new Intent(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.ACTION_LOAD, null, context,
    Audioplayer_1610965202_fb5258a7e4_PlaylistManager.class);
    intent.putExtra(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.EXTRA_FILENAME, filename);
    intent.putExtra(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Stop an unfinished load or save unless a save is in progress
    if ((status != PlaylistStatus.SAVING) && (playlistStore != null) &&
                        ((playlistStore.state == Playlist.Storage.State.PENDING) ||
                         (playlistStore.state == Playlist.Storage.State.RUNNING))) {
      playlistStore.state = Playlist.Storage.State.CANCELLED;
    }
    // Make sure the playlist expansion stops if we're being closed while the expander is running
    if (expander != null) {
      if ((expander.state == Playlist.Expander.State.PENDING) ||
          (expander.state == Playlist.Expander.State.RUNNING)) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Gets data from the incoming Intent
    if (intent != null) {
      final String action = intent.getAction();
      // LOADING is stored before the read starts, so isLoadingOrExpanding reports true for the
      // whole load.
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A zero or negative value accepts a stored playlist of any age. With the one-day default,
        // a file saved two days ago becomes STALE and produces the not-loaded broadcast.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if ((filename != null) && (!"".equals(filename))) {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) ||
              ((expander != null) && expander.isCancelled())) {
            // We've been cancelled while we were loading the playlist
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            broadcastPlaylistLoaded(playlist, filename);
          } else {
            // A null result carries the status loadPlaylist left behind (STALE, NOT_FOUND or
            // ERROR_LOADING) into the not-loaded broadcast.
            broadcastPlaylistNotLoaded(filename);
          }
        } else {
          // A missing or empty filename is an error before any storage is touched.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Expansion works only on the playlist left by an earlier load or expand. If the slot is
        // empty, the error broadcast has neither filename nor id.
        final Playlist originalPlaylist = getLastPlaylist();
        if (originalPlaylist != null) {
          final String playlistId = originalPlaylist.id;
          // All four array resource ids must be supplied, because each is resolved with
          // getStringArray below.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off. A null filename passes this test, but savePlaylist
          // then rejects it, which ends in ERROR_SAVING and an error broadcast with no extras.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
          } else if (originalPlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // Kept in the field so that onStartCommand or onDestroy can cancel it while expand
              // runs.
              expander = new Playlist.Expander(originalPlaylist.id, originalPlaylist.name);
              if (expander != null) {
                final String[] filesArray = resources.getStringArray(filesResId);
                final String[] titlesArray = resources.getStringArray(titlesResId);
                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                // Copies these four properties so the expanded playlist keeps the original's
                // source, options, metadata and extras.
                expander.source = originalPlaylist.source;
                expander.options = originalPlaylist.options;
                expander.metadata = originalPlaylist.metadata;
                expander.extras = originalPlaylist.extras;
                playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
              }
            }
          }
          // Cancellation is checked after expand returns, so a cancel arriving mid-way still
          // reports CANCELLED_EXPANDING.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the original playlist, while the broadcast carries the
            // expanded playlist's id. The broadcast helper also replaces the last playlist with
            // the expanded one before the optional save.
            AudioService.notifyPlaylistExpanded(originalPlaylist);
            broadcastPlaylistExpanded(playlist, playlistId);
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever playlist the static slot currently holds. If the slot is empty, the
        // result is ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final Playlist playlist = getLastPlaylist();
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * IntentService queues intents for the worker, so a cancel could only run after the current job.
   * Handling it here, before the queue, lets it flag the running job. The intent still reaches
   * onHandleIntent, which ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // The flag is never reset, so for this instance every later load or expand that checks it
        // reports as cancelled.
        cancelled = true;
        if (playlistStore != null) {
          playlistStore.state = Playlist.Storage.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The time is sampled before reading, so a slow load does not add its own duration to the age.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    playlistStore = new Playlist.Storage();
    if (playlistStore != null) {
      try {
        final long now = System.currentTimeMillis();
        playlistStore.load(this, filename);
        if (!playlistStore.isCancelled() &&
            !(playlistStore.state == Playlist.Storage.State.FAILED)) {
          final long age = now - playlistStore.timestamp;
          // Age must be non-negative and at most the limit. For example, with a limit of
          // 86,400,000 and a timestamp 90,000,000 ms old, the playlist is STALE and null is
          // returned.
          if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
            playlist = new Playlist(playlistStore,this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.notifyPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (playlistStore.state == Playlist.Storage.State.FAILED) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Any rejected argument or failed write falls through to the shared error tail. Only success
   * returns early, so exactly one broadcast is sent either way.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      playlistStore = new Playlist.Storage(playlist);
      if (playlistStore != null) {
        try {
          playlistStore.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          return;
        } catch (IOException e) {
          e.printStackTrace();
          // Don't return, execute error handling below
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    if (playlist != null) {
      final Intent intent = new Intent();
      intent.setAction(PLAYLIST_LOADED_ACTION);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The slot is filled before sending, so a receiver that calls getLastPlaylist finds the
      // playlist this broadcast announces.
      setLastPlaylist(playlist);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    final Intent intent = new Intent();
    intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Includes the status so receivers can tell a stale file from a missing or unreadable one.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist, String originalPlaylistId) {
    if (playlist != null) {
      final Intent intent = new Intent();
      intent.setAction(PLAYLIST_EXPANDED_ACTION);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // After an expand, the expanded playlist replaces the original in the static slot.
      setLastPlaylist(playlist);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    final Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The status is always attached. The filename and playlist id are attached only when they are
   * non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(ERROR_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void storeStatus(String key, PlaylistStatus status) {
    final SharedPreferences prefs = getSharedPreferences(STORAGE_FILENAME, MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the new status is already stored when readStatus is
        // called from elsewhere.
        editor.commit();
      }
    }
  }

  /**
   * Keeps the field, which broadcasts report, and the stored copy, which static readers see, in
   * step.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    storeStatus(STATUS_STORAGE_KEY, status);
  }
}

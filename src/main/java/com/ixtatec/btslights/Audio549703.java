/*
 * An activity that lists an audio playlist in a RecyclerView, drives a bound AudioService through
 * start intents, and keeps an AudioCacheService's entries in step with the list. onCreate either
 * builds the playlist from resource arrays or asks Audio549703_PlaylistManager to load or expand
 * it. The manager's result comes back as a local broadcast. onStart binds both services and
 * registers three receivers, and onStop unbinds and unregisters them. When the audio service
 * connects, this playlist and the service's are reconciled, and then the controls, seek bar and
 * mode indicators are redrawn from service state. Context menu actions lead to permission flows
 * for setting sounds, share intents, cache downloads or a track info dialog filled by background
 * tasks.
 */
package com.ixtatec.btslights;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The screen's state lives in fields shared by the lifecycle callbacks, the two
 * ServiceConnections, three inner receivers and the cache sync task, all on the main thread except
 * the sync task's background pass. Most methods look views up lazily and cache them in fields.
 * onStop clears trackTitleView and seekBar, so they are found again on the next start. Shuffle and
 * repeat modes are read from shared preferences first, and this playlist or the service only
 * supply them when preferences are null.
 */
public class Audio549703 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuCreator {
    private static boolean logEnabled = true;
    /**
     * Static, so one checker serves every instance of this activity. It is only read by
     * isParentReachable, with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from onToolbarSwatchReady when the swatch background is not -1, and then painted behind
     * the music controls layout.
     */
    private int toolbarColor;
    /**
     * The last text given to setStatusText. Several places compare it with the no_track string to
     * decide whether the now-playing text may overwrite it. It is saved and restored with the
     * instance state.
     */
    private String statusText;
    /**
     * Taken from the LocalBinder's serviceRef when the connection is made, and set to null in
     * onDestroy. It is not cleared on disconnect, so every use checks it for null instead of
     * trusting audioServiceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set on connection to the cache service. Cache actions in the context menu call it directly
     * when present, and otherwise fall back to start intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is started on every cache service connection, and onStop cancels it, so a pass
     * never outlives the started state that bound the service.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated each time dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved in onSaveInstanceState,
     * restored in onCreate, and applied in a post after the description is laid out. New info
     * resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2. They survive recreation through the
     * bundle, and onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while progress dialog 3 is shown. A non-null value
     * marks a fetch in flight, and it is saved as a parcelable, so a recreated activity starts the
     * fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it. Completion callbacks set it to null before posting UI work.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because task callbacks may run off the main thread. A live stream whose url equals
     * it gets no shoutcast fetch and shows empty shoutcast info. It is carried across recreation
     * in the bundle.
     */
    volatile String lastBad7Html;
    /**
     * True when Playlist.isExpandable holds. It decides whether the playlist comes from the
     * manager's json file, is saved on stop, and is reloaded on restart.
     */
    private boolean playlistIsExpandable;
    /**
     * Cleared in onCreate, and then only consumed: the service connection and
     * refreshPlaylistAdapter play track 0 when it is set and clear it afterwards.
     */
    private boolean autoPlayFirstTrack;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh started before the options menu existed, so onCreateOptionsMenu can
     * expand the refresh action once the item is found.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is set for expandable
     * playlists and kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be showing. Its OK and cancel listeners clear it, and a true
     * value after recreation makes the playlist load with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It can be replaced by the service's own instance when the two match,
     * or by the manager's last playlist after a load or expand.
     */
    private Playlist playlist;
    private AudioCacheHelper cacheHelper;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in activity_000_classes, worked out once in onCreate. ActivityNames
     * uses it to name the screen in share text when no track text exists.
     */
    int activityIndex = -1;
    /**
     * The sound request type, 1 ringtone, 2 notification and 3 alarm, plus the track position
     * waiting on a permission. -1 in either field means nothing is pending. These fields carry the
     * request across the settings screen and the permission dialog.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint for the controls. It stays in use only when applyControlsColor finds no
     * toolbar theme and is given -1.
     */
    private int controlsColor = -536870913;
    private int indicatorOffColor = -536870913;
    /**
     * audioServiceBound is true only between onServiceConnected and unbind or disconnect.
     * bindingAudioService covers the gap from bindService until then.
     */
    private boolean audioServiceBound = false;
    private boolean bindingAudioService = false;
    /**
     * These flags gate the matching context menu entries and their handlers, and
     * shareActionEnabled also decides whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Records whether the blink task last hid the elapsed time. stopBlinking makes the view
     * visible again without resetting it.
     */
    private boolean timeHidden = false;
    /**
     * Created with the activity on the main thread. Task listeners post dialog changes through it,
     * so showDialog and removeDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. It is played at most once, by
     * whichever of the service connection or refreshPlaylistAdapter gets there first with both a
     * playlist and a service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Adopts the bound service and reconciles playlists. When both lists exist and the service's
     * list is non-empty and matches, the activity and adapter switch to the service's instance,
     * which carries the live index and state. When the service list is empty or null, the service
     * takes ours. When the service holds a different non-empty list, it keeps it and plays on.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio549703.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            Audio549703.this.audioServiceBound = true;
            // Runs before the playlist reconciliation, so the controls reflect whatever the
            // service holds at connect time. Later broadcasts and updateControls calls refresh
            // them.
            Audio549703.this.updateControls();
            // A service paused on this playlist makes the elapsed time blink, the same as a Paused
            // broadcast would.
            if (Audio549703.this.audioService != null && Audio549703.this.isServiceHoldingPlaylist()
                    && Audio549703.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Audio549703.this.startBlinking();
            }
            if (Audio549703.this.playlist != null && Audio549703.this.audioService != null) {
                Playlist servicePlaylist = Audio549703.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio549703.this.playlist.matches(servicePlaylist)) {
                        Audio549703.this.playlist = servicePlaylist;
                        // startIndex is set to 0 after every playlist handover in this class.
                        // resetPlayback gets false, because isCacheDebugEnabled returns false.
                        Audio549703.this.audioService.startIndex = 0;
                        Audio549703.this.audioService.resetPlayback(Audio549703.isCacheDebugEnabled());
                        AudioListAdapter adapter = (AudioListAdapter) Audio549703.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio549703.this.audioService.setPlaylist(Audio549703.this.playlist);
                    Audio549703.this.audioService.startIndex = 0;
                    Audio549703.this.audioService.resetPlayback(Audio549703.isCacheDebugEnabled());
                }
                // An explicit AutoPlayTrack wins over autoPlayFirstTrack, and both are cleared, so
                // a later refreshPlaylistAdapter does not play again. Here playback starts
                // regardless of the service state.
                if (Audio549703.this.autoPlayTrack >= 0) {
                    Audio549703.this.playTrack(Audio549703.this.autoPlayTrack);
                    Audio549703.this.autoPlayTrack = -1;
                    Audio549703.this.autoPlayFirstTrack = false;
                } else if (Audio549703.this.autoPlayFirstTrack) {
                    Audio549703.this.playTrack(0);
                    Audio549703.this.autoPlayFirstTrack = false;
                }
            }
            Audio549703.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy, so
            // code after a disconnect still sees a non-null service.
            Audio549703.this.audioServiceBound = false;
        }
    };
    /**
     * Points the cache service at the shared file audio_cache.dat, folds in this activity's own
     * cache file if that is still around, and then starts a sync pass over the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio549703.this.audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            Audio549703.this.cacheServiceBound = true;
            AudioCacheService cacheService = Audio549703.this.audioCacheService;
            // A loaded cache under another non-empty name is saved and unregistered before the
            // switch, so its entries are written out first. With no name, or with no cache loaded,
            // the service simply switches to the shared file.
            if (cacheService.cache != null) {
                if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                    if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                        cacheService.setCurrentFile("audio_cache.dat", true);
                    } else {
                        // Save the currently loaded cache before switching to the shared one
                        cacheService.saveCache(cacheService.currentFilename);
                        AudioCacheService.registerCacheMap(cacheService.currentFilename, null);
                        cacheService.setCurrentFile("audio_cache.dat", false);
                    }
                }
            } else {
                cacheService.setCurrentFile("audio_cache.dat", false);
            }
            // Audio549703_cache.dat is handed to AudioCacheLoader with MERGE_AND_DELETE only when
            // no map is registered for it and it is not the current file, which keeps repeated
            // connections from loading it twice.
            if (AudioCacheService.getCacheMap("Audio549703_cache.dat") == null
                    && !"Audio549703_cache.dat".equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.ixtatec.btslights.extra.FILENAME", "Audio549703_cache.dat");
                intent.putExtra("com.ixtatec.btslights.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // The task reads the activity's fields through its activity reference. The returned
            // change flag decides whether the list is redrawn.
            Audio549703.this.cacheSyncTask = new CacheSyncTask();
            Audio549703.this.cacheSyncTask.activity = Audio549703.this;
            Audio549703.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping cacheHelper with the connection means nothing here keeps a helper from a
            // service that is gone.
            Audio549703.this.cacheServiceBound = false;
            Audio549703.this.cacheHelper = null;
        }
    };
    /**
     * Toggles the elapsed-time view between VISIBLE and INVISIBLE. INVISIBLE keeps the view's
     * space, so the controls row does not shift on each toggle. timeHidden records the
     * state just applied.
     */
    private PeriodicTask blinkTask = new PeriodicTask(new Runnable() {
        @Override
        public final void run() {
            if (Audio549703.this.timeCurrentView != null) {
                Audio549703.this.timeCurrentView.setVisibility(
                        Audio549703.this.timeHidden ? View.VISIBLE : View.INVISIBLE);
                Audio549703.this.timeHidden = !Audio549703.this.timeHidden;
            }
        }
    });
    /**
     * Moves the seek bar and elapsed time to the service position once, and schedules itself a
     * second later only while the service reports playing, so it stops by itself on pause or stop.
     * A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio549703.this.audioService != null) {
                if (Audio549703.this.seekBar != null) {
                    int position = Audio549703.this.audioService.getPosition();
                    if (position != -1) {
                        Audio549703.this.seekBar.setProgress(position);
                        Audio549703.this.setTimeCurrent(Audio549703.formatTime(position));
                    } else {
                        Audio549703.this.seekBar.setProgress(position);
                        Audio549703.this.setTimeCurrent("0:00");
                    }
                    if (Audio549703.this.audioService.isPlaying()) {
                        Audio549703.this.seekBar.postDelayed(Audio549703.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for one item. For example, title "Song", artist "A", no album and year
     * "2001" gives "Song (A, 2001)". Album "B" with year "2001" and no artist gives "Song (B,
     * 2001)". Year alone gives "Song (2001)". An item that shows its url gets " url" appended.
     * With no title the url alone is used, and a null item gives "". Whatever the case, the text
     * is wrapped in the listening_to format.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty, so a bare title stays without brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.showsUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                // Reached only when the title is null or empty. A url-only item shares its url,
                // and an item with neither shares "".
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // getString formats the text into listening_to even when it is empty, so the returned
        // string is never just the item text.
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first, because every later step reads the pending fields. When permission
     * is missing, either a rationale dialog is shown or the system request is made at once, with
     * requestType as the request code, so onRequestPermissionsResult's cases 1 to 3 map back to
     * the sound type. When the permission is already held, the sound is set here.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {
        this.pendingPermissionRequest = requestType;
        this.pendingTrackIndex = trackIndex;
        // Any result other than PERMISSION_GRANTED leads to a request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale path defers the system request to the dialog's positive button.
            // Cancelling the dialog clears the pending request, so a later grant cannot act on a
            // stale track index.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The positive button asks for the permission with the stored code. The
                        // negative button and any other value drop the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    Audio549703.this.pendingPermissionRequest = -1;
                                    Audio549703.this.pendingTrackIndex = -1;
                                    return;
                                }
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio549703.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio549703.this.pendingPermissionRequest);
                                return;
                            default:
                                {
                                    Audio549703.this.pendingPermissionRequest = -1;
                                    Audio549703.this.pendingTrackIndex = -1;
                                    return;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio549703.this.pendingPermissionRequest = -1;
                        Audio549703.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the request goes straight to the system. The pending fields stay
            // set until onRequestPermissionsResult clears them.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            return;
        }
        // The permission is already held, so the sound is set at once. Request type 3 maps to
        // TYPE_ALARM, which getSoundTypeName names as the alarm sound; passing 3 there would
        // throw.
        switch (requestType) {
            case 1:
                setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Clearing here ends the request that was served at once, matching what the result
        // callback does on the other paths.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load Audio549703_playlist.json when it is no older than
     * maxAgeMillis. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixtatec.btslights.Audio549703.PlaylistManager.action.LOAD", null, this,
                Audio549703_PlaylistManager.class);
        intent.putExtra("com.ixtatec.btslights.PlaylistManager.extra.FILENAME", "Audio549703_playlist.json");
        intent.putExtra("com.ixtatec.btslights.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With real shoutcast info, the title gains two
     * line separators and the stream title, and the shoutcast section lists status, current
     * listeners out of listeners, peak, max and bitrate, one per line. With null or
     * ShoutcastInfo.none(), only the item title is set. Artist, album and year are always cleared,
     * and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // The none() instance is compared by identity, so it stands for "no info" however its
        // fields read.
        if (info != null && info != ShoutcastInfo.none()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.listeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the shoutcast task's listener. The task and item are cleared at once, so a
     * cancel of dialog 3 no longer finds a running fetch, and the dialog swap is posted to the
     * handler so it happens on the UI thread.
     */
    private void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed, not dismissed, so its next showDialog builds a fresh
                    // progress dialog through onCreateDialog.
                    Audio549703.this.removeDialog(3);
                    Audio549703.this.setTrackInfo(item, info);
                    Audio549703.this.trackInfoScrollY = 0;
                    Audio549703.this.showingTrackInfo = true;
                    Audio549703.this.showDialog(2);
                    Audio549703.this.isNotLastBadUrl(item.url);
                }
            });
        }
    }

    /**
     * Redraws the shuffle button. SEQUENTIAL restores the shuffle icon with the off tint. SHUFFLE
     * keeps the current icon and applies controlsColor. Any other mode gets the icon and off tint
     * and returns early. A missing button makes this a no-op.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorOffColor;
                    break;
                case SHUFFLE:
                    color = controlsColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, and reshuffles each for
     * SHUFFLE. The mode is then persisted as its enum name under PLAYLIST_MODE, the indicator is
     * redrawn, and a non-empty message is toasted. Menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        // The service's list may be this same object after reconciliation, in which case the mode
        // and shuffle order are simply set twice.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                // Reuse our shuffle order so both playlists play in the same order
                if (this.playlist != null && this.playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    copied = true;
                }
                // A fresh shuffle happens only when no order could be copied, for example when
                // this playlist has 5 entries in its order but the service list has 6 items.
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // getShuffleMode reads this key back with valueOf, so only enum names are written here.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Redraws the repeat button. OFF uses the repeat icon with the off tint, ONE_TRACK the
     * repeat-one icon with controlsColor, and ALL_TRACKS the repeat icon with controlsColor,
     * because the SRC_IN filter at the end replaces the primary colour filter set just before.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorOffColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlsColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
                    color = controlsColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
        }
    }

    /**
     * The service is told first, then this playlist, and then the mode is persisted under
     * REPEAT_MODE as its enum name. With no service and no playlist, only the indicator and
     * preferences change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back or outside taps, which reach neither button.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(builder.getContext().getText(android.R.string.cancel), listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only while playing and only when the service's playlist matches this one.
     * Play and pause are never visible together.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The lookups only run while the buttons are still unknown, because onStop does not clear
        // these two fields.
        boolean showPause = playing && isServiceHoldingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Needs a bound cache service to resolve the path. Null or empty names give false without
     * touching the file system.
     */
    private boolean cacheFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * False for a null url, so a live item without a url skips the shoutcast fetch in
     * onPrepareDialog.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Writing system settings has no runtime dialog, so the positive button opens the system
     * screen for this package with request code 50. onActivityResult then continues with the
     * storage permission when writing is now allowed, using the pending fields stored here.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingPermissionRequest = requestType;
        this.pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        {
                            Audio549703.this.pendingPermissionRequest = -1;
                            Audio549703.this.pendingTrackIndex = -1;
                            return;
                        }
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ixtatec.btslights"));
                            Audio549703.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        {
                            Audio549703.this.pendingPermissionRequest = -1;
                            Audio549703.this.pendingTrackIndex = -1;
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio549703.this.pendingPermissionRequest = -1;
                Audio549703.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Prepares a freshly loaded playlist before the service takes it. When this playlist differs
     * from the service's, and loaded still matches the service's, loaded's current index is moved
     * to the track the service is on. Loaded then receives the service state. A loaded list that
     * does not match a differing service list is not handed over at all.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist current = this.playlist;
                boolean same = true;
                // The same object, or equal values in every listed field, counts as unchanged, and
                // loaded is then handed over without moving its index. A null this.playlist counts
                // as changed.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtil.equal(servicePlaylist.source, current.source)
                                || !ObjectUtil.equal(servicePlaylist.playlistId, current.playlistId)
                                || !ObjectUtil.equal(servicePlaylist.path, current.path)
                                || !ObjectUtil.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtil.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtil.equal(servicePlaylist.ownerClass, current.ownerClass)
                                || !ObjectUtil.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtil.equal(servicePlaylist.title, current.title)
                                || !ObjectUtil.equal(servicePlaylist.items, current.items)
                                || !ObjectUtil.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // On the unchanged path the service's own index and track are assumed to line up
                // with loaded already, so no search is done.
                if (!same) {
                    // Returns before setPlaylist, so the service keeps playing a playlist that is
                    // a different one.
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }
                    // The service's own index is kept when it points at the item the service is
                    // playing. Otherwise loaded is searched for that item by equals and then by
                    // url ignoring case. For example, a current url "a.mp3" against loaded items
                    // x.mp3 and A.MP3 fails equals but matches at 1. No match leaves -1.
                    int index = servicePlaylist.currentIndex();
                    found: {
                        if (index == -1 || !AudioItem.isSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                matched: {
                                    if (loaded.items != null && item != null) {
                                        int size = loaded.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (item.equals(loaded.items.get(index))) {
                                                break matched;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1) {
                                    // Fall back to matching the track by its url
                                    String url = item.url;
                                    if (loaded.items != null && url != null) {
                                        int size = loaded.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (url.equalsIgnoreCase(loaded.items.get(index).url)) {
                                                break found;
                                            }
                                        }
                                        index = -1;
                                    } else {
                                        index = -1;
                                    }
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    // -1 or an index past loaded's end leaves loaded's current index as it came
                    // from the manager.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The state is copied whenever the service has a playlist, even on the unchanged
                // path, so saved list state and the adapter see the live player state.
                loaded.playerState = audioService.getState();
            }
            // Runs with a null service playlist as well, so a service holding nothing simply takes
            // the loaded list.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the shown one instead of queueing
     * another. Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means "take the colour from the toolbar theme", which onCreate uses before the swatch is
     * known. Any other value comes from onToolbarSwatchReady.
     */
    private void applyControlsColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtil.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.controlsColor = ThemeUtil.colorOf(ThemeUtil.themeFor(this, themeId));
            }
        } else {
            this.controlsColor = color;
        }
        // The off tint starts equal to controlsColor and is replaced by the theme's tint of that
        // colour when a toolbar theme resolves, so inactive shuffle and repeat icons differ from
        // the active controls.
        indicatorOffColor = this.controlsColor;
        int themeId = ThemeUtil.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorOffColor = ThemeUtil.tintFor(ThemeUtil.themeFor(this, themeId), this.controlsColor);
        }
        // Each view is optional. A layout without one of these ids simply skips its tint.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlsColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.controlsColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.controlsColor);
        }
    }

    /**
     * ringtoneType must be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, as getSoundTypeName
     * accepts. The checks run in order: external storage mounted, a playlist, an item at
     * trackIndex, not a live stream, and telephony for ringtones. Each failure shows a long toast.
     * SetRingtoneService does the work, given the item, the playlist folder and the type.
     */
    private void setSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.itemAt(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.stream.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixtatec.btslights.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixtatec.btslights.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixtatec.btslights.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Sets the index on this playlist first, so the list highlights the choice even when nothing
     * plays. Playback starts only when the adapter's playlist has an item at index and a service
     * reference exists. The service then takes this playlist, and a play intent with TRACK_INDEX
     * follows.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate, so this is only called after the view hierarchy exists.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (adapter.playlist != null ? adapter.playlist.itemAt(index) : null) : null) != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.resetPlayback(false);
            // The play intent also starts the service. If it is not bound yet, binding follows
            // with BIND_AUTO_CREATE, and bindingAudioService stops onStart from binding a
            // second time.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixtatec.btslights.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setStatusText to look the title view up again before writing the new track's
            // text.
            trackTitleView = null;
            if (!audioServiceBound) {
                bindingAudioService = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Fixed at false, so every resetPlayback call that takes its value passes false.
     */
    private static boolean isCacheDebugEnabled() {
        return false;
    }

    /**
     * Accepts TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Stores the text even when the view is missing, so updateControls and the receivers still
     * compare against what was meant to show.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds a playlist template with the same path, source, modes and owner as onCreate's
     * resource playlist, and stores it in the manager as the last playlist. The manager then
     * expands it from the four resource arrays and saves it to the json file. Refresh progress
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixtatec.btslights.Audio549703.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio549703_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio549703/playlist_992203_869516_549703";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio549703_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.ixtatec.btslights.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio549703_track_files);
        intent.putExtra("com.ixtatec.btslights.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio549703_track_titles);
        intent.putExtra("com.ixtatec.btslights.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio549703_track_descriptions);
        intent.putExtra("com.ixtatec.btslights.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio549703_track_types);
        intent.putExtra("com.ixtatec.btslights.PlaylistManager.extra.FILENAME", "Audio549703_playlist.json");
        intent.putExtra("com.ixtatec.btslights.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist. The saved listIndex is
     * then restored, and any pending autoplay is resolved.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // These are this activity's own preferences, the same ones saveListState writes, not the
        // shared audio preferences.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay only starts when the service is stopped, or paused on another playlist. For
        // example, a service paused on this same playlist keeps its pause, yet autoPlayTrack is
        // still reset, so the request is dropped and not retried.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // autoPlayFirstTrack is cleared only when there was something to consider, so with
                // no playlist or no service the flags wait for the service connection.
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Shuffle and repeat modes live here, under a name separate from this activity's own
     * preferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixtatec.btslights.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name is parsed with valueOf and defaults to OFF. The playlist, service and OFF
     * fallbacks are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Mirrors getRepeatMode: PLAYLIST_MODE defaults to SEQUENTIAL, and the playlist and service
     * modes only count when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * NO_POSITION from findFirstCompletelyVisibleItemPosition, meaning no item is fully visible, is stored
     * as 0. The player state and current index are stored too, and commit writes them
     * synchronously.
     */
    private void saveListState() {
        // Run from onPause and before a refresh, so the scroll position and current track survive
        // both recreation and expansion.
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate for most playback controls. matches decides whether the service is playing this
     * screen's list, so a service busy with another list leaves the controls disabled.
     */
    private boolean isServiceHoldingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 the settings permission is granted at install, so the write-settings screen is
     * skipped.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE means none,
        // which hides and refuses ringtones.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without a menu item yet, the request is remembered and replayed from onCreateOptionsMenu.
     * With an item, the flag ends false.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = refreshMenuItem == null;
    }

    /**
     * Looks the seek bar up if onStop cleared it, then zeroes the bar and the elapsed time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Also cancels any deferred start, so a menu created later does not show progress for a
     * finished refresh.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * When the service holds this playlist, the seek bar is enabled and set from the service
     * duration and position, the seek listener is attached, and play or pause is shown. When it
     * does not, everything resets to zero and no_track, blinking stops, and the list is redrawn.
     */
    private void updateControls() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isServiceHoldingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces only a missing view, a missing status, or the
                    // no_track placeholder, so an error message set by a broadcast stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setTimeCurrent(time);
                    int duration = audioService.getDuration();
                    setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress loop. A second call while playing queues
                    // another runnable, which keeps going as long as playback continues.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is attached on every update. A drag seeks only while the service
                // holds this playlist, yet the elapsed label follows the thumb in both cases.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio549703.this.audioService != null) {
                            if (Audio549703.this.isServiceHoldingPlaylist()) {
                                Audio549703.this.audioService.seekTo(progress);
                            }
                            Audio549703.this.setTimeCurrent(Audio549703.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            // Clears the list's playing marks, since no track of this playlist is active.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager reads the playlist from its static last-playlist slot, so it is set before the
     * intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixtatec.btslights.Audio549703.PlaylistManager.action.SAVE", null, this,
                Audio549703_PlaylistManager.class);
        intent.putExtra("com.ixtatec.btslights.PlaylistManager.extra.FILENAME", "Audio549703_playlist.json");
        Audio549703_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * The running flag keeps repeated Paused events from queueing several blink runnables.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            PeriodicTask task = blinkTask;
            if (!task.running) {
                task.handler.postDelayed(task.runnable, task.intervalMillis);
                task.running = true;
            }
        }
    }

    /**
     * Skipped while timeCurrentView is unknown, so the running flag can stay true until a later
     * call finds the view.
     */
    private void stopBlinking() {
        if (this.blinkTask != null && timeCurrentView != null) {
            PeriodicTask task = this.blinkTask;
            task.handler.removeCallbacks(task.runnable);
            task.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as a holder no longer bound to an item, are ignored.
     */
    @Override
    public final void onItemClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * The item id of each entry carries the track position and the group id carries the action: 6
     * track info, 1 ringtone, 2 notification, 3 alarm and 4 share. onContextItemSelected decodes
     * both. The info entry is added only for a non-null item.
     */
    @Override
    public final void onPopulateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only with telephony, matching setSound's refusal to set a
            // ringtone without it.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio549703_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. When writing is now allowed, the
     * stored request goes on to the storage permission step; otherwise it is dropped. The super
     * call runs for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play re-sends this playlist with its current index, or 0 with no playlist. Pause and stop
     * send the service's own actions. Prev and next go through the service only while it holds
     * this playlist; otherwise they move this playlist's index and redraw the list without
     * playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Every transport action needs a service reference. Without one, play, pause and stop
            // do nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixtatec.btslights.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.ixtatec.btslights.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isServiceHoldingPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                        return;
                    }
                    // Moving the index locally means a later play starts from the newly selected
                    // track.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isServiceHoldingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // Shuffle flips between SEQUENTIAL and SHUFFLE based on the stored mode, and
                // toasts the new state.
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and each step toasts
                // its own message.
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Item ids of -1 go to the superclass. Groups 1 to 3 start the permission chain for a sound
     * type, group 4 shares, group 6 opens track info, and groups 11 to 19 act on the track's
     * playback or cache entry. Unknown groups go to the superclass, while known ones report
     * handled even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean handled = false;
                menuGroups: switch (groupId) {
                    // A sound request first needs the write-settings permission, and after that
                    // the storage permission. The type number 1, 2 or 3 travels as the request
                    // code, so it maps back in onRequestPermissionsResult.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareTrackEnabled) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.itemAt(itemId);
                                if (audioItem != null) {
                                    String text = getShareText(audioItem);
                                    // The fallback names the activity through activityIndex, which
                                    // applies only when the text is empty.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to,
                                            ActivityNames.get(this, activityIndex)) : text;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                            .show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            switch (groupId) {
                                // Group 11 downloads a non-live, downloadable track and plays it
                                // when done. The play intent names the playlist and a pending load
                                // intent, so the service can reload the json playlist. Without a
                                // cache service binding, the download goes through a DOWNLOAD
                                // intent with the autoplay extras.
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem audioItem = this.playlist.itemAt(itemId);
                                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                                            // Each PendingIntent gets its own code from
                                            // RequestCodeGenerator, so the play and load intents
                                            // stay distinct and do not replace one another.
                                            int requestCode = RequestCodeGenerator.nextCode();
                                            String title = audioItem.title;
                                            Intent playIntent = new Intent("com.ixtatec.btslights.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.ixtatec.btslights.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("com.ixtatec.btslights.extra.PLAYER_TYPE", 0);
                                            playIntent.putExtra("com.ixtatec.btslights.extra.PLAYLIST_ID",
                                                    this.playlist.playlistId);
                                            playIntent.putExtra("com.ixtatec.btslights.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio549703_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.ixtatec.btslights.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Audio549703_PlaylistManager.createLoadIntent(this,
                                                    "Audio549703_playlist.json");
                                            playIntent.putExtra("com.ixtatec.btslights.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, RequestCodeGenerator.nextCode(), loadIntent, 0));
                                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            // A null PendingIntent leads to the unable-to-start
                                            // toast and no download.
                                            if (autoplayIntent != null) {
                                                if (audioCacheService != null) {
                                                    audioCacheService.download(audioItem.url, false, true, autoplayIntent);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.ixtatec.btslights.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.ixtatec.btslights.extra.FROM_URI",
                                                        audioItem.url);
                                                downloadIntent.putExtra("com.ixtatec.btslights.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.ixtatec.btslights.extra.AUTOPLAY_INTENT",
                                                        autoplayIntent);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break menuGroups;
                                // Group 12 queues a plain download without autoplay, directly on a
                                // bound cache service or through a DOWNLOAD intent.
                                case 12:
                                    if (this.playlist != null) {
                                        AudioItem audioItem = this.playlist.itemAt(itemId);
                                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.queueDownload(audioItem.url);
                                                return true;
                                            }
                                            Intent serviceIntent = new Intent("com.ixtatec.btslights.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            serviceIntent.putExtra("com.ixtatec.btslights.extra.FROM_URI", audioItem.url);
                                            serviceIntent.putExtra("com.ixtatec.btslights.extra.AUTOPLAY", false);
                                            startService(serviceIntent);
                                            return true;
                                        }
                                    }
                                    break menuGroups;
                                // Group 13 cancels a download only while the cache reports the url
                                // QUEUED or DOWNLOADING. It needs a bound cache service with a
                                // loaded cache, and the cancel goes to FileDownloader with a
                                // timestamp and the current cache file name.
                                case 13:
                                    if (this.playlist != null && audioCacheService != null) {
                                        AudioItem audioItem = this.playlist.itemAt(itemId);
                                        if (audioItem != null) {
                                            AudioCacheService cacheService = audioCacheService;
                                            String url = audioItem.url;
                                            if (cacheService.cache != null && url != null && url.length() > 0) {
                                                CacheItem.ItemStatus status = cacheService.cache.getStatus(url);
                                                if (status == CacheItem.ItemStatus.QUEUED
                                                        || status == CacheItem.ItemStatus.DOWNLOADING) {
                                                    Intent cancelIntent = new Intent("com.ixtatec.btslights.FileDownloader.action.CANCEL",
                                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                                    cancelIntent.putExtra("com.ixtatec.btslights.extra.FROM_URI", url);
                                                    cancelIntent.putExtra("com.ixtatec.btslights.extra.TIMESTAMP",
                                                            System.currentTimeMillis());
                                                    cancelIntent.putExtra("com.ixtatec.btslights.extra.AUDIO_CACHE_FILENAME",
                                                            cacheService.currentFilename);
                                                    cacheService.startService(cancelIntent);
                                                    return true;
                                                }
                                            }
                                        }
                                    }
                                    break menuGroups;
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                // Groups 16 and 17 pause or stop only when the chosen track is
                                // current in a playlist the service holds, so an action on another
                                // row does not touch playback.
                                case 16:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.matches(audioService.getPlaylist())
                                            && this.playlist.isCurrent(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.resetPlayback(false);
                                        Intent controlIntent = new Intent(audioService.getPauseAction(), null, this,
                                                audioService.getClass());
                                        startService(controlIntent);
                                        return true;
                                    }
                                    break menuGroups;
                                case 17:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.matches(audioService.getPlaylist())
                                            && this.playlist.isCurrent(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.resetPlayback(false);
                                        Intent controlIntent = new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass());
                                        startService(controlIntent);
                                        return true;
                                    }
                                    break menuGroups;
                                // Group 18 rewinds. For the current track of the held playlist it
                                // seeks to 0 and resets the cached position. For any other track
                                // only the cached position is reset, which needs the cache
                                // service. The list is redrawn when either happened.
                                case 18:
                                    if (audioService != null && this.playlist != null) {
                                        if (this.playlist.matches(audioService.getPlaylist())
                                                && this.playlist.isCurrent(itemId)) {
                                            audioService.startIndex = 0;
                                            audioService.resetPlayback(false);
                                            audioService.seekTo(0);
                                            if (audioCacheService != null) {
                                                audioCacheService.setPosition(this.playlist.urlAt(itemId), 0);
                                            }
                                            handled = true;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setPosition(this.playlist.urlAt(itemId), 0);
                                            handled = true;
                                        }
                                        if (handled) {
                                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break menuGroups;
                                // Group 19 deletes the track's cache entry, directly or through a
                                // DELETE intent.
                                case 19:
                                    if (this.playlist != null) {
                                        AudioItem audioItem = this.playlist.itemAt(itemId);
                                        if (audioItem != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.deleteCache(audioItem.url);
                                                return true;
                                            }
                                            Intent serviceIntent = new Intent("com.ixtatec.btslights.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            serviceIntent.putExtra("com.ixtatec.btslights.extra.FROM_URI", audioItem.url);
                                            startService(serviceIntent);
                                            return true;
                                        }
                                    }
                                    break menuGroups;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.itemAt(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wires the controls, computes activityIndex, restores dialog and menu state from the bundle,
     * then gets a playlist. It either asks the manager to load an expandable list, builds one from
     * resource arrays, or waits for a manager job already running. Colours are applied last.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needed before onStart, which registers the receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio549703_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout. If inflation returns
            // null, the stub is hidden.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // A layout without the recycler id would fail here, because later calls use recyclerView
        // without null checks.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);
        // activityIndex is the position of this class in activity_000_classes, whose entries are
        // names relative to the package. For example, the entry Audio549703 matches
        // com.ixtatec.btslights.Audio549703. A class that is not listed gives -1.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int length = classNames.length;
            int index = 0;
            while (true) {
                if (index < length) {
                    if (!name.equals(prefix + classNames[index])) {
                        index++;
                        continue;
                    }
                } else {
                    index = -1;
                }
                activityIndex = index;
                break;
            }
        }
        boolean restoringTrackInfo;
        // Everything the bundle holds is read back. The status text is shown at once, although the
        // controls reset it if the service is not holding this playlist.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            // A fetch that was in flight counts as restoring track info, so the playlist loads
            // with max age 0.
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirstTrack = false;
        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so only the flags are set. A fresh start works them out from
        // Playlist.isExpandable, and recreation keeps the restored values.
        if (!Audio549703_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A saved playlist up to a day old is used. A max age of 0 is passed when the track
                // info dialog was showing, or was being fetched, before recreation.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built in place from the four resource arrays, with
                // modes from preferences, and shown at once without the manager.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio549703/playlist_992203_869516_549703";
                builder.sourceType = Playlist.Builder.BuilderSource.DIRECTORY;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio549703_track_files),
                        resources.getStringArray(R.array.Audio549703_track_titles),
                        resources.getStringArray(R.array.Audio549703_track_descriptions),
                        resources.getStringArray(R.array.Audio549703_track_types));
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this);
            }
            // Shows refresh progress again for an expansion that outlived the previous instance.
            if (Audio549703_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys change media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showAd(this, findViewById(R.id.contentAdLayout));
        // The rotation at creation time is only recorded here.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyControlsColor(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the progress shown while info is fetched.
     * onPrepareDialog fills or starts them on each showDialog. Cancelling dialog 3 cancels the
     * running task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                {
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(builder.getContext().getText(R.string.track_info_dialog_title));
                    return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            Audio549703.this.showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Audio549703.this.showingTrackInfo = false;
                        }
                    }).create();
                }
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            // Cancelling with nothing running leaves dialog 3 to close on its own
                            // without being removed, so its cached instance remains.
                            if (Audio549703.this.trackInfoTask != null) {
                                Audio549703.this.trackInfoTask.cancel(true);
                                Audio549703.this.trackInfoTask = null;
                                Audio549703.this.trackInfoItem = null;
                                Audio549703.this.removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is shown always as an action with its icon, or removed. The refresh item is
     * kept only for expandable playlists, and a deferred refresh progress is started now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a pending info fetch and drops the service reference, so late callbacks and code
     * still holding the activity see no service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position and current track first, because the expansion replaces
            // the playlist and refreshPlaylistAdapter scrolls back to listIndex.
            case R.id.refresh:
                {
                    saveListState();
                    expandPlaylist();
                    handled = true;
                    break;
                }
            // The repeat menu entries work only with a playlist. Without one they fall through to
            // the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // The service's now-playing text is preferred, unless it is the no_track placeholder,
            // and the url is appended when the item shows its url. Without a track in the service,
            // the current playlist item is used. If the text is still empty, the activity name
            // fills the listening_to format.
            case R.id.share:
                {
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.showsUrl()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.url;
                        }
                    } else if (playlist != null && playlist.currentIndex() != -1) {
                        text = getShareText(playlist.currentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to,
                            ActivityNames.get(this, activityIndex)) : text;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            // These apply the mode but still report unhandled, so the superclass also sees the
            // item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * State is saved on every pause, so listIndex and currentTrack reflect the last visible
     * screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of dialog 2 is filled from its trackInfo field. A null or empty value hides
        // the heading, rule and text together.
        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set and the view was inflated, which
            // protects a prepare without a matching create.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The post waits for layout, so scrollTo runs after the description has
                        // its height and the saved offset can be reached.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position saved before rotation
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio549703.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 picks a fetcher. Live streams get a shoutcast task unless their url equals
            // lastBad7Html, asset items an AssetTrackInfoTask, and all others a UrlTrackInfoTask.
            // Each result swaps dialog 3 for dialog 2 through the handler.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.stream.isLive()) {
                    if (isNotLastBadUrl(item.url)) {
                        ShoutcastInfoTask.Listener shoutcastListener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                Audio549703.this.showShoutcastInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.url);
                        return;
                    }
                    // A skipped stream still gets dialog 2, with the title and description and an
                    // empty shoutcast section.
                    showShoutcastInfo(item, ShoutcastInfo.none());
                    return;
                }
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String album, final String artist,
                            final String year) {
                        // Clearing these before posting means a cancel of dialog 3 in the gap no
                        // longer cancels a finished task.
                        Audio549703.this.trackInfoTask = null;
                        Audio549703.this.trackInfoItem = null;
                        if (Audio549703.this.handler != null) {
                            Audio549703.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio549703.this.removeDialog(3);
                                    // An empty or null fetched title falls back to the item's own
                                    // title, while album, artist and year are shown as fetched,
                                    // and empty ones hide their section.
                                    Audio549703.this.trackInfoTitle = title != null && title.length() > 0
                                            ? title : item.title;
                                    Audio549703.this.trackInfoAlbum = album;
                                    Audio549703.this.trackInfoArtist = artist;
                                    Audio549703.this.trackInfoYear = year;
                                    Audio549703.this.trackInfoShoutcast = "";
                                    Audio549703.this.trackInfoDescription = item.description;
                                    Audio549703.this.trackInfoScrollY = 0;
                                    Audio549703.this.showingTrackInfo = true;
                                    Audio549703.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.url;
                        String folder = playlist.folder;
                        // A non-empty playlist folder is prefixed, so a url "a.mp3" in folder
                        // "music" opens the asset "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // A failed asset open still shows dialog 2, filled from the item alone
                        // through setTrackInfo with null info.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio549703.this.removeDialog(3);
                                    Audio549703.this.setTrackInfo(item, null);
                                    Audio549703.this.trackInfoScrollY = 0;
                                    Audio549703.this.showingTrackInfo = true;
                                    Audio549703.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(item.url);
                return;
            }
            // With no item to fetch, such as after a recreated cancel, the progress dialog is
            // removed, since there is nothing to wait for.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio549703.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio entry matching the stored shuffle and repeat modes each time the menu is
     * shown, so changes from the control buttons appear in the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types requested by requestStoragePermission. A grant sets that
     * sound for the stored track, a denial just ends the request, and other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before the first result is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, which ends the request whatever the outcome.
        pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Coming back to an expandable playlist reads the manager's status file. EXPANDED triggers a
     * new expansion, SAVED a load up to a day old, and other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio549703_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration-change recreation. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A fetch in flight is saved, so onCreate and the dialog 3 prepare restart it. The scroll
     * offset is read from the live view only while info is showing; otherwise the last stored
     * value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds both services unless bound, registers the three receivers once
     * each through the local broadcast manager, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Two flags prevent a double bind: bindingAudioService covers the time between bindService
        // and onServiceConnected.
        if (!audioServiceBound && !bindingAudioService) {
            bindingAudioService = true;
            Intent intent = new Intent("com.ixtatec.btslights.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixtatec.btslights.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound without an action. Its connection callback does the file
        // switch and starts the sync task.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created only while its field is null, and onStop nulls the fields after
        // unregistering, so a start never registers twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtatec.btslights.broadcast.STATE_CHANGED");
            filter.addAction("com.ixtatec.btslights.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixtatec.btslights.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixtatec.btslights.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixtatec.btslights.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtatec.btslights.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixtatec.btslights.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtatec.btslights.Audio549703.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixtatec.btslights.Audio549703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixtatec.btslights.Audio549703.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixtatec.btslights.Audio549703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixtatec.btslights.Audio549703.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the service connection completes on a fresh start, so the controls first
        // show the unbound state and are redrawn in onServiceConnected.
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. The sync
     * pass is cancelled, both services are unbound, the receivers are unregistered, and the cached
     * views are cleared, so the next start works from fresh state.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The saving-or-expanding check keeps a save from overlapping a manager job that will
        // write the file itself.
        if (playlistIsExpandable && !Audio549703_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both binding flags are reset, so onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingAudioService = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Blinking starts again once the audio service is bound again.
        stopBlinking();
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background of -1 leaves the controls' background alone. The foreground colour is always
     * applied, and -1 makes applyControlsColor use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlsColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixtatec.btslights.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixtatec.btslights.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. A load or expansion installs the manager's last playlist
     * with the stored modes, lines it up with the service, and redraws the list and indicators.
     * NOT_LOADED starts an expansion, and an ERROR whose status is ERROR_EXPANDING ends the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.ixtatec.btslights.Audio549703.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            // Decided before this.playlist is replaced. The service is updated only when it exists
            // and holds nothing or a playlist matching the old one, so a service playing another
            // list keeps it.
            if (loaded) {
                if (Audio549703.this.audioService == null
                        || Audio549703.this.audioService.getPlaylist() != null
                        && !Audio549703.this.audioService.getPlaylist().matches(Audio549703.this.playlist)) {
                    updateService = false;
                }
                // The stored modes override whatever the loaded file held, so the user's last
                // choice wins.
                Playlist.RepeatMode repeatMode = Audio549703.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio549703.this.getShuffleMode();
                Playlist loadedPlaylist = Audio549703_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    Audio549703.this.playlist = loadedPlaylist;
                    Audio549703.this.playlist.repeatMode = repeatMode;
                    Audio549703.this.playlist.shuffleMode = shuffleMode;
                    Audio549703.this.syncServicePlaylist(Audio549703.this.playlist);
                    Audio549703.this.refreshPlaylistAdapter();
                    Audio549703.this.updateModeIndicators();
                    // A loaded list is written back with the modes just applied. The expanded path
                    // skips this step because the manager was told to save after expanding.
                    Audio549703.this.savePlaylist();
                    if (updateService) {
                        Audio549703.this.audioService.setPlaylist(Audio549703.this.playlist);
                        Audio549703.this.audioService.startIndex = 0;
                    }
                    Audio549703.this.updateControls();
                    if (Audio549703.this.audioService != null && Audio549703.this.isServiceHoldingPlaylist()
                            && Audio549703.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio549703.this.startBlinking();
                    }
                }
                return;
            }
            // A failed or stale load falls back to building the list through expansion.
            if ("com.ixtatec.btslights.Audio549703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio549703.this.expandPlaylist();
                return;
            }
            if ("com.ixtatec.btslights.Audio549703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio549703.this.audioService == null
                        || Audio549703.this.audioService.getPlaylist() != null
                        && !Audio549703.this.audioService.getPlaylist().matches(Audio549703.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio549703.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio549703.this.getShuffleMode();
                Playlist loadedPlaylist = Audio549703_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    Audio549703.this.playlist = loadedPlaylist;
                    Audio549703.this.playlist.repeatMode = repeatMode;
                    Audio549703.this.playlist.shuffleMode = shuffleMode;
                    Audio549703.this.syncServicePlaylist(Audio549703.this.playlist);
                    Audio549703.this.refreshPlaylistAdapter();
                    Audio549703.this.updateModeIndicators();
                    if (updateService) {
                        Audio549703.this.audioService.setPlaylist(Audio549703.this.playlist);
                        Audio549703.this.audioService.startIndex = 0;
                    }
                }
                // Progress stops even when the manager had no playlist to hand over.
                Audio549703.this.stopRefreshProgress();
                return;
            }
            if (!"com.ixtatec.btslights.Audio549703.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixtatec.btslights.Audio549703.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixtatec.btslights.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf maps the status extra to PlaylistStatus. Only ERROR_EXPANDING
                    // changes anything, because refresh progress belongs to expansion.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio549703.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Turns service broadcasts into control updates: state changes set the buttons, blinking and
     * progress, position changes move the bar, now-playing changes set the status, and errors show
     * their message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service holds a different playlist, so its playback
            // does not move this screen's controls.
            if (!Audio549703.this.isServiceHoldingPlaylist()) {
                return;
            }
            if ("com.ixtatec.btslights.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixtatec.btslights.extra.STATE");
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows pause early and zeroes progress, so the controls react
                    // before audio starts.
                    case Preparing:
                        if (Audio549703.this.audioService != null) {
                            Audio549703.this.setStatusText(Audio549703.this.audioService.getNowPlayingText());
                        }
                        Audio549703.this.updatePlayPauseButtons(true);
                        Audio549703.this.stopBlinking();
                        if (Audio549703.this.seekBar != null) {
                            Audio549703.this.seekBar.setProgress(0);
                        }
                        Audio549703.this.setTimeCurrent("0:00");
                        break;
                    // Stopped clears the status unless it already shows no_track, so the
                    // placeholder survives a stop.
                    case Stopped:
                        Audio549703.this.resetProgress();
                        Audio549703.this.updatePlayPauseButtons(false);
                        Audio549703.this.stopBlinking();
                        if (Audio549703.this.statusText != null
                                && !Audio549703.this.statusText.equals(Audio549703.this.getString(R.string.no_track))) {
                            Audio549703.this.setStatusText("");
                        }
                        break;
                    case Playing:
                        {
                            Audio549703.this.updateControls();
                            Audio549703.this.updatePlayPauseButtons(true);
                            Audio549703.this.stopBlinking();
                            break;
                        }
                    // Paused keeps the position and starts the blinking elapsed time.
                    case Paused:
                        Audio549703.this.updatePlayPauseButtons(false);
                        Audio549703.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so row play marks follow the service.
                RecyclerView.Adapter adapter = Audio549703.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixtatec.btslights.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio549703.this.seekBar != null) {
                    int position = intent.getIntExtra("com.ixtatec.btslights.extra.SEEK_POSITION", 0);
                    Audio549703.this.seekBar.setProgress(position);
                    Audio549703.this.setTimeCurrent(Audio549703.formatTime(position));
                }
                return;
            }
            // An empty text becomes no_track. A non-empty text is blanked while the service is
            // stopped and a status other than no_track is showing.
            if ("com.ixtatec.btslights.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixtatec.btslights.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio549703.this.audioService != null
                            && Audio549703.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Audio549703.this.statusText != null
                            && !Audio549703.this.statusText.equals(Audio549703.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio549703.this.getString(R.string.no_track);
                }
                Audio549703.this.setStatusText(nowPlaying);
                return;
            }
            if (!"com.ixtatec.btslights.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixtatec.btslights.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixtatec.btslights.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio549703.this.setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Brings cache entries in line with storage and playback state for each playlist item, on a
     * background thread. It unpins entries whose files are gone, pins DOWNLOADED entries whose
     * files exist, and resets the rest to NONE. With a service, it also requeues QUEUED downloads
     * and fixes PLAYING, STREAMING and PAUSED marks. It reports whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute by the cache connection. Every read goes through it.
         */
        Audio549703 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Read-only storage still counts as available, because only the file's existence is
            // checked.
            if (playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean networkAvailable = ConnectivityChecker.isConnected();
                if (activity.audioService != null) {
                    // When the service plays another list, currentItem is AudioItem.empty(), so no
                    // row counts as current.
                    boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.itemAt(index);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrent;
                            // Urls are normalised and compared ignoring case, so two spellings of
                            // the same url match the service's current item.
                            if (currentItem != null && audioItem.url != null && currentItem.url != null) {
                                isCurrent = AudioItem.normalizeUrl(audioItem.url)
                                        .equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded entry is unpinned once storage is gone or its file
                                // is missing. An entry marked DOWNLOADED but not flagged
                                // downloaded is pinned if its file exists, and otherwise reset to
                                // NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.filename))) {
                                        activity.audioCacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.ItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.ItemStatus status = cacheItem.status;
                                // The status is read from the fetched entry before the changes
                                // above, so a QUEUED entry is requeued when the network is up and
                                // the item is downloadable and not live.
                                if (networkAvailable && status == CacheItem.ItemStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                                        activity.audioCacheService.queueDownload(audioItem.url);
                                    }
                                } else if ((status == CacheItem.ItemStatus.PLAYING
                                        || status == CacheItem.ItemStatus.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // service's current one is downgraded to STOPPED.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.ItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row is marked from the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // mark as it is.
                            if (playingPlaylist && isCurrent) {
                                CacheItem.ItemStatus status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.ItemStatus.STREAMING;
                                    } else {
                                        status = CacheItem.ItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.ItemStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, so playback marks stay
                    // untouched.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.itemAt(index);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.ItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.ItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boxed flag goes to onPostExecute. False also covers a missing playlist or cache
            // service.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list only for a pass that finished uncancelled and changed something, while
         * the recycler still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

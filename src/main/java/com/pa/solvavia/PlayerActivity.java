package com.pa.solvavia;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.util.Util;
import com.pa.solvavia.data.ActivationManager;
import com.pa.solvavia.data.Channel;
import com.pa.solvavia.data.ChannelGroups;
import com.pa.solvavia.data.EpgRepository;
import com.pa.solvavia.data.VideoFormats;
import com.pa.solvavia.data.reader.epg.model.Program;
import com.pa.solvavia.debug.DebugInfoHelper;
import com.pa.solvavia.ui.ChannelListAdapter;
import com.pa.solvavia.ui.ChannelListView;
import com.pa.solvavia.ui.ChannelMenuItem;
import com.pa.solvavia.ui.ChannelMenuProvider;
import com.pa.solvavia.ui.FullscreenMenuDialogFragment;
import com.pa.solvavia.ui.SearchDialogFragment;
import com.pa.solvavia.ui.components.IndexSelectionListener;
import com.pa.solvavia.ui.components.ProxyTextView;
import com.pa.solvavia.ui.components.ProxyTimeBar;
import com.pa.solvavia.ui.components.SwipeGestureListener;
import com.pa.solvavia.util.ConnectivityChecker;
import com.pa.solvavia.utils.KeyLongPressDetector;
import com.solvavia.data.reader.epg.XmlTvParser;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PlayerActivity extends AppCompatActivity implements View.OnClickListener, ChannelListView.GridViewVisibilityListener, ChannelListView.GroupChangeListener, IndexSelectionListener, FullscreenMenuDialogFragment.OnFullscreenMenuItemClickedListener, ChannelMenuProvider {
    /**
     * Wrapper over the app's shared preferences. It stays null when onCreate returns early for
     * missing activation data, which is why several methods test it before use.
     */
    public AppPreferences prefs;

    /**
     * Static, so one player outlives an activity instance. releasePlayer (from onPause and onStop)
     * releases it and sets it to null, and initPlayer builds a new one on the next playStream,
     * isLiveStream or onResume.
     */
    private static SimpleExoPlayer player;
    /**
     * Static index that showChannelsPanel and channelSwitchRunnable use to choose the channel
     * whose programme guide is opened; this class only reads it.
     */
    static int currentChannelIndex = 0;
    /**
     * Set when HDMI audio is unplugged. A later replug clears it and restarts the app through
     * openInitializer.
     */
    private static boolean hdmiAudioUnplugged = false;
    /**
     * Static flag that is true from onStop until the next onResume. The connectivity receiver and
     * handlePlaybackFailure return early while it is set, and onPlayerError still classifies
     * errors during that time.
     */
    static boolean activityStopped = false;
    public static boolean autoPlayEnabled = false;
    /**
     * Resume point saved by releasePlayer and applied once by playStream. onTracksChanged resets
     * both fields to the unset constants, so only the first prepare after a release seeks.
     */
    private static int savedWindowIndex = C.INDEX_UNSET;
    private static long savedPosition = C.TIME_UNSET;

    private PowerManager.WakeLock wakeLock;
    private DataSource.Factory dataSourceFactory;
    private ExtractorsFactory extractorsFactory;
    private DefaultTrackSelector trackSelector;
    private DefaultBandwidthMeter bandwidthMeter;
    private Handler mainHandler;

    private PlayerView playerView;
    private View playerShutter;
    private FrameLayout playerSurfaceFrame;

    private com.pa.solvavia.ui.ProgressBar volumeSeekBar;
    private TextView channelNumberText;
    private SpinKitView bufferingProgress;
    private RelativeLayout bufferingView;
    /**
     * The current buffering-timeout callback posted on bufferingView. It is kept so showBuffering
     * and hideBuffering can remove it before it fires.
     */
    private Runnable delayedBufferingRunnable;
    private TextView videoNotSupportedText;
    private RelativeLayout errorView;
    private TextView errorText;
    private SpinKitView errorProgress;
    private TextView channelNumberView;
    private TextView channelTitleText;
    private ImageView channelLogo;
    private TextView channelGroupText;
    private View channelTitleView;
    private TextView aspectRatioText;
    private TextView dimensionsText;
    private TextView resolutionText;

    private View exoPlayButton;
    private View exoPauseButton;
    private View exoFfwdButton;
    private View exoRewButton;
    private TimeBar timeBar;
    TextView channelNameTopText;
    private PlayerControlView playbackControlView;

    private DefaultTimeBar topTimeBar;
    public AudioManager audioManager;
    ChannelGroups channelGroups;
    private ChannelListAdapter channelAdapter;
    /**
     * True when the group shown last had an empty channel list. While it is set, D-pad left and
     * right in onKeyDown change the group directly, because an empty list has no item to move
     * focus from.
     */
    private boolean groupEmpty;

    View tvGuideLoadingView;
    ProgressBar epgProgress;
    TextView epgDurationText;
    TextView nextProgrammeText;
    View bottomInfoView;
    View fragmentContainer;
    ChannelListView channelList;
    TextView debugText;
    DebugInfoHelper debugInfoHelper;
    private SearchDialogFragment searchDialog;
    private DialogFragment menuDialog;
    DialogFragment dialogFragment;
    /**
     * When it is set and the panel is open, showProgramGuide passes the channel to it instead of
     * creating a new guide fragment. hideChannelsPanel clears it.
     */
    ChannelSelectListener channelSelectListener;
    /**
     * Position and group that were playing before the last switch, recorded by playChannelEntry. A
     * long D-pad-left press returns to it.
     */
    private PlaybackHistory playbackHistory;
    private GestureDetectorCompat gestureDetector;

    private boolean firstLaunch = true;
    /**
     * Counts back presses that fall within 300 ms of the first one; onKeyDown resets the count to
     * 1 when it reaches backPressLimit.
     */
    private int backPressCount = 1;
    private int backPressLimit = 2;
    private boolean channelBannerShown = false;
    /**
     * Position of the playing channel within the group shown in the list. It stays -1 until
     * playChannelEntry first runs and is saved to preferences as the channel number.
     */
    int currentChannelPosition = -1;
    private long lastBackPressTime = 0L;
    private long lastToggleTime = 0L;
    private int initialRetry = 1;
    /**
     * handleResponseCodeError shows the unavailable message once the attempt number reaches this
     * value, so a stream gets four timed retries before that.
     */
    private int maxSourceRetries = 5;
    /**
     * Delay after which BufferingTimeoutRunnable runs for a live stream that is still buffering;
     * 20000 ms is 20 seconds.
     */
    private long bufferingTimeoutMs = 20000L;
    /**
     * When true, onDestroy ends the whole process after releasing the player.
     */
    public boolean killOnDestroy = false;
    /**
     * Failures since playback last settled. handlePlaybackFailure uses 0 to choose an immediate
     * replay, and hideChannelInfo resets it only when loading is false.
     */
    int errorCount = 0;

    private Runnable hideVolumeRunnable;
    private Runnable bufferingRunnable;
    private Handler bufferingHandler;
    /**
     * True from playStream until onPlayerReady sees an active or live stream. onPlayerError
     * classifies errors only while this or activityStopped is set; otherwise it replays the stream
     * at once.
     */
    private boolean loading = true;
    /**
     * Seconds from showing the channel banner to hiding it, recorded by hideChannelInfo only when
     * debug info is on and the player is not ready yet.
     */
    public float lastZapSeconds = 0.0F;
    /**
     * Short label of the last error path taken, such as "SocketTimeout" or "Recovering", set by
     * the error handlers.
     */
    public String errorStateName = "";
    public String playbackEvent = "";
    public boolean liveStream = false;

    private Handler refreshHandler;
    private Runnable refreshRunnable;

    /**
     * Attempt number for HTTP status retries. It starts at 1, handleResponseCodeError increments
     * it, and resetErrorState sets it back to 1.
     */
    private int sourceRetryCount = 1;
    /**
     * True while a delayed retry after an HTTP status error is pending. showBuffering does nothing
     * during that time, and a rendered first frame shows the shutter instead of hiding the
     * buffering view.
     */
    private boolean retryingSource = false;
    /**
     * Set when a source error happens with no active network. The connectivity receiver replays
     * the current stream only while it is set.
     */
    private boolean networkRetry = false;
    boolean suppressAutoPlay = false;

    /**
     * Opens the programme guide for pendingChannelIndex when it is set, otherwise for
     * currentChannelIndex. scheduleChannelSwitch posts it after a group change while the panel is
     * open.
     */
    private Runnable channelSwitchRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs only while the channel list panel is open; any failure to look up the channel or
            // show its guide is ignored.
            if (channelListOpen) {
                try {
                    // When the list selection differs from currentChannelIndex, or that index is
                    // -1, it continues only if a pending index is set. For example, with index 3
                    // and list selection 5 and nothing pending, no guide opens.
                    if (currentChannelIndex != channelList.getSelectedItemPosition() || currentChannelIndex == -1) {
                        if (pendingChannelIndex == -1)
                            return;
                    }

                    // A pending index takes priority. The pending index is cleared only after the
                    // guide call returns, so a failed lookup leaves it for the next run.
                    int channelIndex = pendingChannelIndex != -1 ? pendingChannelIndex : currentChannelIndex;
                    String tvgId = channelGroups.getChannel(channelIndex).epgChannelId;

                    // Clears suppressAutoPlay before opening the guide.
                    suppressAutoPlay = false;
                    showProgramGuide(channelGroups.getChannel(channelIndex).getDisplayName(), tvgId);
                    pendingChannelIndex = -1;
                } catch (Exception e) {
                }
            }
        }
    };
    /**
     * Main-thread handler that runs channelSwitchRunnable. scheduleChannelSwitch recreates it if
     * it is null.
     */
    private Handler channelSwitchHandler = new Handler();
    int attemptCount = 0;
    /**
     * Channel index waiting for its guide to open; -1 means none.
     */
    int pendingChannelIndex = -1;
    /**
     * True while the programme-guide panel is open. showProgramGuide sets it and hideChannelsPanel
     * clears it. Taps on the player, the hide-controls logic and the group changes all read it.
     */
    boolean channelListOpen = false;
    boolean paused = false;

    final String fireTvFeature = "amazon.hardware.fire_tv";
    final String uhdFeature = "amazon.hardware.uhd_capable";
    final String drmTeardownFeature = "amazon.software.drm_teardown";

    /**
     * Registered in onResume and removed in onPause and onStop. When a broadcast reports a
     * connected or connecting network while networkRetry is set, it clears the error panel and
     * replays the current channel's stream.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (activityStopped) {
                return;
            }

            // Uses the network that is active now rather than the intent extras, so any
            // connectivity broadcast triggers a fresh check.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null) {
                if (activeNetwork.isConnectedOrConnecting()) {
                    if (networkRetry) {
                        resetErrorState();
                        playStream(channelGroups.currentChannel.getStreamSource());
                    }
                } else {
                    if (activeNetwork.isConnectedOrConnecting() && networkRetry) {
                        resetErrorState();
                        playStream(channelGroups.currentChannel.getStreamSource());
                    }
                }
            }
        }
    };

    /**
     * Registered in onResume only when HDMI events are enabled in preferences. It reacts to the
     * HDMI audio plug broadcast; the preference is checked again here, so turning it off stops the
     * handling even before the next onResume.
     */
    private final BroadcastReceiver hdmiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            if (!prefs.isHdmiEventsEnabled()) {
                return;
            }
            if (intent.getAction().equalsIgnoreCase(AudioManager.ACTION_HDMI_AUDIO_PLUG)) {
                // EXTRA_AUDIO_PLUG_STATE is 1 when plugged. A missing extra reads as 0, which
                // counts as unplugged.
                boolean plugged = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1;
                if (plugged) {
                    // A replug restarts the app only after this receiver saw an unplug, so
                    // repeated plug broadcasts do nothing.
                    if (hdmiAudioUnplugged) {
                        hdmiAudioUnplugged = false;
                        openInitializer();
                    }
                } else {
                    hdmiAudioUnplugged = true;
                    // Runs the stop path directly: it sets activityStopped, releases the wake lock
                    // and the player, and unregisters the connectivity receiver.
                    onStop();
                }
            }
        }
    };

    /**
     * Wall-clock time in milliseconds when the channel banner was last shown; hideChannelInfo uses
     * it to work out lastZapSeconds.
     */
    long channelShownAt = 0L;
    /**
     * Set by isLiveStream to the opposite of its result. handlePlaybackFailure reads it to choose
     * between replaying and reselecting the channel.
     */
    boolean fixedDurationStream = false;

    /**
     * Posted for DEFAULT_CONTROLLER_TIMEOUT_MS by showControls and onUserInteraction. If the
     * controls and the list are both shown, it first moves the list selection back to the playing
     * channel, then hides the controls and the banner.
     */
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if (areControlsShown() && channelList.isShown()) {
                channelList.selectAndScrollTo(currentChannelPosition);
            }
            hideControlsAndInfo();
        }
    };
    private Handler hideHandler = null;
    /**
     * Position stored by the last showControls. onVisibilityChanged does not show the controls
     * again for this same position when the list closes.
     */
    private int lastPlayedPosition = -1;
    /**
     * Set by showChannelInfoBanner. onPlayerReady then shows the controls once, if the list is
     * hidden, and clears it.
     */
    boolean pendingControlsShow = false;
    /**
     * Countdown for the banner. Each banner method cancels it before changing the banner.
     */
    CountDownTimer infoTimer = null;
    private boolean pendingRetry = false;

    /**
     * Posted for two seconds by showTopInfo to hide the channel name shown over the list.
     */
    Runnable hideTopInfoRunnable = new Runnable() {
        @Override
        public void run() {
            hideTopInfo();
        }
    };

    private boolean volumeHidden = false;
    int lastAction = -1;
    /**
     * Holds the press start time and long-press flag for D-pad left, read and updated in
     * dispatchKeyEvent.
     */
    private KeyLongPressDetector longPressHandler = new KeyLongPressDetector(this);
    /**
     * Set after a long left press switches back to the history channel, so holding the key
     * switches only once. Any non-DOWN key event clears it.
     */
    private boolean channelSwitchedOnKey = false;
    boolean playerInitialized = false;
    int lastIndex = -1;
    long lastEventTime = 0L;
    private boolean debugVisible = false;
    int systemUiVisibility;

    /**
     * Retries the current channel's stream. handleResponseCodeError posts it one second after an
     * HTTP status error, and resetErrorState removes it.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            playStream(channelGroups.currentChannel.getStreamSource());
        }
    };

    /**
     * True from onTracksChanged until onPlayerReady. While it is set, onVisibilityChanged may show
     * the controls or banner even if the list selection is elsewhere.
     */
    private boolean pendingResume = false;

    /**
     * Receives player state changes, track changes and errors, and routes them to the buffering,
     * ready, failure and retry handling.
     */
    private ExoPlayer.EventListener playerEventListener = new ExoPlayer.EventListener() {

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        @Override
        public void onRepeatModeChanged(@Player.RepeatMode int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onPositionDiscontinuity(@Player.DiscontinuityReason int reason) {
        }

        @Override
        public void onSeekProcessed() {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // New tracks mean a new stream is loading. The paused and fixed-duration flags are
            // cleared until onPlayerReady and isLiveStream set them again.
            fixedDurationStream = false;
            pendingResume = true;
            paused = false;
            // The saved resume point has served its one prepare, so it is dropped here and later
            // playStream calls start from the default position.
            savedWindowIndex = C.INDEX_UNSET;
            savedPosition = C.TIME_UNSET;

            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                // A type counts as missing only when its renderer reports
                // RENDERER_SUPPORT_UNSUPPORTED_TRACKS. A stream with no tracks of a type at all
                // leaves that type marked present.
                boolean hasVideo = true;
                boolean hasAudio = true;

                if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    videoNotSupportedText.setVisibility(View.VISIBLE);
                    hasVideo = false;
                }
                if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    hasAudio = false;
                }

                // Three cases: nothing playable hides the banner and buffering; playable audio
                // without playable video shows a notice over the picture; playable video without
                // playable audio shows only a long toast.
                if (!hasVideo && !hasAudio) {
                    showUnsupportedMedia("Media not supported by this device.", true);
                }

                if (!hasVideo && hasAudio) {
                    showUnsupportedMedia("Media includes video tracks, but none are playable by this device", false);
                }

                if (hasVideo && !hasAudio) {
                    showToast("Media includes audio tracks, but none are playable by this device", Toast.LENGTH_LONG);
                }

                // Scans every format of every track group on every renderer for a sample MIME type
                // that contains "video". It checks that video tracks exist at all, not whether the
                // device can play them.
                boolean hasVideoTracks = false;
                int len = mappedTrackInfo.getRendererCount();
                String str = "TRACKS LENGTH " + len;
                for (int i = 0; i < len; i++) {
                    TrackGroupArray groups = mappedTrackInfo.getTrackGroups(i);
                    TrackSelection trackSelection = trackSelections.get(i);

                    if (groups.length > 0) {
                        for (int j = 0; j < groups.length; j++) {
                            TrackGroup group = groups.get(j);

                            for (int k = 0; k < group.length; k++) {
                                String format = Format.toLogString(group.getFormat(k));
                                str = group.getFormat(k).bitrate + " bit";
                                str = group.getFormat(k).containerMimeType + " mime";
                                str = group.getFormat(k).sampleMimeType + " sampleMime";
                                str = group.getFormat(k).codecs + " codecs";
                                str = group.getFormat(k).language + " language";
                                str = group.getFormat(k).frameRate + " framteRate";
                                if (group.getFormat(k) != null && group.getFormat(k).sampleMimeType != null && group.getFormat(k).sampleMimeType.contains("video")) {
                                    hasVideoTracks = true;
                                }
                            }
                        }
                    }
                }
                // No video format found on any renderer, so the media is labelled audio-only. This
                // may replace a message set above, because it runs after them.
                if (!hasVideoTracks) {
                    showUnsupportedMedia("Media includes audio tracks only", false);
                }
            }
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Buffering shows the buffering view, ready goes to onPlayerReady, and an ended stream
            // is handled like a failure, so a stream that ends is replayed or restarted.
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    showBuffering();
                    break;
                case Player.STATE_READY:
                    onPlayerReady();
                    break;
                case Player.STATE_ENDED:
                    playbackEvent = "ENDED";
                    handlePlaybackFailure();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Stays null unless a decoder failed to start or, below, the error is of the
            // unexpected type. A null message sends source errors through the source
            // classification that follows.
            String errorMessage = null;

            if (error.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = error.getRendererException();

                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;

                    // A null codecInfo means no decoder was chosen: either the decoder query
                    // failed, a secure decoder was needed, or none exists for the MIME type. With
                    // a codec chosen, its name goes into the message.
                    if (decoderInitializationException.codecInfo == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorMessage = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorMessage = getString(R.string.error_no_secure_decoder,
                                    decoderInitializationException.mimeType);
                        } else {
                            errorMessage = getString(R.string.error_no_decoder,
                                    decoderInitializationException.mimeType);
                        }
                    } else {
                        errorMessage = getString(R.string.error_instantiating_decoder,
                                decoderInitializationException.codecInfo.name);
                    }
                }
            }

            // Errors are classified only while a stream is still loading or after the activity
            // stopped. An error during settled playback skips all of this and replays the stream
            // at once in the last branch.
            if (loading || activityStopped) {
                if (error.type == ExoPlaybackException.TYPE_UNEXPECTED) {
                    errorMessage = "Unexpected player error";
                }

                if (errorMessage != null) {
                    showErrorMessage(errorMessage);
                } else {
                    // Source errors are split by exception class. Status codes get timed retries,
                    // content-type, format and loader errors show a fixed message, timeouts and
                    // network loss wait for connectivity, and falling behind the live window
                    // replays at once.
                    if (error.type == ExoPlaybackException.TYPE_SOURCE) {
                        IOException exception = error.getSourceException();

                        if (exception instanceof HttpDataSource.HttpDataSourceException) {
                            HttpDataSource.HttpDataSourceException httpException = (HttpDataSource.HttpDataSourceException) exception;

                            if (httpException instanceof HttpDataSource.InvalidResponseCodeException) {
                                HttpDataSource.InvalidResponseCodeException responseCodeException = (HttpDataSource.InvalidResponseCodeException) httpException;
                                // The status code is handed on so it can appear in the retry or
                                // unavailable message, and the generic failure path is skipped.
                                handleResponseCodeError(responseCodeException.responseCode);
                                return;
                            } else if (httpException instanceof HttpDataSource.InvalidContentTypeException) {
                                errorStateName = "InvContentType";
                                showErrorMessage("Invalid stream content type");

                                return;
                            } else {
                                if (httpException.getCause() instanceof SocketTimeoutException) {
                                    errorStateName = "SocketTimeout";

                                    // Without an active network the error panel shows a spinner
                                    // and waits; the connectivity receiver replays once
                                    // networkRetry is set and a network connects.
                                    if (!isNetworkConnected()) {
                                        networkRetry = true;
                                        showWaitingMessage("Waiting for network connection");
                                        return;
                                    } else {
                                        showErrorMessage("Unable to connect to stream connection timed out.");
                                        return;
                                    }
                                } else {
                                    if (!isNetworkConnected()) {
                                        networkRetry = true;
                                        showWaitingMessage("Waiting for network connection");
                                        return;
                                    }

                                    showErrorMessage("Unable to connect to stream");
                                    return;
                                }
                            }
                        } else {
                            if (exception instanceof UnrecognizedInputFormatException) {
                                errorStateName = "UnrecognizedFormat";
                                showErrorMessage("Format not supported");
                                return;
                            } else {
                                if (exception instanceof Loader.UnexpectedLoaderException) {
                                    errorStateName = "LoaderExcep";
                                    showErrorMessage("Invalid stream URL");
                                    return;
                                } else {
                                    // Falling behind a live stream's window is not counted as a
                                    // failure: the stream is prepared again right away.
                                    if (exception instanceof BehindLiveWindowException) {
                                        errorStateName = "BehindLiveWindow";

                                        playStream(channelGroups.currentChannel.getStreamSource());
                                        return;
                                    } else {
                                        // Source errors not matched above fall through to
                                        // handlePlaybackFailure, as do renderer errors that carry
                                        // no message.
                                        errorStateName = "SourceError";
                                    }
                                }
                            }
                        }
                    }
                    handlePlaybackFailure();
                }
            } else {
                // An error during settled playback restarts the stream without showing an error.
                errorStateName = "Recovering";
                playStream(channelGroups.currentChannel.getStreamSource());
            }
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }
    };

    /**
     * Runs when the player reaches STATE_READY. Fixed-duration media that is not set to play is
     * marked paused and the control-hide countdown is stopped. Otherwise loading ends, the
     * buffering view goes, format details appear, and controls requested by the banner are shown.
     */
    private void onPlayerReady() {
        resetErrorState();

        pendingResume = false;
        playerShutter.setVisibility(View.GONE);
        // isLiveStream also sets fixedDurationStream as a side effect, which handlePlaybackFailure
        // later reads.
        liveStream = isLiveStream();
        if (!player.getPlayWhenReady() && !liveStream) {
            paused = true;
            cancelHideHandler();
        } else {
            loading = false;
            hideBuffering();

            updateVideoFormatInfo(player.getVideoFormat());

            if (pendingControlsShow && !channelList.isShown()) {
                showControls();
                pendingControlsShow = false;
            }
        }
    }

    // Replays the current stream once, later failures restart from the last saved channel
    private void handlePlaybackFailure() {
        // The shutter covers the last decoded frame while the failure is handled.
        playerShutter.setVisibility(View.VISIBLE);
        errorStateName = "onError";

        if (activityStopped) {
            return;
        }

        // The first failure replays the current stream, or reselects the channel position when the
        // stream had a fixed duration; every later failure posts an ErrorRetryRunnable after one
        // second. errorCount is reset only by hideChannelInfo once loading has finished.
        if (errorCount == 0) {
            // fixedDurationStream is whatever the last isLiveStream call stored. A fixed-duration
            // item is restarted through selectGroupChannel, which also resets the error panel and
            // shows the banner again.
            if (!fixedDurationStream) {
                Channel currentChannel = channelGroups.currentChannel;

                if (currentChannel != null) {
                    playStream(currentChannel.getStreamSource());
                }
            } else {
                selectGroupChannel(currentChannelPosition);
            }
            errorCount++;
        } else {
            // Later failures are handed to ErrorRetryRunnable with this activity after a
            // one-second delay. A new Handler is created for each post, so none of these posts can
            // be cancelled later.
            new Handler().postDelayed(new ErrorRetryRunnable(this), 1000L);
            errorCount++;
        }
    }

    /**
     * True only when there is an active network that is connected or connecting; false when no
     * network is active.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Static so listener classes can call it with the activity. It shows the name only while the
     * list is visible, and removing the pending hide first makes each call restart the two-second
     * window.
     */
    static void showTopInfo(PlayerActivity activity, String channelName) {
        activity.channelNameTopText.removeCallbacks(activity.hideTopInfoRunnable);
        if (activity.channelList.isShown()) {
            activity.channelNameTopText.setText(channelName);
            activity.channelNameTopText.setVisibility(View.VISIBLE);
            activity.channelNameTopText.postDelayed(activity.hideTopInfoRunnable, 2000L);
        }
    }

    /**
     * Shows the notice over a covered picture. hideInfo is true only when nothing in the media is
     * playable, and then the banner and buffering view are removed as well.
     */
    private void showUnsupportedMedia(String message, boolean hideInfo) {
        playerShutter.setVisibility(View.VISIBLE);
        playerView.setPlayer(player);
        videoNotSupportedText.setText(message);
        videoNotSupportedText.setVisibility(View.VISIBLE);
        if (hideInfo) {
            hideChannelInfo();
            hideBuffering();
        }
    }

    /**
     * Retries a stream after an HTTP status error. The attempt number is read before
     * resetErrorState sets it back to 1. Trace: attempts 1 to 4 each store attempt+1 and post
     * retryRunnable one second later, and the fifth straight failure shows "This stream is
     * unavailable (error 404)" for a 404. Any successful ready state or channel change resets the
     * count.
     */
    private void handleResponseCodeError(int responseCode) {
        int attempt = sourceRetryCount;
        // resetErrorState also removes a retry still pending, so only one retryRunnable is queued
        // at a time.
        resetErrorState();

        if (attempt >= maxSourceRetries) {
            showErrorMessage(String.format("This stream is unavailable (error %d)", responseCode));
        } else {
            // Set after the reset so showBuffering stays quiet while the retry is pending.
            retryingSource = true;
            sourceRetryCount = attempt + 1;

            retryHandler = new Handler();
            retryHandler.postDelayed(retryRunnable, 1000L);

            showWaitingMessage(getString(R.string.error_retrying_source, responseCode));
        }
    }

    private boolean areControlsShown() {
        return playbackControlView.isShown();
    }

    private Handler retryHandler;

    /**
     * Reads the grid-view preference, false when it is not set. Any failure reading it also gives
     * false.
     */
    private boolean isGridViewPreferred() {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return sharedPref.getBoolean(getString(R.string.pref_viewModeGrid), false);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Defaults to true when the preference is not set, but any failure reading it gives false.
     */
    private boolean isEpgInListEnabled() {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return sharedPref.getBoolean(getString(R.string.pref_showEpgInListView), true);
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Called with the number chosen in the search dialog. It is decremented before lookup, so 1
     * selects position 0 of "All Channels".
     */
    @Override
    public final void onIndexSelected(int i) {
        if (searchDialog != null) {
            searchDialog.dismiss();
        }
        selectChannelIndex(i - 1);
    }

    /**
     * Menu item ids: 0 opens the channel panel, 1 the search dialog, 2 settings, and 3 exits the
     * app.
     */
    @Override
    public final void onItemClicked(int itemId) {
        if (menuDialog != null) {
            menuDialog.dismiss();
        }
        switch (itemId) {
            case 0:
                showChannelsPanel();
                break;
            case 1:
                // Any fragment already tagged "dialog" is removed in the same transaction, so only
                // one such dialog exists at a time.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment searchFragment = getFragmentManager().findFragmentByTag("dialog");
                if (searchFragment != null) {
                    ft.remove(searchFragment);
                }
                ft.disallowAddToBackStack();
                searchDialog = SearchDialogFragment.newInstance();
                searchDialog.show(ft, "dialog");
                break;
            case 2:
                startActivity(new Intent(PlayerActivity.this, SettingsActivity.class));
                break;
            case 3:
                // finish removes the task on newer platforms, and then the process is killed so no
                // static player state survives.
                finish();

                try {
                    android.os.Process.killProcess(android.os.Process.myPid());
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final List<ChannelMenuItem> buildMenu(int position, ChannelMenuItem item) {
        boolean actionProcessed = false;
        switch (item.action) {
            // Both favorite actions toggle the favorite flag; the icon is changed through the list
            // row's view holder, so the row must be laid out.
            case ChannelMenuItem.ACTION_ADD_FAVORITE:
            case ChannelMenuItem.ACTION_REMOVE_FAVORITE:
                Channel selectedChannel = channelGroups.getChannel(position);
                // getViewAt must return a laid-out row for this position, or getTag fails before
                // the flag changes.
                ChannelListAdapter.BaseChannelHolder holder = (ChannelListAdapter.BaseChannelHolder) channelList.getViewAt(position).getTag();

                if (selectedChannel.favorite) {
                    ConnectivityChecker.clearDrawables(this, holder.nameView);
                    selectedChannel.favorite = false;
                    // updateFavorite reads the flag just set to decide whether to add the channel
                    // to the Favorites group or remove it, and then saves the list.
                    updateFavorite(position);
                } else {
                    selectedChannel.favorite = true;
                    ConnectivityChecker.setSmallFavoriteIcon(this, holder.nameView);
                    updateFavorite(position);
                }
                actionProcessed = true;
                break;
            case ChannelMenuItem.ACTION_SWITCH_TO_LIST:
                if (channelListOpen)
                    hideChannelsPanel();

                channelList.setViewMode(ChannelListView.ViewMode.MODE_LIST);
                actionProcessed = true;

                try {
                    ChannelListAdapter adapter = (ChannelListAdapter) channelList.getAdapter();
                    // Entering list mode puts the adapter's EPG display back to the preference,
                    // and only when guide data is loaded.
                    boolean showEpgInChannelList = isEpgInListEnabled() && EpgRepository.isEpgAvailable();
                    adapter.setEpgEnabled(showEpgInChannelList);
                } catch (Exception e) {
                }

                break;
            case ChannelMenuItem.ACTION_SWITCH_TO_GRID:
                if (channelListOpen) {
                    hideChannelsPanel();
                }
                channelList.setViewMode(ChannelListView.ViewMode.MODE_GRID);
                actionProcessed = true;
                break;
            case ChannelMenuItem.ACTION_INFO:
                if (channelListOpen) {
                    hideChannelsPanel();
                }
                actionProcessed = true;
                try {
                    String tvgId = channelGroups.getChannel(position).epgChannelId;
                    String channelName = channelGroups.getChannel(position).getDisplayName();

                    // A channel without an EPG id is matched by its display name. Any failure,
                    // such as a missing listing, is ignored and shows no message.
                    List<Program> yourPrograms = EpgRepository.getListing().getProgrammes(TextUtils.isEmpty(tvgId) ? EpgRepository.getListing().findChannelId(channelName) : tvgId);
                    if (yourPrograms == null || yourPrograms.size() == 0) {
                        showToast("No EPG found for this channel", Toast.LENGTH_SHORT);
                    } else {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        ft.disallowAddToBackStack();
                        ProgramDialogFragment newFragment = ProgramDialogFragment.newInstance(channelName, tvgId);
                        newFragment.show(ft, "dialog");
                    }
                } catch (Exception e) {
                }
                break;
            // Actions 6 and 7 flip the static display mode, which all adapters share, between 0
            // and 1, and set this adapter's epgEnabled to match before redrawing.
            case 6:
            case 7:
                actionProcessed = true;

                try {
                    ChannelListAdapter adapter = (ChannelListAdapter) channelList.getAdapter();

                    if (ChannelListAdapter.displayMode == 0) {
                        ChannelListAdapter.displayMode = 1;
                        adapter.epgEnabled = 1;
                    } else {
                        ChannelListAdapter.displayMode = 0;
                        adapter.epgEnabled = 0;
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
                break;

            case 8:
                startActivity(new Intent(PlayerActivity.this, SettingsActivity.class));
                actionProcessed = true;
                break;

            // Action 9 toggles the guide panel.
            case 9:
                actionProcessed = true;
                try {
                    if (channelListOpen) {
                        hideChannelsPanel();
                    } else {
                        showChannelsPanel();
                    }
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }

        if (actionProcessed && dialogFragment != null) {
            dialogFragment.dismiss();
        }

        // Uses the channel's state after the action, so a favorite toggle is reflected in the
        // returned items.
        return ChannelMenuItem.buildChannelMenu(channelGroups.getChannel(position), channelList.getViewMode());
    }

    /**
     * Opens the guide panel. Grid mode is switched to list mode first, the group arrows are shown,
     * and the guide for the channel at currentChannelIndex is opened; showProgramGuide is what
     * sets channelListOpen.
     */
    private void showChannelsPanel() {
        applySystemUiFlags();
        channelList.setEnableDpadLongPressListeners(true);

        if (channelList.getViewMode() == ChannelListView.ViewMode.MODE_GRID) {
            channelList.setViewMode(ChannelListView.ViewMode.MODE_LIST);
        }

        if (!channelList.isGroupControlsVisible()) {
            channelList.showGroupControls();
        }

        int channelPosition = currentChannelIndex;
        Channel channel = channelGroups.getChannel(channelPosition);

        if (channel != null) {
            String tvgId = channel.epgChannelId;
            showProgramGuide(channelGroups.getChannel(channelPosition).getDisplayName(), tvgId);
        }
    }

    private void hideChannelsPanel() {
        // Cleared first so that callbacks fired while the fragment is removed see the panel as
        // closed.
        channelListOpen = false;
        channelList.setEnableDpadLongPressListeners(false);

        try {
            // Opening the panel may have changed the adapter's EPG display, so it is set back to
            // the preference.
            ChannelListAdapter adapter = (ChannelListAdapter) channelList.getAdapter();
            boolean showEpgInChannelList = isEpgInListEnabled() && EpgRepository.isEpgAvailable();
            adapter.setEpgEnabled(showEpgInChannelList);
        } catch (Exception e) {
        }

        // Clearing the listener before removing the fragment makes the next showProgramGuide create a
        // new fragment instead of sending to the old one.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);

        channelSelectListener = null;

        if (fragment != null) {
            getFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * A null format, as with audio-only media, hides all three labels. Otherwise the aspect ratio
     * and resolution labels come from VideoFormats and each empty label hides its view. For
     * fixed-duration media with the banner up and the list hidden, it also shows the playback
     * controls.
     */
    private void updateVideoFormatInfo(Format format) {
        if (format == null) {
            hideResolutionInfo();
        } else {
            String aspectRatio = VideoFormats.getAspectRatio(format.width, format.height);

            if (aspectRatioText != null) {
                aspectRatioText.setText(aspectRatio);
            }
            if (dimensionsText != null) {
                // Width by height in pixels, for example "1920x1080".
                dimensionsText.setText(String.format("%dx%d", format.width, format.height));
            }

            String resolution = VideoFormats.getResolutionLabel(format.width, format.height);
            if (resolutionText != null) {
                resolutionText.setText(VideoFormats.getResolutionLabel(format.width, format.height));
            }

            if (dimensionsText != null) {
                dimensionsText.setVisibility(View.VISIBLE);
            }
            if (aspectRatioText != null) {
                aspectRatioText.setVisibility(aspectRatio.equals("") ? View.GONE : View.VISIBLE);
            }
            if (resolutionText != null) {
                resolutionText.setVisibility(resolution.equals("") ? View.GONE : View.VISIBLE);
            }

            // Only fixed-duration media gets the playback controls with the banner, because live
            // streams have nothing to seek.
            if (!channelList.isShown()) {
                if (channelTitleView.getVisibility() == View.VISIBLE) {
                    if (!isLiveStream()) {
                        // On small screens the resolution labels are hidden again, so the controls
                        // and banner are not crowded.
                        if (getResources().getBoolean(R.bool.isSmall)) {
                            hideResolutionInfo();
                        }
                        if (!playbackControlView.isShown()) {
                            playbackControlView.show();

                            if (channelList.isShown()) {
                                channelList.selectAndScrollTo(currentChannelPosition);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each view is checked for null before use, so the method works with layouts that leave any of
     * them out.
     */
    private void hideResolutionInfo() {
        if (aspectRatioText != null) {
            aspectRatioText.setVisibility(View.GONE);
        }
        if (dimensionsText != null) {
            dimensionsText.setVisibility(View.GONE);
        }
        if (resolutionText != null) {
            resolutionText.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the list to the next group by writing the ChannelGroups index and group name directly.
     * It refreshes favorite flags, the empty flag, the arrows, the name and the adapter data,
     * selects the first row, and while the panel is open schedules the guide update. It returns
     * true whether or not a next group exists.
     */
    @Override
    public final boolean onNextGroup() {
        if (channelGroups.hasNext()) {
            ChannelGroups groups = channelGroups;
            groups.currentIndex++;
            groups.currentGroup = groups.groupNames.get(groups.currentIndex);
            groups.updateFavoriteFlag();
            ArrayList<Channel> channels = groups.getCurrentChannels();
            // groupEmpty is set true here and false below only for a non-null list, so a null list
            // keeps the previous value.
            if (channels != null && channels.size() == 0) {
                groupEmpty = true;
            }
            channelList.setHasNextGroup(channelGroups.hasNext());
            channelList.setHasPrevGroup(channelGroups.hasPrevious());
            channelList.setGroupName(channelGroups.currentGroup);

            if (channels != null && channels.size() > 0) {
                groupEmpty = false;
            }
            ((ChannelListAdapter) channelList.getAdapter()).setChannels(channels);

            // In grid mode with the panel closed, the selection is left where the adapter puts it.
            if (channelList.getViewMode() == ChannelListView.ViewMode.MODE_LIST || channelListOpen) {
                try {
                    channelList.selectAndScrollTo(0);
                } catch (Exception e) {
                }
            }

            try {
                if (channelListOpen) {
                    // Keeps the guide panel in step with the newly shown group.
                    scheduleChannelSwitch();
                }
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Mirror of onNextGroup for the previous group, with the same empty-group, selection and guide
     * rules. It returns true even when there is no previous group.
     */
    @Override
    public final boolean onPrevGroup() {
        if (channelGroups.hasPrevious()) {
            ChannelGroups groups = channelGroups;
            groups.currentIndex--;
            groups.currentGroup = groups.groupNames.get(groups.currentIndex);
            groups.updateFavoriteFlag();

            ArrayList<Channel> channels = groups.getCurrentChannels();
            if (channels != null && channels.size() == 0) {
                groupEmpty = true;
            }
            if (channels != null && channels.size() > 0) {
                groupEmpty = false;
            }
            channelList.setHasNextGroup(channelGroups.hasNext());
            channelList.setHasPrevGroup(channelGroups.hasPrevious());
            channelList.setGroupName(channelGroups.currentGroup);
            ((ChannelListAdapter) channelList.getAdapter()).setChannels(channels);

            if (channelList.getViewMode() == ChannelListView.ViewMode.MODE_LIST || channelListOpen) {
                try {
                    channelList.selectAndScrollTo(0);
                } catch (Exception e) {
                }
            }

            try {
                if (channelListOpen) {
                    scheduleChannelSwitch();
                }
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Rebuilds the adapter, unlike onNextGroup and onPrevGroup, which swap the channels in the
     * existing one. Use it after the group was changed through selectGroup.
     */
    private void showGroupChannels(ArrayList<Channel> channels) {
        channelList.setHasNextGroup(channelGroups.hasNext());
        channelList.setHasPrevGroup(channelGroups.hasPrevious());
        channelList.setGroupName(channelGroups.currentGroup);
        channelList.setAdapter(new ChannelListAdapter(channels, this));
    }

    /**
     * Removes any pending run and posts a new one with no delay. Several group changes in one pass
     * therefore open the guide once, after the current input handling ends.
     */
    final void scheduleChannelSwitch() {
        if (channelSwitchHandler == null)
            channelSwitchHandler = new Handler();

        channelSwitchHandler.removeCallbacks(channelSwitchRunnable);
        channelSwitchHandler.postDelayed(channelSwitchRunnable, 0L);
    }

    /**
     * Called when the list panel is shown or hidden. Hiding closes the guide, puts the list back
     * on the playing channel's group, may show the controls and sets focus. Showing removes the
     * volume bar, controls and banner and selects the playing channel.
     */
    @Override
    public final void onVisibilityChanged(boolean visible) {
        // Does nothing while no player exists, such as between onStop and the next onResume.
        if (player != null) {
            if (!visible && channelListOpen) {
                hideChannelsPanel();
            }

            if (channelListOpen && fragmentContainer != null) {
                if (visible) {
                    fragmentContainer.setVisibility(View.VISIBLE);
                } else {
                    fragmentContainer.setVisibility(View.GONE);
                }
            }

            if (!visible) {
                hideTopInfo();

                // If the playing channel cannot be reached at its position in the shown group and
                // that group is not the channel's own, the list goes back to the channel's group
                // so the selection matches what is playing.
                if (!channelGroups.isChannelAccessible(currentChannelPosition) && !channelGroups.currentChannel.groupName.equals(channelGroups.currentGroup)) {
                    channelGroups.selectGroup(channelGroups.currentChannel.groupName);
                    showGroupChannels(channelGroups.getCurrentChannels());

                    channelList.selectAndScrollTo(currentChannelPosition);
                } else if (channelGroups.hasChannelAt(currentChannelPosition)) {
                    channelList.selectAndScrollTo(currentChannelPosition);
                }

                // Controls appear when the selection is on the playing channel or a new stream is
                // loading, the player is not buffering, and controls were not already shown for
                // this position.
                if ((channelList.getSelectedItemPosition() == currentChannelPosition || pendingResume)
                        && player.getPlaybackState() != Player.STATE_BUFFERING && lastPlayedPosition != currentChannelPosition) {
                    showControls();
                }

                // Focus goes to the pause button while playing and to the play button otherwise,
                // so the centre key toggles playback.
                if (playbackControlView.isShown()) {
                    if (player != null && player.getPlayWhenReady()) {
                        exoPauseButton.requestFocus();
                    } else {
                        exoPlayButton.requestFocus();
                    }
                } else {
                    playerView.requestFocus();

                    // During a new stream's buffering the banner is shown instead of the controls.
                    if (pendingResume && player.getPlaybackState() == Player.STATE_BUFFERING) {
                        showChannelBanner();
                    }
                }
            } else {
                if (volumeSeekBar != null) {
                    volumeSeekBar.setVisibility(View.GONE);
                }
                hideControlsAndInfo();
                hideControls();
                channelList.selectAndScrollTo(currentChannelPosition);
            }
        }
    }

    /**
     * Swipes are offered to the gesture detector first. When it consumes one, the views do not
     * receive the touch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        return gestureDetector.onTouchEvent(motionEvent) || super.dispatchTouchEvent(motionEvent);
    }

    /**
     * Called when a guide load finishes, with the number of failed tasks. With no failures it
     * reports the channel count. With failures it still reports success when any channels loaded,
     * and shows a failure toast otherwise or when reading the listing throws.
     */
    private void onTvGuideUpdated(int taskErrors) {
        if (tvGuideLoadingView != null) {
            tvGuideLoadingView.setVisibility(View.GONE);
        }

        if (taskErrors == 0) {
            try {
                int count = EpgRepository.getListing().channels.size();
                String message = "TV Guide updated successfully (" + count + ") channels loaded";
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                // Placed at the top right so the message does not cover the channel banner.
                toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
                toast.show();
            } catch (Exception e) {
            }
        } else {
            try {
                XmlTvParser.EpgData guide = EpgRepository.getListing();

                if (guide != null && guide.channels != null && guide.channels.size() > 0) {
                    String message = "TV Guide updated successfully (" + EpgRepository.getListing().channels.size() + ") channels loaded";
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
                    toast.show();
                } else {
                    showToast("Failed Reading TV Guide", Toast.LENGTH_LONG);
                }
            } catch (Exception e) {
                showToast("Failed Reading TV Guide", Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without activation data the loader is started and this activity finishes before any view
        // is set up.
        if (ActivationManager.activation == null) {
            openInitializer();
            return;
        }

        prefs = new AppPreferences(this);
        // The guide time shift from preferences is applied before any programme is looked up.
        EpgRepository.setTimeShift(prefs.getEpgTimeShiftMillis());
        // Swipes count only while the group arrows are hidden: up shows the controls, down hides
        // them with the banner, and left or right is left unconsumed while the controls are up so
        // the time bar gets it. Any other swipe is consumed.
        gestureDetector = new GestureDetectorCompat(this, new SwipeGestureListener() {
            @Override
            public final boolean onSwipeDirection(int direction) {
                boolean handled = false;
                if (!channelList.isGroupControlsVisible()) {
                    if (direction == SwipeGestureListener.SwipeDirection.UP) {
                        showControls();
                    } else if (direction == SwipeGestureListener.SwipeDirection.DOWN) {
                        hideControlsAndInfo();
                    } else if ((direction == SwipeGestureListener.SwipeDirection.LEFT
                            || direction == SwipeGestureListener.SwipeDirection.RIGHT) && areControlsShown()) {
                        return handled;
                    }
                    handled = true;
                }
                return handled;
            }
        });

        if (ActivationManager.activation != null && ActivationManager.activation.channelGroups != null) {
            boolean groupsLoaded = true;
            try {
                // ChannelGroups reads the activation's groups. If that throws, the loader is
                // opened and the rest of the setup is skipped.
                channelGroups = new ChannelGroups();
            } catch (Exception e) {
                openInitializer();
                groupsLoaded = false;
            }

            if (groupsLoaded) {
                if (prefs != null) {
                    // Favorites are read from the older channel key when it is present, otherwise
                    // from the names key. With neither key set, the favorites are empty.
                    String serializedFavorites = prefs.prefs.getString("serialized_favorite_channels", null);
                    if (serializedFavorites != null && !serializedFavorites.equals("")) {
                        // Migrates favorites stored as channels to the current format
                        try {
                            ArrayList<Channel> favorites = ChannelGroups.decodeChannels(serializedFavorites);
                            String encoded = ChannelGroups.encodeChannels(favorites);
                            AppPreferences.PreferencesEditor editor = prefs.edit().setSerializedFavoritesNames(encoded, false);
                            // The old key is cleared in the same commit that writes the names, so
                            // the migration runs once.
                            editor.putString("serialized_favorite_channels", null, false);
                            editor.commit();
                            channelGroups.setFavoritesByName(ChannelGroups.channelNames(favorites));
                        } catch (Exception e) {
                        }
                    } else {
                        String favoriteNames = prefs.prefs.getString("serialized_favorites_names", null);
                        if (favoriteNames != null && !favoriteNames.equals("")) {
                            ArrayList<String> names = ChannelGroups.decodeNames(favoriteNames);
                            channelGroups.setFavoritesByName(names);
                        } else {
                            channelGroups.setFavorites(new ArrayList<Channel>());
                        }
                    }
                }
                // The platform requires window features to be requested before setContentView.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                applySystemUiFlags();
                setContentView(R.layout.activity_player);
                applySystemUiFlags();
                // Created here, but onResume releases and replaces it with a new one, which it
                // then acquires.
                wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "PlayerActivity");
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));
                playerView = (PlayerView) findViewById(R.id.playerView);
                debugText = (TextView) findViewById(R.id.debugBar);
                // initPlayer needs playerView, debugText and prefs to be set first, and it looks
                // up playbackControlView, which the rest of onCreate uses.
                initPlayer();
            }
        } else {
            openInitializer();
        }

        tvGuideLoadingView = findViewById(R.id.tvGuideLoading);
        final TextView tvGuideLoadingMessage = (TextView) findViewById(R.id.tvGuideLoadingMessage);
        // The listener gets -1 while the guide file is loading and then a running count while it
        // is scanned; completion goes to onTvGuideUpdated.
        EpgRepository.setLoadListener(new EpgRepository.LoadListener() {
            @Override
            public final void onProgress(int count) {
                if (count == -1) {
                    tvGuideLoadingMessage.setText("Loading TV Guide ...");
                } else {
                    tvGuideLoadingMessage.setText("Scanning TV Guide (" + count + ")... ");
                }
            }

            @Override
            public final void onCompleted(int failedTasks) {
                onTvGuideUpdated(failedTasks);
            }
        });
        // If a guide load already finished before this activity existed, its result is reported
        // right away.
        Integer failedTasks = (Integer) EpgRepository.getResult("epgResultFailedTasks");
        if (failedTasks != null) {
            Integer completed = (Integer) EpgRepository.getResult("epgResultCompleted");
            int failedCount = failedTasks;
            completed.intValue();
            onTvGuideUpdated(failedCount);
        }
        // A load still running shows the loading overlay again.
        if (EpgRepository.isLoading() && tvGuideLoadingView != null) {
            tvGuideLoadingMessage.setText("Loading TV Guide ...");
            tvGuideLoadingView.setVisibility(View.VISIBLE);
        }
        epgProgress = (ProgressBar) findViewById(R.id.epgProgress);
        bottomInfoView = findViewById(R.id.bottom_info_view);
        epgDurationText = (TextView) findViewById(R.id.epg_duration);
        nextProgrammeText = (TextView) findViewById(R.id.nextProgrammeTitle);
        errorView = (RelativeLayout) findViewById(R.id.player_error);
        errorText = (TextView) findViewById(R.id.player_error_textview);
        errorProgress = (SpinKitView) findViewById(R.id.player_error_progress);
        channelNameTopText = (TextView) findViewById(R.id.channelNameTopView);
        dimensionsText = (TextView) findViewById(R.id.dimensions);
        aspectRatioText = (TextView) findViewById(R.id.aspect_ratio);
        resolutionText = (TextView) findViewById(R.id.resolution);
        bufferingProgress = (SpinKitView) findViewById(R.id.progressView);
        if (bufferingProgress != null) {
            bufferingProgress.setVisibility(View.GONE);
        }
        hideResolutionInfo();
        videoNotSupportedText = (TextView) findViewById(R.id.videoNotSupported);
        bufferingView = (RelativeLayout) findViewById(R.id.bufferingView);
        // Without channel groups the remaining setup is skipped, and openInitializer has already
        // been called in that case.
        if (channelGroups == null) {
            return;
        } else {
            channelList = (ChannelListView) findViewById(R.id.list);
            fragmentContainer = findViewById(R.id.fragment_container);
            channelList.setContainer(findViewById(R.id.listContainer));
            channelList.setSoundEffectsEnabled(false);
            channelList.setGroupControls((ImageButton) findViewById(R.id.action_group_next),
                    (ImageButton) findViewById(R.id.action_group_prev),
                    (TextView) findViewById(R.id.group_name));
            channelList.setOnRequestGroupChangeListener(this);
            channelList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            // The adapter starts with the current group's channels; restoreLastChannel later
            // replaces it through showGroupChannels.
            channelAdapter = new ChannelListAdapter(channelGroups.getCurrentChannels(), this);
            channelList.setAdapter(channelAdapter);
            // The list starts hidden behind the player, with its group arrows off.
            channelList.hideGroupControls();
            channelList.selectAndScrollTo(0);
            channelList.setOnDpadRightLongPressListener(new PanelDpadRightListener(this));
            channelList.setOnDpadLeftLongPressListener(new PanelDpadLeftListener(this));
            channelList.setOnItemClickListener(new ChannelClickListener(this));
            channelList.setOnItemLongClickListener(new ChannelLongClickListener(this));
            channelList.setHasNextGroup(channelGroups.hasNext());
            channelList.setHasPrevGroup(channelGroups.hasPrevious());
            channelList.setGroupName(channelGroups.currentGroup);
            channelList.setGridViewVisibilityChangeListener(this);
            if (isGridViewPreferred()) {
                channelList.setViewMode(ChannelListView.ViewMode.MODE_GRID);
            }
            // EPG rows are shown only when the preference allows it and guide data is loaded.
            try {
                ((ChannelListAdapter) channelList.getAdapter()).setEpgEnabled(isEpgInListEnabled() && EpgRepository.isEpgAvailable());
            } catch (Exception e) {
            }
            applySystemUiFlags();
        }
        playerSurfaceFrame = (FrameLayout) findViewById(R.id.player_surface_frame);
        // Taps on the player frame go to onClick, and long presses go to
        // UnhandledLongClickListener with this activity.
        playerSurfaceFrame.setOnClickListener(this);
        playerSurfaceFrame.setOnLongClickListener(new UnhandledLongClickListener(this));
        playerView.setOnLongClickListener(new UnhandledLongClickListener(this));
        playerShutter = findViewById(R.id.player_shutter);
        channelNumberText = (TextView) findViewById(R.id.channelNumberTextView);
        volumeSeekBar = (com.pa.solvavia.ui.ProgressBar) findViewById(R.id.volumeSeekBar);
        volumeSeekBar.setIndeterminate(false);
        volumeSeekBar.setFocusable(false);
        volumeSeekBar.setFocusableInTouchMode(false);
        volumeSeekBar.setClickable(false);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The volume bar's range equals the music stream's volume steps, so each adjustment moves
        // it by one unit.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setOnProgressBarChangedListener(new VolumeProgressListener(this));
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        channelTitleView = findViewById(R.id.channelTitleView);
        channelTitleText = (TextView) findViewById(R.id.channelTitle);
        channelLogo = (ImageView) findViewById(R.id.channelLogo);
        channelNumberView = (TextView) findViewById(R.id.channel_number);
        channelGroupText = (TextView) findViewById(R.id.channelGroup);
        channelList.setOnItemSelectedListener(new ChannelItemSelectedListener(this));
        // The list container starts at full screen height; showChannelInfoBanner shortens it while
        // the banner is up.
        resizeChannelContainer();
        playerView.requestFocus();
        playerView.setOnClickListener(this);
        // Starts playback of the saved channel, or of the first channel, before the control
        // buttons are looked up.
        restoreLastChannel();
        // playbackControlView was assigned inside initPlayer, so these lookups depend on
        // initPlayer having run above.
        exoPlayButton = playbackControlView.findViewById(R.id.exo_play);
        timeBar = (TimeBar) playbackControlView.findViewById(R.id.exo_progress);
        if (timeBar != null) {
            // Each D-pad step on the time bar seeks 10 seconds.
            timeBar.setKeyTimeIncrement(10000L);
        }
        exoPauseButton = playbackControlView.findViewById(R.id.exo_pause);
        exoFfwdButton = playbackControlView.findViewById(R.id.exo_ffwd);
        if (exoFfwdButton != null) {
            // D-pad centre on the fast-forward and rewind buttons clicks them on key down, so
            // holding the key repeats the seek.
            exoFfwdButton.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public final boolean onKey(View view, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                        exoFfwdButton.callOnClick();
                        return true;
                    }
                    return false;
                }
            });
        }
        exoRewButton = playbackControlView.findViewById(R.id.exo_rew);
        if (exoRewButton != null) {
            exoRewButton.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public final boolean onKey(View view, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                        exoRewButton.callOnClick();
                        return true;
                    }
                    return false;
                }
            });
        }
        // After activation the loader leaves this flag set, and a notice is shown. It uses the
        // activation's own HTML message when there is one; otherwise it builds one from the
        // activation code and expiration date.
        if (LoaderActivity.activating) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogDark);
            builder.setCancelable(false);
            if (!TextUtils.isEmpty(ActivationManager.activation.getActivationMessage())) {
                builder.setMessage(Html.fromHtml(ActivationManager.activation.getActivationMessage()));
            } else {
                builder.setTitle(getString(R.string.activation_notice_title));
                builder.setMessage(getString(R.string.activation_notice) + "\n\n"
                        + getString(R.string.activation_code) + ": " + prefs.getActivationCode() + "\n"
                        + getString(R.string.expiration_date) + ": "
                        + ActivationManager.activation.expirationDate);
            }
            // Confirming puts the immersive flags back, since the dialog may have shown the system
            // bars.
            builder.setNegativeButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    applySystemUiFlags();
                }
            });
            AlertDialog dialog = builder.create();
            if (!isFinishing()) {
                dialog.setOnShowListener(new NegativeButtonFocusListener(this, dialog));
                // Shown unfocusable first so the dialog keeps the activity's system UI flags
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.show();
                // The activity's system UI flags are copied onto the dialog before it becomes
                // focusable, so the bars stay hidden when it takes focus.
                dialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        }
        // Hides the volume bar once no further interaction has come for a second;
        // onUserInteraction keeps moving it back.
        hideVolumeRunnable = new Runnable() {
            @Override
            public void run() {
                if (!volumeHidden && volumeSeekBar != null) {
                    volumeSeekBar.setVisibility(View.GONE);
                }
            }
        };
        // Posted 800 ms after the first frame renders, and shows the buffering view only if the
        // stream is still loading by then.
        bufferingRunnable = new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    showBuffering();
                }
            }
        };
        applySystemUiFlags();
    }

    /**
     * Replaces any running helper with one bound to the current player. It is started once, by
     * registering it as a player listener and posting its first update.
     */
    public final void startDebugInfo() {
        if (debugInfoHelper != null) {
            debugInfoHelper.stop();
            debugInfoHelper = null;
        }
        debugText.setVisibility(View.VISIBLE);
        debugInfoHelper = new DebugInfoHelper(this, player, debugText);

        DebugInfoHelper helper = debugInfoHelper;
        if (!helper.started) {
            helper.started = true;
            helper.player.addListener(helper);
            helper.updateAndPost();
        }
    }

    /**
     * unregisterReceiver throws when the receiver is not registered. The exception is ignored, so
     * this can be called from every lifecycle step without tracking registration.
     */
    private void unregisterConnectivityReceiver() {
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) { }
    }

    private void unregisterHdmiReceiver() {
        try {
            unregisterReceiver(hdmiReceiver);
        } catch (Exception e) { }
    }

    /**
     * Starts a stream from scratch. It hides the controls, builds or stops the player, resets the
     * unsupported-media notice, marks loading, builds a media source with the channel's user agent
     * or the app name, applies any saved resume point, prepares and plays.
     */
    void playStream(Channel.StreamSource channelStream) {
        try {
            hideControls();
        } catch (Exception e) { }

        // The player is null after onPause or onStop, so it is rebuilt here. Otherwise the old
        // stream is stopped before the new source replaces it.
        if (player == null) {
            initPlayer();
        } else {
            player.stop();
        }

        videoNotSupportedText.setVisibility(View.GONE);
        videoNotSupportedText.setText("Video Unavailable");
        loading = true;
        MediaSource mediaSource;
        // A channel without its own user agent sends the app name from preferences, or the
        // built-in app name when that is empty.
        if (TextUtils.isEmpty(channelStream.channel.userAgent)) {
            String name = prefs != null && !TextUtils.isEmpty(AppPreferences.getAppName()) ? AppPreferences.getAppName() : getString(R.string.app_name);
            DataSource.Factory factory = new DefaultDataSourceFactory(this, name);
            mediaSource = buildMediaSource(channelStream.getUri(), channelStream.extension, factory);
        } else {
            DataSource.Factory factory = new DefaultDataSourceFactory(this, channelStream.channel.userAgent);
            mediaSource = buildMediaSource(channelStream.getUri(), channelStream.extension, factory);
        }

        // A position saved by releasePlayer is applied before prepare, which then keeps it;
        // onTracksChanged clears it so it is used for one prepare only.
        boolean haveResumePosition = savedWindowIndex != C.INDEX_UNSET;
        if (haveResumePosition) {
            player.seekTo(savedWindowIndex, savedPosition);
        }
        // The position is reset only without the seek above, so each call starts the stream fresh
        // apart from that seek.
        player.prepare(mediaSource, !haveResumePosition, true);
        // Playback starts as soon as enough is buffered, even if the player was paused before.
        player.setPlayWhenReady(true);
    }

    /**
     * Chooses the source type from the stream's extension when one is given, otherwise from the
     * URI. For example, an extension of "m3u8" is tested as ".m3u8" and gives HLS, while a URI
     * ending in ".mpd" gives DASH. Anything unrecognised is played as a progressive stream.
     */
    private MediaSource buildMediaSource(Uri uri, String overrideExtension, DataSource.Factory mediaDataSourceFactory) {
        @C.ContentType int type = TextUtils.isEmpty(overrideExtension) ? Util.inferContentType(uri)
                : Util.inferContentType("." + overrideExtension);
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory), mediaDataSourceFactory).createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory), mediaDataSourceFactory).createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
            case C.TYPE_OTHER:
                // Progressive sources use extractorsFactory, which initPlayer configures to accept
                // transport stream keyframes that are not IDR frames.
                return new ProgressiveMediaSource.Factory(mediaDataSourceFactory, extractorsFactory)
                        .createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    private boolean isLiveStream() {
        if (player == null) {
            // Asking about the stream can rebuild the player and restart the last channel when
            // none exists.
            initPlayerAndRestore();
        }

        // A stream counts as live when its window is dynamic or has no known duration; anything
        // with a fixed duration also sets fixedDurationStream, which handlePlaybackFailure reads to pick
        // a channel reselect over a replay.
        boolean isLive = player.isCurrentWindowDynamic() || player.getDuration() == C.TIME_UNSET;
        fixedDurationStream = !isLive;

        return isLive;
    }

    /**
     * Restarts the channel saved in preferences. When the saved group still exists and has a
     * channel at the saved number, that group and channel are selected, played and scrolled to;
     * otherwise position 0 of the current group is played.
     */
    private void restoreLastChannel() {
        if (ActivationManager.activation == null || ActivationManager.activation.channelGroups == null)
            openInitializer();

        String lastGroup = prefs.prefs.getString("current_group", null);
        // For example, a saved group "News" with channel number 3 is restored only if "News" still
        // exists and has an entry at position 3.
        if (lastGroup != null && !lastGroup.equals("") && channelGroups.hasGroup(lastGroup) && ChannelGroups.groupHasChannelAt(prefs.getChannelNumber(), lastGroup)) {
            ChannelGroups groups = channelGroups;
            int channelNumber = prefs.getChannelNumber();
            if (ChannelGroups.groupHasChannelAt(channelNumber, lastGroup)) {
                groups.selectGroup(lastGroup);
                groups.currentChannel = groups.getChannel(channelNumber);
            }
            // The list is rebuilt only after playback was started, so it shows the restored group
            // with the channel selected.
            if (selectGroupChannel(prefs.getChannelNumber())) {
                showGroupChannels(channelGroups.getCurrentChannels());
                scrollToChannel(prefs.getChannelNumber());
            }
        } else {
            if (selectGroupChannel(0)) {
                showGroupChannels(channelGroups.getCurrentChannels());
                scrollToChannel(0);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared first so the receivers and error handling respond again.
        activityStopped = false;

        // Unregistering before registering avoids a double registration when onPause did not run.
        unregisterConnectivityReceiver();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        if (prefs != null) {
            EpgRepository.setTimeShift(prefs.getEpgTimeShiftMillis());
        }

        // onPause always releases the player, so any resume after a pause rebuilds it and restarts
        // the saved channel.
        if (player == null)
            initPlayerAndRestore();

        // If the list's group arrows were showing when the activity left, the list is reopened so
        // it matches them.
        if (channelList != null && channelList.isGroupControlsVisible() && !channelList.isShown()) {
            channelList.setShown(true);
            onVisibilityChanged(true);
        }

        try {
            ChannelListAdapter channelListAdapter = (ChannelListAdapter) channelList.getAdapter();
            boolean showEpgInChannelList = isEpgInListEnabled() && EpgRepository.isEpgAvailable();
            channelListAdapter.setEpgEnabled(showEpgInChannelList);
        } catch (Exception e) {
        }

        if (refreshHandler != null && refreshRunnable != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }

        // For an expiring activation, PlayerActivityClosure5 is posted to run after
        // getExpirationMillis milliseconds. The previous post was removed above, so each resume
        // keeps only one.
        if (ActivationManager.activation.shouldExpire) {
            refreshRunnable = new PlayerActivityClosure5(this);
            String intStr = String.valueOf(ActivationManager.activation.getExpirationMillis());
            refreshHandler = new Handler();
            refreshHandler.postDelayed(refreshRunnable, ActivationManager.activation.getExpirationMillis());
        }

        if (prefs != null) {
            // The HDMI receiver follows the preference on each resume, and is removed when the
            // preference is off.
            if (prefs.isHdmiEventsEnabled()) {
                unregisterHdmiReceiver();
                registerReceiver(hdmiReceiver, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
            } else {
                unregisterHdmiReceiver();
            }
        }

        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A new wake lock is created on each resume and released in onStop, or here when a
            // pause came without a stop.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "PlayerActivity");
            wakeLock.acquire();
        } catch (Exception e) {
        }

        applySystemUiFlags();
    }

    /**
     * The player is released on pause, so nothing plays behind another window; its position is
     * saved for the next prepare.
     */
    @Override
    public void onPause() {
        super.onPause();

        unregisterConnectivityReceiver();

        releasePlayer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Set before the player is released, so error callbacks that come during the release see
        // the activity as stopped.
        activityStopped = true;

        try {
            // Throws if the lock is not held, for example when onStop runs twice after an HDMI
            // unplug; the exception is ignored.
            wakeLock.release();
        } catch (Exception e) {
        }

        releasePlayer();
        player = null;
        unregisterConnectivityReceiver();
    }

    /**
     * Saves the window index and content position, with negative positions clamped to 0, for the
     * next playStream, then releases the player and drops the track selector; initPlayer makes new
     * ones.
     */
    private void releasePlayer() {
        if (player != null) {
            savedWindowIndex = player.getCurrentWindowIndex();
            savedPosition = Math.max(0, player.getContentPosition());

            player.release();
            player = null;
            if (trackSelector != null)
                trackSelector = null;
        }
    }

    /**
     * Releases any player still held; the exception from a null player is ignored. Ends the
     * process only when killOnDestroy was set.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterHdmiReceiver();

        try {
            player.release();
            player = null;
        } catch (Exception e) {
        }

        if (killOnDestroy) {
            try {
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Exception e) {
            }
        }
    }

    /**
     * On Lollipop and later the task is also removed from recent apps.
     */
    @Override
    public void finish() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.finishAndRemoveTask();
        } else {
            super.finish();
        }
    }

    /**
     * Hands control to LoaderActivity and finishes this one. An existing wake lock is acquired
     * here, so the screen stays on during the switch.
     */
    final void openInitializer() {
        Intent in = new Intent(this, LoaderActivity.class);

        if (wakeLock != null) {
            try {
                wakeLock.acquire();
            } catch (Exception e) {
            }
        }
        startActivity(in);
        finish();
    }

    /**
     * Creates hideHandler on first use. showControls relies on this before posting to it.
     */
    private void cancelHideHandler() {
        if (hideHandler == null)
            hideHandler = new Handler();

        hideHandler.removeCallbacks(hideControlsRunnable);
    }

    /**
     * How long controls and banner stay up after the last interaction: 5 seconds.
     */
    private static final int DEFAULT_CONTROLLER_TIMEOUT_MS = 5 * 1000;

    /**
     * Shows the channel banner and format details and schedules them to hide after
     * DEFAULT_CONTROLLER_TIMEOUT_MS. For fixed-duration media the playback controls are hidden
     * first; updateVideoFormatInfo then shows them again when the banner is up.
     */
    private void showControls() {
        cancelHideHandler();

        // Recording the position here stops onVisibilityChanged from showing the controls twice
        // for one channel.
        lastPlayedPosition = currentChannelPosition;

        if (!isLiveStream()) {
            hideControls();
        }

        showChannelInfoBanner(channelGroups.currentChannel);
        updateVideoFormatInfo(player.getVideoFormat());
        hideHandler.postDelayed(hideControlsRunnable, DEFAULT_CONTROLLER_TIMEOUT_MS);
    }

    final void hideControls() {
        // The top time bar mirrors the control view, so both are hidden together.
        topTimeBar.setVisibility(View.GONE);
        playbackControlView.hide();
    }

    private void hideControlsAndInfo() {
        hideControls();

        if (hideHandler == null)
            hideHandler = new Handler();

        hideHandler.removeCallbacks(hideControlsRunnable);
        hideChannelInfo();
    }

    private void showChannelBanner() {
        showChannelInfoBanner(channelGroups.currentChannel);
    }

    /**
     * If the panel is closed or has no listener, it marks the panel open, clears the adapter's
     * selection state and puts a new ProgramDialogFragment in the fragment container. When the
     * panel is open and a listener exists, the channel is passed to the listener so the open guide
     * updates in place.
     */
    final void showProgramGuide(String channelName, String channelId) {
        if (!channelListOpen || channelSelectListener == null) {
            channelListOpen = true;
            List<Program> yourPrograms = EpgRepository.getListing().getProgrammes(channelId);

            if (yourPrograms != null) {
                int count = yourPrograms.size();
            }

            try {
                ((ChannelListAdapter) channelList.getAdapter()).resetSelection();
            } catch (Exception e) {
            }

            // Layouts without a fragment container still mark the panel open but show no guide.
            if (findViewById(R.id.fragment_container) != null) {
                ProgramDialogFragment newFragment = ProgramDialogFragment.newInstance(channelName, channelId);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.disallowAddToBackStack();
                transaction.replace(R.id.fragment_container, newFragment);
                transaction.commit();
            }
        } else {
            channelSelectListener.onChannelSelected(channelName, channelId);
        }
    }

    /**
     * Implemented by whatever the guide panel registers in channelSelectListener, so it can switch
     * channel without a new fragment.
     */
    public interface ChannelSelectListener {
        void onChannelSelected(String channelName, String channelId);
    }

    /**
     * Fills the banner from the guide. It returns false when the channel has no current programme,
     * and the caller then shows the name and group instead. Otherwise it shows the programme
     * title, a range such as "7:00 PM - 8:30 PM", the next programme and the progress, and hides
     * the channel number.
     */
    private boolean updateEpgInfo(Channel channel) {
        // Channels without an EPG id are matched to the guide by display name.
        String channelId = TextUtils.isEmpty(channel.epgChannelId) ? EpgRepository.getListing().findChannelId(channel.getDisplayName()) : channel.epgChannelId;
        Program program = EpgRepository.getListing().getCurrentProgramme(channelId);

        if (program == null) {
            return false;
        } else {
            DateTimeFormatter hourMinutesFormatter = DateTimeFormat.forPattern("h:mm a");

            String nowPlaying = program.getTitle();
            String channelTitle = channel.getDisplayName();
            channelTitleText.setText(channelTitle);
            channelTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.channel_caption_group_name_text_size));

            String duration = program.getStartDateTime().toString(hourMinutesFormatter) + " - " + program.getEndDateTime().toString(hourMinutesFormatter);
            epgDurationText.setText(duration);

            XmlTvParser.EpgData guide = EpgRepository.getListing();
            Program nextProgram = null;
            if (program == null) {
                nextProgram = guide.getCurrentProgramme(channelId);
            } else {
                // The next programme is the entry after the current one in the channel's list. For
                // example, the current programme at index 4 of 10 gives index 5, and the last one
                // gives no next programme.
                List<Program> programs = guide.getProgrammes(channelId);
                int index;
                if (programs != null) {
                    index = programs.indexOf(program);
                    if (index + 1 < programs.size()) {
                        nextProgram = programs.get(index + 1);
                    }
                }
            }

            // The group line shows the current programme title, with the text sizes of the two
            // lines swapped from the banner's default layout.
            channelGroupText.setText(nowPlaying);
            channelGroupText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.channel_caption_channel_name_text_size));

            // The next-programme row is shown only when there is one; showChannelInfoBanner hides
            // it before each update.
            if (nextProgram != null) {
                nextProgrammeText.setText(nextProgram.getTitle());
                bottomInfoView.setVisibility(View.VISIBLE);
            }

            if (infoTimer != null) {
                infoTimer.cancel();
            }

            epgProgress.setVisibility(View.VISIBLE);
            epgDurationText.setVisibility(View.VISIBLE);

            channelNumberView.setVisibility(View.GONE);

            epgProgress.setProgress(program.getProgressPercent());
        }

        return true;
    }

    /**
     * Resets the banner to its no-guide layout, sets pendingControlsShow and cancels the pending
     * hide. With the list visible it stops there. Otherwise it fills the banner from the guide or
     * from the channel name and group, loads the logo, and shortens the list container so it
     * leaves room for the banner.
     */
    private void showChannelInfoBanner(Channel channel) {
        if (infoTimer != null) {
            infoTimer.cancel();
        }

        bottomInfoView.setVisibility(View.GONE);
        epgProgress.setVisibility(View.GONE);
        epgDurationText.setVisibility(View.GONE);
        channelTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.channel_caption_channel_name_text_size));
        channelGroupText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.channel_caption_group_name_text_size));
        channelNumberView.setVisibility(View.VISIBLE);

        pendingControlsShow = true;
        if (hideHandler == null) {
            hideHandler = new Handler();
        }

        hideHandler.removeCallbacks(hideControlsRunnable);
        // While the list is open the banner is not drawn; pendingControlsShow makes onPlayerReady
        // show it once the list is gone.
        if (channelList.isShown()) {
            return;
        }

        hideResolutionInfo();
        refreshSystemUi();

        if (!isLiveStream()) {
            hideControls();
        }

        // The time is recorded so hideChannelInfo can work out how long the banner was up.
        channelShownAt = System.currentTimeMillis();
        channelBannerShown = true;

        if (!updateEpgInfo(channel)) {
            String channelTitle = channel.getDisplayName();
            String channelGroup = channel.group;
            channelTitleText.setText(channelTitle);
            channelGroupText.setText(channelGroup);
        }

        channelNumberView.setText(channel.getNumberText());

        ConnectivityChecker.loadLogoOrPlaceholder(this, channelLogo, channel.logoUrl, channel.getDisplayName());

        View container = channelList.getContainer();
        int screenHeight = getScreenHeight();
        ViewGroup.LayoutParams channelListLayoutParams = container.getLayoutParams();
        // The list container becomes the full screen height minus 110 dp converted to pixels;
        // hideChannelInfo puts the full height back.
        channelListLayoutParams.height = screenHeight - ConnectivityChecker.dpToPx(this, 110F);
        container.setLayoutParams(channelListLayoutParams);

        channelTitleView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the controls and banner and puts the list container back to full height. The error
     * count is cleared only once loading has finished, so failures during a load are not forgotten
     * when the banner goes.
     */
    private void hideChannelInfo() {
        hideControls();

        if (infoTimer != null) {
            infoTimer.cancel();
            infoTimer = null;
        }

        // For example, a banner shown at 10000 ms and hidden at 13500 ms gives 3.5 seconds.
        float zapSeconds = (System.currentTimeMillis() - channelShownAt) / 1000f;
        if (SettingsDialogHandler.debugInfoShown && player.getPlaybackState() != Player.STATE_READY) {
            lastZapSeconds = zapSeconds;
        }

        channelShownAt = 0;

        refreshSystemUi();

        if (!loading) errorCount = 0;
        channelBannerShown = false;
        channelTitleView.setVisibility(View.GONE);

        resizeChannelContainer();
    }

    private void hideTopInfo() {
        channelNameTopText.removeCallbacks(hideTopInfoRunnable);
        channelNameTopText.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing while an HTTP status retry is pending. For live streams it also starts the
     * timeout described below; fixed-duration media can buffer without a limit.
     */
    private void showBuffering() {
        if (retryingSource) {
            return;
        }
        // An earlier timeout is removed first, so a new buffering period starts its own 20-second
        // limit.
        if (delayedBufferingRunnable != null) {
            bufferingView.removeCallbacks(delayedBufferingRunnable);
        }

        bufferingView.setVisibility(View.VISIBLE);
        // For live streams a BufferingTimeoutRunnable fires after bufferingTimeoutMs (20 s) unless
        // buffering ends first.
        if (isLiveStream()) {
            delayedBufferingRunnable = new BufferingTimeoutRunnable(this);
            bufferingView.postDelayed(delayedBufferingRunnable, bufferingTimeoutMs);
        }
    }

    /**
     * Removes the pending timeout along with the views, so a stream that recovers is not acted on
     * by the timeout.
     */
    private void hideBuffering() {
        if (delayedBufferingRunnable != null) {
            bufferingView.removeCallbacks(delayedBufferingRunnable);
        }
        if (bufferingProgress != null) {
            bufferingProgress.setVisibility(View.GONE);
        }
        bufferingView.setVisibility(View.GONE);
    }

    /**
     * getRealSize includes the area of the system bars, which suits the immersive full-screen
     * layout.
     */
    private int getScreenHeight() {
        Point size = new Point();

        getWindowManager().getDefaultDisplay().getRealSize(size);

        return size.y;
    }

    private void resizeChannelContainer() {
        View container = channelList.getContainer();
        int screenHeight = getScreenHeight();
        ViewGroup.LayoutParams channelListLayoutParams = container.getLayoutParams();
        channelListLayoutParams.height = screenHeight;
        container.setLayoutParams(channelListLayoutParams);
    }

    /**
     * Handles taps on the player. Taps are ignored while the guide panel is open. With the banner
     * up on fixed-duration media a tap hides the banner and controls; otherwise it toggles the
     * list's group arrows.
     */
    @Override
    public void onClick(View v) {
        applySystemUiFlags();

        if (channelListOpen) {
            return;
        }

        if (channelTitleView.getVisibility() == View.VISIBLE) {
            if (!isLiveStream()) {
                hideControlsAndInfo();
                return;
            }
        }

        if (channelList.isShown()) {
            channelList.hideGroupControls();
        } else {
            channelList.showGroupControls();
        }

        // The volume bar is removed once the tap has closed the list.
        if (!channelList.isShown()) {
            if (volumeSeekBar != null) {
                volumeSeekBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each user interaction with the list hidden restarts the five-second hide countdown, once
     * hideHandler exists, and keeps a visible volume bar up for another second.
     */
    @Override
    public void onUserInteraction() {
        if (volumeSeekBar != null) {
            if (!channelList.isShown()) {
                if (hideHandler != null) {
                    hideHandler.removeCallbacks(hideControlsRunnable);
                    hideHandler.postDelayed(hideControlsRunnable, DEFAULT_CONTROLLER_TIMEOUT_MS);
                }
            }

            if (volumeSeekBar.getVisibility() == View.VISIBLE) {
                volumeSeekBar.removeCallbacks(hideVolumeRunnable);
                volumeSeekBar.postDelayed(hideVolumeRunnable, 1000L);
            }
        }
    }

    /**
     * Takes D-pad left and right only when neither the list nor the controls are showing. Right
     * zaps to the next channel on key up. Left zaps to the previous channel on a short press and,
     * after a 650 ms hold, returns to the channel in playbackHistory. All other keys go through
     * normal dispatch and reach onKeyDown.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        boolean handled = true;
        lastAction = keyEvent.getAction();

        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            channelSwitchedOnKey = false;
        }

        int keyCode = keyEvent.getKeyCode();

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && !channelList.isShown() && !playbackControlView.isShown() && this.longPressHandler != null) {
            if (keyEvent.getKeyCode() == this.longPressHandler.keyCode && !channelList.isGroupControlsVisible()) {
                KeyLongPressDetector longPressHandler = this.longPressHandler;
                int action = keyEvent.getAction();
                // null: long press reached, true: consumed, false: short press released
                Boolean state = true;
                boolean longPressReached = false;

                // The press start is stored on the first DOWN, and held-key repeats compare
                // against it. For example, a first DOWN at 0 ms and a repeat at 700 ms exceed 650
                // ms and count as a long press.
                if (action == KeyEvent.ACTION_DOWN) {
                    if (longPressHandler.pressStart == 0L) longPressHandler.pressStart = System.currentTimeMillis();

                    if ((System.currentTimeMillis() - longPressHandler.pressStart) > 650L) {
                        longPressHandler.longPressed = true;
                        longPressHandler.pressStart = 0L;
                        longPressHandler.lastAction = action;

                        state = null;
                        longPressReached = true;
                    }
                }

                if (!longPressReached) {
                    if (action == KeyEvent.ACTION_UP) {
                        // On release the detector is reset. A short press yields false, so the
                        // release zaps; a release after a long press yields true and is swallowed.
                        if (!longPressHandler.longPressed) {
                            longPressHandler.reset();
                            state = false;
                        } else {
                            longPressHandler.reset();
                            state = true;
                        }
                    } else {
                        state = true;
                    }
                }

                if (state == null) {
                    if (this.playbackHistory != null && !channelSwitchedOnKey) {
                        PlaybackHistory history = this.playbackHistory;

                        // The history is used only if its group still exists and still has a
                        // channel at the saved position.
                        if (history.groupName != null && history.position != -1 && channelGroups.hasGroup(history.groupName) && ChannelGroups.groupHasChannelAt(history.position, history.groupName)) {
                            channelGroups.selectGroup(history.groupName);
                            showGroupChannels(channelGroups.getCurrentChannels());
                            channelList.selectAndScrollTo(history.position);
                            selectGroupChannel(history.position);
                        }
                        // Set even when the history was not usable, so the rest of this hold does
                        // nothing.
                        channelSwitchedOnKey = true;
                    }

                    return handled;
                }
                // DOWN events and releases after a long press are consumed, so the zap happens
                // only on a short press's release.
                if (state) {
                    return handled;
                }
                if (!state && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    // Position 0 does not wrap to the end of the group.
                    if (currentChannelPosition > 0) {
                        tryPlayChannel(currentChannelPosition - 1);
                        scrollToChannel(currentChannelPosition);
                    }

                    return handled;
                }
            }
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && !channelList.isShown() && !playbackControlView.isShown() && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            // The last channel of the group does not wrap to the first.
            if (currentChannelPosition < channelGroups.getCurrentChannels().size() - 1) {
                tryPlayChannel(currentChannelPosition + 1);
                scrollToChannel(currentChannelPosition);
            }
        } else {
            handled = super.dispatchKeyEvent(keyEvent);
        }

        return handled;
    }

    /**
     * Handles digit entry, volume keys, the menu key, D-pad edge wrapping in the list, the centre
     * key and back. Media transport keys on fixed-duration media show the controls and are passed
     * to them. Keys not handled here go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        if (lastAction != KeyEvent.ACTION_DOWN) {
            lastAction = KeyEvent.ACTION_DOWN;
        }

        // Returns the digit character for number keys and another character for other keys, so the
        // digit test selects number entry.
        char keyChar = event.getNumber();

        if (Character.isDigit(keyChar)) {
            // The first digit shows "0000" and schedules the entry to be used after 2.5 seconds;
            // later digits only change the text.
            if (!channelNumberText.isShown()) {
                channelNumberText.setText("0000");
                channelNumberText.setVisibility(View.VISIBLE);
                channelNumberText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // For example, "0012" parses to 12 and selects index 11. A value of 0
                        // selects nothing, and the text is hidden either way.
                        int enteredNumber = Integer.parseInt(channelNumberText.getText().toString());

                        if (enteredNumber > 0 && channelNumberText.getText().length() <= 5) {
                            selectChannelIndex(enteredNumber - 1);
                        }

                        channelNumberText.setVisibility(View.GONE);
                    }
                }, 2500L);
            }

            String numberText = channelNumberText.getText().toString();
            int currentValue = Integer.parseInt(numberText);

            String newValue;
            // Digits are appended to the value without its padding: "0001" followed by 2 becomes
            // 12, shown as "0012". An entry at 0 or already five characters long restarts from the
            // new digit, so "12345" followed by 6 becomes "0006".
            if (currentValue > 0 && numberText.length() < 5) {
                newValue = Integer.toString(currentValue) + Character.toString(keyChar);
            } else {
                newValue = Character.toString(keyChar);
            }

            int intValue = Integer.parseInt(newValue);
            String formattedValue = String.format("%04d", intValue);
            channelNumberText.setText(formattedValue);
        } else if (keyCode != KeyEvent.KEYCODE_MEDIA_FAST_FORWARD && keyCode != KeyEvent.KEYCODE_MEDIA_REWIND
                && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY && keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE
                && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || isLiveStream() || channelList.isShown()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                try {
                    volumeSeekBar.setVisibility(View.VISIBLE);
                    // The volume is changed without the system sound or panel, and the app's own
                    // bar is set to the new level.
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                } catch (Exception e) {
                }
            } else if (keyCode != KeyEvent.KEYCODE_MENU) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    try {
                        volumeSeekBar.setVisibility(View.VISIBLE);
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                    } catch (Exception e) {
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && channelList.isShown() && groupEmpty) {
                    onPrevGroup();
                    channelList.requestFocus();
                    channelList.selectAndScrollTo(0);
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && channelList.isShown() && groupEmpty) {
                    onNextGroup();
                    channelList.requestFocus();
                    channelList.selectAndScrollTo(0);
                } else {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP && !channelList.isShown() && channelTitleView.getVisibility() != View.VISIBLE) {
                        showControls();
                    }

                    // While the top time bar is showing, down closes the controls only once the
                    // bar has focus, so the first press can move focus onto it.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !channelList.isShown()) {
                        if (topTimeBar != null && topTimeBar.getVisibility() != View.GONE) {
                            if (topTimeBar != null && topTimeBar.hasFocus()) {
                                hideControlsAndInfo();
                            }
                        } else {
                            hideControlsAndInfo();
                        }
                    }

                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP && channelList.isShown() && channelList.hasFocus()) {
                        if (channelList.getViewMode() == ChannelListView.ViewMode.MODE_GRID) {
                            // In grid mode UP on the first row wraps to the same column of the last row
                            int position = channelList.getSelectedItemPosition() / channelList.getNumColumns();
                            if (position == 0) {
                                // For example, with 4 columns, 10 items, item 2 in column 2 and
                                // the last item 9 in column 1: index = 9 - (1 - 2) = 10, past the
                                // end, so 10 - 4 = 6, the lowest item in column 2.
                                int colNoSelected = channelList.getColumnIndex(channelList.getSelectedItemPosition());
                                int lastPos = channelGroups.getCurrentChannels().size() - 1;
                                int colNoLast = channelList.getColumnIndex(lastPos);

                                int index;
                                if (colNoLast == colNoSelected) {
                                    index = lastPos;
                                } else {
                                    index = lastPos - (colNoLast - colNoSelected);

                                    if (lastPos < index) {
                                        index = index - channelList.getNumColumns();
                                    }
                                }

                                channelList.selectAndScrollTo(index);
                                scrollToChannel(index);

                                return handled;
                            }
                        } else if (channelList.getSelectedItemPosition() == 0 && channelList.keyEnabled) {
                            channelList.selectAndScrollTo(channelGroups.getCurrentChannels().size() - 1);
                            scrollToChannel(channelGroups.getCurrentChannels().size() - 1);
                            return handled;
                        }
                    }

                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && channelList.isShown() && channelList.hasFocus()) {
                        if (channelList.getViewMode() == ChannelListView.ViewMode.MODE_GRID) {
                            // In grid mode DOWN past the last item wraps to the first row
                            int row = channelList.getSelectedItemPosition() / channelList.getNumColumns();
                            int lastPos = channelGroups.getCurrentChannels().size() - 1;
                            boolean lastRow = row == lastPos / channelList.getNumColumns();
                            int colNoSelected = channelList.getColumnIndex(channelList.getSelectedItemPosition());
                            int colNoLast = channelList.getColumnIndex(lastPos);

                            // On the last row, or in a column that has no item below, the
                            // selection moves to the first-row position one less than the column
                            // number; for example, column 2 selects position 1.
                            if (lastRow || colNoSelected > colNoLast) {
                                channelList.selectAndScrollTo(colNoSelected - 1);
                                scrollToChannel(colNoSelected - 1);

                                return handled;
                            }
                        } else if (channelList.getSelectedItemPosition() == channelGroups.getCurrentChannels().size() - 1 && channelList.keyEnabled) {
                            channelList.selectAndScrollTo(0);
                            scrollToChannel(0);
                            return handled;
                        }
                    }

                    // The centre key on the player reapplies the immersive flags and dismisses a
                    // visible volume bar at once.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && !channelList.isShown()) {
                        applySystemUiFlags();

                        if (volumeSeekBar.getVisibility() == View.VISIBLE) {
                            volumeSeekBar.setVisibility(View.GONE);
                            volumeSeekBar.removeCallbacks(hideVolumeRunnable);
                        }
                    }

                    // Back with the list closed first clears a visible banner; only when no banner
                    // is up does it open the full-screen menu, replacing any dialog already tagged
                    // "dialog".
                    if (keyCode == KeyEvent.KEYCODE_BACK && !channelList.isShown()) {
                        if (channelBannerShown) {
                            hideControls();
                            hideControlsAndInfo();
                            playerView.requestFocus();
                        } else {
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                            if (prev != null) {
                                ft.remove(prev);
                            }
                            ft.disallowAddToBackStack();
                            menuDialog = FullscreenMenuDialogFragment.newInstance();
                            menuDialog.show(ft, "dialog");
                        }
                    }

                    // Back with the list open closes the group arrows. With the list closed,
                    // presses are counted: a second press within 300 ms, for example at 1000 ms
                    // and 1200 ms, reaches the limit of 2 and resets the count.
                    if (keyCode == KeyEvent.KEYCODE_BACK && channelList.isShown()) {
                        channelList.hideGroupControls();
                    } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                        long currentTime = System.currentTimeMillis();

                        if (lastBackPressTime != 0 && (currentTime - lastBackPressTime) <= 300) {
                            backPressCount++;
                        } else {
                            lastBackPressTime = currentTime;
                            backPressCount = 1;
                        }

                        if (backPressCount == backPressLimit) {
                            lastBackPressTime = 0;
                            backPressCount = 1;
                        }
                    } else {
                        // Unhandled keys are passed to onKeyDown of the superclass.
                        handled = super.onKeyDown(keyCode, event);
                    }
                }
            } else {
                // The menu key opens the settings dialog.
                showSettingsDialog();
            }
        } else {
            // Seek and play keys bring up the controls and are handed to the control view to act
            // on.
            showControls();
            playbackControlView.dispatchMediaKeyEvent(event);
        }

        return handled;
    }

    // The settings dialog shows the activation code and expiration date; SettingsDialogHandler
    // handles its check boxes, taps and Cancel.
    private void showSettingsDialog() {
        Dialog dialog = new Dialog(this, R.style.AlertDialogDark);
        dialog.setContentView(R.layout.settings_dialog);
        SettingsDialogHandler handler = new SettingsDialogHandler(this, dialog);
        TextView activationCode = (TextView) dialog.findViewById(R.id.settingsDialogActivationCode);
        activationCode.setText(prefs.getActivationCode());
        activationCode.setOnClickListener(handler);
        TextView expirationDate = (TextView) dialog.findViewById(R.id.settingsDialogExpirationDate);
        expirationDate.setText(ActivationManager.activation.expirationDate);
        expirationDate.setOnClickListener(handler);
        dialog.findViewById(R.id.settingsDialogCancelButton).setOnClickListener(handler);
        CheckBox autoStart = (CheckBox) dialog.findViewById(R.id.autoStarCheckBox);
        autoStart.setChecked(prefs.prefs.getBoolean("auto_start", false));
        autoStart.setOnCheckedChangeListener(handler);
        CheckBox debugInfo = (CheckBox) dialog.findViewById(R.id.displayDebugInfoCheckBox);
        debugInfo.setChecked(SettingsDialogHandler.debugInfoShown);
        debugInfo.setOnCheckedChangeListener(handler);
        dialog.show();
    }

    /**
     * Called after a channel's favorite flag is flipped. Adding puts the channel in the Favorites
     * group, which is created as the first group when missing, unless Favorites is the group on
     * view. Removing takes it out of Favorites and, when the playing channel is affected, works
     * out its new group and position. The Favorites list is then saved to preferences.
     */
    private void updateFavorite(int position) {
        if (channelGroups.getChannel(position).favorite) {
            if (!channelGroups.currentGroup.equals("Favorites")) {
                ChannelGroups groups = channelGroups;
                Channel channel = channelGroups.getChannel(position);
                if (channel != null) {
                    if (ActivationManager.activation.channelGroups.containsKey("Favorites")) {
                        ActivationManager.activation.channelGroups.get("Favorites").add(channel);
                    } else {
                        // Favorites group goes first, followed by the existing groups
                        LinkedHashMap<String, ArrayList<Channel>> map = new LinkedHashMap<>();
                        LinkedHashMap<String, ArrayList<Channel>> groupMap = ActivationManager.activation.channelGroups;
                        ArrayList<Channel> favorites = new ArrayList<>();
                        favorites.add(channel);
                        map.put("Favorites", favorites);
                        for (String name : groupMap.keySet()) {
                            map.put(name, groupMap.get(name));
                        }
                        ActivationManager.activation.channelGroups = map;
                        // Inserting a group moves the other indices, so the names are rebuilt and
                        // the current group is selected again by name to keep its index right.
                        String currentGroup = groups.currentGroup;
                        groups.groupNames = new ArrayList<>(ActivationManager.activation.channelGroups.keySet());
                        groups.selectGroup(currentGroup);
                    }
                }
            }
        } else {
            // For a removal, cursor is the playing channel's new position (-1 means unchanged),
            // visible says whether to scroll to it, and pending says the list must be rebuilt
            // rather than just redrawn.
            Channel removedChannel = channelGroups.getChannel(position);
            ChannelGroups groups = channelGroups;
            int playingPosition = currentChannelPosition;
            groups.cursor = -1;
            groups.visible = true;
            groups.pending = false;
            boolean removedFromOtherGroup = false;
            if (groups.hasGroup("Favorites") && groups.hasChannelAt(position)) {
                Channel channel = groups.getChannel(position);
                if (channel != null) {
                    int index = ActivationManager.activation.channelGroups.get("Favorites").indexOf(channel);
                    if (index != -1) {
                        // When the channel is removed while another group is on view, that list
                        // keeps its rows; if pruneFavoritesGroup reports true, the current group
                        // is reselected by name so its index follows the changed group list.
                        if (!groups.currentGroup.equals("Favorites")) {
                            ActivationManager.activation.channelGroups.get("Favorites").remove(index);
                            if (ChannelGroups.pruneFavoritesGroup()) {
                                groups.selectGroup(groups.currentGroup);
                            }
                            removedFromOtherGroup = true;
                        } else {
                            // Worked out before the removal, since the position then points at
                            // another channel or nothing.
                            boolean wasPlaying = groups.currentChannel.isSameChannel(groups.getChannel(position));
                            ActivationManager.activation.channelGroups.get("Favorites").remove(index);
                            boolean favoritesRemoved;
                            if (ChannelGroups.pruneFavoritesGroup()) {
                                groups.pending = true;
                                favoritesRemoved = true;
                            } else {
                                favoritesRemoved = false;
                            }
                            if (favoritesRemoved) {
                                Channel current = groups.currentChannel;
                                // If the Favorites group went away, the playing channel's
                                // remembered group is used when it still exists, holds the saved
                                // position and is not Favorites. Otherwise its original group is
                                // used, or "All Channels" when that is gone too, and its position
                                // is looked up there.
                                if (current.groupName != null && !current.groupName.equals("") && groups.hasGroup(current.groupName) && playingPosition != -1 && ChannelGroups.groupHasChannelAt(playingPosition, current.groupName)
                                        && !current.groupName.equals("Favorites")) {
                                    groups.selectGroup(current.groupName);
                                } else {
                                    if (groups.hasGroup(current.group)) {
                                        current.groupName = current.group;
                                    } else {
                                        current.group = "All Channels";
                                        current.groupName = "All Channels";
                                    }
                                    groups.selectGroup(current.group);
                                    playingPosition = groups.getCurrentChannels().indexOf(current);
                                }
                                groups.cursor = playingPosition;
                            } else {
                                // The playing channel left Favorites but the group remains, so its
                                // remembered group goes back to its original group and its
                                // position there becomes the saved position.
                                if (wasPlaying) {
                                    groups.currentChannel.groupName = groups.currentChannel.group;
                                    ArrayList<Channel> channels = ChannelGroups.getChannels(groups.currentChannel.group);
                                    if (channels != null) {
                                        groups.cursor = channels.indexOf(groups.currentChannel);
                                    }
                                }
                                // Another channel was removed from the Favorites list on view, so
                                // the playing channel's new index is saved without scrolling the
                                // list to it.
                                if (!wasPlaying) {
                                    groups.visible = false;
                                    groups.cursor = groups.getCurrentChannels().indexOf(groups.currentChannel);
                                }
                            }
                        }
                    }
                }
            }

            // Removals from another group's view need no list refresh or position update here.
            if (!removedFromOtherGroup) {
                if (channelGroups.pending) {
                    showGroupChannels(channelGroups.getCurrentChannels());
                } else {
                    try {
                        ((ChannelListAdapter) channelList.getAdapter()).notifyDataSetChanged();
                    } catch (Exception e) {
                    }

                    if (removedChannel != null) {
                        showToast(removedChannel.getDisplayName() + " removed from favorites", Toast.LENGTH_SHORT);
                    }
                }

                // The new position and group are saved, so a restart restores the channel that is
                // playing.
                if (channelGroups.cursor != -1) {
                    if (channelGroups.visible && channelGroups.pending) {
                        scrollToChannel(channelGroups.cursor);
                    }
                    currentChannelPosition = channelGroups.cursor;
                    prefs.edit().setChannelNumber(channelGroups.cursor).setCurrentGroup(channelGroups.currentChannel.groupName).commit();
                }
            }
        }

        // Only the Favorites group is encoded; without that group null is passed. An empty result
        // clears the stored names.
        String encodedChannelsData = ChannelGroups.encodeChannels(channelGroups.hasGroup("Favorites") && ActivationManager.activation.channelGroups != null ? ActivationManager.activation.channelGroups.get("Favorites") : null);
        if (encodedChannelsData != null && !encodedChannelsData.equals("")) {
            prefs.edit().setSerializedFavoritesNames(encodedChannelsData, false).commit();
        } else {
            prefs.edit().setSerializedFavoritesNames("", true);
        }
    }

    /**
     * Treats the index as a position in "All Channels". If that group has it, the list switches to
     * that group and selects it. The channel at that position of the current group is then played,
     * and the list scrolls only if playback started.
     */
    private void selectChannelIndex(int index) {
        if (ChannelGroups.groupHasChannelAt(index, "All Channels")) {
            channelGroups.selectGroup("All Channels");
            showGroupChannels(channelGroups.getCurrentChannels());
            channelList.selectAndScrollTo(index);
        }

        if (!tryPlayChannel(index)) return;

        scrollToChannel(index);
    }

    public final void showToast(String message, int duration) {
        Toast.makeText(this, message, duration).show();
    }

    private void scrollToChannel(int index) {
        channelList.selectAndScrollTo(index);
    }

    /**
     * Plays the channel at a position of the current group, returning false when the position is
     * out of range.
     */
    final boolean selectGroupChannel(int position) {
        if (!channelGroups.hasChannelAt(position)) {
            return false;
        }

        return playChannelEntry(position, channelGroups.getChannel(position));
    }

    /**
     * Like selectGroupChannel, but also returns false when the entry at the position is null.
     */
    private boolean tryPlayChannel(int position) {
        if (channelGroups.hasChannelAt(position)) {
            Channel channel = channelGroups.getChannel(position);

            if (channel != null) {
                return playChannelEntry(position, channel);
            }
        }
        return false;
    }

    /**
     * Records the previous position and group as history, ignoring a failure when no channel
     * played yet. It makes the channel current, shows its banner and tags it with the group on
     * view. It then starts its stream and saves position and group. It returns true in every case
     * that reaches the end.
     */
    private boolean playChannelEntry(int position, Channel channel) {
        resetErrorState();

        try {
            playbackHistory = new PlaybackHistory(currentChannelPosition, channelGroups.currentChannel.groupName);
        } catch (Exception e) {
        }

        currentChannelPosition = position;
        ChannelGroups groups = channelGroups;
        if (groups.hasChannelAt(position)) {
            groups.currentChannel = groups.getChannel(position);
        }
        showChannelBanner();

        // The group tag is what onVisibilityChanged and updateFavorite later read to find the
        // channel's group again.
        channel.groupName = channelGroups.currentGroup;

        playStream(channel.getStreamSource());

        prefs.edit().setChannelNumber(position).setCurrentGroup(channelGroups.currentGroup).commit();
        return true;
    }

    private void initPlayerAndRestore() {
        initPlayer();
        restoreLastChannel();
    }

    // Hides the system bars; sticky immersive mode unless navigating with a D-pad
    public final void applySystemUiFlags() {
        int controlFlags;
        // With a D-pad the non-sticky mode is used; touch devices get the sticky mode, which hides
        // the bars again after a swipe reveals them.
        if (isDpadNavigation()) {
            controlFlags = View.SYSTEM_UI_FLAG_IMMERSIVE;
        } else {
            controlFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        // The layout flags keep the content laid out under the hidden bars, so showing or hiding
        // them does not resize the player.
        int flags = controlFlags | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus after a dialog or another window can bring the system bars back, so the
        // flags are applied again.
        applySystemUiFlags();
    }

    /**
     * Only D-pad devices need the flags reapplied when the banner changes; the sticky mode on
     * touch devices hides the bars by itself.
     */
    public final void refreshSystemUi() {
        if (isDpadNavigation()) {
            applySystemUiFlags();
        }
    }

    private boolean isDpadNavigation() {
        Configuration c = getResources().getConfiguration();
        return c != null && c.navigation == Configuration.NAVIGATION_DPAD;
    }

    /**
     * Builds a new player with a bandwidth meter, an adaptive track selector, extension renderers
     * turned on, and a load control that buffers up to 50 seconds and starts playback after the
     * buffer time set in preferences. It then attaches the player view, listeners, debug helper
     * and control view with its proxy text views. Every path that needs a player calls this when
     * the static player is null.
     */
    private void initPlayer() {
        Handler handler = new Handler();
        bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
        bandwidthMeter.addEventListener(handler, new BandwidthMeter.EventListener() {
            @Override
            public void onBandwidthSample(int elapsedMs, long bytesTransferred, long bitrateEstimate) { }
        });

        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        int extensionRendererMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON;
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this, extensionRendererMode);
        // Time thresholds take priority over the byte target. If getBufferTime returns 2500,
        // playback starts once 2.5 seconds are buffered, and loading stops at 50 seconds.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setAllocator(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
                .setBufferDurationsMs(
                DefaultLoadControl.DEFAULT_MIN_BUFFER_MS,
                50000,
                prefs.getBufferTime(),
                DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                .setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();
        player = new SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector)
                .setLoadControl(loadControl).setBandwidthMeter(bandwidthMeter).build();
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onVideoEnabled(EventTime eventTime, DecoderCounters decoderCounters) {
            }

            @Override
            public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            }

            @Override
            public void onVideoInputFormatChanged(EventTime eventTime, Format format) {
            }

            @Override
            public void onDroppedVideoFrames(EventTime eventTime, int i, long l) {
            }

            @Override
            public void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            }

            // The first frame ends the buffering view and, after 800 ms, shows it again only if
            // loading is still set. During an HTTP status retry the shutter is shown instead.
            @Override
            public void onRenderedFirstFrame(EventTime eventTime, Object surface, long l) {
                if (!retryingSource) {
                    hideBuffering();
                    if (bufferingRunnable != null) {
                        bufferingHandler = new Handler();
                        bufferingHandler.postDelayed(bufferingRunnable, 800L);
                    }
                } else {
                    playerShutter.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onVideoDisabled(EventTime eventTime, DecoderCounters decoderCounters) {
            }
        });

        playerView.setBackgroundColor(Color.BLACK);
        playerView.setPlayer(player);
        // Preference values: 0 fills the view, 1 fits the picture, 2 zooms. Any other value keeps
        // the view's own resize mode.
        if (prefs.getAspectRatio() == 1) {
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        } else if (prefs.getAspectRatio() == 0) {
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        } else if (prefs.getAspectRatio() == 2) {
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        }

        dataSourceFactory = new DefaultDataSourceFactory(this, AppPreferences.getAppName());

        // Lets transport streams start decoding at keyframes that are not IDR frames.
        extractorsFactory = new DefaultExtractorsFactory().setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);

        // Removing before adding keeps the listener registered only once on this player.
        player.removeListener(this.playerEventListener);
        player.addListener(playerEventListener);
        player.setPlayWhenReady(true);

        if (!SettingsDialogHandler.debugInfoShown) {
            debugText.setVisibility(View.GONE);
        } else {
            startDebugInfo();
        }

        // The control view and its buttons are looked up here, so hideControls, showControls and
        // the onCreate lookups depend on initPlayer having run first.
        playbackControlView = (PlayerControlView) findViewById(R.id.playbackControlss);
        playbackControlView.setFastForwardIncrementMs(10000);
        playbackControlView.setRewindIncrementMs(10000);
        topTimeBar = (DefaultTimeBar) findViewById(R.id.exo_progress_proxy);

        // The control view's duration, position and progress views pass their updates to proxy
        // views elsewhere in the layout through their target fields. A scrub listener added before
        // the target existed is attached to the top bar now.
        ProxyTextView durationView = (ProxyTextView) playbackControlView.findViewById(R.id.exo_duration);
        ProxyTextView positionView = (ProxyTextView) playbackControlView.findViewById(R.id.exo_position);

        final TextView durationProxy = (TextView) findViewById(R.id.exo_duration_proxy);
        final TextView positionProxy = (TextView) findViewById(R.id.exo_position_proxy);

        durationView.target = durationProxy;
        positionView.target = positionProxy;

        ProxyTimeBar proxyTimeBar = (ProxyTimeBar) playbackControlView.findViewById(R.id.exo_progress);
        if (topTimeBar != null) {
            proxyTimeBar.target = topTimeBar;

            if (proxyTimeBar.pendingScrubListener != null && proxyTimeBar.target != null) {
                proxyTimeBar.target.addListener(proxyTimeBar.pendingScrubListener);
            }
        }
        playbackControlView.setPlayer(player);
        // A timeout of 0 keeps the control view from hiding itself; the activity hides it through
        // hideControlsRunnable.
        playbackControlView.setShowTimeoutMs(0);
        playbackControlView.addVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                // The top time bar and proxy texts follow the control view's visibility, and the
                // guide progress bar is hidden while the controls are up.
                topTimeBar.setVisibility(visibility);

                epgProgress.setVisibility(visibility == View.VISIBLE ? View.GONE : epgProgress.getVisibility());
                durationProxy.setVisibility(visibility);
                positionProxy.setVisibility(visibility);
            }
        });
    }

    /**
     * Shows the error panel with a message and no spinner, uncovers the player, and removes the
     * banner and buffering view.
     */
    private void showErrorMessage(String message) {
        playerShutter.setVisibility(View.GONE);
        errorProgress.setVisibility(View.GONE);

        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.VISIBLE);

        hideChannelInfo();
        hideBuffering();
    }

    /**
     * Clears the error panel and every retry flag, sets the HTTP attempt count back to 1, and
     * removes a pending retryRunnable.
     */
    private void resetErrorState() {
        errorProgress.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);

        retryingSource = false;
        networkRetry = false;
        sourceRetryCount = 1;

        if (retryHandler != null) {
            retryHandler.removeCallbacks(retryRunnable);
            retryHandler = null;
        }
    }

    /**
     * Like showErrorMessage, but with the spinner visible, for states that may recover on their
     * own, such as waiting for a network or a timed retry.
     */
    private void showWaitingMessage(String message) {
        errorText.setText(message);
        errorView.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);
        errorProgress.setVisibility(View.VISIBLE);

        playerShutter.setVisibility(View.GONE);
        hideChannelInfo();
        hideBuffering();
    }

    /**
     * Static so the volume listener can call it with the activity. It writes the bar's progress
     * and the music stream volume to the debug text, but only when debug output is on.
     */
    static void showVolumeDebugInfo(PlayerActivity activity, int progress) {
        String volumeProgress = "Volume Progress " + progress;
        if (activity.prefs != null && activity.debugText != null && (DebugFlags.debugEnabled || SettingsDialogHandler.debugInfoShown)) {
            activity.debugText.setText(volumeProgress);
        }
        String musicVolume = "Music Volume " + activity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (activity.prefs != null && activity.debugText != null && (DebugFlags.debugEnabled || SettingsDialogHandler.debugInfoShown)) {
            activity.debugText.setText(activity.debugText.getText() + "\n" + musicVolume);
        }
    }

    /**
     * Position and group of a channel that was playing, compared by both values. A null group is
     * equal only to another null group.
     */
    final class PlaybackHistory {
        final int position;
        final String groupName;

        public PlaybackHistory(int position, String groupName) {
            this.position = position;
            this.groupName = groupName;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && getClass() == o.getClass()) {
                PlaybackHistory playbackHistory = (PlaybackHistory) o;
                if (position != playbackHistory.position) {
                    return false;
                } else if (groupName != null) {
                    return groupName.equals(playbackHistory.groupName);
                } else {
                    return playbackHistory.groupName == null;
                }
            } else {
                return false;
            }
        }

        @Override
        public final String toString() {
            return "Group: " + groupName + ", Position: " + position;
        }
    }
}

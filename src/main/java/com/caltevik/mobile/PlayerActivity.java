/*
 * Hosts full-screen and inline video playback on LibVLC, with the layout built in code: a video
 * area carrying gesture, control and status overlays, and a scrollable panel below it listing
 * either the season's episodes or suggested movies. onCreate reads the intent extras, builds the
 * views, creates the MediaPlayer and starts playback. Every start goes through playUrl and then
 * openMedia, which picks hardware or software decoding and sets the player muted. Player events on
 * the UI thread drive the status text, retries after early ends, and the VideoGate. The gate's
 * callbacks either reveal the picture and restore sound, or retry with software decoding. Playback
 * position is saved periodically and on every switch, stop and release. Picture-in-picture, cast
 * hand-off and screen-mode changes share the expanded, landscape and pipActive flags.
 */
package com.caltevik.mobile;

import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Track type codes passed to chooseTrack; only the audio code selects audio tracks, and any other
 * value selects subtitle (SPU) tracks. RELEASER is static and single-threaded, so native stop and
 * release calls from every instance run one at a time, in the order they were queued.
 */
public class PlayerActivity extends FragmentActivity {
    private static final int TRACK_AUDIO = 1;
    private static final int TRACK_TEXT = 3;
	private static final ExecutorService RELEASER = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Media URL that openMedia last opened. Retries, the stall fallback and the tap-to-retry
	 * gesture reopen it.
	 */
	private String currentUrl;
	/**
	 * Resume position passed to the last openMedia call. A start retry reopens at this value, not
	 * at the player's current time.
	 */
	private long lastResume;
	/**
	 * Reconnect attempts made since the last playUrl: startRetries for opens that never showed a
	 * picture (at most 2), cutRetries for streams that ended well before their length (at most 3).
	 * openMedia leaves both untouched, so they keep counting across retries of the same item.
	 */
	private int startRetries;
	private int cutRetries;
	/**
	 * Uptime, in milliseconds, when openMedia was last called. handleEarlyEnd uses it to tell an
	 * end that came within 8 s of opening.
	 */
	private long openedAt;
	/**
	 * expanded hides the system bars and gives the whole window to the video. landscape also locks
	 * the sensor-landscape orientation, and it implies expanded in every path that sets it.
	 */
	private boolean expanded;
	private boolean landscape;
	private boolean forceSoftware;
	private boolean controlsVisible = true;
	private boolean muted;
    /**
     * Playback rates indexed by speedIndex.
     */
    private final float[] speeds = new float[]{1f, 1.25f, 1.5f, 2f};
    private int speedIndex;
	private LinearLayout root;
	private FrameLayout video;
	private VLCVideoLayout surface;
	private View spinner, videoTap;
	private TextView status, speedBtn, prevBtn, time, titleView, playBtn, fullBtn, seekHint;
	private ProgressTrack progress;
    private LinearLayout top, center, bottom, loader;
	private LibVLC libVlc;
	private MediaPlayer player;
	/**
	 * Becomes true only in revealVideo and false again on every openMedia call. Until then sound
	 * stays at zero and buffering shows a percentage.
	 */
	private boolean videoShown;
	private int episodeIndex;
	private boolean live;
	/**
	 * wasPlaying records whether playback should continue when the activity becomes visible again.
	 * togglePlay clears it when the user pauses. scrubbing suppresses progress updates and
	 * auto-hide while the progress bar is being dragged.
	 */
	private boolean wasPlaying = true, scrubbing;
	/**
	 * Stream URL of each kept episode, at the same index as its entry in episodeQueue once
	 * onCreate has pruned the queue.
	 */
	private final ArrayList<String> episodeUrls = new ArrayList<>();
	/**
	 * The gate's first callback fires when a picture is confirmed and the second when it is not.
	 * Both callbacks ignore the gate argument.
	 */
	private final VideoGate gate = new VideoGate((g, how) -> onGateReveal(how), (g, how) -> onGateStall(how));
	/**
	 * Final step of every start: stops the gate, restores volume to 100 (or 0 when muted), clears
	 * the loader and refreshes the PiP params, because PiP is only allowed once videoShown is
	 * true. After release the player is null and it does nothing.
	 */
	private final Runnable revealVideo = () -> {
		if (player == null) return;
		gate.cancel();
		videoShown = true;
		player.setVolume(muted ? 0 : 100);
		hideStatus();
		updatePipParams();
	};
	private final Runnable hideHint = () -> { if (seekHint != null) seekHint.setVisibility(View.GONE); };
    /**
     * Runs every 700 ms on the main handler from onCreate until the callbacks are removed. It maps
     * position to a 0–1000 scale: 900,000 ms of a 3,600,000 ms file gives 250. It saves the
     * position on every seventh tick, about every 4.9 s.
     */
    private final Runnable progressTick = new Runnable() { @Override public void run() {
		if (player != null && !live && progress != null && player.getLength() > 0 && !scrubbing) {
			progress.setProgress((int) (player.getTime() * 1000 / player.getLength()));
			time.setText(clock(player.getTime()) + " / " + clock(player.getLength()));
		}
		if (++positionTicks % 7 == 0) savePosition();
		handler.postDelayed(this, 700);
	} };
	/**
	 * Fires 4.5 s after scheduleHide. It hides the controls only while the player is playing and
	 * no drag is in progress, so paused video keeps its controls on screen.
	 */
	private final Runnable hideControls = () -> { if (!scrubbing && player != null && player.isPlaying()) showControls(false); };
	/**
	 * Counts progressTick runs, so the position is saved only on every seventh one.
	 */
	private int positionTicks;
	private ViewingState viewingState; private JSONObject sourceItem; private JSONArray episodeQueue; private String mediaKind, base;
    private LinearLayout belowHost;
    private ScrollView belowScroll;
    private JSONArray suggestions = new JSONArray();
    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.75, 14 dp gives 38.5,
     * which rounds to 39.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Every control glyph starts with the PLAIN style. Callers restyle the result with GLASS or
     * ACCENT where needed.
     */
    private ControlIcon icon(String glyph, String description, int textSp) {
        return new ControlIcon(this, glyph, description).style(ControlIcon.PLAIN);
    }
    /**
     * pendingResume is a position still to be applied by setTime on the next Playing event.
     * initialResume is the position the current playUrl started from, which decides whether an
     * early end restarts from zero.
     */
    private long pendingResume, initialResume; private boolean restartedFromZero, playFailed, softwareDecode, softwareKnown; private CastBridge castBridge;
    /**
     * openedExpanded records whether the intent asked for a full-screen start. Leaving full screen
     * then closes or shrinks into PiP instead of returning to the portrait layout.
     */
    private View nextButton; private boolean openedExpanded; private boolean zoomed; private boolean pipActive;
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Registers this activity with PlaybackOwner and hands it stopSuperseded as the callback
		// that stops this player.
		PlaybackOwner.claim(this, this::stopSuperseded);
        // Cast support is optional: any failure while constructing the bridge leaves castBridge
        // null, and every later use checks for that. Its callback pauses local playback.
        try { castBridge = new CastBridge(this, () -> { if (player != null) player.pause(); }); } catch (Throwable ignored) {}
        String url = getIntent().getStringExtra("url");
        // A stream counts as live when its URL contains "/live/". Live streams get no seeking,
        // progress bar, episode panel, early-end recovery or PiP.
        live = url != null && url.contains("/live/");
        mediaKind = getIntent().getStringExtra("kind"); base = getIntent().getStringExtra("base");
		// The JSON extras are parsed in order inside one try, so a malformed value leaves it and
		// every later extra unparsed.
		try { String item = getIntent().getStringExtra("item"); if (item != null) sourceItem = new JSONObject(item); String episodes = getIntent().getStringExtra("episodes"); if (episodes != null) episodeQueue = new JSONArray(episodes); String sugg = getIntent().getStringExtra("suggestions"); if (sugg != null) suggestions = new JSONArray(sugg); } catch (Exception ignored) {}
        if (sourceItem != null) viewingState = new ViewingState(this, base);
        landscape = getIntent().getBooleanExtra("landscapeFull", false);
        // A landscape start implies expanded. A portraitFull start is expanded without the
        // orientation lock.
        expanded = landscape || getIntent().getBooleanExtra("portraitFull", false);
        openedExpanded = expanded;
        if (landscape) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); zoomed = true; }
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);
		// The insets listener pads the root by the system bars only in the inline layout. Expanded
		// modes draw edge to edge with zero padding.
		root.setOnApplyWindowInsetsListener((v, insets) -> {
			root.setPadding(0, expanded ? 0 : insets.getSystemWindowInsetTop(), 0, expanded ? 0 : insets.getSystemWindowInsetBottom());
			return insets;
		});
		video = new FrameLayout(this);
		video.setBackgroundColor(Color.BLACK);
		root.addView(video);
        belowScroll = new ScrollView(this);
        belowScroll.setBackgroundColor(0xFF0E1118);
        belowScroll.setFillViewport(true);
        belowHost = new LinearLayout(this);
        belowHost.setOrientation(LinearLayout.VERTICAL);
        belowHost.setPadding(dp(14), dp(8), dp(14), dp(28));
        belowScroll.addView(belowHost, new FrameLayout.LayoutParams(-1, -2));
        // Weight 1 with zero height lets the below panel take all the height the video does not
        // use.
        root.addView(belowScroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        if (live) belowScroll.setVisibility(View.GONE);
		surface = new VLCVideoLayout(this);
		video.addView(surface, new FrameLayout.LayoutParams(-1, -1));
        RpMark.attach(video);
		// Transparent overlay above the video surface that receives every touch and feeds it to
		// the gesture detector.
		videoTap = new View(this);
		video.addView(videoTap, new FrameLayout.LayoutParams(-1, -1));
        final GestureDetector gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			// Returning true from onDown makes the detector keep the gesture, which tap and
			// double-tap detection require.
			@Override public boolean onDown(MotionEvent e) { return true; }
			@Override public boolean onSingleTapConfirmed(MotionEvent e) {
				if (pipActive) return true;
				// After a playback error, a single tap reopens the current URL at the player's
				// last time, instead of toggling the controls.
				if (playFailed && player != null && currentUrl != null) {
					playFailed = false;
					playUrl(currentUrl, Math.max(0, player.getTime()));
					return true;
				}
				showControls(!controlsVisible);
				return true;
			}
			@Override public boolean onDoubleTap(MotionEvent e) {
				if (pipActive) return true;
				// Splits the width into thirds. On a 1080 px overlay, x below 360 seeks back 10 s,
				// x above 720 seeks forward 10 s, and the middle toggles play. Live streams always
				// toggle. The Math.max keeps the width at least 1.
				float w = Math.max(1, videoTap.getWidth());
				float x = e.getX();
				if (!live && x < w / 3f) { seekBy(-10000); hint("−10 s"); }
				else if (!live && x > w * 2 / 3f) { seekBy(10000); hint("+10 s"); }
				else togglePlay();
				return true;
			}
		});
		videoTap.setOnTouchListener((v, e) -> gestures.onTouchEvent(e));
        top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(10), 0, dp(8), 0);
        GradientDrawable topBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xE90B1019, 0x00101820});
        top.setBackground(topBg);
		video.addView(top, new FrameLayout.LayoutParams(-1, dp(52), Gravity.TOP));
        TextView back = icon("‹", "Volver", 30).style(ControlIcon.GLASS); top.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));
		back.setOnClickListener(v -> onBackPressed());
		titleView = new TextView(this);
		titleView.setText(getIntent().getStringExtra("title"));
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(16);
		titleView.setSingleLine(true);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, -2, 1); titleLp.setMargins(dp(8), 0, dp(3), 0);
        top.addView(titleView, titleLp);
        if (castBridge != null) try { top.addView(castBridge.button(ControlIcon.GLASS), new LinearLayout.LayoutParams(dp(40), dp(40))); } catch (Throwable ignored) {}
        fullBtn = icon("⛶", "Pantalla completa", 24).style(ControlIcon.GLASS); top.addView(fullBtn, new LinearLayout.LayoutParams(dp(40), dp(40)));
		fullBtn.setOnClickListener(v -> cycleScreen());
        center = new LinearLayout(this);
        center.setGravity(Gravity.CENTER);
        video.addView(center, new FrameLayout.LayoutParams(-1, dp(64), Gravity.CENTER));
        TextView back10 = null;
        if (!live) { back10 = icon("↶10", "Retroceder diez segundos", 19).style(ControlIcon.GLASS); center.addView(back10, new LinearLayout.LayoutParams(dp(52), dp(52))); }
		playBtn = icon("Ⅱ", "Pausar", 31).style(ControlIcon.ACCENT);
		LinearLayout.LayoutParams playLp = new LinearLayout.LayoutParams(dp(60), dp(60));
		playLp.setMargins(dp(20), 0, dp(20), 0);
		center.addView(playBtn, playLp);
		playBtn.setOnClickListener(v -> { togglePlay(); showControls(true); });
        TextView forward10 = null;
        if (!live) { forward10 = icon("10↷", "Adelantar diez segundos", 19).style(ControlIcon.GLASS); center.addView(forward10, new LinearLayout.LayoutParams(dp(52), dp(52))); }
		if (back10 != null) back10.setOnClickListener(v -> seekBy(-10000));
		if (forward10 != null) forward10.setOnClickListener(v -> seekBy(10000));
        bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setPadding(dp(12), dp(2), dp(12), dp(8));
        GradientDrawable bottomBg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xF00B1019, 0x00101820});
        bottom.setBackground(bottomBg);
        // The bottom bar is 58 dp high for live streams (status text plus two buttons) and 92 dp
        // for on-demand media, which adds the progress track.
        video.addView(bottom, new FrameLayout.LayoutParams(-1, dp(live ? 58 : 92), Gravity.BOTTOM));
		if (live) {
			LinearLayout liveBar = new LinearLayout(this);
			liveBar.setGravity(Gravity.CENTER_VERTICAL);
			TextView liveText = new TextView(this);
			liveText.setText("●  EN VIVO");
            liveText.setTextColor(RpTheme.c(0xFF19BFD2)); liveText.setTextSize(12);
			liveBar.addView(liveText, new LinearLayout.LayoutParams(0, dp(46), 1));
			TextView audio = icon("♫", "Pista de audio", 20); liveBar.addView(audio, new LinearLayout.LayoutParams(dp(46), dp(46)));
			audio.setOnClickListener(v -> chooseTrack(TRACK_AUDIO));
			TextView aspect = icon(zoomed ? "▢" : "▣", "Cambiar aspecto", 22); liveBar.addView(aspect, new LinearLayout.LayoutParams(dp(46), dp(46)));
			aspect.setOnClickListener(v -> { toggleAspect(); aspect.setText(zoomed ? "▢" : "▣"); });
			bottom.addView(liveBar);
		} else {
        // The progress track uses the same 0–1000 scale as progressTick. Dragging previews the
        // target time in the label, and only release seeks. Example: release at 500 on a 3,600,000
        // ms file seeks to 1,800,000, shown as 30:00. A negative value, or unseekable media, skips
        // the seek.
        progress = new ProgressTrack(this); bottom.addView(progress, new LinearLayout.LayoutParams(-1, dp(34)));
        progress.setListener(new ProgressTrack.Listener() {
			@Override public void onStart() { scrubbing = true; showControls(true); }
			@Override public void onScrub(int p) { if (player != null && player.getLength() > 0) time.setText(clock(player.getLength() * p / 1000) + " / " + clock(player.getLength())); }
			@Override public void onStop(int p) { scrubbing = false; if (p >= 0 && player != null && player.isSeekable() && player.getLength() > 0) player.setTime(player.getLength() * p / 1000); scheduleHide(); }
		});
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); bottom.addView(row, new LinearLayout.LayoutParams(-1, -2));
        time = new TextView(this); time.setText("00:00 / 00:00"); time.setTextColor(Color.WHITE); time.setTextSize(12); time.setTypeface(Typeface.DEFAULT_BOLD); time.setGravity(Gravity.CENTER);
        time.setPadding(dp(11), dp(5), dp(12), dp(5));
        time.setBackground(rounded(0x8C12161F, 14));
        row.addView(time, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams spacerLp = new LinearLayout.LayoutParams(0, 1, 1); View spacer = new View(this); row.addView(spacer, spacerLp);
        LinearLayout group = ControlIcon.glassBar(this); row.addView(group, new LinearLayout.LayoutParams(-2, dp(46)));
		TextView audio = icon("♫", "Elegir pista de audio", 20); group.addView(audio, new LinearLayout.LayoutParams(dp(44), dp(44)));
		audio.setOnClickListener(v -> chooseTrack(TRACK_AUDIO));
		TextView subs = icon("CC", "Elegir subtítulos", 15); group.addView(subs, new LinearLayout.LayoutParams(dp(44), dp(44)));
		subs.setOnClickListener(v -> chooseTrack(TRACK_TEXT));
		TextView aspect = icon(zoomed ? "▢" : "▣", "Cambiar aspecto del video", 22); group.addView(aspect, new LinearLayout.LayoutParams(dp(44), dp(44)));
		aspect.setOnClickListener(v -> { toggleAspect(); aspect.setText(zoomed ? "▢" : "▣"); });
        // The next-episode button exists only when an episode queue was passed in. updateNext dims
        // and disables it on the last episode.
        if (episodeQueue != null) { nextButton = icon("⏭", "Siguiente capítulo", 21); group.addView(nextButton, new LinearLayout.LayoutParams(dp(44), dp(44))); nextButton.setOnClickListener(v -> nextEpisode()); }
		}
        seekHint = new TextView(this); seekHint.setTextColor(Color.WHITE); seekHint.setTextSize(15); seekHint.setGravity(Gravity.CENTER); seekHint.setPadding(dp(16), dp(8), dp(16), dp(8));
        GradientDrawable hintBg = new GradientDrawable(); hintBg.setColor(0xB010131B); hintBg.setCornerRadius(dp(18)); seekHint.setBackground(hintBg); seekHint.setVisibility(View.GONE);
        video.addView(seekHint, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
		loader = new LinearLayout(this);
		loader.setOrientation(LinearLayout.VERTICAL);
		loader.setGravity(Gravity.CENTER);
		// The loader holds a spinner and a text label. showStatus shows one or the other,
		// depending on whether the message is a loading message.
		spinner = new RpLoadBarText(this);
		loader.addView(spinner, new LinearLayout.LayoutParams(dp(240), dp(48)));
		status = new TextView(this);
		status.setTextSize(13);
        status.setTextColor(Color.WHITE);
		status.setGravity(Gravity.CENTER);
        status.setPadding(dp(16), dp(9), dp(16), dp(9));
        GradientDrawable statusBg = new GradientDrawable();
        statusBg.setColor(0xCC10131B);
        statusBg.setCornerRadius(dp(16));
        status.setBackground(statusBg);
		loader.addView(status);
		loader.setVisibility(View.GONE);
		video.addView(loader, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
		setContentView(root);
        applyScreen();
        root.requestApplyInsets();
		// URLs that are not http or https stop setup here with only an error message. The player
		// then stays null, so every handler and callback that checks it does nothing.
		if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) { showStatus("Enlace inválido"); return; }
		libVlc = VlcEngine.get(this);
		player = new MediaPlayer(libVlc);
        player.setUseOrientationFromBounds(true);
        // Events arrive off the UI thread and are re-posted to it. The null check drops any event
        // that lands after releasePlayer has cleared the field.
        player.setEventListener(ev -> runOnUiThread(() -> { if (player == null) return;
			if (ev.type == MediaPlayer.Event.Buffering) {
				float b = ev.getBuffering();
                // Before the first reveal, the buffering percentage is shown until it reaches
                // 99.5. Afterwards the generic loading text appears only while buffering stalls a
                // non-playing player.
                if (!videoShown) { if (b < 99.5f) showStatus("Cargando video… " + Math.round(b) + "%"); }
				else if (b < 99.5f && !player.isPlaying()) showStatus("Cargando video…");
				else hideStatus();
			}
            if (ev.type == MediaPlayer.Event.Vout && ev.getVoutCount() > 0) { voutSeen = true; gate.vout(); }
			if (ev.type == MediaPlayer.Event.Playing) {
                // pendingResume is still set only when openMedia did not add the start-time option
                // (live streams and retries after errors), so the seek happens here once the
                // player is running.
                if (pendingResume > 0) { long p = pendingResume; pendingResume = 0; player.setTime(p); }
                if (videoShown) { hideStatus(); player.setVolume(muted ? 0 : 100); }
                else { gate.playing(); showStatus("Cargando imagen…"); }
				updatePlayIcon();
                updateScreenAwake();
                scheduleHide();
                updatePipParams();
			}
            if (ev.type == MediaPlayer.Event.EndReached) {
				if (!live) {
					// handleEarlyEnd consumes ends that look like failures or cut streams, and
					// returns before the position is saved or the next episode starts.
					if (handleEarlyEnd()) return;
				}
				savePosition();
				// A real end saves the position, then advances to the next episode if there is
				// one, or shows the finished message.
				if (episodeIndex + 1 < episodeUrls.size()) handler.post(this::nextEpisode); else showStatus("Terminó la reproducción");
			}
            // Errors set playFailed, which turns the next single tap into a retry.
            if (ev.type == MediaPlayer.Event.EncounteredError) { gate.cancel(); playFailed = true; showStatus("No se pudo reproducir.\nToca la pantalla para reintentar."); }
		}));
  if (episodeQueue != null && episodeQueue.length() > 0) {
		Api api = new Api(this);
			// A stored local URL takes priority over building a stream URL. Episodes whose stream
			// URL cannot be built are left out of the queue too, so its indices stay those of
			// episodeUrls; the requested index moves to the kept episode at or after it.
			JSONArray kept = new JSONArray(); int wanted = getIntent().getIntExtra("episodeIndex", 0), at = 0;
			// Worked example with wanted = 2, where episode 1 has no stream URL: i=0 keeps ep0
			// (at=0); i=1 sets at=1 and drops ep1; i=2 sets at=1 and keeps ep2. Index 1 of kept is
			// ep2. If ep2 had failed too and ep3 was kept, at would still be 1, so ep3 is chosen.
			// A negative wanted leaves at at 0.
			for (int i=0;i<episodeQueue.length();i++) { JSONObject ep = episodeQueue.optJSONObject(i); if (i <= wanted) at = kept.length(); if (ep == null) continue; String downloaded = null; String key = ep.optString("download", ""); if (!key.isEmpty()) downloaded = DownloadManager.get(this).localUrl(key); if (downloaded != null) { episodeUrls.add(downloaded); kept.put(ep); continue; } try { episodeUrls.add(api.stream(base, "series", ep.optInt("id"), ep.optString("extension", "mp4"))); kept.put(ep); } catch (Exception ignored) {} }
			episodeQueue = kept;
			if (episodeUrls.isEmpty()) { showStatus("No hay episodios disponibles"); return; }
            // The clamp covers a requested index past the last kept episode. Here at equals
            // kept.length(), so playback starts on the last episode.
            episodeIndex = Math.max(0, Math.min(at, episodeUrls.size()-1)); url = episodeUrls.get(episodeIndex); }
        long resume = Math.max(0, getIntent().getLongExtra("resumePosition", 0));
        final String startUrl = url;
        // Attaching the views is posted to the surface so it runs after setContentView has
        // attached the layout. The scale follows the zoom chosen from the intent. progressTick
        // starts its loop here, even before the media opens.
        surface.post(() -> { if (player == null) return; player.attachViews(surface, null, true, false); player.setVideoScale(zoomed ? MediaPlayer.ScaleType.SURFACE_FILL : MediaPlayer.ScaleType.SURFACE_BEST_FIT); playUrl(startUrl, resume); }); updateNext(); handler.post(progressTick);
		}

    /**
     * Entry point for starting a new item or a user retry. It resets the retry counters and the
     * restart-from-zero flag, which openMedia-based retries keep.
     */
    private void playUrl(String url, long resume) { startRetries = 0; cutRetries = 0; restartedFromZero = false; initialResume = resume; openMedia(url, resume, false); }

    /**
     * Set when a video output appears for the current open, and reset by openMedia. With
     * videoShown it tells an open that never produced a picture.
     */
    private boolean voutSeen;
    /**
     * Returns true when an EndReached has been handled as a failure, with a reopen already
     * scheduled or an error shown. It returns false for a genuine end. The cases are checked in
     * order, and each delayed reopen is dropped if the player is gone or the activity is
     * finishing.
     */
    private boolean handleEarlyEnd() {
		if (player == null || currentUrl == null) return false;
		final String keep = currentUrl;
		final long len = player.getLength();
		final long pos = Math.max(0, player.getTime());
		final long elapsed = SystemClock.uptimeMillis() - openedAt;
		// A resumed start that ends within 8 s, before any retry, restarts once from the
		// beginning. restartedFromZero and the zeroed initialResume stop this case from repeating.
		if (initialResume > 0 && startRetries == 0 && cutRetries == 0 && elapsed < 8000 && !restartedFromZero) {
			restartedFromZero = true;
			initialResume = 0;
			showStatus("Empezando desde el principio…");
			handler.postDelayed(() -> { if (player != null && !isFinishing()) openMedia(keep, 0, false); }, 300);
			return true;
		}
		// No picture was ever seen. The open is retried at lastResume after 400 ms and then after
		// 1500 ms; a third early end gives up and waits for a tap.
		if (!videoShown && !voutSeen) {
			if (startRetries >= 2) {
				gate.cancel();
				playFailed = true;
				showStatus("No se pudo abrir el video.\nToca la pantalla para reintentar.");
				return true;
			}
			startRetries++;
			final long p = lastResume;
			showStatus("Reintentando…");
			handler.postDelayed(() -> { if (player != null && !isFinishing()) openMedia(keep, p, true); }, startRetries == 1 ? 400 : 1500);
			return true;
		}
		// A file longer than a minute that ends more than 45 s before its length is treated as a
		// dropped connection. Example: length 1,800,000 and position 600,000 reopens at 600,000
		// after 700 ms, up to three times per playUrl.
		if (len > 60000 && pos > 0 && pos < len - 45000 && cutRetries < 3) {
			cutRetries++;
			showStatus("Reconectando…");
			handler.postDelayed(() -> { if (player != null && !isFinishing()) openMedia(keep, pos, true); }, 700);
			return true;
		}
		return false;
	}

    /**
     * Opens a URL on the existing player. afterError=true skips the start-time option, so the
     * resume position is applied through pendingResume on the Playing event instead.
     */
    private void openMedia(String url, long resume, boolean afterError) {
        if (player == null || libVlc == null) {
			return;
        }
		openedAt = SystemClock.uptimeMillis();
		currentUrl = url;
		lastResume = resume;
        pendingResume = resume;
        showStatus("Cargando video…");
        videoShown = false;
        voutSeen = false;
        playFailed = false;
        gate.cancel();
        int pref = DecodeCompat.mode(this);
        boolean learned = pref == DecodeCompat.AUTO && DecodeCompat.software(this, compatKey());
        // Software decoding is used when the preference says software, or in automatic mode when a
        // stall forced it or a software preference was stored for this item. forceSoftware applies
        // to one open only and is cleared right after.
        softwareDecode = pref == DecodeCompat.SOFTWARE || (pref == DecodeCompat.AUTO && (forceSoftware || learned));
        softwareKnown = learned;
        forceSoftware = false;
        Media m = new Media(libVlc, Uri.parse(url));
        m.setHWDecoderEnabled(!softwareDecode, false);
        if (softwareDecode) m.addOption(":avcodec-skiploopfilter=1");
        m.addOption(live ? ":network-caching=1500" : ":network-caching=800");
        // start-time is given in seconds: a resume of 95,500 ms becomes 95.5. Because the option
        // handles the seek, pendingResume is cleared so Playing does not seek again.
        if (!live && resume > 0 && !afterError) { m.addOption(":start-time=" + (resume / 1000.0)); pendingResume = 0; }
        if (!live && !url.startsWith("http://127.0.0.1")) m.addOption(":http-reconnect");
        // The local Media reference is released once it has been handed to the player.
        player.setMedia(m);
        m.release();
        // Sound stays off until revealVideo, so a stream without a working picture is not heard
        // behind the loader.
        player.setVolume(0);
        boolean local = url.startsWith("http://127.0.0.1");
        if (episodeQueue != null) { JSONObject ep = episodeQueue.optJSONObject(episodeIndex); if (ep != null) titleView.setText(ep.optString("title", "Episodio")); }
        if (castBridge != null && !local) castBridge.media(url, titleView.getText().toString(), live, resume);
        // When a remote URL is sent to a connected cast session, local playback and the gate are
        // not started.
        if (local || castBridge == null || !castBridge.connected()) { player.play(); wasPlaying = true; gate.begin(player, 0); }
        updateNext();
        buildBelow();
    }
    private TextView section(String text) { TextView t = new TextView(this); t.setText(text); t.setTextColor(Color.WHITE); t.setTextSize(17); t.setTypeface(Typeface.DEFAULT_BOLD); t.setPadding(dp(2), dp(14), 0, dp(10)); return t; }
    private GradientDrawable rounded(int color, int radiusDp) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radiusDp)); return d; }
    /**
     * Rebuilds the whole panel below the video after every open, so the title, the active episode
     * and the suggestions follow the current item. Live streams have no panel.
     */
    private void buildBelow() {
        if (belowHost == null || live) return;
        belowHost.removeAllViews();
        TextView infoTitle = new TextView(this);
        infoTitle.setText(titleView.getText()); infoTitle.setTextColor(Color.WHITE); infoTitle.setTextSize(20); infoTitle.setTypeface(Typeface.DEFAULT_BOLD); infoTitle.setPadding(dp(2), dp(6), 0, 0);
        belowHost.addView(infoTitle);
        if (episodeQueue != null && episodeQueue.length() > 0) buildEpisodeList(); else buildSuggestions();
    }
    private void buildEpisodeList() {
        // The list shows only episodes of the current episode's season. When the current one has
        // no season, every episode is shown. number counts shown rows only, for labels and
        // fallback thumbnails.
        JSONObject current = episodeQueue.optJSONObject(episodeIndex); String season = current == null ? "" : current.optString("season", "");
        TextView kind = new TextView(this); kind.setTextColor(0xFF9DA7B8); kind.setTextSize(13); kind.setPadding(dp(2), dp(3), 0, 0); kind.setText(season.isEmpty() ? "Serie" : "Temporada " + season); belowHost.addView(kind);
        belowHost.addView(section("Capítulos"));
        View activeView = null; int number = 0;
        for (int i = 0; i < episodeQueue.length(); i++) {
            JSONObject ep = episodeQueue.optJSONObject(i); if (ep == null) continue; if (!season.isEmpty() && !season.equals(ep.optString("season", ""))) continue; number++; boolean active = i == episodeIndex;
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(8), dp(8), dp(12), dp(8));
            GradientDrawable rowBg = rounded(active ? RpTheme.c(0x2619BFD2) : 0xFF191D29, 14); if (active) rowBg.setStroke(Math.max(1, dp(1)), RpTheme.c(0x8019BFD2)); row.setBackground(rowBg); LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2); rowLp.setMargins(0, 0, 0, dp(9)); belowHost.addView(row, rowLp); if (active) activeView = row;
            FrameLayout thumb = new FrameLayout(this); thumb.setBackground(rounded(0xFF2A3040, 10)); thumb.setClipToOutline(true); row.addView(thumb, new LinearLayout.LayoutParams(dp(112), dp(64))); ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); thumb.addView(image, new FrameLayout.LayoutParams(-1, -1)); String url = ep.optString("image", ""); if (url.isEmpty()) { TextView fallback = new TextView(this); fallback.setText(String.valueOf(number)); fallback.setTextColor(0xFF6C778A); fallback.setTextSize(22); fallback.setGravity(Gravity.CENTER); thumb.addView(fallback, new FrameLayout.LayoutParams(-1, -1)); } else Artwork.load(this, image, url, 112);
            if (active) { ControlIcon badge = new ControlIcon(this, "▶", "Reproduciendo").style(ControlIcon.ACCENT); badge.setClickable(false); thumb.addView(badge, new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER)); }
            LinearLayout texts = new LinearLayout(this); texts.setOrientation(LinearLayout.VERTICAL); LinearLayout.LayoutParams textsLp = new LinearLayout.LayoutParams(0, -2, 1); textsLp.setMargins(dp(12), 0, 0, 0); row.addView(texts, textsLp);
            TextView name = new TextView(this); name.setText(ep.optString("title", "Episodio " + number)); name.setTextColor(Color.WHITE); name.setTextSize(14); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); texts.addView(name);
            TextView meta = new TextView(this); meta.setTextSize(12); meta.setPadding(0, dp(4), 0, 0); meta.setText(active ? "Reproduciendo ahora" : "Episodio " + number); meta.setTextColor(active ? RpTheme.c(0xFF19BFD2) : 0xFF9DA7B8); texts.addView(meta);
            // Rows keep their queue index, which matches episodeUrls because onCreate pruned both
            // together.
            int selected = i; row.setOnClickListener(v -> playEpisodeAt(selected));
        }
        // Scrolling waits for layout through post, so getTop is valid; the row lands 70 dp below
        // the top edge.
        if (activeView != null) { View target = activeView; belowScroll.post(() -> belowScroll.smoothScrollTo(0, Math.max(0, target.getTop() - dp(70)))); }
    }
    private void playEpisodeAt(int index) {
        // Ignores the current episode and out-of-range indices. The current position is saved
        // before the index changes, so it is recorded against the episode being left.
        if (player == null || index == episodeIndex || index < 0 || index >= episodeUrls.size()) return;
        savePosition(); episodeIndex = index; playUrl(episodeUrls.get(index), 0); showControls(true);
    }
    private void buildSuggestions() {
        // Up to 12 suggestions with a positive stream_id that differ from the playing item. With
        // none left, no heading is added.
        int currentId = sourceItem == null ? 0 : sourceItem.optInt("stream_id");
        ArrayList<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < suggestions.length() && items.size() < 12; i++) { JSONObject item = suggestions.optJSONObject(i); if (item != null && item.optInt("stream_id") > 0 && item.optInt("stream_id") != currentId) items.add(item); }
        if (items.isEmpty()) return;
        TextView kind = new TextView(this); kind.setTextColor(0xFF9DA7B8); kind.setTextSize(13); kind.setPadding(dp(2), dp(3), 0, 0); kind.setText("Película"); belowHost.addView(kind); belowHost.addView(section("Más películas para ti"));
        // Cards are laid out three per row. Example: a 1080 px screen at density 2.75 gives (1080
        // − 110) / 3 = 323 px per column. Posters are 484 px tall, and the size passed to
        // Artwork.load is 323 / dp(1) = 323 / 3 = 107.
        int columns = 3; int width = (getResources().getDisplayMetrics().widthPixels - dp(40)) / columns; LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.get(i);
            if (i % columns == 0) { row = new LinearLayout(this); belowHost.addView(row, new LinearLayout.LayoutParams(-1, -2)); }
            LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); lp.setMargins(dp(3), 0, dp(3), dp(14)); row.addView(card, lp);
            ImageView poster = new ImageView(this); poster.setScaleType(ImageView.ScaleType.CENTER_CROP); poster.setBackground(rounded(0xFF2A3040, 12)); poster.setClipToOutline(true); card.addView(poster, new LinearLayout.LayoutParams(-1, width * 3 / 2)); Artwork.load(this, poster, item.optString("stream_icon", item.optString("cover", "")), width / dp(1));
            TextView name = new TextView(this); name.setText(item.optString("name", "Película")); name.setTextColor(Color.WHITE); name.setTextSize(12); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); name.setPadding(dp(2), dp(6), dp(2), 0); card.addView(name);
            card.setOnClickListener(v -> playSuggestion(item));
        }
        // Pads a short last row with empty weighted views, so its cards keep the same width. For 7
        // items, 7 % 3 = 1, so two spacers are added.
        if (items.size() % columns != 0 && row != null) for (int i = items.size() % columns; i < columns; i++) row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
    }
    private void playSuggestion(JSONObject item) {
        if (player == null) return;
        try {
            // Extensions that are not 2–5 letters or digits fall back to mp4. The stream URL is
            // built before any state changes, so a failure only shows the toast.
            String extension = item.optString("container_extension", "mp4"); if (!extension.matches("[A-Za-z0-9]{2,5}")) extension = "mp4";
            String next = new Api(this).stream(base, "movie", item.optInt("stream_id"), extension);
            savePosition(); sourceItem = item; mediaKind = "movie"; if (viewingState == null) viewingState = new ViewingState(this, base);
            titleView.setText(item.optString("name", "Película")); playUrl(next, 0); showControls(true); belowScroll.post(() -> belowScroll.scrollTo(0, 0));
        } catch (Exception error) { Toast.makeText(this, "No se pudo abrir la película", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Key under which the decoding choice is stored per item: "e:" plus the current episode id, or
     * "m:" plus the movie stream_id, using 0 when the entry is missing.
     */
    private String compatKey() {
        if (episodeQueue != null) {
            JSONObject e = episodeQueue.optJSONObject(episodeIndex);
            return "e:" + (e != null ? e.optInt("id") : 0);
        }
        return "m:" + (sourceItem != null ? sourceItem.optInt("stream_id") : 0);
    }

    /**
     * In automatic mode, a picture that appears with software decoding, whose choice was not
     * already stored, is recorded under compatKey, so later opens of the same item start in
     * software. Reveals whose description starts with "solo audio" are not recorded.
     */
    private void onGateReveal(String how) {
        if (DecodeCompat.mode(this) == DecodeCompat.AUTO && softwareDecode && !softwareKnown
                && !how.startsWith("solo audio")) {
            DecodeCompat.remember(this, compatKey());
            softwareKnown = true;
        }
        revealVideo.run();
    }

    /**
     * When no picture appears, automatic mode on hardware decoding retries once in software from
     * the current time; playUrl resets the retry counters. In any other case the audio is revealed
     * anyway, and a toast explains why there is no picture.
     */
    private void onGateStall(String how) {
        if (player == null) {
            return;
        }
        if (!softwareDecode && DecodeCompat.mode(this) == DecodeCompat.AUTO && currentUrl != null) {
            forceSoftware = true;
            playUrl(currentUrl, Math.max(0, player.getTime()));
            return;
        }
        revealVideo.run();
        Toast.makeText(this, DecodeCompat.mode(this) == DecodeCompat.HARDWARE
                ? "Sin imagen con hardware. Prueba Automática o Software en Mi cuenta > Decodificación de video."
                : "No se pudo mostrar la imagen de este video en este teléfono.", Toast.LENGTH_LONG).show();
    }

    private boolean loading;

	/**
	 * Any message starting with "Cargando" counts as loading: the spinner is shown, the text label
	 * hidden and the centre buttons suppressed. Other messages show the text label alone.
	 */
	private void showStatus(String text) {
		loading = text.startsWith("Cargando");
		spinner.setVisibility(loading ? View.VISIBLE : View.GONE);
		status.setVisibility(loading ? View.GONE : View.VISIBLE);
		status.setText(text);
		loader.setVisibility(View.VISIBLE);
		applyCenter();
	}

	private void hideStatus() { loading = false; loader.setVisibility(View.GONE); applyCenter(); }

	/**
	 * The centre play and seek buttons show only when the controls are visible and no loading
	 * message is up.
	 */
	private void applyCenter() {
		if (center != null) center.setVisibility(controlsVisible && !loading ? View.VISIBLE : View.GONE);
	}

    private LinearLayout pill(String glyph, String label, String description) {
        LinearLayout p = new LinearLayout(this);
        p.setGravity(Gravity.CENTER_VERTICAL);
        p.setPadding(dp(8), 0, dp(14), 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x7012161F);
        bg.setCornerRadius(dp(20));
        bg.setStroke(Math.max(1, dp(1)), 0x30FFFFFF);
        p.setBackground(new RippleDrawable(ColorStateList.valueOf(0x55FFFFFF), bg, null));
        p.setClickable(true);
        p.setContentDescription(description);
        ControlIcon ic = new ControlIcon(this, glyph, description);
        ic.setClickable(false); ic.setBackground(null);
        p.addView(ic, new LinearLayout.LayoutParams(dp(28), dp(28)));
        TextView l = new TextView(this);
        l.setText(label);
        l.setTextColor(Color.WHITE);
        l.setTextSize(13);
        l.setPadding(dp(2), 0, 0, 0);
        p.addView(l);
        return p;
    }

    /**
     * Each call restarts the 700 ms timer, so quick repeated double taps keep the hint on screen.
     */
    private void hint(String text) { if (seekHint == null) return; seekHint.setText(text); seekHint.setVisibility(View.VISIBLE); handler.removeCallbacks(hideHint); handler.postDelayed(hideHint, 700); }

    /**
     * Pausing here clears wasPlaying, so returning to the app does not resume playback the user
     * stopped.
     */
    private void togglePlay() { if (player == null) return; if (player.isPlaying()) { player.pause(); wasPlaying = false; } else { player.play(); wasPlaying = true; } updatePlayIcon(); updateScreenAwake(); updatePipParams(); }

    private String speedLabel() { float s = speeds[speedIndex]; return (s == (int) s ? String.valueOf((int) s) : String.valueOf(s)) + "×"; }

    private void cycleSpeed() {
        if (player == null) return;
        speedIndex = (speedIndex + 1) % speeds.length;
        player.setRate(speeds[speedIndex]);
        if (speedBtn != null) speedBtn.setText(speedLabel());
        hint("Velocidad " + speedLabel());
        showControls(true);
    }

    private void prevEpisode() { if (player == null || episodeIndex <= 0) return; savePosition(); episodeIndex--; playUrl(episodeUrls.get(episodeIndex), 0); showControls(true); }

	private void updatePlayIcon() { if (playBtn != null && player != null) playBtn.setText(player.isPlaying() ? "Ⅱ" : "▶"); }

    /**
     * Clamps the target to the range from 0 to the length: 5 s minus 10 s seeks to 0. The controls
     * are shown even when the media cannot be seeked.
     */
    private void seekBy(long delta) { if (player != null && player.isSeekable()) player.setTime(Math.max(0, Math.min(player.getLength(), player.getTime() + delta))); showControls(true); }

    private void nextEpisode() { if (player == null || episodeIndex + 1 >= episodeUrls.size()) return; savePosition(); episodeIndex++; playUrl(episodeUrls.get(episodeIndex), 0); showControls(true); }

	/**
	 * Formats milliseconds as m:ss with two-digit minutes, or h:mm:ss from one hour up. 65,000
	 * gives "01:05", 3,725,000 gives "1:02:05", and negative values give "00:00".
	 */
	private String clock(long ms) { long s=Math.max(0,ms/1000); if (s>=3600) return String.format(Locale.US,"%d:%02d:%02d",s/3600,(s/60)%60,s%60); return String.format(Locale.US,"%02d:%02d",s/60,s%60); }

    /**
     * Needs a player, a ViewingState, a source item and a kind. Movies record with episode id 0
     * and an empty title; series record the current episode's id and title.
     */
    private void savePosition() { if (player == null || viewingState == null || sourceItem == null || mediaKind == null) return; int id = 0; String title = ""; if (episodeQueue != null) { JSONObject episode = episodeQueue.optJSONObject(episodeIndex); if (episode != null) { id = episode.optInt("id"); title = episode.optString("title", ""); } } viewingState.record(sourceItem, mediaKind, id, title, player.getTime(), player.getLength()); }

	private void updateNext() {
        if (nextButton != null && player != null) { boolean ok = episodeIndex + 1 < episodeUrls.size(); nextButton.setAlpha(ok ? 1f : .45f); nextButton.setEnabled(ok); }
        if (prevBtn != null && player != null) { boolean ok = episodeIndex > 0; prevBtn.setAlpha(ok ? 1f : .45f); prevBtn.setEnabled(ok); }
	}

    /**
     * Picture-in-picture always forces the controls hidden. Showing them restarts the 4.5 s
     * auto-hide, and hiding them cancels any pending hide.
     */
    private void showControls(boolean show) { if (pipActive) show = false; controlsVisible = show; int visibility = show ? View.VISIBLE : View.GONE; top.setVisibility(visibility); bottom.setVisibility(visibility); applyCenter(); if (show) scheduleHide(); else handler.removeCallbacks(hideControls); }

	private void scheduleHide() { handler.removeCallbacks(hideControls); handler.postDelayed(hideControls, 4500); }

	/** Pista de audio, subtítulos, velocidad, aspecto, sonido y reintentar en un solo menú. */
	private void openSettings() {
		ArrayList<String> opts = new ArrayList<>();
		opts.add("Pista de audio");
		opts.add("Subtítulos");
		if (!live) opts.add("Velocidad: " + speeds[speedIndex] + "×");
		opts.add(zoomed ? "Ajustar imagen" : "Llenar pantalla");
		opts.add(muted ? "Activar sonido" : "Silenciar");
		opts.add("Reintentar reproducción");
		RpFont.showBuilder(new AlertDialog.Builder(this)
				.setTitle("Opciones de reproducción")
				.setItems(opts.toArray(new String[0]), (d, which) -> {
                    String picked = opts.get(which);
                    if (picked.equals("Pista de audio")) chooseTrack(TRACK_AUDIO);
                    else if (picked.equals("Subtítulos")) chooseTrack(TRACK_TEXT);
                    else if (picked.startsWith("Velocidad")) cycleSpeed();
                    else if (picked.equals("Ajustar imagen") || picked.equals("Llenar pantalla")) toggleAspect();
                    else if (picked.equals("Silenciar") || picked.equals("Activar sonido")) { muted = !muted; if (videoShown) player.setVolume(muted ? 0 : 100); }
                    else playUrl(currentUrl, player.getTime());
					showControls(true);
				}));
	}

    /**
     * Switches between fill and best-fit scaling. The aspect buttons update their glyph from
     * zoomed after this call.
     */
    private void toggleAspect() { if (player == null) return; zoomed = !zoomed; player.setVideoScale(zoomed ? MediaPlayer.ScaleType.SURFACE_FILL : MediaPlayer.ScaleType.SURFACE_BEST_FIT); showControls(true); }

    private void chooseTrack(int type) {
        if (player == null) return;
        MediaPlayer.TrackDescription[] tracks = type == TRACK_AUDIO ? player.getAudioTracks() : player.getSpuTracks();
        if (tracks == null || tracks.length == 0) { Toast.makeText(this, "No hay pistas disponibles", Toast.LENGTH_SHORT).show(); return; }
        // checked stays -1 when the active track id matches no listed track, so nothing is
        // preselected. Selection applies the chosen track's id, not its list index.
        String[] labels = new String[tracks.length]; int active = VideoGate.trackId(player, type == TRACK_AUDIO ? "getAudioTrack" : "getSpuTrack"); int checked = -1;
        for (int i = 0; i < tracks.length; i++) { labels[i] = VideoGate.trackLabel(tracks[i].name, tracks[i].id, i); if (tracks[i].id == active) checked = i; }
        Sheet.choose(this, type == TRACK_AUDIO ? "Pista de audio" : "Subtítulos", type == TRACK_AUDIO ? "Elige el idioma o la pista de sonido" : "Elige los subtítulos o desactívalos", labels, null, checked, which -> {
            if (player == null) return;
            if (type == TRACK_AUDIO) player.setAudioTrack(tracks[which].id);
            else player.setSpuTrack(tracks[which].id);
            showControls(true);
        }, null, null);
    }

	/**
	 * From any non-landscape mode, this goes straight to landscape full screen; from landscape it
	 * leaves.
	 */
	private void cycleScreen() {
		if (!landscape) {
            expanded = true;
			landscape = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            applyScreen(); root.requestApplyInsets();
			showControls(true);
		} else leaveFullscreen();
	}

	/**
	 * A player opened expanded has no inline layout to return to, so leaving full screen tries PiP
	 * while playing and otherwise closes the activity.
	 */
	private void leaveFullscreen() {
		if (openedExpanded) {
			if (!tryEnterPip(true)) finish();
			return;
		}
		landscape = false;
		expanded = false;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        applyScreen(); root.requestApplyInsets();
        showControls(true);
    }

    /**
     * Recomputes the layout from pipActive, expanded and landscape. It runs on every mode change
     * and on every configuration change, and callers request insets again afterwards so the root
     * padding follows.
     */
    private void applyScreen() {
        if (pipActive) {
            // In PiP the video fills the window and the panel and padding are removed. The other
            // branches are skipped, so the system UI flags stay unchanged.
            video.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
            if (belowScroll != null) belowScroll.setVisibility(View.GONE);
            root.setPadding(0, 0, 0, 0);
            return;
        }
		getWindow().getDecorView().setSystemUiVisibility(expanded
				? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				: View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		if (expanded) video.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
		else video.setLayoutParams(new LinearLayout.LayoutParams(-1, getResources().getDisplayMetrics().widthPixels * 9 / 16));
		if (center != null) {
			// Expanded, the centre buttons are larger and vertically centred. Inline they sit 50
			// dp from the top with smaller sizes.
			center.setLayoutParams(new FrameLayout.LayoutParams(-1, dp(expanded ? 78 : 58), expanded ? Gravity.CENTER : Gravity.TOP));
			if (!expanded) ((FrameLayout.LayoutParams) center.getLayoutParams()).topMargin = dp(50);
            int small = expanded ? 52 : 42, big = expanded ? 68 : 54, edge = expanded ? 26 : 16;
            for (int i = 0; i < center.getChildCount(); i++) {
				View child = center.getChildAt(i);
				boolean main = child == playBtn;
				LinearLayout.LayoutParams childLp = new LinearLayout.LayoutParams(dp(main ? big : small), dp(main ? big : small));
				if (main) childLp.setMargins(dp(edge), 0, dp(edge), 0);
				child.setLayoutParams(childLp);
			}
		}
        if (belowScroll != null) belowScroll.setVisibility(expanded || live ? View.GONE : View.VISIBLE);
        fullBtn.setText(landscape ? "⤡" : "⛶");
        fullBtn.setContentDescription(landscape ? "Volver a vertical" : "Pantalla completa horizontal");
        // Expanded modes clear the vertical padding. Otherwise the values set by the insets
        // listener are kept.
        root.setPadding(0, expanded ? 0 : root.getPaddingTop(), 0, expanded ? 0 : root.getPaddingBottom());
    }

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        applyScreen();
	}

	/**
	 * Back first leaves landscape, then collapses a portrait full screen the user entered. Only
	 * after that does it try PiP while playing, and finally default back handling.
	 */
	@Override public void onBackPressed() { if (landscape) leaveFullscreen(); else if (expanded && !openedExpanded) { expanded = false; applyScreen(); root.requestApplyInsets(); } else if (!tryEnterPip(true)) super.onBackPressed(); }

    /**
     * The screen stays on only while the player is actually playing.
     */
    private void updateScreenAwake() {
		if (player != null && player.isPlaying()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

    /**
     * PiP requires platform support and the user preference, on-demand media, a revealed picture,
     * no PiP already active, and no connected cast session.
     */
    private boolean canPip() {
        return AppPrefs.pipSupported(this) && AppPrefs.pip(this) && !live && player != null && videoShown && !pipActive && (castBridge == null || !castBridge.connected());
    }

    /**
     * Uses a fixed 16:9 ratio. On API 31+ it sets auto-enter and turns off seamless resize. The
     * source rect hint comes from the video's visible area when it has one.
     */
    private PictureInPictureParams pipParams(boolean auto) {
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9));
        if (Build.VERSION.SDK_INT >= 31) { b.setAutoEnterEnabled(auto); b.setSeamlessResizeEnabled(false); }
        try { Rect rect = new Rect(); if (video != null && video.getGlobalVisibleRect(rect) && !rect.isEmpty()) b.setSourceRectHint(rect); } catch (Throwable ignored) {}
        return b.build();
    }
    /**
     * Auto-enter is enabled only while PiP is allowed and playing, so leaving the app while paused
     * or loading does not shrink the player.
     */
    private void updatePipParams() { if (Build.VERSION.SDK_INT < 26) return; try { setPictureInPictureParams(pipParams(canPip() && player != null && player.isPlaying())); } catch (Throwable ignored) {} }
    /**
     * Returns whether PiP was entered. requirePlaying is checked after canPip, which guarantees a
     * non-null player.
     */
    private boolean tryEnterPip(boolean requirePlaying) { if (!canPip() || requirePlaying && !player.isPlaying()) return false; try { enterPictureInPictureMode(pipParams(false)); return true; } catch (Throwable ignored) { return false; } }
    @Override protected void onUserLeaveHint() { super.onUserLeaveHint(); tryEnterPip(true); }
    /**
     * If the window returns to full size while pipActive is still set, the normal layout and
     * controls are restored here.
     */
    @Override protected void onResume() { super.onResume(); if (pipActive && !isInPictureInPictureMode()) { pipActive = false; applyScreen(); root.requestApplyInsets(); showControls(true); } updatePipParams(); }
    @Override public void onPictureInPictureModeChanged(boolean inPip, Configuration cfg) {
        super.onPictureInPictureModeChanged(inPip, cfg); pipActive = inPip;
        if (inPip) { showControls(false); if (seekHint != null) seekHint.setVisibility(View.GONE); applyScreen(); }
        else { applyScreen(); root.requestApplyInsets(); showControls(true); }
        updatePipParams();
    }

	/**
	 * Stopping while in PiP ends the session: position saved, player released, activity finished.
	 * An ordinary stop saves and pauses, setting wasPlaying only if playback was running, so
	 * onStart can continue it.
	 */
	@Override protected void onStop() {
        if (pipActive) {
            pipActive = false;
            savePosition();
            releasePlayer();
            super.onStop();
            finish();
            return;
        }
        savePosition();
        super.onStop();
        if (player != null && player.isPlaying()) { wasPlaying = true; player.pause(); }
        updateScreenAwake();
    }

    @Override protected void onStart() { super.onStart(); resumeIfVisible(); }

    /**
     * Resumes only if playback was running before, the window has focus and no cast session is
     * connected. onWindowFocusChanged covers starts where focus arrives after onStart.
     */
    private void resumeIfVisible() { if (player != null && wasPlaying && hasWindowFocus() && (castBridge == null || !castBridge.connected()) && !player.isPlaying()) player.play(); }

    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (hasFocus) resumeIfVisible(); }

	/**
	 * Callback given to PlaybackOwner.claim. Clearing wasPlaying and every pending handler
	 * message, including progressTick, keeps anything from restarting this player before it
	 * finishes.
	 */
	private void stopSuperseded() {
		savePosition();
		wasPlaying = false;
		handler.removeCallbacksAndMessages(null);
		releasePlayer();
		finish();
	}

	/** Detiene y libera el reproductor nativo en un hilo aparte para no bloquear el hilo de UI. */
	private void releasePlayer() {
        PlaybackOwner.release(this);
        gate.cancel();
		final MediaPlayer p = player;
		final LibVLC lib = libVlc;
		player = null;
		libVlc = null;
        updatePipParams();
		if (p == null && lib == null) return;
		if (p != null) {
			try { p.setEventListener(null); } catch (Throwable ignored) {}
			try { p.setVolume(0); } catch (Throwable ignored) {}
			try { p.detachViews(); } catch (Throwable ignored) {}
		}
		try { RELEASER.execute(() -> {
			if (p != null) { try { p.stop(); } catch (Throwable ignored) {} try { p.release(); } catch (Throwable ignored) {} }
		}); } catch (Throwable ignored) {}
	}

	/**
	 * A finishing activity releases at pause rather than waiting for onStop and onDestroy.
	 */
	@Override protected void onPause() {
		super.onPause();
		if (isFinishing()) {
			savePosition();
			handler.removeCallbacksAndMessages(null);
			releasePlayer();
		}
	}

	/**
	 * Also covers destruction without a finishing pause.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();
		if (castBridge != null) castBridge.close();
		handler.removeCallbacksAndMessages(null);
		releasePlayer();
	}
}

/*
 * Builds a full-size video player from a VideoView with controls laid over it: a bottom bar with
 * play, forward and rewind buttons, a top bar with a seek bar and played and remaining times, and
 * a centred spinner shown until the media is prepared. init() creates and lays out every child
 * once, wires the media player callbacks, starts a 100 ms timer that syncs the seek bar and time
 * labels during playback, and installs a touch handler that calls toggleUI(). toggleUI() moves a
 * small state machine (enabled, disabled, animating) through alpha fades, while showUI() and
 * hideUI() do the actual visibility switch. Registered listeners are told when a fade starts, when
 * start() runs and when playback completes.
 */
package dk.melnetix.lib.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import dk.melnetix.R;
import dk.melnetix.lib.log.Log;

import java.util.HashSet;
import java.util.Set;

public class MelnetixVideoView extends RelativeLayout {

	// Static
	private static final String logTag = "MelnetixVideoView";

	// members
	private int uiMarginLeft;
	/**
	 * The left and right margins are never assigned, so they stay 0. The constructors set top and
	 * bottom to 70. init() reads all four only once, so changing them afterwards does not move the
	 * bars.
	 */
	private int uiMarginRight;
	private int uiMarginTop;
	private int uiMarginBottom;

	// UI stuff
	private RelativeLayout navigationLayout;
	private RelativeLayout timelineLayout;
	private VideoView videoView;
	private SeekBar timelineProgressBar;
	private Button playButton;
	private Button fastForwardButton;
	private Button fastBackwardButton;
	private ProgressBar	loadingProgressBar;
	private TextView remainingTimeTextView;
	private TextView playedTimeTextView;

	// internal state
	private static final int STATE_UI_ENABLED = 1;
	private static final int STATE_UI_DISABLED = 2;
	private static final int STATE_UI_ANIMATING = 3;
	/**
	 * Holds one of the STATE_UI_* values. It starts as DISABLED to match the controls, which
	 * init() creates invisible. While a fade runs it is ANIMATING, and toggleUI() ignores calls
	 * until the fade ends.
	 */
	private int state;

	private boolean squelchToggles; // ignores further touches for a short while after a toggle
	private boolean playingBeforeSeek; // whether letting go of the timeline resumes playback

	// callbacks
	private Set<MelnetixVideoViewListener> listeners;

	/**
	 * The margins must be assigned before init() runs, because init() copies them into the bars'
	 * layout params.
	 */
	public MelnetixVideoView(Context context) {
		super(context);
		state = STATE_UI_DISABLED;
		uiMarginTop = 70;
		uiMarginBottom = 70;
		squelchToggles = false;
		init();
	}

	/**
	 * Same setup as the one-argument constructor. This is the form used when the view is inflated
	 * from a layout file.
	 */
	public MelnetixVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		state = STATE_UI_DISABLED;
		uiMarginTop = 70;
		uiMarginBottom = 70;
		squelchToggles = false;
		init();
	}

	public MelnetixVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		state = STATE_UI_DISABLED;
		uiMarginTop = 70;
		uiMarginBottom = 70;
		squelchToggles = false;
		init();
	}

	/**
	 * Listeners are kept in a HashSet, so adding the same instance twice registers it only once.
	 */
	public void addListener(MelnetixVideoViewListener listener) {
		listeners.add(listener);
	}

	public void removeListener(MelnetixVideoViewListener listener) {
		listeners.remove(listener);
	}

	private void notifyListenersUiFadeInStarted(Animation animation) {
		// Iterates over a copy so that a listener can add or remove listeners from inside its
		// callback without the loop over the live set failing.
		Set<MelnetixVideoViewListener> listenersCp = new HashSet<MelnetixVideoViewListener>(listeners);
		for (MelnetixVideoViewListener listener : listenersCp) {
			listener.uiFadeInStarted(animation);
		}
	}

	private void notifyListenersUiFadeOutStarted(Animation animation) {
		Set<MelnetixVideoViewListener> listenersCp = new HashSet<MelnetixVideoViewListener>(listeners);
		for (MelnetixVideoViewListener listener : listenersCp) {
			listener.uiFadeOutStarted(animation);
		}
	}

	private void notifyListenersPlaybackFinished() {
		Set<MelnetixVideoViewListener> listenersCp = new HashSet<MelnetixVideoViewListener>(listeners);
		for (MelnetixVideoViewListener listener : listenersCp) {
			listener.playbackFinished();
		}
	}

	private void notifyListenersPlaybackStarted() {
		Set<MelnetixVideoViewListener> listenersCp = new HashSet<MelnetixVideoViewListener>(listeners);
		for (MelnetixVideoViewListener listener : listenersCp) {
			listener.playbackStarted();
		}
	}

	/**
	 * Called once from each constructor. It builds the child views, sets their layout rules and
	 * callbacks, and adds them to this layout.
	 */
	private void init() {
		listeners = new HashSet<MelnetixVideoViewListener>();

		// -----------------------
		// Set up UI elements
		// -----------------------

		navigationLayout = new RelativeLayout(getContext());
		timelineLayout = new RelativeLayout(getContext());
		videoView = new VideoView(getContext());
		fastForwardButton = new Button(getContext());
		fastBackwardButton = new Button(getContext());
		playButton = new Button(getContext());
		timelineProgressBar = new SeekBar(getContext(), null,
				android.R.attr.progressBarStyleHorizontal);
		playedTimeTextView = new TextView(getContext());
		remainingTimeTextView = new TextView(getContext());
		loadingProgressBar = new ProgressBar(getContext());

		// -----------------------
		// Loading progress bar
		// -----------------------

		RelativeLayout.LayoutParams loadingProgressBarLayoutParams =
			new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		loadingProgressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);

		// -----------------------
		// Play button
		// -----------------------

		RelativeLayout.LayoutParams playButtonLayoutParams =
			new RelativeLayout.LayoutParams(52,47);
		playButtonLayoutParams.setMargins(20,0,20,0);
		playButton.setBackgroundResource(R.drawable.play_button_drawable);
		// The id must be set before the forward and rewind buttons read it through getId() for
		// their RIGHT_OF and LEFT_OF rules. Ids only need to differ among siblings of the same
		// RelativeLayout.
		playButton.setId(1);
		playButton.setVisibility(View.INVISIBLE);

		playButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A single button both plays and pauses, based on the player's current state.
				// start() and pause() also swap its icon.
				if (videoView.isPlaying())
					pause();
				else
					start();
			}
		});

		playButtonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		navigationLayout.addView(playButton, playButtonLayoutParams);

		// -----------------------
		// Fast forward button
		// -----------------------

		RelativeLayout.LayoutParams fastForwardButtonLayoutParams =
			new RelativeLayout.LayoutParams(52, 47);
		fastForwardButton.setVisibility(View.INVISIBLE);
		fastForwardButton.setBackgroundResource(R.drawable.forward_button_drawable);
		fastForwardButtonLayoutParams.addRule(RelativeLayout.RIGHT_OF, playButton.getId());
		fastForwardButtonLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, playButton.getId());
		navigationLayout.addView(fastForwardButton, fastForwardButtonLayoutParams);

		// -----------------------
		// Fast backward button
		// -----------------------

		RelativeLayout.LayoutParams fastBackwardButtonLayoutParams =
			new RelativeLayout.LayoutParams(52, 47);
		fastBackwardButton.setVisibility(View.INVISIBLE);
		fastBackwardButton.setBackgroundResource(R.drawable.rewind_button_drawable);
		fastBackwardButtonLayoutParams.addRule(RelativeLayout.LEFT_OF, playButton.getId());
		fastBackwardButtonLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, playButton.getId());
		navigationLayout.addView(fastBackwardButton, fastBackwardButtonLayoutParams);

		// -----------------------
		// Navigation layout
		// -----------------------

		navigationLayout.setBackgroundColor(0x00000000);
		RelativeLayout.LayoutParams navigationLayoutParams =
			new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,100);
		navigationLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		// With the constructor defaults this leaves 70 px above and below the bar and none at the
		// sides.
		navigationLayoutParams.setMargins(uiMarginLeft,uiMarginTop,uiMarginRight,uiMarginBottom);

		// -----------------------
		// Timeline layout
		// -----------------------

		timelineLayout.setBackgroundColor(0x00000000);
		RelativeLayout.LayoutParams timelineLayoutParams =
			new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		timelineLayout.setMinimumHeight(100);
		// The timeline bar sits at the top and the navigation bar at the bottom, both over the
		// full-size video.
		timelineLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
		timelineLayoutParams.setMargins(uiMarginLeft,uiMarginTop,uiMarginRight,uiMarginBottom);

		// -----------------------
		// Video view
		// -----------------------

		RelativeLayout.LayoutParams videoViewLayoutParams =
			new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		videoViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);

		// Video view listeners.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			public void onCompletion(MediaPlayer mp) {
				Log.d(logTag, "Media playback completed");
				// Resets the button to the play icon, so the next click calls start() and replays
				// the media.
				playButton.setBackgroundResource(R.drawable.play_button_drawable);
				notifyListenersPlaybackFinished();
			}
		});

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					Log.e(logTag, "Unknown media in video player");
					break;
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					Log.e(logTag, "Server died in video player");
					break;
				default:
					break;
				}
				// Returning false means the error is not marked as handled, so the player goes on
				// to call the completion listener. Listeners then get playbackFinished() after an
				// error too.
				return false;
			}
		});

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			public void onPrepared(MediaPlayer mp) {
				Log.d(logTag, "Media prepared. Duration is "
						+ videoView.getDuration());
				// The seek bar's range becomes the duration in milliseconds. Its progress can then
				// be passed straight to seekTo() and compared with getCurrentPosition().
				timelineProgressBar.setMax(videoView.getDuration());
				// The spinner is only hidden here, so it stays visible until the first media has
				// been prepared.
				loadingProgressBar.setVisibility(View.GONE);
			}
		});

		// Media timer
		postDelayed(new Runnable() {

			public void run() {
				// Skipped while paused, which includes the time the user is dragging the seek bar.
				// This keeps the timer from pulling the thumb back under the finger.
				if (videoView.isPlaying()) {
					int duration = timelineProgressBar.getMax();
					int playedTime = timelineProgressBar.getProgress();

					// Example: 75,500 ms played gives 75 s, which is 1 min and 15 s, shown as
					// "01:15".
					int elapsedSeconds = playedTime / 1000;
					int elapsedMinutes = elapsedSeconds / 60;
					elapsedSeconds = elapsedSeconds % 60;

					// Example: with a 200,000 ms duration and 75,500 ms played, 124,500 ms remain.
					// That is 124 s, or 2 min 4 s, shown as "02:04".
					int remainingSeconds = (duration - playedTime) / 1000;
					int remainingMinutes = remainingSeconds / 60;
					remainingSeconds = remainingSeconds % 60;

					timelineProgressBar.setProgress(videoView
							.getCurrentPosition());
					remainingTimeTextView.setText(String.format("%02d:%02d",
							remainingMinutes, remainingSeconds));
					playedTimeTextView.setText(String.format("%02d:%02d",
							elapsedMinutes, elapsedSeconds));
				}
				// Reposts itself, so it runs every 100 ms whether or not the video is playing.
				postDelayed(this, 100);
			}
		}, 100);

		// -----------------------
		// Time played
		// -----------------------

		RelativeLayout.LayoutParams timePlayedLayoutParams =
			new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		timePlayedLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		timePlayedLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
		// Ids 3 and 4 are set before the seek bar's LEFT_OF and RIGHT_OF rules read them below.
		playedTimeTextView.setId(3);
		playedTimeTextView.setMinWidth(75);
		playedTimeTextView.setPadding(20,0,0,0);
		playedTimeTextView.setVisibility(View.INVISIBLE);

		// -----------------------
		// Time remaining
		// -----------------------

		RelativeLayout.LayoutParams timeRemainingLayoutParams =
			new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		timeRemainingLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		timeRemainingLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
		remainingTimeTextView.setId(4);
		remainingTimeTextView.setMinWidth(75);
		remainingTimeTextView.setPadding(0,0,20,0);
		remainingTimeTextView.setVisibility(View.INVISIBLE);

		// -----------------------
		// Timeline progress bar
		// -----------------------

		timelineProgressBar.setId(2);
		timelineProgressBar.setThumb(getResources().getDrawable(R.drawable.seekbar_thumb));
		timelineProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_background));
		timelineProgressBar.setHorizontalScrollBarEnabled(true);
		timelineProgressBar.setIndeterminate(false);
		timelineProgressBar.setPadding(40,0,40,0);
		timelineProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Do nothing...
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				// Remembers whether the video was playing and pauses it, so the timer does not
				// move the thumb while the user drags it.
				playingBeforeSeek = videoView.isPlaying();
				pause();
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// The progress is in milliseconds because setMax() used the duration. Playback
				// resumes only if it was running when the drag began.
				videoView.seekTo(seekBar.getProgress());
				if (playingBeforeSeek) {
					start();
				}
			}
		});
		timelineProgressBar.setVisibility(View.INVISIBLE);

		RelativeLayout.LayoutParams timelineProgressBarLayoutParams =
			new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		timelineProgressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		// The seek bar is placed between the two time labels, which are pinned to the left and
		// right edges.
		timelineProgressBarLayoutParams.addRule(RelativeLayout.LEFT_OF, remainingTimeTextView.getId());
		timelineProgressBarLayoutParams.addRule(RelativeLayout.RIGHT_OF, playedTimeTextView.getId());

		// Add all the child views
		timelineLayout.addView(remainingTimeTextView, timeRemainingLayoutParams);
		timelineLayout.addView(playedTimeTextView, timePlayedLayoutParams);
		timelineLayout.addView(timelineProgressBar, timelineProgressBarLayoutParams);

		// Children are drawn in the order they are added. The video goes first so the bars and
		// spinner are drawn on top of it.
		this.addView(videoView, videoViewLayoutParams);
		this.addView(navigationLayout, navigationLayoutParams);
		this.addView(timelineLayout, timelineLayoutParams);
		this.addView(loadingProgressBar, loadingProgressBarLayoutParams);

		setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				boolean eventHandled = false;
				// A touch arriving within 200 ms of a toggle is ignored. Without this, the several
				// events of one tap could show and then hide the UI again.
				if (!squelchToggles) {
					toggleUI();

					squelchToggles = true;
					postDelayed(new Runnable() {
						public void run() {
							squelchToggles = false;
						}
					}, 200);
					// Only touches that toggled the UI are reported as handled.
					eventHandled = true;
				}

				return eventHandled;
			}

		});
	}

	public void showUI() {
		// Half-transparent black behind the bars while the controls are shown. hideUI() sets it
		// back to fully transparent.
		navigationLayout.setBackgroundColor(0x80000000);
		timelineLayout.setBackgroundColor(0x80000000);
		playButton.setVisibility(View.VISIBLE);
		fastForwardButton.setVisibility(View.VISIBLE);
		fastBackwardButton.setVisibility(View.VISIBLE);
		timelineProgressBar.setVisibility(View.VISIBLE);
		remainingTimeTextView.setVisibility(View.VISIBLE);
		playedTimeTextView.setVisibility(View.VISIBLE);

		// Called directly, this shows the controls at once with no fade and no listener calls.
		state = STATE_UI_ENABLED;
	}

	public void hideUI() {
		navigationLayout.setBackgroundColor(0x00000000);
		timelineLayout.setBackgroundColor(0x00000000);
		playButton.setVisibility(View.INVISIBLE);
		fastForwardButton.setVisibility(View.INVISIBLE);
		fastBackwardButton.setVisibility(View.INVISIBLE);
		timelineProgressBar.setVisibility(View.INVISIBLE);
		remainingTimeTextView.setVisibility(View.INVISIBLE);
		playedTimeTextView.setVisibility(View.INVISIBLE);

		state = STATE_UI_DISABLED;
	}

	/**
	 * From ENABLED it fades the controls out and calls hideUI() at the end. From DISABLED it calls
	 * showUI() as the fade-in starts. While ANIMATING it does nothing.
	 */
	public void toggleUI() {
		AlphaAnimation aa;
		switch (state) {
		case STATE_UI_ENABLED:
			Log.d(logTag, "Hiding UI");
			state = STATE_UI_ANIMATING;

			// Listeners receive their own 500 ms animation with the same alpha range, not the
			// instance that is started on the views.
			aa = new AlphaAnimation(1.0f, 0.0f);
			aa.setDuration(500);
			notifyListenersUiFadeOutStarted(aa);

			// This is the animation actually run on the views. Its duration is set after the
			// switch statement.
			aa = new AlphaAnimation(1.0f, 0.0f);
			aa.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					// Do nothing...
				}

				public void onAnimationRepeat(Animation animation) {
					// Do nothing...
				}

				// hideUI() also sets state to DISABLED, so toggles are accepted again once the
				// fade-out ends.
				public void onAnimationEnd(Animation animation) {
					state = STATE_UI_DISABLED;
					hideUI();
				}
			});
			break;
		case STATE_UI_DISABLED:
			Log.d(logTag, "Showing UI");
			aa = new AlphaAnimation(0.0f, 1.0f);
			// As in the hide branch, listeners get a separate 500 ms instance matching the one run
			// on the views.
			AlphaAnimation aaExt = new AlphaAnimation(0.0f, 1.0f);
			aaExt.setDuration(500);
			notifyListenersUiFadeInStarted(aaExt);

			aa.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					// The controls are made visible as the fade-in starts, so they fade in instead
					// of appearing after it. The fade still counts as animating until it ends.
					showUI();
					state = STATE_UI_ANIMATING;
				}

				public void onAnimationRepeat(Animation animation) {
					// Do nothing...
				}

				public void onAnimationEnd(Animation animation) {
					state = STATE_UI_ENABLED;
				}
			});
			// Marks the fade as running before it has started, so a toggle arriving before
			// onAnimationStart is ignored.
			state = STATE_UI_ANIMATING;

			break;
		default:
			// Covers the ANIMATING state: calls during a fade return without starting another
			// animation.
			return;
		}

		// A single Animation instance is started on all five views. The seek bar and time labels
		// are not animated; they simply appear or vanish with showUI() and hideUI().
		aa.setDuration(500);
		navigationLayout.startAnimation(aa);
		timelineLayout.startAnimation(aa);
		playButton.startAnimation(aa);
		fastForwardButton.startAnimation(aa);
		fastBackwardButton.startAnimation(aa);
	}

	/**
	 * Sets the path of the video being viewed.
	 *
	 * @param path
	 *            The path itself.
	 */
	public void setVideoPath(String path) {
		videoView.setVideoPath(path);
	}

	/**
	 * Starts playing the video
	 */
	public void start() {
		// Each call notifies listeners, including the resume after a seek-bar drag and each click
		// on the play button.
		playButton.setBackgroundResource(R.drawable.pause_button_drawable);
		videoView.start();

		notifyListenersPlaybackStarted();
	}

	/**
	 * Pauses the video
	 */
	public void pause() {
		// Unlike start(), pausing notifies no listeners.
		playButton.setBackgroundResource(R.drawable.play_button_drawable);
		videoView.pause();
	}

}

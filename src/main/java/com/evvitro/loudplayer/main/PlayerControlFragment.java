/*
 * Drives the player's control panel, wiring buttons and sliders to the player behind a service
 * binder and keeping widgets in step with player broadcasts, preferences and the system music
 * volume. attachPlayer must follow onCreateView: it stores the binder, registers five local
 * receivers and, on adjustable devices, a volume observer, then resyncs controls from the player's
 * status; detachPlayer undoes this. Status broadcasts reach the show*State methods through
 * onStatusChanged, and progress broadcasts feed updatePosition. The seeking flag, shared by the
 * time slider, RepeatTouchListener and progressReceiver, stops service updates from overwriting a
 * position the user is choosing.
 */
package com.evvitro.loudplayer.main;

import static java.lang.Math.floor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.evvitro.acsp.OptiPlayer;
import com.evvitro.loudplayer.R;
import com.evvitro.tools.RepeatButton;

import app.artwork.AppLog;
import app.artwork.RepeatingHandler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import dialog.SetTimeDialogFragment;

/**
 * Fragment holding the player controls: playback buttons, position, gain and trim sliders,
 * level display and system volume.
 */
public class PlayerControlFragment
		extends Fragment
		implements PlayerAttachable, SharedPreferences.OnSharedPreferenceChangeListener {

	/** Gain range center value */
	private final double gainCenter = 12. ;
	/** Minimum gain */
	private final double minDb = -50.0 ;
	/** Maximum gain */
	private final double maxDb = 25.0 ;

	/**
	 * Length of the current file in seconds, read in refreshDisplay; updatePosition, the time
	 * slider listener and RepeatTouchListener divide by it to map seconds to slider steps.
	 */
	protected double duration;

	/**
	 * Layout inflated in onCreateView; most methods look widgets up in it, and only refreshDisplay
	 * and updatePosition return early when it is null.
	 */
	private View rootView;

	/**
	 * Last position passed to updatePosition; RepeatTouchListener starts a held skip from it.
	 */
	private double position = 0.;

	/**
	 * Binder to the player service, set by attachPlayer and cleared by detachPlayer; while null,
	 * isPlayerUnavailable returns true and player calls are skipped.
	 */
	private BasePlayerService.LocalBinder playerHost;

	/**
	 * True while the user drags the time slider or holds a skip button; progressReceiver drops
	 * position updates meanwhile, and seekTo clears it.
	 */
	private boolean seeking = false;

	/**
	 * Mirrors the amplifier state; while false, updatePosition draws the level meter at 0.
	 */
	private boolean levelEnabled = true;

	/**
	 * Created only when the device volume is adjustable and a context exists, so it may stay null.
	 */
	private VolumeObserver volumeObserver;

	/**
	 * Kept so RepeatTouchListener can detach the time slider listener during a held skip and
	 * restore it on release.
	 */
	private SeekBar.OnSeekBarChangeListener seekListener;

	/**
	 * Maximum of the time slider, cached in setUpSeekBars; seconds map to steps as seekMax *
	 * position / duration.
	 */
	private double seekMax;

	/**
	 * Re-evaluates the loop toggles whenever the service announces a loop change.
	 */
	private final BroadcastReceiver loopReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (isPlayerUnavailable())
				return;
			bindToggleButtons();
		}
	};

	/**
	 * Starts at -1000, and showStartingState restores that value, so the next amplitude that
	 * floors to anything else redraws the meter and its text.
	 */
	private double lastAmplitude = -1000.0;

	/**
	 * Feeds service progress broadcasts into updatePosition.
	 */
	private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive( Context context, Intent intent ) {
			if( seeking || intent == null)      // Discard notifications while the user is seeking, so that it won't fight with current position
				return;
			if (isPlayerUnavailable())
				return;
			double position = intent.getDoubleExtra( "TIME_VALUE", 0.0 );
			// A missing amplitude extra falls back to lastAmplitude, which floors to itself in
			// updatePosition, so only the position moves and the meter stays as is.
			double amplitude = intent.getDoubleExtra( "AMPLI_VALUE", lastAmplitude );
			updatePosition(position, amplitude);
		}
	};

	/**
	 * Converts the integer status extra into the player's enum and routes it to onStatusChanged.
	 */
	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {

		// handle status change on UI
		@Override
		public void onReceive( Context context, Intent intent ) {
			if( intent != null && !isPlayerUnavailable()) {
				OptiPlayer.Status status = OptiPlayer.Status.swigToEnum(
						intent.getIntExtra( "STATUS_VALUE", 0 ));
				onStatusChanged( status );
			}
		}
	};

	/**
	 * Redraws the whole display when random mode is set.
	 */
	protected final BroadcastReceiver randomReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && !isPlayerUnavailable()) {
				switch (intent.getAction()) {
					case "com.evvitro.loudplayer.music.ACTION_SET_RANDOM":
						refreshDisplay();
						break;
				}
			}
		}
	};

	/**
	 * Refresh control states when the player's controls change
	 */
	protected final BroadcastReceiver controlsReceiver = new BroadcastReceiver() {
		// Rereads loop, repeat and amplifier states when the player announces a control change.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isPlayerUnavailable())
				return;
			refreshControlStates();
		}
	};

	/**
	 * Enable controls and refresh the display once a song has been opened
	 */
	private void showOpenedState() {
		// Controls on with the play button not selected, then a full redraw of duration, position
		// and sliders.
		setControlsEnabled( true, false, false);
		refreshDisplay();
	}

	/**
	 * Enable controls and show the play button as selected while a song is being played
	 */
	private void showPlayingState() {
		// played=true marks the play button selected, which onPlayButtonClick reads as playing, so
		// the next click pauses; the level meter leaves its indeterminate starting look.
		setControlsEnabled( true, true, false); //  enable buttons
		((ProgressBar)rootView.findViewById(R.id.playerLevel)).setIndeterminate(false);
	}

	/**
	 * Enable controls while a song is not playing
	 */
	private void showStoppedState() {
		// Selection is cleared so the next click on the play button starts playback.
		setControlsEnabled( true, false, false);
		((ProgressBar)rootView.findViewById(R.id.playerLevel)).setIndeterminate(false);
	}

	/**
	 * Update sliders according to player settings
	 */
	private void updateSliders() {
		if (isPlayerUnavailable())
			return;
		// The trim slider shares the dB scale of gainToProgress, so the player's time stretch
		// value is mapped through minDb..maxDb.
		SeekBar trimBar = rootView.findViewById(R.id.seekTrim);
		trimBar.setProgress(gainToProgress(playerHost.getService().getPlayer().getTimeStretch(), trimBar));
		SeekBar seekBar = rootView.findViewById(R.id.seekDB);
		// The gain slider counts half steps around 12: a pitch change of -1.5 gives -3 + 12 = 9,
		// and 0 gives 12, the position the reset button uses.
		int gain = (int)((playerHost.getService().getPlayer().getPitchChange() *2.0)+gainCenter);
		seekBar.setProgress(gain);
	}

	/**
	 * Seek to arbitrary position in a song
	 * @param newPosition position in seconds
	 */
	private void seekTo(double newPosition) {
		if (isPlayerUnavailable())
			return;
		// Cleared before the offset is sent so progress broadcasts are accepted again.
		seeking = false;
		playerHost.getService().getPlayer().setTimeOffset(newPosition);
	}

	/**
	 * Redraw this UI to match with current player status
	 */
	private void refreshDisplay() {
		if (rootView == null || isPlayerUnavailable())
			return;
		rootView.findViewById(R.id.seekTime).setEnabled(true);
		// Duration must be read before updatePosition, which divides by it.
		duration = playerHost.getService().getPlayer().getCurrentFileLength();
		((TextView)rootView.findViewById(R.id.textPlayerDuration)).setText(AppLog.formatTime(duration));
		// Amplitude 0 shows "+0" and, with the amplifier on, a level of floor(100 * 10 / 40) = 25,
		// unless 0 was already the last value.
		updatePosition(playerHost.getService().getPlayer().getCurrentTime(), 0.0);
		showPositionText(playerHost.getService().getPlayer().getCurrentTime());
		// Then toggles and sliders are synced from the player.
		refreshControlStates();
		updateSliders();
	}

	/**
	 * Inverse of isPlayerUnavailable; the click handlers use it to skip only the player call while
	 * still updating their own button.
	 */
	private boolean isPlayerReady() {
		return playerHost != null && playerHost.getService() != null && playerHost.getService().getPlayer() != null;
	}

	/**
	 * The selected state, set from the status through setControlsEnabled, decides between pause
	 * and play; the button is not changed here, so its look changes only when onStatusChanged runs
	 * again.
	 */
	private void onPlayButtonClick(View button) {
		if (button.isSelected()){
			if(isPlayerReady())
				playerHost.getService().getPlayer().stopPlaybackIfActive();    // Pause current song
		} else {
			if(isPlayerReady())
				playerHost.getService().getPlayer().play(); // Start playing current song
		}
	}

	/**
	 * Reached by a short press only; RepeatTouchListener turns a longer hold into a seek instead.
	 */
	private void onSkipBackClick(View button) {
		if(isPlayerReady())
			playerHost.getService().getPlayer().prevTrack(true);
	}

	/**
	 * Reached by a short press only; a longer hold steps the position forward through
	 * RepeatTouchListener.
	 */
	private void onSkipForwardClick(View button) {
		if(isPlayerReady())
			playerHost.getService().getPlayer().nextTrack();
	}

	/**
	 * The new state goes to the button, the toast and setLevelEnabled even when no player is
	 * attached.
	 */
	private void onAmplifierToggleClick(View button) {
		boolean newState = !button.isSelected();
		if(isPlayerReady())
			playerHost.getService().getPlayer().setAmplifierDeferred(newState);// Toggle amplification
		button.setSelected(newState);
		Toast.makeText(button.getContext(), newState? R.string.amplified : R.string.not_amplified, Toast.LENGTH_SHORT).show();
		setLevelEnabled(newState);
	}

	private void onResetGainClick(View v) {
		SeekBar bar = rootView.findViewById(R.id.seekDB);
		// 12 equals gainCenter, so (12 - 12) / 2 = 0, matching setPitchChange(0.0) below.
		bar.setProgress(12); // set 0db
		if(isPlayerReady())
			playerHost.getService().getPlayer().setPitchChange(0.0);
	}

	private void onResetTrimClick(View v) {
		SeekBar trimBar = rootView.findViewById(R.id.seekTrim);
		// Uses the dB mapping so 0.0 lands where updateSliders would draw it; with a max of 150
		// that is 150 * 50 / 75 = 100.
		trimBar.setProgress(gainToProgress(0.0, trimBar));
		if(isPlayerReady())
			playerHost.getService().getPlayer().setTimeStretch(0.0);
	}

	private void onLoopToggleClick(View button) {
		// Flipped locally and pushed to the player; refreshControlStates later resets it from
		// isLooping.
		boolean looping = !button.isSelected();
		if(isPlayerReady())
			playerHost.getService().getPlayer().setLooping(looping);
		button.setSelected(looping);
		Toast.makeText(button.getContext(), looping? R.string.looping : R.string.not_looping, Toast.LENGTH_SHORT).show();
	}

	private void onRepeatStateClick(View button) {
		RepeatButton repeat = (RepeatButton)button;
		// Passes whatever repeat state the button holds at click time.
		if(isPlayerReady()) // update internal repeat state
			playerHost.getService().getPlayer().setRepeatModeDeferred(repeat.getRepeatState());
	}

	/**
	 * Ask for a position when the user wants to change time.
	 */
	private void onSetTimeClick(View button) {
		if (isPlayerUnavailable())
			return;
		SetTimeDialogFragment dialog = new SetTimeDialogFragment();
		dialog.show(getActivity().getSupportFragmentManager(), "SetTimeDialogFragment");
	}

	/**
	 * Check whether the player can't be used
	 * @return true if the player host, its service or its player is not set
	 */
	private boolean isPlayerUnavailable() {
		return 		playerHost == null
				|| 	playerHost.getService() == null
				|| 	playerHost.getService().getPlayer() == null;
	}

	/**
	 * Update UI and internal state for setting amplifier on or off
	 * @param enable true to enable level and amplifier state
	 */
	private void setLevelEnabled(boolean enable) {
		levelEnabled = enable;
		ImageButton disableButton = rootView.findViewById(R.id.buttonDisableLevel);
		disableButton.setSelected(levelEnabled);
		ProgressBar levelDB = rootView.findViewById(R.id.playerLevel);
		// Disabling zeroes the meter at once; while disabled updatePosition keeps drawing 0.
		if (!levelEnabled) {// reset peak level
			levelDB.setProgress(0);
		}
		ProgressBar levelDBGain = rootView.findViewById(R.id.levelDBGain);
		// Only enabled here; whether the gain bar is visible is decided in applyPreferences.
		levelDBGain.setEnabled(enable);
	}

	/**
	 * Disable player play button and related song settings at UI level, set the progress bar into indeterminate state
	 */
	private void showStartingState() {
		((ProgressBar)rootView.findViewById(R.id.playerLevel)).setIndeterminate(true);
		// indeterminate=true disables the gain and trim sliders with their reset buttons while the
		// player starts, with all playback buttons off.
		setControlsEnabled( false, false, true);
		// Reset so the first amplitude after starting redraws the meter.
		lastAmplitude = -1000.0;
	}

	/**
	 * Player is closed, show state where no file has been loaded
	 */
	private void showClosedState() {
		setControlsEnabled( false, false, false);
		((TextView)rootView.findViewById(R.id.textPlayerPosition)).setText("--:--");
		((TextView)rootView.findViewById(R.id.textPlayerDuration)).setText("--:--");
		// When duration is 0, 0 / 0 is NaN and the int cast gives 0, so the slider rests at its
		// start; amplitude 0 shows "+0".
		updatePosition(0.0, 0.0);
		((ProgressBar)rootView.findViewById(R.id.playerLevel)).setIndeterminate(false);
	}

	/**
	 * enabled governs playback buttons, time slider and position text; played sets the play
	 * button's selected state; indeterminate disables gain and trim sliders and their reset
	 * buttons, and only showStartingState passes true.
	 */
	private void setControlsEnabled(boolean enabled, boolean played, boolean indeterminate )  {
		ImageButton playButton = rootView.findViewById( R.id.buttonPlayMusic );
		playButton.setEnabled(enabled );
		playButton.setSelected(played );
		rootView.findViewById( R.id.buttonBackward ).setEnabled(enabled );
		rootView.findViewById( R.id.buttonForward ).setEnabled(enabled );
		rootView.findViewById( R.id.seekTime ).setEnabled(enabled );
		rootView.findViewById( R.id.seekTrim ).setEnabled( !indeterminate );
		rootView.findViewById( R.id.seekDB ).setEnabled( !indeterminate );
		rootView.findViewById( R.id.setZeroDbInd ).setEnabled( !indeterminate );
		rootView.findViewById( R.id.setZeroPosition ).setEnabled( !indeterminate );
		rootView.findViewById( R.id.textPlayerPosition ).setEnabled( enabled );
	}

	/**
	 * Update UI components which reflect playback position.
	 * This method is also called by {@link #showClosedState()} to reset playback position
	 * @param position the position in playback time
	 * @param amplitude the amplitude in dB to display.
	 */
	private void updatePosition(double position, double amplitude) {
		if (rootView == null)
			return;
		SeekBar seekBar = rootView.findViewById(R.id.seekTime);
		this.position = position;
		// Example: seekMax 1000 and position 30 s of a 120 s file give floor(1000 * 30 / 120) =
		// 250.
		int newProgress = (int) floor(seekMax * position / duration);
		// This also fires the time slider listener, which refreshes pendingPosition and the
		// position text; onStartTrackingTouch discards that value when a drag begins.
		seekBar.setProgress( newProgress );
		showPositionText( position );
		int amplDB = (int) floor(amplitude);
		// Only a change in the floored dB redraws the meter, so movements below 1 dB cause no view
		// work.
		if (amplDB != lastAmplitude) {
			ProgressBar levelDB = rootView.findViewById(R.id.playerLevel);
			lastAmplitude = amplDB;
			int level = 0;
			if (levelEnabled) {
				// Maps -10..30 dB onto 0..100 using the unfloored amplitude: 10 dB gives floor(100
				// * 20 / 40) = 50.
				level = (int) floor(100 * (amplitude +10.0) / 40.0);
			}
			levelDB.setProgress(level);

			// Sign and magnitude are written separately: floor(-2.4) = -3 prints "-3", and 0
			// prints "+0".
			String txtLevel = (amplDB >= 0? "+" : "-") + (amplDB >= 0? amplDB : -amplDB);
			((TextView)rootView.findViewById(R.id.levelDB)).setText(txtLevel);
		}
	}

	/**
	 * Update toggle labels depending on player state
	 */
	private void updateToggleLabels() {
		if (isPlayerUnavailable())
			return;
		ToggleButton randomLooping = rootView.findViewById(R.id.toggleRandomLooping);
		BasePlayerService service = playerHost.getService();
		if (service == null)	// service has been destroyed
			return;
		// The random loop label shows the service's base rate as a time, the song loop label its
		// offset.
		randomLooping.setTextOn(service.getString(R.string.play_time_loop, AppLog.formatTime(service.getBaseRate())));
		ToggleButton songLooping = rootView.findViewById(R.id.toggleSongLooping);
		songLooping.setTextOn(service.getString(R.string.buttonLabelRestrictSongOn, AppLog.formatTime(service.getOffset())));
	}

	/**
	 * Shows the loop toggles only while the service is buffering and the activity is not in
	 * restrict mode; otherwise they are hidden.
	 */
	private void bindToggleButtons() {
		if (getPlayerActivity() == null || isPlayerUnavailable())
			return;
		if( playerHost.getService().isBuffering() && !getPlayerActivity().isRestrictMode() ) {
			ToggleButton loopButtons = rootView.findViewById(R.id.toggleLoopButtons);
			loopButtons.setVisibility(View.VISIBLE);
			updateToggleLabels();
			ToggleButton randomLooping = rootView.findViewById(R.id.toggleRandomLooping);
			boolean randomChecked = playerHost.getService().isDisabled();
			// Listener removed before setChecked so syncing from the service doesn't call
			// onRepeatChanged back into it.
			randomLooping.setOnCheckedChangeListener( null );
			randomLooping.setChecked( randomChecked );
			randomLooping.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
					if (isPlayerUnavailable())
						return;

					playerHost.getService().onRepeatChanged(isChecked);
					updateToggleLabels();
				}
			} );
			ToggleButton songLooping = rootView.findViewById( R.id.toggleSongLooping );
			boolean songChecked = playerHost.getService().isRestrictedMode();
			// Same detach and reattach so setChecked doesn't trigger onLoopButtonsChanged.
			songLooping.setOnCheckedChangeListener( null );
			songLooping.setChecked( songChecked );
			songLooping.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
					if (isPlayerUnavailable())
						return;
					playerHost.getService().onLoopButtonsChanged(isChecked);
					updateToggleLabels();
				}
			} );
		} else {
			ToggleButton loopButtons = rootView.findViewById( R.id.toggleLoopButtons );
			loopButtons.setVisibility(View.GONE);
		}
	}

	/**
	 * Example: 1.5 prints "+1.5 st".
	 */
	protected void showGainText(double value) {
		((TextView) rootView.findViewById(R.id.volumeValue)).setText(
				String.format("%+2.01f st", (float) value ));
	}

	/**
	 * The int cast truncates toward zero: 12.7 prints "+12 %", -3.5 prints "-3 %".
	 */
	protected void showTrimPercent(double value) {
		((TextView) rootView.findViewById(R.id.trimValue)).setText(
				String.format("%+2d %%", (int) value ));
	}

	protected void showPositionText( double value) {
		((TextView) rootView.findViewById(R.id.textPlayerPosition)).setText(AppLog.formatTime(value));
	}

	/**
	 * Maps each player status onto a show*State method; statuses not listed leave the controls
	 * unchanged.
	 */
	protected void onStatusChanged(OptiPlayer.Status status) {
		AppLog.log("PlayerControlFragment : status received " + status);
		// A failed open shows the same empty state as a closed player.
		if( status.equals( OptiPlayer.Status.CLOSED )
				|| status.equals( OptiPlayer.Status.OPEN_ERROR)	) {
			showClosedState();
		} else if( status.equals( OptiPlayer.Status.OPENED ) ) {
			showOpenedState();
		} else if( status.equals( OptiPlayer.Status.STARTING ) ) {
			showStartingState();
		} else if( status.equals( OptiPlayer.Status.PLAYING ) ) {
			showPlayingState();
		} else if( status.equals( OptiPlayer.Status.STOPPED ) ) {
			showStoppedState();
		} else if( status.equals( OptiPlayer.Status.FINISHED ) ) {
			showStoppedState();
		} else if( status.equals( OptiPlayer.Status.NEW_FILE ) ) {
			// A new file counts as playing: play button selected, then a full redraw for the new
			// duration.
			setControlsEnabled( true, true, false);
			refreshDisplay();
		}
	}

	/**
	 * Pulls loop, repeat and amplifier states from the player into their buttons.
	 */
	public void refreshControlStates() {
		if( isPlayerUnavailable() )
			return;

		ImageButton loopButton = rootView.findViewById( R.id.toggleLooping );
		loopButton.setSelected( playerHost.getService().getPlayer().isLooping() );
		RepeatButton repeatButton = rootView.findViewById( R.id.buttonRepeat );
		repeatButton.setRepeatState(playerHost.getService().getPlayer().getRepeatMode() );
		setLevelEnabled(playerHost.getService().getPlayer().hasAmplifier() );
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resyncs amplifier and status from the player when resumed with a player attached.
		if (isPlayerReady()) {
			setLevelEnabled(playerHost.getService().getPlayer().hasAmplifier());
			onStatusChanged(playerHost.getService().getPlayer().getStatus());
		}
	}

	protected void setUpSeekBars() {

		// create a listener which seeks when the user releases the time slider
		SeekBar seekBar = rootView.findViewById( R.id.seekTime );
		// Cached because updatePosition and RepeatTouchListener scale by it.
		seekMax = seekBar.getMax();
		seekBar.setOnSeekBarChangeListener(seekListener = new SeekBar.OnSeekBarChangeListener() {
			// -1 means no position has been chosen since the touch began.
			double pendingPosition = -1.;

			@Override
			public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
				// Example: progress 250 with seekMax 1000 and a 120 s duration gives 30 s.
				this.pendingPosition = (progress * duration) / seekMax;
				showPositionText( this.pendingPosition );
			}

			@Override
			public void onStartTrackingTouch( SeekBar seekBar ) {
				// Events are paused
				this.pendingPosition = -1.;
				// Stops progressReceiver from moving the slider under the finger.
				seeking = true;
			}

			@Override
			public void onStopTrackingTouch( SeekBar seekBar ) {
				// A touch with no movement leaves -1, so no seek is made and seeking is just
				// cleared.
				if( this.pendingPosition >= 0.0 ){
					seekTo( this.pendingPosition );
				} else {
					seeking = false;
				}
			}
		} );

		// The trim slider shows its value continuously but sends setTimeStretch only on release.
		seekBar = rootView.findViewById( R.id.seekTrim );

		seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
				// Example with a max of 150: progress 100 gives -50 + (75 / 150) * 100 = 0.
				double value = PlayerControlFragment.this.progressToGain( progress, seekBar );
				showTrimPercent( value );
			}

			@Override
			public void onStartTrackingTouch( SeekBar seekBar ) {

			}

			@Override
			public void onStopTrackingTouch( SeekBar seekBar ) {
				if (isPlayerUnavailable())
					return;
				double value = progressToGain( seekBar.getProgress(), seekBar );
				playerHost.getService().getPlayer().setTimeStretch(value);
			}
		} );

		// The gain slider counts half steps around gainCenter: progress 15 shows (15 - 12) / 2 =
		// +1.5, applied through setPitchChange on release.
		seekBar = rootView.findViewById( R.id.seekDB );
		seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
				// Unlike the trim slider, the label is not updated while no player is attached.
				if (isPlayerUnavailable())
					return;

				double value = (progress - gainCenter) /2.0;
				showGainText( value );
			}

			@Override
			public void onStartTrackingTouch( SeekBar seekBar ) {

			}

			@Override
			public void onStopTrackingTouch( SeekBar seekBar ) {
				if (isPlayerUnavailable())
					return;
				double value = (seekBar.getProgress() - gainCenter) /2.0;
				playerHost.getService().getPlayer().setPitchChange( value);
			}
		} );
	}

	/**
	 * Return current playback position
	 * @return current song playback time
	 */
	double getPosition() {
		return position;
	}

	/**
	 * Return this fragment parent, casted to its type.
	 * @return the parent activity
	 */
	PlayerActivity getPlayerActivity() {
		// The cast throws ClassCastException if the host is any other activity; while detached it
		// returns null.
		return (PlayerActivity)getActivity();
	}

	/**
	 * Convert gain in db to progress position in seek bars
	 * @param db in dB, from min_db to max_db
	 * @param seekBar the view to get range and max value.
	 * @return progress position
	 */
	int gainToProgress(double db, SeekBar seekBar) {
		// Linear map of minDb..maxDb (-50..25, a span of 75) onto 0..max; with max 150, 0 dB gives
		// 150 * 50 / 75 = 100, and the int cast truncates.
		return (int) (seekBar.getMax() * (db - minDb) / (maxDb - minDb));
	}

	/**
	 * Convert the progress value of a seek bar to dB
	 * @param progress position value of a seek bar
	 * @param seekBar the seek bar to get range and max value
	 * @return the dB value
	 */
	double progressToGain(int progress, SeekBar seekBar) {
		// Inverse of gainToProgress: with max 150 each step is 0.5, and progress 100 gives 0.
		return (minDb +(((maxDb - minDb) / seekBar.getMax()) * progress));
	}

	/* ***********************************************************************************************
	 * Interface callbacks providing responses to activity events
	 *
	 */

	@Override
	public void attachPlayer(BasePlayerService.LocalBinder playerHost) {
		// Stored first, since applyPreferences and every step below reach the player through it.
		this.playerHost = playerHost;
		applyPreferences();
		// setup broadcast receivers for playing events
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		// Local broadcasts only reach receivers in this process.
		localBroadcastManager.registerReceiver(progressReceiver, new IntentFilter( "com.evvitro.LoudPlayer.AudioPlayer.IN_PROGRESS" ));
		localBroadcastManager.registerReceiver(statusReceiver, new IntentFilter( "com.evvitro.LoudPlayer.AudioPlayer.STATUS_CHANGED" ));
		localBroadcastManager.registerReceiver(loopReceiver, new IntentFilter( "com.evvitro.LoudPlayer.AudioPlayer.LOOP_CHANGED" ) );
		localBroadcastManager.registerReceiver(randomReceiver, new IntentFilter( "com.evvitro.loudplayer.music.ACTION_SET_RANDOM" ) );
		localBroadcastManager.registerReceiver(controlsReceiver, new IntentFilter( "com.evvitro.LoudPlayer.AudioPlayer.CONTROLS_CHANGED" ) );
		// Reads the player without a null check, so the binder must already hold a service and a
		// player.
		setLevelEnabled(playerHost.getService().getPlayer().hasAmplifier());
		onStatusChanged(playerHost.getService().getPlayer().getStatus());  // update state for current player
		refreshDisplay();       // request controls state refreshing

		// Synchronize controls state with player's state
		OptiPlayer.Status status = playerHost.getService().getPlayer().getStatus();
		if( status.equals(OptiPlayer.Status.OPENED) || status.equals(OptiPlayer.Status.CLOSED)) {
			onStatusChanged(status);
		} else {
			if (playerHost.getService().hasLoadedSong())//player is not closed, assume file was opened
				onStatusChanged(OptiPlayer.Status.OPENED);
			if (status.equals(OptiPlayer.Status.PLAYING) || status.equals(OptiPlayer.Status.STARTING))//player is playing/starting
				onStatusChanged(status);
		}
		// Loop toggles depend on the service's buffering state and restrict mode, readable now
		// that the binder is set.
		bindToggleButtons();
		SoundSettingsFragment.bindGainSeekBar(rootView.findViewById(R.id.levelDBGain), playerHost.getService().getPlayer());

		// Manage volume level and system volume
		SeekBar bar = rootView.findViewById(R.id.systemVolume);
		// Without a context the volume bar is hidden and no observer is made.
		if (getContext() != null) {
			final AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
			// Fixed-volume devices get no slider.
			if (audioManager.isVolumeFixed()) {
				bar.setVisibility(View.GONE);
			} else {
				// The bar runs 0..max-min with min as an offset: min 1 and max 15 give a bar max
				// of 14, and volume 8 sits at progress 7.
				int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				final int min;
				// getStreamMinVolume exists only from Android P; earlier the minimum is taken as
				// 0.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					min = audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
				} else {
					min = 0;
				}
				bar.setMax(max - min);
				int level = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				bar.setProgress(level - min);
				bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Moves made by VolumeObserver are ignored so they are not written back to
						// the system.
						if (!fromUser) {
							return;
						}
						try {
							int newVol = progress + min;
							AppLog.log("New volume :"+newVol);
							// Recorded before setting the volume so the observer's onChange finds
							// it unchanged and leaves the bar alone.
							volumeObserver.setLastVolume(newVol);
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0);
						} catch(Exception e) {
							e.printStackTrace();
							volumeObserver.setLastVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
							seekBar.setProgress(volumeObserver.lastVolume - min);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});
				// setup volume change listener
				volumeObserver = new VolumeObserver(  playerHost.getService(), new Handler(), bar );
				playerHost.getService().getApplicationContext().getContentResolver().registerContentObserver( Settings.System.CONTENT_URI, true, volumeObserver );
			}
		} else {
			bar.setVisibility( View.GONE );
		}
	}

	/**
	 * Unregisters the observer while playerHost still reaches the service, then clears the binder
	 * and all five receivers.
	 */
	@Override
	public void detachPlayer() {
		// clear current state and stop listening to events
		if (isPlayerReady() && volumeObserver != null)
			playerHost.getService().getApplicationContext().getContentResolver().unregisterContentObserver( volumeObserver );
		this.playerHost = null;
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		localBroadcastManager.unregisterReceiver(progressReceiver);
		localBroadcastManager.unregisterReceiver(statusReceiver);
		localBroadcastManager.unregisterReceiver(loopReceiver);
		localBroadcastManager.unregisterReceiver(randomReceiver);
		localBroadcastManager.unregisterReceiver(controlsReceiver);
	}

	/**
	 * Listen to change in settings and apply changed values
	 *
	 * @param sharedPreferences the shared preferences object
	 * @param key               the key which has been changed
	 */
	@Override
	public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key ) {
		// Only these five keys reapply the layout; other preference changes are ignored.
		if( AppLog.areEqual( key, "loop_buttons" )
				|| AppLog.areEqual( key, "amplifier_status" )
				|| AppLog.areEqual( key, "amplifier_level" )
				|| AppLog.areEqual( key, "device_level" )
				|| AppLog.areEqual( key, "RstrMde" )) {
			applyPreferences();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Registered here and removed in onDetach.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( getContext());
		settings.registerOnSharedPreferenceChangeListener( this );
		// Inflate the controls layout
		this.rootView = inflater.inflate(R.layout.layout_player_controls, container, false);

		ToggleButton loopButtonsToggle = rootView.findViewById(R.id.toggleLoopButtons);
		// Hidden until bindToggleButtons finds the service buffering.
		loopButtonsToggle.setVisibility(View.GONE);

		// Seek bars are set up first: seekMax and seekListener are needed by updatePosition and by
		// RepeatTouchListener below.
		setUpSeekBars();
		// Needs the host to be a PlayerActivity; player-dependent parts stay hidden until
		// attachPlayer applies preferences again.
		applyPreferences();

		rootView.findViewById(R.id.buttonPlayMusic).setOnClickListener(v -> onPlayButtonClick(v));
		ImageButton back = rootView.findViewById(R.id.buttonBackward);
		back.setOnClickListener(v -> onSkipBackClick(v));
		// Holding back steps -0.5 s, then -1 s, then -2 s per tick; forward mirrors it.
		back.setOnTouchListener(new RepeatTouchListener(back, -0.5, -1., -2.));
		ImageButton forward = rootView.findViewById(R.id.buttonForward);
		forward.setOnClickListener(v -> onSkipForwardClick(v));
		forward.setOnTouchListener(new RepeatTouchListener(forward, +0.5, +1., +2.));

		rootView.findViewById(R.id.buttonDisableLevel).setOnClickListener(v -> onAmplifierToggleClick(v));
		rootView.findViewById(R.id.setZeroDbInd).setOnClickListener(v -> onResetGainClick(v));
		rootView.findViewById(R.id.setZeroPosition).setOnClickListener(v -> onResetTrimClick(v));

		rootView.findViewById(R.id.toggleLooping).setOnClickListener(v-> onLoopToggleClick(v));
		RepeatButton repeat = rootView.findViewById( R.id.buttonRepeat );
		// Set only when a player is already attached; otherwise refreshControlStates fills it in
		// later.
		if (isPlayerReady())
			repeat.setRepeatState(playerHost.getService().getPlayer().getRepeatMode());
		repeat.setOnClickListener(v -> onRepeatStateClick(v));
		rootView.findViewById( R.id.textPlayerPosition ).setOnClickListener(v-> onSetTimeClick(v));
		// Writing loop_buttons reaches onSharedPreferenceChanged and so applyPreferences; commit
		// writes synchronously before returning.
		loopButtonsToggle.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean( "loop_buttons", isChecked );
				editor.commit();
			}
		});

		return rootView;
	}

	/**
	 * Update display and controls elements according to last settings saved by preferences
	 */
	void applyPreferences() {
		// Does nothing before the fragment has a context.
		Context c = getContext();
		if (c == null)
			return;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( c);
		// Restrict mode overrides the loop_buttons preference and hides the toggle.
		boolean restrictMode = getPlayerActivity().isRestrictMode();
		boolean loopButtons = settings.getBoolean( "loop_buttons", false ) && !restrictMode;
		rootView.findViewById( R.id.buttonDevider1 ).setVisibility( loopButtons ? View.VISIBLE : View.GONE );
		rootView.findViewById( R.id.buttonDevider3 ).setVisibility( loopButtons ? View.VISIBLE : View.GONE );
		ToggleButton loopButtonsToggle = rootView.findViewById( R.id.toggleLoopButtons );
		loopButtonsToggle.setChecked( loopButtons );
		// refresh sliders from the player
		updateSliders();
		if (restrictMode) {
			// warn about restrict mode
			Toast.makeText(getContext(), R.string.restrict_mode_toast, Toast.LENGTH_LONG).show();
			loopButtonsToggle.setVisibility( View.GONE );
		}
		boolean ampStatus = settings.getBoolean( "amplifier_status", true );
		rootView.findViewById( R.id.buttonDevider5 ).setVisibility( ampStatus ? View.VISIBLE : View.GONE);
		// The gain bar appears only with a player attached, the service buffering and
		// amplifier_level on, which defaults to off.
		boolean visible = isPlayerReady() && playerHost.getService().isBuffering()
				&& settings.getBoolean( "amplifier_level", false );
		rootView.findViewById(R.id.levelDBGain ).setVisibility(visible ? View.VISIBLE : View.GONE );
		// The system volume panel needs a player attached and device_level on, defaulting to on,
		// so it stays hidden until attachPlayer reapplies preferences.
		visible = isPlayerReady()
				&& settings.getBoolean("device_level", true );
		rootView.findViewById(R.id.systemVolumePanel ).setVisibility(visible ? View.VISIBLE : View.GONE );
	}

	@Override
	public void onDetach() {
		// Removes the preference listener and, if a player is still attached, the volume observer;
		// after detachPlayer playerHost is null, so that part is skipped.
		if (getContext() != null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
			settings.unregisterOnSharedPreferenceChangeListener(this);
		}
		if (isPlayerReady() && volumeObserver != null)
			playerHost.getService().getContentResolver().unregisterContentObserver( volumeObserver );
		super.onDetach();
	}

	/**
	 * Keeps the volume slider in sync with the system music volume
	 */
	public class VolumeObserver extends ContentObserver {

		Context context;
		SeekBar volumeBar;
		/**
		 * Last music volume known to match the slider; the slider listener updates it before
		 * changing the volume so the change is not echoed back.
		 */
		int lastVolume;

		/**
		 * Seeds lastVolume with the current volume so settings changes that leave it alone are
		 * ignored.
		 */
		public VolumeObserver( Context context, Handler handler, SeekBar volumeBar ) {
			super( handler );
			this.context = context;
			this.volumeBar = volumeBar;
			AudioManager audioManager = (AudioManager)context.getSystemService( Context.AUDIO_SERVICE );
			lastVolume = audioManager.getStreamVolume( AudioManager.STREAM_MUSIC);
		}

		public void setLastVolume(int lastVolume) {
			this.lastVolume = lastVolume;
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange( boolean selfChange ) {
			super.onChange( selfChange );

			// Any change under the observed URI lands here, so the volume is compared before
			// touching the bar.
			AudioManager audioManager = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE );
			int currentVolume = audioManager.getStreamVolume( AudioManager.STREAM_MUSIC);
			if( lastVolume == currentVolume )
				return;

			final int min;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				min = audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC );
			} else {
				min = 0 ;
			}

			AppLog.log( "Received current volume :"+ currentVolume );
			lastVolume = currentVolume;
			// Example: a minimum of 1 and a new volume of 5 put the bar at 4.
			volumeBar.setProgress( currentVolume - min );
		}
	}

	/**
	 * Moves the playback position step by step while a skip button is held down,
	 * and behaves as a normal click on a short press
	 */
	public class RepeatTouchListener implements View.OnTouchListener {

		/**
		 * Time of the last ACTION_DOWN, used to tell a short press from a hold.
		 */
		long lastDownTime = 0L;
		RepeatingHandler timer = new RepeatingHandler();
		ImageButton button;
		double mediumStep;
		double fastStep;
		/**
		 * Counts repeats since the press: ticks 0 to 29 use slowStep, 30 to 59 mediumStep, later
		 * ones fastStep.
		 */
		int tick = 0;
		double slowStep;
		/**
		 * Working position in seconds, drawn on the slider but sent to the player only on release.
		 */
		double seekPosition = 0.0;
		/**
		 * Looked up at construction, so rootView must already be inflated, as it is in
		 * onCreateView.
		 */
		SeekBar seekBar = rootView.findViewById( R.id.seekTime );
		/**
		 * Keeps a second ACTION_DOWN from posting the task twice.
		 */
		boolean timerRunning = false;
		Runnable repeatTask = new Runnable() {
			@Override
			public void run() {
				// Example for the back button: 30 ticks of -0.5 move 15 s, then each tick moves 1
				// s, and from tick 60 on, 2 s.
				if( tick < 30 )
					seekPosition += slowStep;
				else if( tick < 60 )
					seekPosition += mediumStep;
				else
					seekPosition += fastStep;
				// Clamped to 0..duration before drawing.
				if( seekPosition > fragment().duration ) {
					seekPosition = fragment().duration;
				} else if( seekPosition < 0.0 ) {
					seekPosition = 0.0;
				}
				// Drawn directly, since the seek listener is detached during the hold.
				seekBar.setProgress( (int) ( fragment().seekMax * seekPosition / fragment().duration));
				fragment().showPositionText( seekPosition );
				tick++;
			}
		};


		/**
		 * Steps are seconds per tick; negative values move backwards.
		 */
		RepeatTouchListener(ImageButton b, double slow, double medium, double fast) {
			button = b;
			mediumStep = medium;
			fastStep = fast;
			slowStep = slow;
		}

		@Override
		public boolean onTouch( View v, MotionEvent event ) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					AppLog.log( "onTouch down" );
					lastDownTime =  System.currentTimeMillis();
					// Blocks service progress from moving the slider while the button is held.
					fragment().seeking = true;
					// cancel pending position event to avoid fight of position by user and service
					seekPosition = fragment().getPosition();
					seekBar.setOnSeekBarChangeListener( null );
					if( !timerRunning) {
						timer.postRepeating( repeatTask, 300, 100 );
						timerRunning = true;
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: // a gesture taken away by the system stops too, without seeking
					AppLog.log( "onTouch up" );
					// Every ending stops the ticks and restores the time slider listener.
					timer.removeRepeating( repeatTask );
					timerRunning = false;
					seekBar.setOnSeekBarChangeListener( seekListener );
					// Reset so the next hold starts slow again.
					tick = 0;
					// A cancel only clears seeking; a release under 200 ms after the press counts
					// as a click, fired by hand because onTouch consumes every event; a longer
					// hold seeks to the stepped position, which also clears seeking.
					if( event.getAction() == MotionEvent.ACTION_CANCEL ) {
						fragment().seeking = false;
					} else if( System.currentTimeMillis() - lastDownTime < 200 ) {
						// it is definitely a click
						fragment().seeking = false;
						// simulate normal button to keep normal behavior
						button.performClick();
					} else {
						seekTo( seekPosition );
					}
					break;
				default:
					AppLog.log( "onTouch Not handled :" + event.getAction());
					break;
			}
			// Consuming every event keeps the view from producing its own click.
			return true;
		}

		/**
		 * Shorthand for the outer fragment inside the runnable and the listener.
		 */
		final PlayerControlFragment fragment() {
			return PlayerControlFragment.this;
		}
	}
}

/*
 * Shows the sound-effect controls (bass boost mode and level, amplifier gain and mode, surround,
 * and an equalizer with one bar per band plus presets) and writes user changes to the shared
 * AudioPlayer. The activity supplies the binder through attachPlayer; attachToPlayer registers a
 * local receiver for settings-changed broadcasts and calls refreshViews, which reads every setting
 * back into the views. Listeners and the equalizer grid are built only on the first refresh after
 * onCreateView, tracked by viewsBuilt, while values are re-read each time. Preset changes finish
 * through onComplete, which reloads band positions on the UI thread.
 */
package com.evvitro.loudplayer.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.evvitro.acsp.OptiPlayer;

import app.playback.session.AudioPlayer;
import app.artwork.AppLog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SoundSettingsFragment extends Fragment implements AudioPlayer.CompletionCallback,PlayerAttachable {
    /**
     * Non-null between attachPlayer and detachPlayer; onStart and onCreateView use it to attach
     * again.
     */
    private BasePlayerService.LocalBinder playerHandle = null;
    private AudioPlayer player;
    /**
     * One seek bar per equalizer band, indexed by band number; null until the equalizer grid is
     * built.
     */
    private SeekBar[] bandSeekBars;
    /**
     * Reset in each onCreateView so listeners and the equalizer grid are created once per inflated
     * view.
     */
    private boolean viewsBuilt = false;

    private void setToneControlsEnabled(boolean enabled) {
        getView().findViewById(R.id.gain).setEnabled(enabled);
        getView().findViewById(R.id.gain_mode).setEnabled(enabled);
    }

    private void setBandControlsEnabled(boolean enabled) {
        // Returns early when the equalizer grid was never built, as when the player has no
        // equalizer.
        if (bandSeekBars == null) {
            return;
        }
        getView().findViewById(R.id.eq_preset).setEnabled(enabled);
        for (SeekBar s : bandSeekBars) {
            s.setEnabled(enabled);
        }
    }
    /**
     * Example: a level of -20 gives (-20 + 30) x 100 / 20 = 50, and releasing the bar at 75 writes
     * 75 / 100 x 20 - 30 = -15.
     */
    public static void bindGainSeekBar(SeekBar gain, AudioPlayer player) {
        // progress 0..100 maps to the level range -30..-10
        gain.setProgress((int) Math.round((player.getAmpLevel() - -30.0) * 100.0 / 20.0));
        // Progress is stored only from user moves and written once on touch release, so
        // setProgress calls from refreshes never write back to the player.
        gain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 100;
            boolean tracking = false;
            void apply() {
                player.setAmpLevelDeferred(progress / 100.0 * 20.0 + -30.0);
                player.scheduleRestart();
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    this.progress = progress;
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
                // Seeding from the bar means a tap without movement writes back the current value
                // rather than the initial 100.
                progress = seekBar.getProgress();
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tracking = false;
                apply();
            }
        });
    }
    /**
     * Any settings-changed broadcast re-reads all values into the views.
     */
    private final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshViews();
        }
    };


    private void refreshViews() {
        View root = getView();
        // Nothing to refresh before the view exists or while no player is attached; attachToPlayer
        // and the receiver call this again later.
        if (root == null || player == null) {
            return;
        }
        Spinner bassBoostSpinner = root.findViewById(R.id.bass_mode);
        bassBoostSpinner.setEnabled(player.hasBassBoost());
        if (!viewsBuilt) {
            // Set bass boost spinner change listener only ONCE
            bassBoostSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    // update bass mode
                    OptiPlayer.BassBoostMode mode = OptiPlayer.BassBoostMode.swigToEnum(pos);
                    if(player!=null) {
                        player.setBassBoostDeferred(mode);
                        updateBassBoostSeek(mode);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // do nothing...
                }
            });
        }
        // The spinner index equals the mode's swig value, so the spinner entries follow the enum
        // order that swigToEnum uses in the listener.
        bassBoostSpinner.setSelection(player.getBassBoost().swigValue());
        refreshBassBoost();
        // Example: a bass level of 10.5 gives (10.5 - 1) x 100 / 19 = 50, and progress 50 maps
        // back to 50 / 100 x 19 + 1 = 10.5.
        SeekBar bassLevelSeekBar = root.findViewById(R.id.bass_level);
        // progress 0..100 maps to the level range 1..20
        bassLevelSeekBar.setProgress((int) Math.round(
                (player.getBassBoostLevel() - 1.0) * 100.0 / 19.0));

        // Set bass level seek bar listener only ONCE
        if (!viewsBuilt) {
            bassLevelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int progress = 100;
                boolean tracking = false;

                // Unlike the gain bar, the level is set at once and the service is asked to
                // restart through sendRestart.
                void apply() {
                    double normalizedBassLevel = progress / 100.0 * 19.0 + 1.0;
                    player.setBassLevel(normalizedBassLevel);
                    BasePlayerService.sendRestart(getContext());
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        this.progress = progress;
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    tracking = true;
                    progress = seekBar.getProgress();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    tracking = false;
                    apply();
                }
            });
        }

        SwitchCompat gainEnabler = root.findViewById(R.id.gain_enabler);
        // The gain bar and gain-mode spinner are enabled only while the amplifier is on.
        gainEnabler.setChecked(player.hasAmplifier());
        setToneControlsEnabled(player.hasAmplifier());

        // Set gain enabler listener only ONCE
        if (!viewsBuilt) {
            gainEnabler.setOnCheckedChangeListener((buttonView, isChecked) -> onToneToggled(buttonView,isChecked));
        }

        SwitchCompat equalizerEnabler = root.findViewById(R.id.equalizer_enabler);
        // Stays false when the player has no equalizer; used below to enable or disable the band
        // controls.
        boolean equalizerEnabled=false;
        if(player.hasEqualizer()) {
            equalizerEnabled = player.isEqualizerOn();
            equalizerEnabler.setChecked(equalizerEnabled);
            // Checked state is restored before the listener is replaced, which happens on every
            // refresh; without an equalizer the switch is disabled and gets no listener here.
            equalizerEnabler.setOnCheckedChangeListener((buttonView, isChecked) -> onEqualizerToggled(buttonView, isChecked));
        }
        else {
            equalizerEnabler.setEnabled(false);
        }

        GridLayout equalizerControls = root.findViewById(R.id.equalizer_controls);
        Spinner presetSpinner = root.findViewById(R.id.eq_preset);

        if (player.hasEqualizer()) {
            if (!viewsBuilt) {
                // Build equalizer from scratch (only once)
                int numberOfBands = (int) player.getEqualizerBandsCount();
                // Column 0 holds each band's frequency label and column 1 its seek bar, one row
                // per band.
                equalizerControls.setColumnCount(2);
                equalizerControls.setRowCount(numberOfBands);
                bandSeekBars = new SeekBar[numberOfBands];
                for (int i = 0; i < numberOfBands; i++) {
                    TextView freqBand = new TextView(getContext());
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        freqBand.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
                    } else {
                        freqBand.setTextAppearance(android.R.style.TextAppearance_Small);
                    }
                    double freq = player.getEqualizerFreq(i);
                    String freqTxt = null;
                    // Label examples: 60 gives "60.0 Hz", 3600 gives rint(36) / 10 = "3.6 KHz",
                    // and 14000 gives "14 KHz".
                    if (freq < 1000) {
                        freqTxt = String.valueOf(freq) + " Hz";
                    }
                    else if (freq < 10000) {
                        freqTxt = String.valueOf(Math.rint(freq / 100.0) / 10.0) + " KHz";
                    }
                    else {
                        freqTxt = String.valueOf((int)Math.rint(freq / 1000.0)) + " KHz";
                    }
                    freqBand.setText(freqTxt);
                    GridLayout.LayoutParams freqParams =
                            new GridLayout.LayoutParams(GridLayout.spec(i, 1), GridLayout.spec(0, 1));
                    equalizerControls.addView(freqBand, freqParams);
                    SeekBar bandSeekBar = new SeekBar(getContext());
                    bandSeekBars[i] = bandSeekBar;
                    // The fourth band's bar gets a fixed id so it can be found as
                    // R.id.eq_middle_seek; the other bars have none.
                    if (i == 3) {
                        bandSeekBar.setId(R.id.eq_middle_seek);
                    }
                    // Range 0..100 with 50 as the flat position; updateBandSeekBars and
                    // BandSeekListener use the same mapping in both directions.
                    bandSeekBar.setMax(100);
                    bandSeekBar.setOnSeekBarChangeListener(new BandSeekListener(i));
                    GridLayout.LayoutParams bandParams =
                            new GridLayout.LayoutParams(GridLayout.spec(i, 1), GridLayout.spec(1, 1));
                    bandParams.setGravity(Gravity.START | Gravity.FILL_HORIZONTAL);
                    equalizerControls.addView(bandSeekBar, bandParams);
                }

                // With no presets the spinner is hidden and gets neither adapter nor listener.
                int presetCount = (int) player.getEqPresetNumber();
                if (presetCount == 0) {
                    presetSpinner.setVisibility(View.GONE);
                } else {
                    ArrayAdapter<String> adapter =
                            new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);
                    for (int i = 0; i < presetCount; i++) {
                        String presetName;
                        Resources res = getContext().getResources();
                        // First we try to find a string resource for the preset
                        int resource = res.getIdentifier
                                (player.getEqPresetName(i), "string", getContext().getPackageName());
                        // getIdentifier returns 0 when no string resource matches the preset name,
                        // and then the player's raw name is shown.
                        if (resource > 0) {
                            presetName = res.getString(resource);
                        } else {
                            presetName = null;
                        }
                        if (presetName != null) {
                            adapter.add(presetName);
                        } else {
                            adapter.add(player.getEqPresetName(i));
                        }
                    }
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    presetSpinner.setAdapter(adapter);
                    // Spinner positions are preset indices, so the current preset index selects
                    // its entry directly.
                    presetSpinner.setSelection(player.getEqPreset());
                    // Set preset spinner listener only ONCE
                    presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                            // update preset
                            if (player.getEqPreset() != pos) {
                                // The comparison skips selections equal to the current preset,
                                // such as the one restored by setSelection; this fragment is
                                // passed as the completion callback, so onComplete reloads the
                                // bands once the change completes.
                                player.setEqualizerPresetDeferred(pos,SoundSettingsFragment.this);
                                updateBandSeekBars();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                            // do nothing...
                        }
                    });

                }
            }
            // Runs on every refresh so band positions follow outside changes; the bars are enabled
            // only while the equalizer is on.
            updateBandSeekBars();
            setBandControlsEnabled(equalizerEnabled);
        }
        else {
            presetSpinner.setEnabled(false);
        }
        // Build tone seek bar (always)
        SeekBar toneSeek = root.findViewById(R.id.gain);
        // Called on every refresh, so the gain bar's progress is re-read and its listener replaced
        // each time.
        bindGainSeekBar(toneSeek,player);
        Spinner gainModeSpinner = root.findViewById(R.id.gain_mode);
        if (!viewsBuilt) {
            // Setup gain mode spinner
            ArrayAdapter<CharSequence> gainSpinnerAdapter = ArrayAdapter.createFromResource(getContext(),
                    R.array.gain_modes, android.R.layout.simple_spinner_item);
            gainSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            gainModeSpinner.setAdapter(gainSpinnerAdapter);
        }
        // As with bass boost, the mode's swig value is the spinner index, so R.array.gain_modes
        // must list the modes in enum order.
        int gainModeIndex = player.getAmpMode().swigValue();
        gainModeSpinner.setSelection(gainModeIndex);
        // Set gain mode spinner listener only ONCE
        if (!viewsBuilt) {
            gainModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    player.setAmpModeDeferred(OptiPlayer.AmpMode.swigToEnum(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // nothing
                }
            });
        }
        // Set last so that every once-only block above runs in the same first pass.
        viewsBuilt=true;
    }

    /**
     * Reached on the UI thread through onComplete after a deferred preset change.
     */
    private void onGainUpdate() {
        updateBandSeekBars();
    }

    /**
     * The switch drives both the player and the enabled state of the gain controls, even when no
     * player is attached.
     */
    private void onToneToggled(CompoundButton buttonView, boolean isChecked) {
        if(player!=null) {
            player.setAmplifierDeferred(isChecked);
        }
        setToneControlsEnabled(isChecked);
    }
    private void onEqualizerToggled(CompoundButton buttonView, boolean isChecked) {
        if(player!=null) {
            player.setEqualizerDeferred(isChecked);
        }
        setBandControlsEnabled(isChecked);
    }
    private void onSurroundToggled(CompoundButton buttonView, boolean isChecked) {
        if(player!=null) {
            player.setAutoEq(isChecked);
        }
    }

    /**
     * Fetches the player again from the service and closes the hosting activity when there is
     * none. Before the view exists only the player reference is refreshed; a later call from
     * onStart fills the views.
     */
    private void attachToPlayer(boolean refresh) {
        player = playerHandle.getService().getPlayer();
        if (player == null) {
            getActivity().finish();
            return;
        }
        if (getView() == null) {
            return;
        }
        // Unregistering first keeps repeated attaches from leaving more than one registration of
        // the same receiver.
        LocalBroadcastManager.getInstance(playerHandle.getService().getContext()).unregisterReceiver(settingsReceiver);
        LocalBroadcastManager.getInstance(playerHandle.getService().getContext())
                .registerReceiver(settingsReceiver,
                        new IntentFilter("com.evvitro.LoudPlayer.AudioPlayer.SETTINGS_CHANGED"));
        boolean autoEq = player.refreshAutoEq();
        SwitchCompat sourroundCtrl = getView().findViewById(R.id.surround);
        sourroundCtrl.setChecked(autoEq);
        sourroundCtrl.setOnCheckedChangeListener((buttonView, isChecked) -> onSurroundToggled(buttonView,isChecked));
        refreshViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attaches again when a binder is already held; otherwise attachPlayer does it when the
        // service connects.
        if(playerHandle!=null) {
            attachToPlayer(false);
        }
    }


    void refreshBassBoost() {
        updateBassBoostSeek(player.getBassBoost());
    }

    void updateBassBoostSeek(OptiPlayer.BassBoostMode mode) {
        SeekBar bassLevelSeekBar = getView().findViewById(R.id.bass_level);
        // The level bar is usable only in BASS_HIQUALITY mode; every other mode disables it.
        if (!mode.equals(OptiPlayer.BassBoostMode.BASS_HIQUALITY)) {
            bassLevelSeekBar.setEnabled(false);
        } else {
            bassLevelSeekBar.setEnabled(true);
        }
    }
    void updateBandSeekBars() {
        if(player==null) return;
        // Maps each band level from -max..+max onto 0..100. Example: max 15 and level -7.5 give 50
        // + round(50 x -7.5 / 15) = 50 - 25 = 25.
        double equalizerMaxLevel = player.getEqMaxLevel();
        for (int i = 0; i < bandSeekBars.length; i++) {
            double level = player.getEqualizerLevel(i);
            bandSeekBars[i].setProgress(Math.round(50L + Math.round(50 * level / equalizerMaxLevel)));
        }
    }
    @Override
    public void onComplete() {
        // The band reload is posted through the service's postOnUiThread instead of run directly,
        // so the views are touched on the UI thread.
        BasePlayerService playerService = playerHandle.getService();
        if (playerService != null) {
            playerService.postOnUiThread(() -> onGainUpdate());
        }
        if (player != null) {
            AppLog.debug("Player Gain ="+player.getEqGain());
        }
    }

    /**
     * Undoes attachPlayer: unregisters the receiver, calls refreshPlayer on the service, releases
     * the player that attachPlayer bound, then drops both references; a second call does nothing
     * because playerHandle is null.
     */
    @Override
    public void detachPlayer() {
        AppLog.debug("SoundSettings detachPlayer");
        if(playerHandle!=null) {
            LocalBroadcastManager.getInstance(playerHandle.getService().getContext()).unregisterReceiver(settingsReceiver);
            playerHandle.getService().refreshPlayer();
            player.release();
            playerHandle = null;
            player = null;
        }
    }

    /**
     * The player is bound before attachToPlayer fetches it again from the service; while the view
     * is not created yet, attachToPlayer returns early and a later onStart repeats the attach.
     */
    @Override
    public void attachPlayer(BasePlayerService.LocalBinder inPlayerBinder) {
        AppLog.debug("SoundSettings attachPlayer");
        playerHandle = inPlayerBinder;
        player = inPlayerBinder.getService().getPlayer();
        player.bind();
        attachToPlayer(true);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset so the new view gets its own listeners and equalizer grid; getView() is still null
        // here, so the attach below only updates the player reference.
        viewsBuilt = false;
        View retval = inflater.inflate(R.layout.effects, container, false);
        // in case the player was bound before, create equalizer with this view
        if(playerHandle!=null) {
            attachToPlayer(false);
        }
        return retval;
    }

    @Override
    public void onDetach() {
        AppLog.debug("SoundSettings detach");
        super.onDetach();
        player = null;
    }

    /**
     * Writes one band's gain on touch release, using the inverse of the bar mapping. Example: max
     * 15 and progress 80 give 15 x 30 / 50 = 9.
     */
    class BandSeekListener implements SeekBar.OnSeekBarChangeListener {
        final long band;
        double pendingGain;
        public BandSeekListener(long inBand) {
            band = inBand;
            pendingGain = 0;
        }
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean isUser) {
            if (isUser) {
                if(player!=null) {
                    pendingGain = player.getEqMaxLevel() * (progress - 50L) / 50;
                }
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if(player!=null) {
                // Starting from the band's current level means a tap without movement writes that
                // level back unchanged.
                pendingGain = player.getEqualizerLevel(band);
            }
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if(player!=null) {
               player.setEqualizerLevelDeferred(band, pendingGain);
            }
        }
    }
}

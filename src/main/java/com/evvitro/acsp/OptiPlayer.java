/*
 * Wraps a player object that lives behind a long handle, and exposes its controls as Java methods
 * that forward the handle and this object to matching static methods on acspJNI. Four nested
 * classes act as enums with fixed instances numbered in declaration order. Setters send a
 * constant's swigValue(), and getters turn a returned int back into a constant through swigToEnum.
 * The constructors get a handle from acspJNI and mark it as owned; delete() releases it at most
 * once and zeroes swigCPtr, and finalize() falls back to delete(). After delete() every forwarding
 * method passes a zero handle.
 */
package com.evvitro.acsp;

import android.content.Context;

public class OptiPlayer extends QObject {
  /**
   * Handle of this object's native counterpart, kept apart from the upcast handle given to
   * QObject; it is 0 once delete() has run. It is transient, so Java serialization never writes
   * it.
   */
  private transient long swigCPtr;

  /**
   * The superclass gets the pointer produced by acspJNI.OptiPlayer_SWIGUpcast, while this class
   * keeps the raw cPtr for its own calls. cMemoryOwn decides whether delete() frees the native
   * object; both public constructors pass true.
   */
  protected OptiPlayer(long cPtr, boolean cMemoryOwn) {
    super(acspJNI.OptiPlayer_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  /**
   * Maps null to a zero handle instead of throwing, so callers can pass a missing player straight
   * through.
   */
  protected static long getCPtr(OptiPlayer obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Each constant gets the next number as it is built: CLOSED is 0, OPENED 1, PLAYING 4, and
   * NEED_PRELOAD 12. No method in this class returns or takes a Status, so any mapping from native
   * ints must go through swigToEnum.
   */
  public static final class Status {
    public final static Status CLOSED = new Status("CLOSED");
    public final static Status OPENED = new Status("OPENED");
    public final static Status STARTING = new Status("STARTING");
    public final static Status LOADED = new Status("LOADED");
    public final static Status PLAYING = new Status("PLAYING");
    public final static Status STOPPED = new Status("STOPPED");
    public final static Status FINISHED = new Status("FINISHED");
    public final static Status NEW_FILE = new Status("NEW_FILE");
    public final static Status OPEN_ERROR = new Status("OPEN_ERROR");
    public final static Status CONTENT_CHANGED = new Status("CONTENT_CHANGED");
    public final static Status END_LOOP_REACHED = new Status("END_LOOP_REACHED");
    public final static Status NEED_RESTART = new Status("NEED_RESTART");
    public final static Status NEED_PRELOAD = new Status("NEED_PRELOAD");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    /**
     * The fast path indexes the array when a constant's number equals its position. Otherwise a
     * linear scan runs, and if nothing matches it throws. Example: 4 passes the bounds check, and
     * swigValues[4] is PLAYING with value 4, so it is returned at once. For 13 or -1 the bounds
     * check fails, the scan finds no match, and IllegalArgumentException is thrown.
     */
    public static Status swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)          
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + Status.class + " with value " + swigValue);
    }

    /**
     * swigNext is still at its default 0 when the constants above are built, because its own
     * initializer appears later in the class and runs after them. The constants therefore take 0,
     * 1, 2, and so on in declaration order. Reordering the constants changes the numbers sent to
     * and read from native code.
     */
    private Status(String swigName) {
      this.swigName = swigName;
      swigValue = swigNext++;
    }

    private Status(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private Status(String swigName, Status swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    /**
     * The array is built after the constants, so it holds non-null entries, and its order must
     * match the numbering for the fast path in swigToEnum to hit.
     */
    private static Status[] swigValues = { CLOSED, OPENED, STARTING, LOADED, PLAYING, STOPPED, FINISHED, NEW_FILE, OPEN_ERROR, CONTENT_CHANGED, END_LOOP_REACHED, NEED_RESTART, NEED_PRELOAD };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

  /**
   * Static and handle-free, so it can be called before any player exists or after one is deleted.
   */
  public static String versionNumber() {
    return acspJNI.OptiPlayer_versionNumber();
  }

  /**
   * REPEAT_NONE is 0, REPEAT_ONE 1 and REPEAT_ALL 2. These numbers are what setRepeatMode sends
   * and what getRepeatMode expects back.
   */
  public final static class RepeatMode {
    public final static RepeatMode REPEAT_NONE = new RepeatMode("REPEAT_NONE");
    public final static RepeatMode REPEAT_ONE = new RepeatMode("REPEAT_ONE");
    public final static RepeatMode REPEAT_ALL = new RepeatMode("REPEAT_ALL");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    /**
     * Example: 2 hits the fast path and returns REPEAT_ALL. Any int outside 0 to 2 fails the scan
     * and throws, so getRepeatMode propagates that exception when native code reports an unknown
     * mode.
     */
    public static RepeatMode swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)          
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + RepeatMode.class + " with value " + swigValue);
    }

    private RepeatMode(String swigName) {
      this.swigName = swigName;
      swigValue = swigNext++;
    }

    private RepeatMode(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private RepeatMode(String swigName, RepeatMode swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    private static RepeatMode[] swigValues = { REPEAT_NONE, REPEAT_ONE, REPEAT_ALL };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

  /**
   * Numbered 0 to 4 from AMP_LIGHT to AMP_CUSTOM. All three setAmpMode overloads send this number,
   * and getAmpMode converts it back.
   */
  public final static class AmpMode {
    public final static AmpMode AMP_LIGHT = new AmpMode("AMP_LIGHT");
    public final static AmpMode AMP_MODERATE = new AmpMode("AMP_MODERATE");
    public final static AmpMode AMP_LOUD = new AmpMode("AMP_LOUD");
    public final static AmpMode AMP_MAX = new AmpMode("AMP_MAX");
    public final static AmpMode AMP_CUSTOM = new AmpMode("AMP_CUSTOM");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    /**
     * A returned 3 maps straight to AMP_MAX. A 5 or a negative value throws
     * IllegalArgumentException out of getAmpMode.
     */
    public static AmpMode swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)          
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + AmpMode.class + " with value " + swigValue);
    }

    private AmpMode(String swigName) {
      this.swigName = swigName;
      swigValue = swigNext++;
    }

    private AmpMode(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private AmpMode(String swigName, AmpMode swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    private static AmpMode[] swigValues = { AMP_LIGHT, AMP_MODERATE, AMP_LOUD, AMP_MAX, AMP_CUSTOM };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

  /**
   * BASS_OFF is 0, BASS_NORMAL 1 and BASS_HIQUALITY 2, as used by setBassBoost and getBassBoost.
   */
  public final static class BassBoostMode {
    public final static BassBoostMode BASS_OFF = new BassBoostMode("BASS_OFF");
    public final static BassBoostMode BASS_NORMAL = new BassBoostMode("BASS_NORMAL");
    public final static BassBoostMode BASS_HIQUALITY = new BassBoostMode("BASS_HIQUALITY");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    /**
     * For example, 1 resolves to BASS_NORMAL through the fast path. Anything outside 0 to 2 ends
     * in IllegalArgumentException.
     */
    public static BassBoostMode swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)          
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + BassBoostMode.class + " with value " + swigValue);
    }

    private BassBoostMode(String swigName) {
      this.swigName = swigName;
      swigValue = swigNext++;
    }

    private BassBoostMode(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private BassBoostMode(String swigName, BassBoostMode swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    private static BassBoostMode[] swigValues = { BASS_OFF, BASS_NORMAL, BASS_HIQUALITY };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

  public void addFile(String filePath, boolean reopen) {
    acspJNI.OptiPlayer_addFile(swigCPtr, this, filePath, reopen);
  }

  /**
   * The vector is passed twice: once as its handle from StringVector.getCPtr and once as the Java
   * object itself.
   */
  public void addFiles(StringVector pathVector) {
    acspJNI.OptiPlayer_addFiles(swigCPtr, this, StringVector.getCPtr(pathVector), pathVector);
  }

  public void close() {
    acspJNI.OptiPlayer_close(swigCPtr, this);
  }

  /**
   * Synchronized so that two threads, or finalize racing an explicit call, cannot both pass the
   * check and free the same native object. swigCMemOwn is cleared before delete_OptiPlayer runs,
   * so a repeated call never frees it again. The handle is zeroed even when this wrapper never
   * owned it. super.delete() then runs on every call, including repeated ones, to release the
   * QObject side.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        acspJNI.delete_OptiPlayer(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public void exitApp() {
    acspJNI.OptiPlayer_exitApp(swigCPtr, this);
  }

  /**
   * Runs delete() when the garbage collector reclaims the wrapper. After an explicit delete(), the
   * zero handle skips the native free here.
   */
  protected void finalize() {
    delete();
  }

  public String getAlbum() {
    return acspJNI.OptiPlayer_getAlbum(swigCPtr, this);
  }

  public double getAmpLevel() {
    return acspJNI.OptiPlayer_getAmpLevel(swigCPtr, this);
  }

  /**
   * Throws IllegalArgumentException if the native side returns a number outside the AmpMode range
   * of 0 to 4.
   */
  public OptiPlayer.AmpMode getAmpMode() {
    return OptiPlayer.AmpMode.swigToEnum(acspJNI.OptiPlayer_getAmpMode(swigCPtr, this));
  }

  public double getAmpliLevel(double dB) {
    return acspJNI.OptiPlayer_getAmpliLevel(swigCPtr, this, dB);
  }

  public byte[] getArt() {
    return acspJNI.OptiPlayer_getArt(swigCPtr, this);
  }

  public String getAuthor() {
    return acspJNI.OptiPlayer_getAuthor(swigCPtr, this);
  }

  /**
   * Same conversion as getAmpMode, using the BassBoostMode range of 0 to 2.
   */
  public OptiPlayer.BassBoostMode getBassBoost() {
    return OptiPlayer.BassBoostMode.swigToEnum(acspJNI.OptiPlayer_getBassBoost(swigCPtr, this));
  }

  public double getBassBoostLevel() {
    return acspJNI.OptiPlayer_getBassBoostLevel(swigCPtr, this);
  }

  public boolean getContinuousPlay() {
    return acspJNI.OptiPlayer_getContinuousPlay(swigCPtr, this);
  }

  public int getCurrentFileIndex() {
    return acspJNI.OptiPlayer_getCurrentFileIndex(swigCPtr, this);
  }

  public double getCurrentFileLength() {
    return acspJNI.OptiPlayer_getCurrentFileLength(swigCPtr, this);
  }

  public String getCurrentFilePath() {
    return acspJNI.OptiPlayer_getCurrentFilePath(swigCPtr, this);
  }

  public double getEndLoopTime() {
    return acspJNI.OptiPlayer_getEndLoopTime(swigCPtr, this);
  }

  public double getEqGain() {
    return acspJNI.OptiPlayer_getEqGain(swigCPtr, this);
  }

  public double getEqMaxLevel() {
    return acspJNI.OptiPlayer_getEqMaxLevel(swigCPtr, this);
  }

  /**
   * One of two getEqPreset overloads routed to separate acspJNI entry points. This one takes a
   * preset number and returns a String, while the no-argument form further down returns an int.
   */
  public String getEqPreset(long presetNb) {
    return acspJNI.OptiPlayer_getEqPreset__SWIG_0(swigCPtr, this, presetNb);
  }

  public long getEqPresetNumber() {
    return acspJNI.OptiPlayer_getEqPresetNumber(swigCPtr, this);
  }

  public boolean getEqualizer() {
    return acspJNI.OptiPlayer_getEqualizer(swigCPtr, this);
  }

  public long getEqualizerBandsNb() {
    return acspJNI.OptiPlayer_getEqualizerBandsNb(swigCPtr, this);
  }

  public double getEqualizerFreq(long band) {
    return acspJNI.OptiPlayer_getEqualizerFreq(swigCPtr, this, band);
  }

  public double getEqualizerLevel(long band) {
    return acspJNI.OptiPlayer_getEqualizerLevel(swigCPtr, this, band);
  }

  public String getFilePath(int index) {
    return acspJNI.OptiPlayer_getFilePath(swigCPtr, this, index);
  }

  public int getFilesNumber() {
    return acspJNI.OptiPlayer_getFilesNumber(swigCPtr, this);
  }

  public String getGenre() {
    return acspJNI.OptiPlayer_getGenre(swigCPtr, this);
  }

  public boolean getLowMemoryMode() {
    return acspJNI.OptiPlayer_getLowMemoryMode(swigCPtr, this);
  }

  public double getPitchChange() {
    return acspJNI.OptiPlayer_getPitchChange(swigCPtr, this);
  }

  public boolean getRandomMode() {
    return acspJNI.OptiPlayer_getRandomMode(swigCPtr, this);
  }

  public long getRandomSeed() {
    return acspJNI.OptiPlayer_getRandomSeed(swigCPtr, this);
  }

  /**
   * Converts the native int through RepeatMode.swigToEnum, so an unknown value surfaces as
   * IllegalArgumentException rather than a null.
   */
  public RepeatMode getRepeatMode() {
    return RepeatMode.swigToEnum(acspJNI.OptiPlayer_getRepeatMode(swigCPtr, this));
  }

  public double getStartLoopTime() {
    return acspJNI.OptiPlayer_getStartLoopTime(swigCPtr, this);
  }

  public double getTime() {
    return acspJNI.OptiPlayer_getTime(swigCPtr, this);
  }

  public double getTimeStretch() {
    return acspJNI.OptiPlayer_getTimeStretch(swigCPtr, this);
  }

  public String getTitle() {
    return acspJNI.OptiPlayer_getTitle(swigCPtr, this);
  }

  public void goToStartOrPrev() {
    acspJNI.OptiPlayer_goToStartOrPrev(swigCPtr, this);
  }

  public boolean hasAmplifier() {
    return acspJNI.OptiPlayer_hasAmplifier(swigCPtr, this);
  }

  public boolean hasBassBoost() {
    return acspJNI.OptiPlayer_hasBassBoost(swigCPtr, this);
  }

  public boolean hasEqualizer() {
    return acspJNI.OptiPlayer_hasEqualizer(swigCPtr, this);
  }

  public boolean hasFiles() {
    return acspJNI.OptiPlayer_hasFiles(swigCPtr, this);
  }

  public boolean hasLoaded() {
    return acspJNI.OptiPlayer_hasLoaded(swigCPtr, this);
  }

  public boolean hasLoop() {
    return acspJNI.OptiPlayer_hasLoop(swigCPtr, this);
  }

  public boolean isOpened() {
    return acspJNI.OptiPlayer_isOpened(swigCPtr, this);
  }

  public boolean isPlaying() {
    return acspJNI.OptiPlayer_isPlaying(swigCPtr, this);
  }

  public boolean isStarting() {
    return acspJNI.OptiPlayer_isStarting(swigCPtr, this);
  }

  public int nextFile() {
    return acspJNI.OptiPlayer_nextFile(swigCPtr, this);
  }

  /**
   * Opens by position in the file list. The String overload further down opens by path through a
   * different acspJNI entry point; both report a boolean.
   */
  public boolean openFile(int index) {
    return acspJNI.OptiPlayer_openFile__SWIG_0(swigCPtr, this, index);
  }

  public void play() {
    acspJNI.OptiPlayer_play(swigCPtr, this);
  }

  public void powerOff() {
    acspJNI.OptiPlayer_powerOff(swigCPtr, this);
  }

  public void powerOn() {
    acspJNI.OptiPlayer_powerOn(swigCPtr, this);
  }

  public void preload() {
    acspJNI.OptiPlayer_preload(swigCPtr, this);
  }

  public int prevFile() {
    return acspJNI.OptiPlayer_prevFile(swigCPtr, this);
  }

  public void releaseContext() {
    acspJNI.OptiPlayer_releaseContext(swigCPtr, this);
  }

  public void removeCurrentFile() {
    acspJNI.OptiPlayer_removeCurrentFile(swigCPtr, this);
  }

  /**
   * Despite the parameter name, this takes a StringVector, passed the same way as in addFiles.
   */
  public void removeFiles(StringVector indexes) {
    acspJNI.OptiPlayer_removeFiles(swigCPtr, this, StringVector.getCPtr(indexes), indexes);
  }

  public void reopen() {
    acspJNI.OptiPlayer_reopen(swigCPtr, this);
  }

  public void replaceFiles(StringVector haystack) {
    acspJNI.OptiPlayer_replaceFiles(swigCPtr, this, StringVector.getCPtr(haystack), haystack);
  }

  public void resetCallback() {
    acspJNI.OptiPlayer_resetCallback(swigCPtr, this);
  }

  public void resetLoop() {
    acspJNI.OptiPlayer_resetLoop(swigCPtr, this);
  }

  public void resetPitchAndTimeStretch() {
    acspJNI.OptiPlayer_resetPitchAndTimeStretch(swigCPtr, this);
  }

  public void resetRMSCallback() {
    acspJNI.OptiPlayer_resetRMSCallback(swigCPtr, this);
  }

  public void restart() {
    acspJNI.OptiPlayer_restart(swigCPtr, this);
  }

  public void setAmpLevel(double level) {
    acspJNI.OptiPlayer_setAmpLevel(swigCPtr, this, level);
  }

  /**
   * The most complete of three setAmpMode overloads, each using its own acspJNI entry point. The
   * two shorter ones omit dbLevel, or both index and dbLevel. A null mode throws
   * NullPointerException at mode.swigValue() before any native call is made.
   */
  public void setAmpMode(OptiPlayer.AmpMode mode, int index, double dbLevel) {
    acspJNI.OptiPlayer_setAmpMode__SWIG_0(swigCPtr, this, mode.swigValue(), index, dbLevel);
  }

  public void setAmplifier(boolean enabled) {
    acspJNI.OptiPlayer_setAmplifier(swigCPtr, this, enabled);
  }

  /**
   * A null mode throws NullPointerException here, before anything reaches acspJNI.
   */
  public void setBassBoost(OptiPlayer.BassBoostMode mode) {
    acspJNI.OptiPlayer_setBassBoost(swigCPtr, this, mode.swigValue());
  }

  public void setBassBoostLevel(double level) {
    acspJNI.OptiPlayer_setBassBoostLevel(swigCPtr, this, level);
  }

  public void setBufferSize(int mode) {
    acspJNI.OptiPlayer_setBufferSize(swigCPtr, this, mode);
  }

  /**
   * The callback is passed both as its handle from OptiPlayerCallbackInterface.getCPtr and as the
   * Java object.
   */
  public void setCallback(OptiPlayerCallbackInterface callback) {
    acspJNI.OptiPlayer_setCallback(swigCPtr, this, OptiPlayerCallbackInterface.getCPtr(callback), callback);
  }

  public void setCanEmitRMS(boolean canEmit) {
    acspJNI.OptiPlayer_setCanEmitRMS(swigCPtr, this, canEmit);
  }

  /**
   * The Android Context is handed to acspJNI as a plain object reference, with no handle
   * conversion.
   */
  public void setContext(Context context) {
    acspJNI.OptiPlayer_setContext(swigCPtr, this, context);
  }

  public void setContinuousPlay(boolean enabled) {
    acspJNI.OptiPlayer_setContinuousPlay(swigCPtr, this, enabled);
  }

  public void setEndLoopTime(double time) {
    acspJNI.OptiPlayer_setEndLoopTime(swigCPtr, this, time);
  }

  public void setEqGain(double gain) {
    acspJNI.OptiPlayer_setEqGain(swigCPtr, this, gain);
  }

  public void setEqualizer(boolean enable) {
    acspJNI.OptiPlayer_setEqualizer(swigCPtr, this, enable);
  }

  public void setEqualizerLevel(long band, double level) {
    acspJNI.OptiPlayer_setEqualizerLevel(swigCPtr, this, band, level);
  }

  public void setEqualizerPreset(long presetNb) {
    acspJNI.OptiPlayer_setEqualizerPreset(swigCPtr, this, presetNb);
  }

  public void setFileHandler(OptiPlayerFileHandler fileHandler) {
    acspJNI.OptiPlayer_setFileHandler(swigCPtr, this, OptiPlayerFileHandler.getCPtr(fileHandler), fileHandler);
  }

  public void setLowMemoryMode(boolean lowMemoryMode) {
    acspJNI.OptiPlayer_setLowMemoryMode(swigCPtr, this, lowMemoryMode);
  }

  public void setPitchChange(double pitchChange) {
    acspJNI.OptiPlayer_setPitchChange(swigCPtr, this, pitchChange);
  }

  /**
   * Besides the callback handle and object, this passes a time value and a waveLength through
   * unchanged.
   */
  public void setRMSCallback(RMSPlayerCallbackInterface callback, double time, long waveLength) {
    acspJNI.OptiPlayer_setRMSCallback(swigCPtr, this, RMSPlayerCallbackInterface.getCPtr(callback), callback, time, waveLength);
  }

  /**
   * The three-flag form of setRandomMode. The two-flag and one-flag overloads below call separate
   * acspJNI entry points, sending only the flags they take.
   */
  public void setRandomMode(boolean enabled, boolean prevCurrent, boolean reset) {
    acspJNI.OptiPlayer_setRandomMode__SWIG_0(swigCPtr, this, enabled, prevCurrent, reset);
  }

  public void setRandomSeed(long seed) {
    acspJNI.OptiPlayer_setRandomSeed(swigCPtr, this, seed);
  }

  /**
   * The mode travels as its number, 0 to 2. A null mode fails with NullPointerException before the
   * native call.
   */
  public void setRepeatMode(RepeatMode mode) {
    acspJNI.OptiPlayer_setRepeatMode(swigCPtr, this, mode.swigValue());
  }

  public void setStartLoopTime(double time) {
    acspJNI.OptiPlayer_setStartLoopTime(swigCPtr, this, time);
  }

  public void setTime(double position) {
    acspJNI.OptiPlayer_setTime(swigCPtr, this, position);
  }

  public void setTimeStretch(double timeStretch) {
    acspJNI.OptiPlayer_setTimeStretch(swigCPtr, this, timeStretch);
  }

  /**
   * Unlike setUseBuiltInEqualizer, this reports a boolean result from the native side.
   */
  public boolean setUseBuiltInBassBoost(boolean use) {
    return acspJNI.OptiPlayer_setUseBuiltInBassBoost(swigCPtr, this, use);
  }

  public void setUseBuiltInEqualizer(boolean use) {
    acspJNI.OptiPlayer_setUseBuiltInEqualizer(swigCPtr, this, use);
  }

  public void stop() {
    acspJNI.OptiPlayer_stop(swigCPtr, this);
  }

  /**
   * The no-argument getEqPreset returns an int, unlike the String returned by the overload that
   * takes a preset number.
   */
  public int getEqPreset() {
    return acspJNI.OptiPlayer_getEqPreset__SWIG_1(swigCPtr, this);
  }

  public boolean openFile(String filePath) {
    return acspJNI.OptiPlayer_openFile__SWIG_1(swigCPtr, this, filePath);
  }

  /**
   * Middle setAmpMode overload: it sends the mode number and index but no dB level.
   */
  public void setAmpMode(OptiPlayer.AmpMode modes, int index) {
    acspJNI.OptiPlayer_setAmpMode__SWIG_1(swigCPtr, this, modes.swigValue(), index);
  }

  public void setRandomMode(boolean enabled, boolean prevCurrent) {
    acspJNI.OptiPlayer_setRandomMode__SWIG_1(swigCPtr, this, enabled, prevCurrent);
  }

  /**
   * Creates the native object with the parent's handle from QObject.getCPtr, and passes true so
   * this wrapper owns it and delete() will free it.
   */
  public OptiPlayer(QObject parent) {
    this(acspJNI.new_OptiPlayer__SWIG_0(QObject.getCPtr(parent), parent), true);
  }

  public void setAmpMode(OptiPlayer.AmpMode mode) {
    acspJNI.OptiPlayer_setAmpMode__SWIG_2(swigCPtr, this, mode.swigValue());
  }

  public void setRandomMode(boolean enabled) {
    acspJNI.OptiPlayer_setRandomMode__SWIG_2(swigCPtr, this, enabled);
  }

  /**
   * Like the parent constructor but without a parent handle. Ownership is still taken, so delete()
   * or finalize() frees the native object.
   */
  public OptiPlayer() {
    this(acspJNI.new_OptiPlayer__SWIG_1(), true);
  }

}

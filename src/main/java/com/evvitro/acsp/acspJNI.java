/*
 * Declares the static native entry points through which the Java proxy classes drive a native
 * audio player, its callback and file-handler interfaces, a string vector, and two image routines.
 * It also holds static methods that forward calls from the native side into Java objects. Native
 * objects are addressed by long handles: each new_ call returns one, the matching delete_ call
 * releases it, and instance calls take the handle together with the Java proxy it belongs to. The
 * callback and file-handler types work in both directions: director_connect links a Java object to
 * its native counterpart, and the SwigDirector_ methods let native code run that object's Java
 * methods. The static block runs a native module initialization once, when the class is first
 * initialized, so the native library must already be loaded by then.
 */
package com.evvitro.acsp;

import android.content.Context;

/**
 * Holds no state of its own; every member is static, so the class is only a namespace for the
 * bindings, and the static block at its end ties first use to native setup.
 */
public class acspJNI {
  /**
   * Allocates a native QObject and returns its address as a long; that exact value must later be
   * given to delete_QObject, once, to release it.
   */
  public final static native long new_QObject();
  public final static native void delete_QObject(long jarg1);
  /**
   * This constructor overload takes a parent's native address together with its QObject proxy,
   * while the __SWIG_1 form below takes no arguments; the numeric suffix gives each overload its
   * own native symbol.
   */
  public final static native long new_OptiPlayer__SWIG_0(long jarg1, QObject jarg1_);
  public final static native long new_OptiPlayer__SWIG_1();
  public final static native String OptiPlayer_versionNumber();
  public final static native long OptiPlayer_SWIGUpcast(long jarg1);
  /**
   * Pattern for every instance call: jarg1 is the player's native address and jarg1_ is the Java
   * proxy holding it, which stays reachable while the native code runs. This overload takes an int
   * and the next one a String; both report the outcome as a boolean.
   */
  public final static native boolean OptiPlayer_openFile__SWIG_0(long jarg1, OptiPlayer jarg1_, int jarg2);
  public final static native boolean OptiPlayer_openFile__SWIG_1(long jarg1, OptiPlayer jarg1_, String jarg2);
  public final static native void OptiPlayer_stop(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_play(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_close(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_reopen(long jarg1, OptiPlayer jarg1_);
  public final static native boolean OptiPlayer_isOpened(long jarg1, OptiPlayer jarg1_);
  public final static native boolean OptiPlayer_hasLoaded(long jarg1, OptiPlayer jarg1_);
  public final static native boolean OptiPlayer_hasFiles(long jarg1, OptiPlayer jarg1_);
  public final static native boolean OptiPlayer_isPlaying(long jarg1, OptiPlayer jarg1_);
  public final static native boolean OptiPlayer_isStarting(long jarg1, OptiPlayer jarg1_);
  public final static native double OptiPlayer_getTime(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_setTime(long jarg1, OptiPlayer jarg1_, double jarg2);
  /**
   * The callback arrives as its native address plus its proxy, followed by a double and a long
   * that are handed to native code unchanged.
   */
  public final static native void OptiPlayer_setRMSCallback(long jarg1, OptiPlayer jarg1_, long jarg2, RMSPlayerCallbackInterface jarg2_, double jarg3, long jarg4);
  public final static native void OptiPlayer_releaseContext(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_resetRMSCallback(long jarg1, OptiPlayer jarg1_);
  /**
   * Unlike the other arguments here, the Android Context is passed as a Java object reference
   * rather than as a long handle.
   */
  public final static native void OptiPlayer_setContext(long jarg1, OptiPlayer jarg1_, Context jarg2);
  public final static native void OptiPlayer_preload(long jarg1, OptiPlayer jarg1_);
  /**
   * Callback objects travel the same way as the player, as native address plus proxy, so the
   * callback's native object must already exist, through new_OptiPlayerCallbackInterface, before
   * it is registered here.
   */
  public final static native void OptiPlayer_setCallback(long jarg1, OptiPlayer jarg1_, long jarg2, OptiPlayerCallbackInterface jarg2_);
  public final static native void OptiPlayer_resetCallback(long jarg1, OptiPlayer jarg1_);
  public final static native boolean OptiPlayer_hasEqualizer(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_setEqualizer(long jarg1, OptiPlayer jarg1_, boolean jarg2);
  public final static native boolean OptiPlayer_getEqualizer(long jarg1, OptiPlayer jarg1_);
  public final static native boolean OptiPlayer_hasBassBoost(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_setBassBoost(long jarg1, OptiPlayer jarg1_, int jarg2);
  public final static native int OptiPlayer_getBassBoost(long jarg1, OptiPlayer jarg1_);
  public final static native boolean OptiPlayer_setUseBuiltInBassBoost(long jarg1, OptiPlayer jarg1_, boolean jarg2);
  public final static native void OptiPlayer_setUseBuiltInEqualizer(long jarg1, OptiPlayer jarg1_, boolean jarg2);
  public final static native void OptiPlayer_setLowMemoryMode(long jarg1, OptiPlayer jarg1_, boolean jarg2);
  public final static native boolean OptiPlayer_getLowMemoryMode(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_setBufferSize(long jarg1, OptiPlayer jarg1_, int jarg2);
  public final static native void OptiPlayer_powerOff(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_powerOn(long jarg1, OptiPlayer jarg1_);
  /**
   * Unlike the other getters, this returns a Java array built by native code, so the caller
   * receives bytes rather than a handle.
   */
  public final static native byte[] OptiPlayer_getArt(long jarg1, OptiPlayer jarg1_);
  public final static native double OptiPlayer_getEqMaxLevel(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_setCanEmitRMS(long jarg1, OptiPlayer jarg1_, boolean jarg2);
  /**
   * Band-indexed equalizer calls take the index as a long, while file-indexed calls such as
   * getFilePath take an int; getEqualizerBandsNb also returns its count as a long.
   */
  public final static native double OptiPlayer_getEqualizerFreq(long jarg1, OptiPlayer jarg1_, long jarg2);
  public final static native void OptiPlayer_setEqualizerLevel(long jarg1, OptiPlayer jarg1_, long jarg2, double jarg3);
  public final static native double OptiPlayer_getEqualizerLevel(long jarg1, OptiPlayer jarg1_, long jarg2);
  public final static native double OptiPlayer_getStartLoopTime(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_setStartLoopTime(long jarg1, OptiPlayer jarg1_, double jarg2);
  public final static native double OptiPlayer_getEndLoopTime(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_setEndLoopTime(long jarg1, OptiPlayer jarg1_, double jarg2);
  public final static native void OptiPlayer_resetLoop(long jarg1, OptiPlayer jarg1_);
  public final static native String OptiPlayer_getCurrentFilePath(long jarg1, OptiPlayer jarg1_);
  public final static native double OptiPlayer_getCurrentFileLength(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_addFile(long jarg1, OptiPlayer jarg1_, String jarg2, boolean jarg3);
  public final static native void OptiPlayer_removeCurrentFile(long jarg1, OptiPlayer jarg1_);
  public final static native int OptiPlayer_nextFile(long jarg1, OptiPlayer jarg1_);
  public final static native int OptiPlayer_prevFile(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_goToStartOrPrev(long jarg1, OptiPlayer jarg1_);
  public final static native boolean OptiPlayer_hasLoop(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_restart(long jarg1, OptiPlayer jarg1_);
  public final static native int OptiPlayer_getFilesNumber(long jarg1, OptiPlayer jarg1_);
  public final static native String OptiPlayer_getFilePath(long jarg1, OptiPlayer jarg1_, int jarg2);
  /**
   * List-based file calls take a StringVector by native address plus proxy, so the paths must
   * first be placed in a native vector, for example with StringVector_add, before the call.
   */
  public final static native void OptiPlayer_addFiles(long jarg1, OptiPlayer jarg1_, long jarg2, StringVector jarg2_);
  public final static native void OptiPlayer_removeFiles(long jarg1, OptiPlayer jarg1_, long jarg2, StringVector jarg2_);
  public final static native void OptiPlayer_replaceFiles(long jarg1, OptiPlayer jarg1_, long jarg2, StringVector jarg2_);
  public final static native int OptiPlayer_getCurrentFileIndex(long jarg1, OptiPlayer jarg1_);
  public final static native double OptiPlayer_getBassBoostLevel(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_setBassBoostLevel(long jarg1, OptiPlayer jarg1_, double jarg2);
  public final static native void OptiPlayer_setRepeatMode(long jarg1, OptiPlayer jarg1_, int jarg2);
  public final static native int OptiPlayer_getRepeatMode(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_exitApp(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_setTimeStretch(long jarg1, OptiPlayer jarg1_, double jarg2);
  public final static native void OptiPlayer_resetPitchAndTimeStretch(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_setPitchChange(long jarg1, OptiPlayer jarg1_, double jarg2);
  public final static native double OptiPlayer_getTimeStretch(long jarg1, OptiPlayer jarg1_);
  public final static native double OptiPlayer_getPitchChange(long jarg1, OptiPlayer jarg1_);
  /**
   * setRandomMode has three overloads, taking three, two and one booleans after the player; the
   * Java caller selects one by argument count and each maps to its own native symbol.
   */
  public final static native void OptiPlayer_setRandomMode__SWIG_0(long jarg1, OptiPlayer jarg1_, boolean jarg2, boolean jarg3, boolean jarg4);
  public final static native void OptiPlayer_setRandomMode__SWIG_1(long jarg1, OptiPlayer jarg1_, boolean jarg2, boolean jarg3);
  public final static native void OptiPlayer_setRandomMode__SWIG_2(long jarg1, OptiPlayer jarg1_, boolean jarg2);
  public final static native boolean OptiPlayer_getRandomMode(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_setRandomSeed(long jarg1, OptiPlayer jarg1_, long jarg2);
  public final static native long OptiPlayer_getRandomSeed(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_setEqualizerPreset(long jarg1, OptiPlayer jarg1_, long jarg2);
  /**
   * The getEqPreset overloads differ in both parameters and result: __SWIG_0 takes a long index
   * and returns a String, while __SWIG_1 takes nothing and returns an int.
   */
  public final static native String OptiPlayer_getEqPreset__SWIG_0(long jarg1, OptiPlayer jarg1_, long jarg2);
  public final static native int OptiPlayer_getEqPreset__SWIG_1(long jarg1, OptiPlayer jarg1_);
  public final static native long OptiPlayer_getEqPresetNumber(long jarg1, OptiPlayer jarg1_);
  public final static native long OptiPlayer_getEqualizerBandsNb(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_setContinuousPlay(long jarg1, OptiPlayer jarg1_, boolean jarg2);
  public final static native boolean OptiPlayer_getContinuousPlay(long jarg1, OptiPlayer jarg1_);
  /**
   * The file handler is registered the same way as the callbacks; its Java methods are reached
   * from native code through the SwigDirector_OptiPlayerFileHandler_ methods below.
   */
  public final static native void OptiPlayer_setFileHandler(long jarg1, OptiPlayer jarg1_, long jarg2, OptiPlayerFileHandler jarg2_);
  public final static native String OptiPlayer_getTitle(long jarg1, OptiPlayer jarg1_);
  public final static native String OptiPlayer_getAlbum(long jarg1, OptiPlayer jarg1_);
  public final static native String OptiPlayer_getAuthor(long jarg1, OptiPlayer jarg1_);
  public final static native String OptiPlayer_getGenre(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_setEqGain(long jarg1, OptiPlayer jarg1_, double jarg2);
  public final static native double OptiPlayer_getEqGain(long jarg1, OptiPlayer jarg1_);
  /**
   * setAmpMode drops trailing arguments across its overloads: two ints and a double, then two
   * ints, then a single int.
   */
  public final static native void OptiPlayer_setAmpMode__SWIG_0(long jarg1, OptiPlayer jarg1_, int jarg2, int jarg3, double jarg4);
  public final static native void OptiPlayer_setAmpMode__SWIG_1(long jarg1, OptiPlayer jarg1_, int jarg2, int jarg3);
  public final static native void OptiPlayer_setAmpMode__SWIG_2(long jarg1, OptiPlayer jarg1_, int jarg2);
  public final static native boolean OptiPlayer_hasAmplifier(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_setAmplifier(long jarg1, OptiPlayer jarg1_, boolean jarg2);
  public final static native int OptiPlayer_getAmpMode(long jarg1, OptiPlayer jarg1_);
  public final static native void OptiPlayer_setAmpLevel(long jarg1, OptiPlayer jarg1_, double jarg2);
  public final static native double OptiPlayer_getAmpLevel(long jarg1, OptiPlayer jarg1_);
  public final static native double OptiPlayer_getAmpliLevel(long jarg1, OptiPlayer jarg1_, double jarg2);
  /**
   * Releases the player's native object; afterwards the address must not be passed to any other
   * call here, and passing it a second time would release it twice.
   */
  public final static native void delete_OptiPlayer(long jarg1);
  public final static native long new_OptiPlayerCallbackInterface();
  public final static native void OptiPlayerCallbackInterface_inProgress(long jarg1, OptiPlayerCallbackInterface jarg1_, double jarg2);
  public final static native void OptiPlayerCallbackInterface_loopChanged(long jarg1, OptiPlayerCallbackInterface jarg1_);
  public final static native void OptiPlayerCallbackInterface_playerStatusChanged(long jarg1, OptiPlayerCallbackInterface jarg1_, int jarg2);
  public final static native void delete_OptiPlayerCallbackInterface(long jarg1);
  /**
   * Links the Java object obj to the native object at cptr so that native code can reach it;
   * mem_own and weak_global are two flags forwarded to native code with it.
   */
  public final static native void OptiPlayerCallbackInterface_director_connect(OptiPlayerCallbackInterface obj, long cptr, boolean mem_own, boolean weak_global);
  /**
   * Passes take_or_release to native code for the object at cptr, changing its ownership state
   * without creating or destroying anything on the Java side.
   */
  public final static native void OptiPlayerCallbackInterface_change_ownership(OptiPlayerCallbackInterface obj, long cptr, boolean take_or_release);
  public final static native long new_OptiPlayerFileHandler();
  public final static native String OptiPlayerFileHandler_getMimeType(long jarg1, OptiPlayerFileHandler jarg1_, String jarg2);
  public final static native int OptiPlayerFileHandler_getFileHandle(long jarg1, OptiPlayerFileHandler jarg1_, String jarg2);
  public final static native void OptiPlayerFileHandler_closeFileHandle(long jarg1, OptiPlayerFileHandler jarg1_, int jarg2);
  public final static native void OptiPlayerFileHandler_saveMaxLevel(long jarg1, OptiPlayerFileHandler jarg1_, String jarg2, double jarg3);
  public final static native double OptiPlayerFileHandler_loadMaxLevel(long jarg1, OptiPlayerFileHandler jarg1_, String jarg2);
  public final static native void delete_OptiPlayerFileHandler(long jarg1);
  public final static native void OptiPlayerFileHandler_director_connect(OptiPlayerFileHandler obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void OptiPlayerFileHandler_change_ownership(OptiPlayerFileHandler obj, long cptr, boolean take_or_release);
  public final static native long new_RMSPlayerCallbackInterface();
  public final static native void RMSPlayerCallbackInterface_rmsEmitted(long jarg1, RMSPlayerCallbackInterface jarg1_, double jarg2, double jarg3);
  public final static native void delete_RMSPlayerCallbackInterface(long jarg1);
  public final static native void RMSPlayerCallbackInterface_director_connect(RMSPlayerCallbackInterface obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void RMSPlayerCallbackInterface_change_ownership(RMSPlayerCallbackInterface obj, long cptr, boolean take_or_release);
  /**
   * The image routines work on Java byte arrays directly instead of handles; this one takes two
   * arrays, two ints and a double.
   */
  public final static native void resampleImage(byte[] jarg1, byte[] jarg2, int jarg3, int jarg4, double jarg5);
  /**
   * Each array is followed by its own pair of ints, so the two images are described separately,
   * and the call ends with two doubles.
   */
  public final static native void blendImages(byte[] jarg1, int jarg2, int jarg3, byte[] jarg4, int jarg5, int jarg6, double jarg7, double jarg8);
  /**
   * StringVector calls follow the same handle-plus-proxy pattern as the player calls.
   */
  public final static native void StringVector_clear(long jarg1, StringVector jarg1_);
  public final static native void StringVector_add(long jarg1, StringVector jarg1_, String jarg2);
  public final static native long StringVector_capacity(long jarg1, StringVector jarg1_);
  public final static native void StringVector_reserve(long jarg1, StringVector jarg1_, long jarg2);
  public final static native long new_StringVector__SWIG_0();
  public final static native long new_StringVector__SWIG_1(long jarg1);
  /**
   * Element access uses an int index, while size and capacity return a long, so callers must
   * narrow the size before using it as an index.
   */
  public final static native String StringVector_get(long jarg1, StringVector jarg1_, int jarg2);
  public final static native void StringVector_set(long jarg1, StringVector jarg1_, int jarg2, String jarg3);
  public final static native long StringVector_size(long jarg1, StringVector jarg1_);
  public final static native boolean StringVector_isEmpty(long jarg1, StringVector jarg1_);
  /**
   * Releases the vector's native storage; the handle must not be used again afterwards.
   */
  public final static native void delete_StringVector(long jarg1);

  /**
   * Native code supplies the status as a plain int, and swigToEnum turns it into an
   * OptiPlayer.Status so that the Java callback receives an enum value.
   */
  public static void SwigDirector_OptiPlayerCallbackInterface_playerStatusChanged(OptiPlayerCallbackInterface self, int status) {
    self.playerStatusChanged(OptiPlayer.Status.swigToEnum(status));
  }

  /**
   * If the Java override throws, the exception is left pending for the native code that made the
   * call, as with any Java method invoked through JNI.
   */
  public static void SwigDirector_OptiPlayerCallbackInterface_loopChanged(OptiPlayerCallbackInterface self) {
    self.loopChanged();
  }

  /**
   * Passes the double through unchanged to the Java callback.
   */
  public static void SwigDirector_OptiPlayerCallbackInterface_inProgress(OptiPlayerCallbackInterface self, double size) {
    self.inProgress(size);
  }

  /**
   * Hands the String returned by the Java handler straight back to native code, including a null
   * result if the handler returns one.
   */
  public static String SwigDirector_OptiPlayerFileHandler_getMimeType(OptiPlayerFileHandler self, String path) {
    return self.getMimeType(path);
  }

  /**
   * The int returned here has the same type that closeFileHandle later receives as fileId.
   */
  public static int SwigDirector_OptiPlayerFileHandler_getFileHandle(OptiPlayerFileHandler self, String path) {
    return self.getFileHandle(path);
  }

  /**
   * Forwards the int id with no result, so native code cannot learn here whether closing
   * succeeded.
   */
  public static void SwigDirector_OptiPlayerFileHandler_closeFileHandle(OptiPlayerFileHandler self, int fileId) {
    self.closeFileHandle(fileId);
  }

  /**
   * The save and load upcalls are both keyed by a path string: this one receives a path and a
   * double, and loadMaxLevel below returns a double for a path.
   */
  public static void SwigDirector_OptiPlayerFileHandler_saveMaxLevel(OptiPlayerFileHandler self, String path, double level) {
    self.saveMaxLevel(path, level);
  }

  public static double SwigDirector_OptiPlayerFileHandler_loadMaxLevel(OptiPlayerFileHandler self, String path) {
    return self.loadMaxLevel(path);
  }

  /**
   * Forwards the left and right values in that order to the Java callback.
   */
  public static void SwigDirector_RMSPlayerCallbackInterface_rmsEmitted(RMSPlayerCallbackInterface self, double left, double right) {
    self.rmsEmitted(left, right);
  }

  /**
   * Declared private, so only the static block below can call it.
   */
  private final static native void swig_module_init();
  static {
    // Runs exactly once, when the class is initialized and before any of its members are used; if
    // the native library has not been loaded by then, this throws UnsatisfiedLinkError and class
    // initialization fails.
    swig_module_init();
  }
}

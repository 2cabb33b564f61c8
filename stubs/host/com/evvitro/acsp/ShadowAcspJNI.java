// Stand-in for the native acsp audio engine (libacspf_opti, the maker's own; not obtainable).
// Robolectric sends acspJNI's natives here (robolectric.properties: shadows=com.evvitro.acsp.ShadowAcspJNI).
// A plain player per handle: file list, index, status, position, loop, repeat and random modes, effect
// settings as set. It reads WAV files through the app's OptiPlayerFileHandler; no sound is output.
// Time follows SystemClock; progress, loop and end-of-file events run on the main Looper.
package com.evvitro.acsp;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.evvitro.acsp.OptiPlayer.Status;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = acspJNI.class, isInAndroidSdk = false)
public class ShadowAcspJNI {
  private static final long TICK_MS = 250;
  private static final double[] BANDS = {63, 160, 400, 1000, 2500, 6300, 16000};
  private static final String[] PRESETS = {"Flat", "Bass", "Rock", "Pop", "Jazz", "Classical", "Vocal", "Custom"};
  private static final double[][] PRESET_LEVELS = {
      {0, 0, 0, 0, 0, 0, 0}, {6, 4, 2, 0, 0, 0, 0}, {4, 3, -1, -2, 1, 3, 4}, {-1, 1, 3, 4, 3, 1, -1},
      {3, 2, 1, -1, 1, 2, 3}, {4, 3, 0, 0, 0, 2, 3}, {-2, -1, 2, 4, 3, 1, 0}};
  private static final double[] AMP_CAP_DB = {3, 6, 9, 12};
  private static final Map<Long, P> players = new HashMap<>();
  private static final Map<Long, List<String>> vectors = new HashMap<>();
  private static long lastHandle = 0;

  /** One player: its queue, the open file and the settings. */
  static class P {
    final Handler h = new Handler(Looper.getMainLooper());
    OptiPlayerCallbackInterface cb;
    OptiPlayerFileHandler fh;
    RMSPlayerCallbackInterface rms;
    double rmsIntervalMs;
    long rmsWindow, seed, since;
    List<String> files = new ArrayList<>(), unshuffled; // unshuffled: the list order while random mode is on
    int index = -1, repeat, ampMode, bassMode, preset;
    Status status = Status.CLOSED;
    boolean opened, random, loopHit, eq, amplifier;
    double pos, startLoop, endLoop, stretch, pitch, eqGain = 1, ampLevel, bassLevel, maxLevel, measured;
    final double[] levels = new double[BANDS.length];
    // the open file
    int fd, format, channels, bits, align, rate, byteRate;
    long dataOff, dataLen;
    double length;
    String openPath, title = "", artist = "", album = "";
    RandomAccessFile raf;
    final Runnable tick = () -> { synchronized (ShadowAcspJNI.class) { onTick(this); } };
    final Runnable rmsTick = () -> { synchronized (ShadowAcspJNI.class) { onRmsTick(this); } };
  }

  // ---- players -------------------------------------------------------------------------------
  @Implementation protected static synchronized long new_OptiPlayer__SWIG_1() { players.put(++lastHandle, new P()); return lastHandle; }
  @Implementation protected static synchronized void delete_OptiPlayer(long h) {
    P p = players.remove(h);
    if (p != null) { p.h.removeCallbacksAndMessages(null); closeFile(p); }
  }
  @Implementation protected static synchronized void OptiPlayer_setCallback(long h, OptiPlayer o, long c, OptiPlayerCallbackInterface cb) { players.get(h).cb = cb; }
  @Implementation protected static synchronized void OptiPlayer_resetCallback(long h, OptiPlayer o) { players.get(h).cb = null; }
  @Implementation protected static synchronized void OptiPlayer_setFileHandler(long h, OptiPlayer o, long c, OptiPlayerFileHandler fh) { players.get(h).fh = fh; }
  @Implementation protected static synchronized void OptiPlayer_setRMSCallback(long h, OptiPlayer o, long c, RMSPlayerCallbackInterface cb, double intervalMs, long window) {
    P p = players.get(h);
    p.rms = cb; p.rmsIntervalMs = intervalMs; p.rmsWindow = window;
    p.h.removeCallbacks(p.rmsTick);
    if (p.status == Status.PLAYING) p.h.post(p.rmsTick);
  }
  @Implementation protected static synchronized void OptiPlayer_resetRMSCallback(long h, OptiPlayer o) {
    players.get(h).h.removeCallbacks(players.get(h).rmsTick);
    players.get(h).rms = null;
  }

  // ---- transport -----------------------------------------------------------------------------
  @Implementation protected static synchronized boolean OptiPlayer_openFile__SWIG_0(long h, OptiPlayer o, int i) { return openAt(players.get(h), i); }
  @Implementation protected static synchronized boolean OptiPlayer_openFile__SWIG_1(long h, OptiPlayer o, String path) { return openAt(players.get(h), players.get(h).files.indexOf(path)); }
  @Implementation protected static synchronized void OptiPlayer_reopen(long h, OptiPlayer o) {
    P p = players.get(h);
    if (p.index < 0 || p.index >= p.files.size()) return;
    double at = p.pos;
    stopPlaying(p);
    if (open(p, p.index)) p.pos = Math.min(at, p.length);
  }
  @Implementation protected static synchronized void OptiPlayer_preload(long h, OptiPlayer o) {
    P p = players.get(h);
    if (p.status == Status.PLAYING || p.files.isEmpty()) return;
    if (!p.opened && !open(p, Math.max(p.index, 0))) return; // OPEN_ERROR
    if (p.pos >= p.length) p.pos = 0;
    emit(p, Status.STARTING);
    emit(p, Status.LOADED);
  }
  @Implementation protected static synchronized void OptiPlayer_play(long h, OptiPlayer o) {
    P p = players.get(h);
    if (!p.opened || p.status == Status.PLAYING) return;
    if (p.pos >= p.length) p.pos = 0;
    p.since = SystemClock.uptimeMillis();
    p.loopHit = false;
    emit(p, Status.PLAYING);
    schedule(p);
    if (p.rms != null) p.h.post(p.rmsTick);
  }
  @Implementation protected static synchronized void OptiPlayer_stop(long h, OptiPlayer o) { stopPlaying(players.get(h)); }
  @Implementation protected static synchronized void OptiPlayer_restart(long h, OptiPlayer o) {
    P p = players.get(h);
    if (!isActive(p)) return;
    pause(p);
    emit(p, Status.STARTING); // the app plays again on LOADED
    emit(p, Status.LOADED);
  }
  @Implementation protected static synchronized void OptiPlayer_close(long h, OptiPlayer o) { close(players.get(h)); }
  @Implementation protected static synchronized void OptiPlayer_exitApp(long h, OptiPlayer o) { close(players.get(h)); }
  @Implementation protected static synchronized boolean OptiPlayer_isOpened(long h, OptiPlayer o) { return players.get(h).opened; }
  @Implementation protected static synchronized boolean OptiPlayer_isPlaying(long h, OptiPlayer o) { return players.get(h).status == Status.PLAYING; }
  @Implementation protected static synchronized void OptiPlayer_setTime(long h, OptiPlayer o, double t) {
    P p = players.get(h);
    advance(p);
    p.pos = Math.max(0, Math.min(t, p.length));
    if (p.pos < p.endLoop) p.loopHit = false;
    schedule(p);
  }
  @Implementation protected static synchronized int OptiPlayer_nextFile(long h, OptiPlayer o) { P p = players.get(h); return p.files.isEmpty() ? -1 : switchTo(p, (p.index + 1) % p.files.size()); }
  @Implementation protected static synchronized int OptiPlayer_prevFile(long h, OptiPlayer o) { return prevFile(players.get(h)); }
  @Implementation protected static synchronized void OptiPlayer_goToStartOrPrev(long h, OptiPlayer o) {
    P p = players.get(h);
    advance(p);
    if (hasLoop(p) || p.pos > p.startLoop + 3) OptiPlayer_setTime(h, o, p.startLoop);
    else prevFile(p);
  }

  // ---- loop ----------------------------------------------------------------------------------
  @Implementation protected static synchronized double OptiPlayer_getStartLoopTime(long h, OptiPlayer o) { return players.get(h).startLoop; }
  @Implementation protected static synchronized double OptiPlayer_getEndLoopTime(long h, OptiPlayer o) { return players.get(h).endLoop; }
  @Implementation protected static synchronized void OptiPlayer_setStartLoopTime(long h, OptiPlayer o, double t) { setLoop(players.get(h), t, players.get(h).endLoop); }
  @Implementation protected static synchronized void OptiPlayer_setEndLoopTime(long h, OptiPlayer o, double t) { setLoop(players.get(h), players.get(h).startLoop, t); }
  @Implementation protected static synchronized boolean OptiPlayer_hasLoop(long h, OptiPlayer o) { return hasLoop(players.get(h)); }
  @Implementation protected static synchronized void OptiPlayer_resetLoop(long h, OptiPlayer o) { setLoop(players.get(h), 0, 0); }
  @Implementation protected static synchronized double OptiPlayer_getTime(long h, OptiPlayer o) { P p = players.get(h); advance(p); return p.pos; }

  // ---- file list -----------------------------------------------------------------------------
  @Implementation protected static synchronized int OptiPlayer_getFilesNumber(long h, OptiPlayer o) { return players.get(h).files.size(); }
  @Implementation protected static synchronized int OptiPlayer_getCurrentFileIndex(long h, OptiPlayer o) { return players.get(h).index; }
  @Implementation protected static synchronized String OptiPlayer_getFilePath(long h, OptiPlayer o, int i) { return path(players.get(h), i); }
  @Implementation protected static synchronized String OptiPlayer_getCurrentFilePath(long h, OptiPlayer o) { P p = players.get(h); return path(p, p.index); }
  @Implementation protected static synchronized double OptiPlayer_getCurrentFileLength(long h, OptiPlayer o) { P p = players.get(h); return p.opened ? p.length : 0; }
  @Implementation protected static synchronized String OptiPlayer_getTitle(long h, OptiPlayer o) { return players.get(h).title; }
  @Implementation protected static synchronized String OptiPlayer_getAuthor(long h, OptiPlayer o) { return players.get(h).artist; }
  @Implementation protected static synchronized String OptiPlayer_getAlbum(long h, OptiPlayer o) { return players.get(h).album; }
  @Implementation protected static synchronized void OptiPlayer_addFile(long h, OptiPlayer o, String path, boolean reopen) {
    P p = players.get(h);
    add(p, Collections.singletonList(path));
    if (reopen) openAt(p, p.files.lastIndexOf(path));
  }
  @Implementation protected static synchronized void OptiPlayer_addFiles(long h, OptiPlayer o, long v, StringVector vec) { add(players.get(h), vectors.get(v)); }
  @Implementation protected static synchronized void OptiPlayer_replaceFiles(long h, OptiPlayer o, long v, StringVector vec) {
    P p = players.get(h);
    String cur = p.opened ? path(p, p.index) : null;
    p.files = new ArrayList<>(vectors.get(v));
    if (p.random) { p.unshuffled = new ArrayList<>(p.files); Collections.shuffle(p.files, new Random(p.seed)); }
    p.index = cur == null ? -1 : p.files.indexOf(cur);
    if (cur != null && p.index < 0) close(p);
    emit(p, Status.CONTENT_CHANGED);
  }
  @Implementation protected static synchronized void OptiPlayer_removeFiles(long h, OptiPlayer o, long v, StringVector vec) {
    P p = players.get(h);
    Set<String> gone = new HashSet<>(vectors.get(v));
    String cur = path(p, p.index);
    p.files.removeAll(gone);
    if (p.unshuffled != null) p.unshuffled.removeAll(gone);
    if (gone.contains(cur)) close(p);
    p.index = p.files.indexOf(cur);
    emit(p, Status.CONTENT_CHANGED);
  }
  @Implementation protected static synchronized void OptiPlayer_setRepeatMode(long h, OptiPlayer o, int m) { players.get(h).repeat = m; }
  @Implementation protected static synchronized int OptiPlayer_getRepeatMode(long h, OptiPlayer o) { return players.get(h).repeat; }
  @Implementation protected static synchronized void OptiPlayer_setRandomSeed(long h, OptiPlayer o, long s) { players.get(h).seed = s; }
  @Implementation protected static synchronized long OptiPlayer_getRandomSeed(long h, OptiPlayer o) { return players.get(h).seed; }
  @Implementation protected static synchronized boolean OptiPlayer_getRandomMode(long h, OptiPlayer o) { return players.get(h).random; }
  /** Shuffles the list itself (seeded, so a saved seed gives the same order); prevCurrent puts the current song first. */
  @Implementation protected static synchronized void OptiPlayer_setRandomMode__SWIG_1(long h, OptiPlayer o, boolean on, boolean prevCurrent) {
    P p = players.get(h);
    if (on == p.random) return;
    String cur = path(p, p.index);
    if (on) {
      p.unshuffled = new ArrayList<>(p.files);
      if (prevCurrent || p.seed == 0) p.seed = 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
      Collections.shuffle(p.files, new Random(p.seed));
      if (prevCurrent && p.files.remove(cur)) p.files.add(0, cur);
    } else {
      p.files = p.unshuffled;
      p.unshuffled = null;
    }
    p.random = on;
    if (p.index >= 0) p.index = p.files.indexOf(cur);
    emit(p, Status.CONTENT_CHANGED);
  }

  // ---- effects (stored as set) ---------------------------------------------------------------
  @Implementation protected static boolean OptiPlayer_hasEqualizer(long h, OptiPlayer o) { return true; }
  @Implementation protected static boolean OptiPlayer_hasBassBoost(long h, OptiPlayer o) { return true; }
  @Implementation protected static synchronized void OptiPlayer_setEqualizer(long h, OptiPlayer o, boolean on) { players.get(h).eq = on; }
  @Implementation protected static synchronized boolean OptiPlayer_getEqualizer(long h, OptiPlayer o) { return players.get(h).eq; }
  @Implementation protected static long OptiPlayer_getEqualizerBandsNb(long h, OptiPlayer o) { return BANDS.length; }
  @Implementation protected static double OptiPlayer_getEqualizerFreq(long h, OptiPlayer o, long band) { return BANDS[(int) band]; }
  @Implementation protected static double OptiPlayer_getEqMaxLevel(long h, OptiPlayer o) { return 12; }
  @Implementation protected static synchronized double OptiPlayer_getEqualizerLevel(long h, OptiPlayer o, long band) { return band < BANDS.length ? players.get(h).levels[(int) band] : 0; }
  @Implementation protected static synchronized void OptiPlayer_setEqualizerLevel(long h, OptiPlayer o, long band, double level) {
    P p = players.get(h);
    if (band < 0 || band >= BANDS.length) return;
    p.levels[(int) band] = level;
    if (p.preset < PRESET_LEVELS.length && PRESET_LEVELS[p.preset][(int) band] != level) p.preset = PRESETS.length - 1;
  }
  @Implementation protected static synchronized void OptiPlayer_setEqualizerPreset(long h, OptiPlayer o, long n) {
    P p = players.get(h);
    if (n < 0 || n >= PRESETS.length) return;
    p.preset = (int) n;
    if (n < PRESET_LEVELS.length) System.arraycopy(PRESET_LEVELS[(int) n], 0, p.levels, 0, BANDS.length);
  }
  @Implementation protected static synchronized int OptiPlayer_getEqPreset__SWIG_1(long h, OptiPlayer o) { return players.get(h).preset; }
  @Implementation protected static String OptiPlayer_getEqPreset__SWIG_0(long h, OptiPlayer o, long n) { return n >= 0 && n < PRESETS.length ? PRESETS[(int) n] : ""; }
  @Implementation protected static long OptiPlayer_getEqPresetNumber(long h, OptiPlayer o) { return PRESETS.length; }
  @Implementation protected static synchronized void OptiPlayer_setEqGain(long h, OptiPlayer o, double g) { players.get(h).eqGain = g; }
  @Implementation protected static synchronized double OptiPlayer_getEqGain(long h, OptiPlayer o) { return players.get(h).eqGain; }
  @Implementation protected static synchronized void OptiPlayer_setBassBoost(long h, OptiPlayer o, int m) { players.get(h).bassMode = m; }
  @Implementation protected static synchronized int OptiPlayer_getBassBoost(long h, OptiPlayer o) { return players.get(h).bassMode; }
  @Implementation protected static synchronized void OptiPlayer_setBassBoostLevel(long h, OptiPlayer o, double l) { players.get(h).bassLevel = l; }
  @Implementation protected static synchronized double OptiPlayer_getBassBoostLevel(long h, OptiPlayer o) { return players.get(h).bassLevel; }
  @Implementation protected static synchronized void OptiPlayer_setAmpMode__SWIG_2(long h, OptiPlayer o, int m) { players.get(h).ampMode = m; }
  @Implementation protected static synchronized int OptiPlayer_getAmpMode(long h, OptiPlayer o) { return players.get(h).ampMode; }
  @Implementation protected static synchronized void OptiPlayer_setAmplifier(long h, OptiPlayer o, boolean on) { players.get(h).amplifier = on; }
  @Implementation protected static synchronized boolean OptiPlayer_hasAmplifier(long h, OptiPlayer o) { return players.get(h).amplifier; }
  @Implementation protected static synchronized void OptiPlayer_setAmpLevel(long h, OptiPlayer o, double l) { players.get(h).ampLevel = l; }
  @Implementation protected static synchronized double OptiPlayer_getAmpLevel(long h, OptiPlayer o) { return players.get(h).ampLevel; }
  /** Gain (dB) the amplifier gives the current song: up to the mode's cap, less for songs already loud. */
  @Implementation protected static synchronized double OptiPlayer_getAmpliLevel(long h, OptiPlayer o, double unused) {
    P p = players.get(h);
    if (!p.amplifier) return 0;
    double cap = p.ampMode < AMP_CAP_DB.length ? AMP_CAP_DB[p.ampMode] : Math.max(0, p.ampLevel + 12);
    double peak = Math.max(p.maxLevel, p.measured);
    return peak <= 0 ? cap : Math.min(cap, Math.max(0, -3 - db(peak)));
  }
  @Implementation protected static synchronized void OptiPlayer_setTimeStretch(long h, OptiPlayer o, double percent) { setTempo(players.get(h), percent, players.get(h).pitch); }
  @Implementation protected static synchronized double OptiPlayer_getTimeStretch(long h, OptiPlayer o) { return players.get(h).stretch; }
  @Implementation protected static synchronized void OptiPlayer_setPitchChange(long h, OptiPlayer o, double v) { players.get(h).pitch = v; }
  @Implementation protected static synchronized double OptiPlayer_getPitchChange(long h, OptiPlayer o) { return players.get(h).pitch; }
  @Implementation protected static synchronized void OptiPlayer_resetPitchAndTimeStretch(long h, OptiPlayer o) { setTempo(players.get(h), 0, 0); }

  // ---- StringVector --------------------------------------------------------------------------
  @Implementation protected static synchronized long new_StringVector__SWIG_0() { vectors.put(++lastHandle, new ArrayList<>()); return lastHandle; }
  @Implementation protected static synchronized void StringVector_add(long v, StringVector vec, String s) { vectors.get(v).add(s); }
  @Implementation protected static synchronized void delete_StringVector(long v) { vectors.remove(v); }

  // ---- engine --------------------------------------------------------------------------------
  private static void emit(P p, Status s) {
    if (s != Status.NEW_FILE && s != Status.CONTENT_CHANGED && s != Status.END_LOOP_REACHED) p.status = s;
    if (p.cb != null) p.cb.playerStatusChanged(s);
  }
  private static boolean isActive(P p) { return p.status == Status.PLAYING || p.status == Status.STARTING || p.status == Status.LOADED; }
  private static String path(P p, int i) { return i >= 0 && i < p.files.size() ? p.files.get(i) : ""; }
  private static boolean hasLoop(P p) { return p.endLoop > p.startLoop && p.endLoop > 0; }
  private static double tempo(P p) { return Math.max(0.05, 1 + p.stretch / 100); } // time stretch is in percent
  private static double db(double linear) { return linear <= 0 ? -100 : Math.max(-100, 20 * Math.log10(linear)); }
  private static void setTempo(P p, double stretch, double pitch) {
    advance(p); // the time played so far counts at the old tempo
    p.stretch = stretch;
    p.pitch = pitch;
    schedule(p);
  }
  private static void setLoop(P p, double start, double end) {
    if (start == p.startLoop && end == p.endLoop) return;
    advance(p);
    p.startLoop = start;
    p.endLoop = end;
    p.loopHit = false;
    schedule(p);
    if (p.cb != null) p.cb.loopChanged();
  }
  private static void add(P p, List<String> paths) {
    p.files.addAll(paths);
    if (p.unshuffled != null) p.unshuffled.addAll(paths);
    emit(p, Status.CONTENT_CHANGED);
  }
  private static boolean openAt(P p, int i) {
    if (i < 0 || i >= p.files.size()) return false;
    stopPlaying(p);
    setLoop(p, 0, 0);
    return open(p, i);
  }
  private static int prevFile(P p) { return p.files.isEmpty() ? -1 : switchTo(p, p.index <= 0 ? p.files.size() - 1 : p.index - 1); }
  private static int switchTo(P p, int i) {
    stopPlaying(p);
    p.index = i;
    emit(p, Status.NEW_FILE);
    setLoop(p, 0, 0);
    open(p, i);
    return i;
  }
  private static void close(P p) {
    stopPlaying(p);
    closeFile(p);
    p.pos = 0;
    if (p.status != Status.CLOSED) emit(p, Status.CLOSED);
  }
  /** Opens file i through the app's handler and reads its WAV header through /proc/self/fd/N. */
  private static boolean open(P p, int i) {
    closeFile(p);
    p.index = i;
    p.pos = 0;
    String path = p.files.get(i), mime = p.fh == null ? null : p.fh.getMimeType(path);
    int fd = p.fh == null ? -1 : p.fh.getFileHandle(path);
    boolean ok = false;
    if (fd >= 0 && (mime == null || mime.isEmpty() || mime.startsWith("audio/"))) {
      try {
        p.raf = new RandomAccessFile("/proc/self/fd/" + fd, "r");
        ok = readWav(p, p.raf);
      } catch (IOException e) { ok = false; }
    }
    if (ok) {
      p.fd = fd;
      p.openPath = path;
      p.opened = true;
      p.maxLevel = p.fh.loadMaxLevel(path); // the song's level saved on earlier plays
      p.measured = 0;
      emit(p, Status.OPENED);
      return true;
    }
    closeQuietly(p.raf);
    if (fd >= 0) p.fh.closeFileHandle(fd);
    emit(p, Status.OPEN_ERROR);
    return false;
  }
  private static void closeFile(P p) {
    if (!p.opened) return;
    saveLevel(p);
    closeQuietly(p.raf);
    p.fh.closeFileHandle(p.fd);
    p.opened = false;
    p.title = p.artist = p.album = "";
  }
  private static void closeQuietly(RandomAccessFile f) { try { if (f != null) f.close(); } catch (IOException ignored) { } }
  /** Reads the RIFF chunks: "fmt ", "data" and the LIST/INFO tags (title, artist, album). */
  private static boolean readWav(P p, RandomAccessFile f) throws IOException {
    long size = f.length();
    p.format = p.channels = p.align = p.rate = p.byteRate = p.bits = 0;
    p.dataOff = 0;
    p.title = p.artist = p.album = "";
    if (size < 12 || !tag(f).equals("RIFF") || f.skipBytes(4) != 4 || !tag(f).equals("WAVE")) return false;
    for (long at = 12; at + 8 <= size; f.seek(at)) {
      String id = tag(f);
      long len = Integer.toUnsignedLong(le32(f)), body = at + 8;
      at = body + len + (len & 1);
      if (id.equals("fmt ")) {
        p.format = le16(f); p.channels = le16(f); p.rate = le32(f); p.byteRate = le32(f); p.align = le16(f); p.bits = le16(f);
        if (p.format == 0xFFFE && len >= 26) { f.skipBytes(8); p.format = le16(f); } // WAVE_FORMAT_EXTENSIBLE
      } else if (id.equals("data")) {
        p.dataOff = body;
        p.dataLen = Math.min(len, size - body);
      } else if (id.equals("LIST") && len >= 4 && tag(f).equals("INFO")) {
        for (long s = body + 4; s + 8 <= Math.min(body + len, size); f.seek(s)) {
          String sub = tag(f);
          long n = Integer.toUnsignedLong(le32(f));
          byte[] text = new byte[(int) Math.min(n, size - s - 8)];
          f.readFully(text);
          s += 8 + n + (n & 1);
          String value = new String(text, StandardCharsets.UTF_8).replace("\0", "").trim();
          if (sub.equals("INAM")) p.title = value;
          else if (sub.equals("IART")) p.artist = value;
          else if (sub.equals("IPRD")) p.album = value;
        }
      }
    }
    p.length = p.byteRate > 0 ? (double) p.dataLen / p.byteRate : 0; // data bytes / byte rate
    return (p.format == 1 || p.format == 3) && p.channels > 0 && p.rate > 0 && p.byteRate > 0 && p.dataOff > 0
        && (p.bits == 8 || p.bits == 16 || p.bits == 24 || p.bits == 32) && p.align >= p.channels * p.bits / 8;
  }
  private static String tag(RandomAccessFile f) throws IOException { byte[] b = new byte[4]; f.readFully(b); return new String(b, StandardCharsets.US_ASCII); }
  private static int le32(RandomAccessFile f) throws IOException { return Integer.reverseBytes(f.readInt()); }
  private static int le16(RandomAccessFile f) throws IOException { return Short.reverseBytes(f.readShort()) & 0xFFFF; }
  /** RMS (linear, 0..1) of the left and right channel over frames [from, to) of the open file. */
  private static double[] rms(P p, long from, long to) {
    if (!p.opened) return new double[] {0, 0};
    from = Math.max(0, from);
    to = Math.min(to, p.dataLen / p.align);
    if (to <= from) return new double[] {0, 0};
    byte[] b = new byte[(int) ((to - from) * p.align)];
    try { p.raf.seek(p.dataOff + from * p.align); p.raf.readFully(b); } catch (IOException e) { return new double[] {0, 0}; }
    double[] sum = new double[2];
    int width = p.bits / 8;
    for (int f = 0; f < b.length; f += p.align) {
      for (int c = 0; c < Math.min(2, p.channels); c++) sum[c] += Math.pow(sample(p, b, f + c * width), 2);
    }
    long n = to - from;
    double left = Math.sqrt(sum[0] / n);
    return new double[] {left, p.channels > 1 ? Math.sqrt(sum[1] / n) : left};
  }
  private static double sample(P p, byte[] b, int i) {
    switch (p.bits) {
      case 8: return ((b[i] & 0xFF) - 128) / 128.0;
      case 16: return (short) ((b[i] & 0xFF) | (b[i + 1] << 8)) / 32768.0;
      case 24: return ((b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8) | (b[i + 2] << 16)) / 8388608.0;
      default:
        int v = (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8) | ((b[i + 2] & 0xFF) << 16) | (b[i + 3] << 24);
        return p.format == 3 ? Float.intBitsToFloat(v) : v / 2147483648.0;
    }
  }
  /** Moves the position on by the clock and measures the level of what was played. */
  private static void advance(P p) {
    if (p.status != Status.PLAYING) return;
    long now = SystemClock.uptimeMillis();
    double was = p.pos;
    p.pos = Math.min(p.length, p.pos + (now - p.since) / 1000.0 * tempo(p));
    p.since = now;
    long to = (long) (p.pos * p.rate);
    double[] level = rms(p, Math.max((long) (was * p.rate), to - 5L * p.rate), to);
    p.measured = Math.max(p.measured, Math.max(level[0], level[1]));
  }
  /** Next tick: every TICK_MS, or sooner at the loop end or the end of the file. */
  private static void schedule(P p) {
    p.h.removeCallbacks(p.tick);
    if (p.status != Status.PLAYING) return;
    double bound = hasLoop(p) && !p.loopHit && p.pos < p.endLoop ? Math.min(p.endLoop, p.length) : p.length;
    long ms = (long) Math.ceil((bound - p.pos) / tempo(p) * 1000);
    p.h.postDelayed(p.tick, ms <= 0 ? TICK_MS : Math.min(TICK_MS, ms));
  }
  private static void onTick(P p) {
    if (p.status != Status.PLAYING) return;
    advance(p);
    if (p.cb != null) p.cb.inProgress(p.pos);
    if (hasLoop(p) && !p.loopHit && p.pos >= p.endLoop) {
      p.loopHit = true; // the app answers with goToStartOrPrev
      emit(p, Status.END_LOOP_REACHED);
    } else if (p.pos >= p.length) {
      pause(p);
      emit(p, Status.FINISHED);
      return;
    }
    schedule(p);
  }
  private static void onRmsTick(P p) {
    if (p.status != Status.PLAYING || p.rms == null) return;
    double at = Math.min(p.length, p.pos + (SystemClock.uptimeMillis() - p.since) / 1000.0 * tempo(p));
    long to = (long) (at * p.rate);
    double[] level = rms(p, to - Math.max(1, p.rmsWindow), to);
    p.rms.rmsEmitted(db(level[0]), db(level[1]));
    p.h.postDelayed(p.rmsTick, Math.max(1, Math.round(p.rmsIntervalMs)));
  }
  private static void saveLevel(P p) {
    if (p.opened && p.measured > p.maxLevel) p.fh.saveMaxLevel(p.openPath, p.maxLevel = p.measured);
  }
  private static void stopPlaying(P p) {
    if (!isActive(p)) return;
    pause(p);
    emit(p, Status.STOPPED);
  }
  /** Stops the clock and the ticks; saves a higher level measured in what was played. */
  private static void pause(P p) {
    advance(p);
    p.h.removeCallbacksAndMessages(null);
    if (p.rms != null) p.rms.rmsEmitted(-100, -100); // -100 dB both: the level display resets
    saveLevel(p);
  }
}

package com.evvitro.loudplayer.host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** WAV files and libraries written by the tests. */
public final class TestMusic {
    /**
     * Sample rate in Hz; 10 s gives 80000 samples.
     */
    private static final int RATE = 8000;

    /** Writes a mono 16-bit sine of this length and amplitude (0..1). */
    public static File wav(File file, double seconds, double amplitude) throws IOException {
        int samples = (int) (seconds * RATE);
        // A 44-byte header plus 2 bytes per sample: 160044 bytes for 10 s.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 + data. Then PCM (1), mono,
        // RATE, byte rate 2 * RATE, block align 2, 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(2 * RATE)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            // A 440 Hz tone. An amplitude above 1 would overflow the short cast.
            b.putShort((short) (amplitude * 32767 * Math.sin(2 * Math.PI * 440 * i / RATE)));
        }
        // Creates the genre/artist/album folders of a library track.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    /** Writes "genre/artist/album/NN title" tracks of 10 s under dir and installs the MediaStore stand-in on it. */
    public static MediaStoreProvider library(File dir, String... tracks) throws IOException {
        for (String track : tracks) {
            // 10 s each, so every song reads as 10000 ms.
            wav(new File(dir, track + ".wav"), 10, 0.5);
        }
        return MediaStoreProvider.install(dir);
    }
}

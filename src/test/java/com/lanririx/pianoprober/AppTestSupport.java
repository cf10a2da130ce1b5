package com.lanririx.pianoprober;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** What the job tests share: the main looper, the microphone, and a whole probe run as a user runs it. */
abstract class AppTestSupport {
    /** A recording thread sees a stop only after its current read, a quarter of a second long. */
    @After
    public void letTheRecordingThreadEnd() throws InterruptedException {
        TxCorePipe.getInstance().stopRecording();
        // Twice the length of one read, so a read begun just before the stop has also ended before
        // the next test starts.
        Thread.sleep(500);
    }

    /**
     * Robolectric's paused looper runs posted main-thread work only when told to, so every step
     * that posts must be followed by this.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void grantMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Runs the main looper until the condition holds, while the app's background threads work. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Sixty seconds is ample: a strike comes every 1.6 s, and a whole probe of eight keys
        // takes only a few dozen strikes.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Sleeping hands time to the recording thread; idling then runs what it posted to the
            // main looper.
            Thread.sleep(10);
            idle();
        }
    }

    static Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("an activity is started", intent);
        return intent;
    }

    /** From a fresh main screen: Start, the given settings' views clicked, then Probe; opens the detecting screen. */
    static ActivityController<DetectingActivity> startProbe(PianoTone tone, int... settings) {
        grantMicrophone();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.start_button);
        for (int id : settings) click(main, id);
        click(main, R.id.prober_button);
        // The source is static, and it is set before the detecting screen is built so that the
        // screen's first read already hears this tone.
        ShadowAudioRecord.setSource(tone);
        return Robolectric.buildActivity(DetectingActivity.class, nextStarted(main)).setup();
    }

    /** A whole probe in tune: answers with the intent by which the detecting screen opens the result. */
    static Intent probeInTune() throws InterruptedException {
        DetectingActivity detecting = startProbe(new PianoTone()).get();
        waitFor("the result screen", () -> shadowOf(detecting).peekNextStartedActivity() != null);
        return nextStarted(detecting);
    }

    /**
     * The microphone hearing a piano, at the pace a microphone delivers it: every STRIKE + GAP
     * seconds the key that the app asks for is struck (a tone with a few harmonics that decays),
     * in tune unless its next strike is set in {@code once}: WRONG plays three semitones higher,
     * NOISE plays noise, SHORT stops after a fifth of the strike.
     */
    static class PianoTone implements ShadowAudioRecord.AudioRecordSource {
        static final int RATE = 44100;
        /**
         * 57330 samples, that is 1.3 s; GAP is 13230 samples, 0.3 s, so one strike plus its
         * silence is 70560 samples, 1.6 s.
         */
        static final int STRIKE = RATE * 13 / 10;
        static final int GAP = RATE * 3 / 10;
        static final double[] HARMONICS = {1, 0.6, 0.4, 0.25};
        static final String WRONG = "wrong", NOISE = "noise", SHORT = "short";
        /**
         * The test thread fills this, and the recording thread empties it.
         */
        final Map<Integer, String> once = new ConcurrentHashMap<>();
        /**
         * Fixed seed: the NOISE strikes are the same on every run.
         */
        private final Random random = new Random(1);
        private long sample;
        private double frequency;
        private String kind;

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
            try {
                // Paces delivery to real time: a read of 11025 samples sleeps 250 ms.
                Thread.sleep(size * 1000L / RATE);
            } catch (InterruptedException e) {
                // Keeps the interrupt visible to the recording thread's own loop.
                Thread.currentThread().interrupt();
            }
            for (int i = 0; i < size; i++, sample++) {
                int t = (int) (sample % (STRIKE + GAP));
                if (t == 0) {
                    // The key is read only at the start of a strike, so a key change mid-strike
                    // waits for the next one.
                    int key = TxCorePipe.txCore.TxGetInsPlayingString();
                    // Removing the entry makes an override last for one strike; the next strike of
                    // the same key is in tune.
                    kind = once.remove(key);
                    // Key 49 gives 440 Hz and key 1 gives 440 * 2^(-48/12) = 27.5 Hz. WRONG raises
                    // this by 2^(3/12), about 1.19, or 300 cents.
                    frequency = 440 * Math.pow(2, (key - 49 + (WRONG.equals(kind) ? 3 : 0)) / 12.0);
                }
                double value = 0;
                // The loop does not run in the gap, or after STRIKE / 5 (11466 samples) for SHORT,
                // so those samples are silence.
                for (int h = 0; t < (SHORT.equals(kind) ? STRIKE / 5 : STRIKE) && h < HARMONICS.length; h++) {
                    value += NOISE.equals(kind) ? random.nextGaussian() / 2
                            : HARMONICS[h] * Math.sin(2 * Math.PI * (h + 1) * frequency * t / RATE);
                }
                // Decays by e over three seconds. At the start, in-tune harmonics add to at most
                // 2.25, giving 13500, well inside a short.
                data[offset + i] = (short) (6000 * Math.exp(-t / (3.0 * RATE)) * value);
            }
            return size;
        }
    }
}

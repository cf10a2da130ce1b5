/*
 * Runs whole probes against the simulated piano of AppTestSupport, with the recording thread
 * feeding the engine at real speed while waitFor drives the main looper. It checks the detecting
 * screen's prompts and its wrong-key dialog, and that recording starts and stops across close and
 * pause. It also checks that samples reach the listener, the result chart and its graded comment,
 * and the last probe shown when the app is reopened. Measurements are read back through
 * ResultActivityHelper as deviations in cents. The keys probed are 1, 13, 25 and so on up to 85,
 * every twelfth key, eight in all.
 */
package com.lanririx.pianoprober;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.lanririx.txcorelib.TxCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest extends AppTestSupport {
    /**
     * The key number counts from 1 and the array from 0. A txInt above 0 marks a measured key,
     * with txFloat as its deviation. An unmeasured key gives NaN, which fails any assertEquals
     * with a tolerance.
     */
    private static float deviation(int key) {
        TxCore.JTxIntFloatStruct record = new ResultActivityHelper().UI_GetDetectedKeys()[key - 1];
        return record.txInt > 0 ? record.txFloat : Float.NaN;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detectingMeasuresEachKeyAsksAboutWrongKeysAndOpensTheResult() throws Exception {
        // Each entry changes only the next strike of that key. Key 1 sounds too short, key 13 is
        // noise, and keys 25 and 61 sound three semitones sharp, which is 300 cents. For key 61
        // that is 440·2^(15/12) ≈ 1046.5 Hz instead of 880 Hz.
        PianoTone tone = new PianoTone();
        tone.once.put(1, PianoTone.SHORT);
        tone.once.put(13, PianoTone.NOISE);
        tone.once.put(25, PianoTone.WRONG);
        tone.once.put(61, PianoTone.WRONG);
        DetectingActivity detecting = startProbe(tone).get();
        View waveform = detecting.findViewById(R.id.waveformView);
        // Clears the flag first, so the check further down only counts redraws caused by the
        // samples that arrive.
        shadowOf(waveform).clearWasInvalidated();
        // In the default notation key 1 is named A2; the scientific notation test below expects
        // A0.
        assertEquals("Strike key 1 (A2)", text(detecting, R.id.first_textView));
        assertEquals(detecting.getString(R.string.Mute_Unison_Switch_on), text(detecting, R.id.help_textView));

        waitFor("holding", () -> text(detecting, R.id.second_textView).equals(detecting.getString(R.string.T2_HOLDING)));
        // The cut-short first strike of key 1 is expected to bring the prompt to strike again; the
        // next strike is in tune and gets measured.
        waitFor("strike again", () -> text(detecting, R.id.second_textView).equals(detecting.getString(R.string.T2_STRIKE)));
        assertTrue("the waveform gets samples", shadowOf(waveform).wasInvalidated());
        waitFor("key 13", () -> text(detecting, R.id.first_textView).equals("Strike key 13 (A1)"));
        assertEquals(0, deviation(1), 2);
        // The noise strike of key 13 gives the invalid-tone prompt and keeps key 13 as the key
        // asked for; its next strike is in tune.
        waitFor("invalid tone", () -> text(detecting, R.id.second_textView).equals(detecting.getString(R.string.T2_INVALID_TONE)));
        assertEquals("Strike key 13 (A1)", text(detecting, R.id.first_textView));

        // Key 25 is asked about before key 61. So No goes to key 25, which is then struck again in
        // tune, and Yes goes to key 61, which keeps its 300-cent reading.
        for (int answer : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            waitFor("the wrong-key question", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            assertEquals(detecting.getString(R.string.T2_WRONGKEY), text(detecting, R.id.second_textView));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
            idle();
        }
        waitFor("the result screen", () -> shadowOf(detecting).peekNextStartedActivity() != null);
        assertEquals(ResultActivity.class.getName(), nextStarted(detecting).getComponent().getClassName());
        // Opening the result screen is expected to stop recording by then.
        assertFalse(TxCorePipe.getInstance().recording());
        assertEquals("No measures key 25 again", 0, deviation(25), 2);
        assertEquals("Yes keeps the measurement of key 61", 300, deviation(61), 2);
        for (int key : new int[]{13, 37, 49, 73, 85}) assertEquals(0, deviation(key), 2);
        // After a complete probe, the tuning curve is expected to be designed.
        assertTrue("the tuning curve is designed", SetPianoHelper.UI_HasProbed());
    }

    @Test
    public void scientificNotationNamesTheKeyAndCloseStopsTheRecording() throws Exception {
        // Clicks the scientific notation box on the settings view before Probe.
        DetectingActivity detecting = startProbe(new PianoTone(), R.id.scientificNotation_checkBox).get();
        assertEquals("Strike key 1 (A0)", text(detecting, R.id.first_textView));
        waitFor("holding", () -> text(detecting, R.id.second_textView).equals(detecting.getString(R.string.T2_HOLDING)));
        assertTrue(TxCorePipe.getInstance().recording());
        // Close is expected to stop recording at once, before the looper is drained again.
        click(detecting, R.id.close_button);
        assertFalse(TxCorePipe.getInstance().recording());
        assertTrue(detecting.isFinishing());
    }

    @Test
    public void detectingListensAgainAfterAPauseWithOneRecorder() throws Exception {
        // Collects every thread that reads from the microphone. A concurrent set is needed because
        // reads happen off the test thread.
        Set<Thread> readers = ConcurrentHashMap.newKeySet();
        ActivityController<DetectingActivity> detecting = startProbe(new PianoTone() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                readers.add(Thread.currentThread());
                return super.readInShortArray(data, offset, size, isBlocking);
            }
        });
        // Pausing is expected to stop recording, and resuming to start it again.
        detecting.pause();
        assertFalse(TxCorePipe.getInstance().recording());
        detecting.resume();
        assertTrue("listening again", TxCorePipe.getInstance().recording());
        // The first second lets a reader stopped by the pause finish its last quarter-second read.
        // Only the threads seen in the second second are then counted, and there must be exactly
        // one.
        Thread.sleep(1000);
        readers.clear();
        Thread.sleep(1000);
        assertEquals("one recorder", 1, readers.size());
    }

    @Test
    public void eachReadReachesTheEngineWithItsOwnSamples() throws Exception {
        // A quiet hum, one step louder with each read.
        AtomicInteger reads = new AtomicInteger();
        startProbe(new PianoTone() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                super.readInShortArray(data, offset, size, isBlocking);
                // Replaces the whole read with 10 times the read's number, so the last sample of
                // each delivery tells which read it came from: 10, 20, 30 and so on.
                Arrays.fill(data, offset, offset + size, (short) (10 * reads.incrementAndGet()));
                return size;
            }
        });
        // The waveform view is slow once, and the next reads queue behind it.
        List<Short> peaks = new CopyOnWriteArrayList<>();
        TxCorePipe.getInstance().setAudioDataReceivedListener(amplitudes -> {
            peaks.add(amplitudes[amplitudes.length - 1]);
            // Blocks the first callback for 0.7 s, about three reads at a quarter of a second
            // each, so later reads wait behind it.
            if (peaks.size() == 1) LockSupport.parkNanos(700_000_000L);
        });
        waitFor("three reads", () -> peaks.size() >= 3);
        // The second and third callbacks must carry different sample values, so each queued read
        // must keep its own data.
        assertNotEquals(peaks.get(1), peaks.get(2));
    }

    @Test
    public void resultChartsTheCurveAndKeysGradesThemAndDoneSavesAndReturns() throws Exception {
        // probeInTune gives the intent the detecting screen sent after a probe where every key was
        // struck in tune.
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, probeInTune()).setup().get();
        // Data set 1 is the designed curve with one entry for each of the 88 keys, and data set 2
        // holds the eight measured keys.
        List<ILineDataSet> sets = ((LineChart) result.findViewById(R.id.view_result)).getData().getDataSets();
        assertEquals(3, sets.size());
        ILineDataSet curve = sets.get(1);
        ILineDataSet detected = sets.get(2);
        assertEquals(88, curve.getEntries().size());
        // The keys measured in tune; the designed curve lowers key 1 by 10 cents, fading out at key 37.
        assertEquals(-10, curve.getEntries().get(0).getY(), 0.1);
        // Key 13 lies a third of the way from key 1 to key 37, so the curve there is −10 × (1 −
        // 12/36) ≈ −6.67 cents.
        assertEquals(-10 * 2 / 3f, curve.getEntries().get(12).getY(), 0.1);
        assertEquals(0, curve.getEntries().get(60).getY(), 0.1);
        assertEquals(8, detected.getEntries().size());
        assertEquals(85, detected.getEntries().get(7).getX(), 0);
        assertEquals(0, detected.getEntries().get(7).getY(), 2);
        // The measured keys lie about 0 cents, and the curve lies at −10, −6.67, −3.33 and then 0.
        // Their distances add up to 20 cents over 8 keys, giving 2.50.
        assertEquals("Average deviation: 2.50 cents. The piano is slightly out of tune.", text(result, R.id.probe_comment_textView));

        click(result, R.id.help_button);
        assertEquals(HelpActivity.class.getName(), nextStarted(result).getComponent().getClassName());
        click(result, R.id.done_button);
        Intent main = nextStarted(result);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The flag is checked on its own bit, so other flags on the intent don't matter.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void reopenedAppShowsTheLastProbeDateAndItsResult() throws Exception {
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, probeInTune()).setup().get();
        String comment = text(result, R.id.probe_comment_textView);
        click(result, R.id.done_button);

        // Builds the main screen from the intent Done sent, the way the app returns to it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(result)).setup().get();
        // The date is formatted in the default locale, the same way the screen is expected to show
        // it, followed by a space and more text.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        assertTrue(text(main, R.id.proberesult_textView).startsWith("Last probe: " + today + " "));
        View resultButton = main.findViewById(R.id.showresult_button);
        assertTrue(resultButton.isEnabled());
        assertEquals(1f, resultButton.getAlpha(), 0);

        click(main, R.id.showresult_button);
        Intent show = nextStarted(main);
        // The extra marks a result screen opened from the main screen, and such a screen's Done is
        // expected just to finish.
        assertEquals(ResultActivity.fromSetting, show.getIntExtra(ResultActivity.Entance_Type, 0));
        ResultActivity shown = Robolectric.buildActivity(ResultActivity.class, show).setup().get();
        assertEquals(comment, text(shown, R.id.probe_comment_textView));
        click(shown, R.id.done_button);
        assertTrue(shown.isFinishing());
        assertNull(shadowOf(shown).getNextStartedActivity());
    }

    @Test
    public void commentGradesTheAverageDeviationAtEachThreshold() throws Exception {
        // A probe in tune gives the eight measured keys that the cases below move relative to the
        // curve.
        probeInTune();
        ResultActivityHelper helper = new ResultActivityHelper();
        // The helper needs a context to look up the comment strings.
        helper.mActivityContext = RuntimeEnvironment.getApplication();
        TxCore.JTxIntFloatStruct[] keys = helper.UI_GetDetectedKeys();
        // Each row gives two deviations in cents and the comment expected. Rows sit just either
        // side of the 30, 10 and 2 cent marks. The last two rows differ only in sign, so the grade
        // depends on sign as well as size.
        Object[][] cases = {
                {-30.01f, -30.01f, R.string.COMMENT_NEED_PITCH_RAISED},
                {30.01f, 30.01f, R.string.COMMENT_PIANO_LARGELY_OUTOF_TUNE},
                {29.99f, 29.99f, R.string.COMMENT_PIANO_OUTOF_TUNE},
                {10.01f, -10.01f, R.string.COMMENT_PIANO_SOMEWHAT_OUTOF_TUNE},
                {9.99f, -9.99f, R.string.COMMENT_ALMOST_ACCURATY},
                {2.01f, 2.01f, R.string.COMMENT_PIANO_SLIGHTLY_OUTOF_TUNE},
                {1.99f, 1.99f, R.string.COMMENT_ACCURATY},
                {1.99f, -1.99f, R.string.COMMENT_EXCELLENTLY_ACCURATY},
        };
        for (Object[] c : cases) {
            // Sets the curve so that the measured keys lie alternately the two given cents from it.
            TxCore.JInsStretch curve = TxCorePipe.txCore.TxGetInsStretch(false);
            int measured = 0;
            for (int k = 0; k < keys.length; k++) {
                // Setting the curve to the measured value minus c makes measured minus curve equal
                // c. For example, a key measured at 0.5 with c = 2.01 gets a curve value of −1.51.
                if (keys[k].txInt > 0) curve.stretchVals[k] = keys[k].txFloat - (float) c[measured++ % 2];
            }
            TxCorePipe.txCore.TxSetInsStretch(curve);
            String expected = helper.mActivityContext.getString((int) c[2]);
            assertTrue(expected, helper.UI_GetProbeComment().endsWith(expected));
        }
        // After the last row, ±1.99, the shown average is 1.99, so the average is taken over the
        // sizes of the deviations.
        assertTrue(helper.UI_GetProbeComment().startsWith("Average deviation: 1.99 cents. "));
        // With no key measured, the comment is only the not-completed text, with no average before
        // it.
        helper.UI_ResetDetectPitchDeviation();
        assertEquals(helper.mActivityContext.getString(R.string.COMMENT_NOT_COMPLETED), helper.UI_GetProbeComment());
    }
}

/*
 * Drives the main screen as a user would and checks which of its two views is up, the pitch
 * picker, the paired notation boxes and the mute switch. It also covers the checks Probe makes
 * before it opens the detecting screen: the microphone permission, the stored frequency's range
 * and a question when a tuning curve exists. Settings are read back through SetPianoHelper and
 * TxCorePipe.txCore, so these tests see the same stored state the app uses. Each test builds its
 * own main screen with start().
 */
package com.lanririx.pianoprober;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {
    /**
     * Builds and resumes a fresh main screen and runs the queued main-looper work. It then takes
     * one started intent off the queue, so a later getNextStartedActivity only sees what the test
     * itself starts.
     */
    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(main).getNextStartedActivity(); // the request for the microphone, where it is missing
        return main;
    }

    /**
     * isShown is true only when the view and every ancestor are visible, so it tells which of the
     * start and settings views is on screen.
     */
    private static boolean shown(MainActivity main, int id) {
        return main.findViewById(id).isShown();
    }

    private static boolean checked(MainActivity main, int id) {
        return ((CheckBox) main.findViewById(id)).isChecked();
    }

    /** Chooses a row of the latest list dialog: the pitch picker or the action sheet. */
    private static ListView chooseRow(int row) {
        // The latest alert dialog is whichever list dialog the last click opened. performItemClick
        // runs the list's item listener the way a tap would, and idle then lets the dialog's
        // reaction run.
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        shadowOf(list).performItemClick(row);
        idle();
        return list;
    }

    /**
     * A first start is expected to show the start view, with the result button visible but
     * disabled and dimmed.
     */
    @Test
    public void firstStartShowsTheStartViewWithNoProbeAndADimmedResultButton() {
        MainActivity main = start();
        assertTrue(shown(main, R.id.start_button));
        assertFalse(shown(main, R.id.stdFreq_button));
        assertEquals("No probe yet.", ((TextView) main.findViewById(R.id.proberesult_textView)).getText().toString());
        Button result = main.findViewById(R.id.showresult_button);
        assertTrue(result.isShown());
        assertFalse(result.isEnabled());
        // A tolerance of 0 means the alpha must be exactly 0.7, not merely below 1.
        assertEquals(0.7f, result.getAlpha(), 0);
    }

    @Test
    public void settingsPickThePitchOneNotationAndMuteThenBackReturns() {
        MainActivity main = start();
        click(main, R.id.start_button);
        assertTrue(shown(main, R.id.stdFreq_button));
        assertFalse(shown(main, R.id.start_button));

        Button freq = main.findViewById(R.id.stdFreq_button);
        assertEquals("440Hz", freq.getText().toString());
        click(main, R.id.stdFreq_button);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = picker.getListView();
        // The picker has 61 rows in steps of 1 Hz: row 0 is 400 Hz and row 60 is 460 Hz. So 440 Hz
        // is row 40, and choosing row 42 gives 442 Hz.
        assertEquals(61, list.getCount());
        assertEquals("400", list.getItemAtPosition(0).toString());
        assertEquals("460", list.getItemAtPosition(60).toString());
        assertEquals(40, list.getCheckedItemPosition());
        chooseRow(42);
        assertEquals("442Hz", freq.getText().toString());
        assertFalse(picker.isShowing());

        // The two notation boxes work as a pair. Clicking one checks it and clears the other, and
        // clicking the box that is already checked leaves it checked.
        assertTrue(checked(main, R.id.hermhzNotation_checkBox));
        click(main, R.id.scientificNotation_checkBox);
        assertTrue(checked(main, R.id.scientificNotation_checkBox));
        assertFalse(checked(main, R.id.hermhzNotation_checkBox));
        click(main, R.id.scientificNotation_checkBox);
        assertTrue("a chosen box stays chosen", checked(main, R.id.scientificNotation_checkBox));
        click(main, R.id.hermhzNotation_checkBox);
        assertFalse(checked(main, R.id.scientificNotation_checkBox));
        assertTrue(checked(main, R.id.hermhzNotation_checkBox));

        // The first click on the switch turns mute off and the second turns it back on, and the
        // static helper sees each change at once.
        assertTrue("a first start mutes unison", SetPianoHelper.UI_IsMuteUnison());
        click(main, R.id.muteUnison_switch);
        assertFalse(SetPianoHelper.UI_IsMuteUnison());
        click(main, R.id.muteUnison_switch);
        assertTrue(SetPianoHelper.UI_IsMuteUnison());

        click(main, R.id.previous_button);
        assertTrue(shown(main, R.id.start_button));
        assertFalse(shown(main, R.id.stdFreq_button));
    }

    /**
     * Probe is expected to store the frequency and notation and apply the mute setting before it
     * checks the microphone. So even a Probe refused for a missing permission leaves the settings
     * saved.
     */
    @Test
    public void probeStoresTheSettingsAppliesMuteNeedsTheMicrophoneAndOpensDetecting() {
        MainActivity main = start();
        click(main, R.id.start_button);
        click(main, R.id.stdFreq_button);
        chooseRow(42);
        click(main, R.id.scientificNotation_checkBox);
        click(main, R.id.muteUnison_switch);
        // Changes the engine's unison setting directly, without the switch. The mute check after
        // Probe can then only pass if Probe itself applies the switch's setting to the engine.
        TxCorePipe.txCore.TxEnableUnison(false);

        click(main, R.id.prober_button);
        // Without RECORD_AUDIO this toast is expected and no activity starts, yet the asserts
        // below find the settings already stored.
        assertEquals("没有麦克风权限。", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        SetPianoHelper.ProberPianoInfo stored = new SetPianoHelper().UI_GetInsInfo();
        assertEquals(442f, stored.stdFreq, 0);
        // noteFormat 1 stands for the scientific notation chosen above, and the frequency is the
        // 442 Hz from row 42.
        assertEquals(1, stored.noteFormat);
        assertFalse("the switch's setting is applied", SetPianoHelper.UI_IsMuteUnison());

        // After the permission is granted, the same click opens the detecting screen.
        grantMicrophone();
        click(main, R.id.prober_button);
        assertEquals(DetectingActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void probeWithATuningCurveAsksWhetherItIsTheSamePiano() {
        MainActivity main = start();
        grantMicrophone();
        // Gives the stored piano a default tuning curve, which makes Probe show a sheet asking
        // whether this is the same piano.
        assertTrue(new SetPianoHelper().UI_UseDefaultCurve(0));
        click(main, R.id.start_button);
        click(main, R.id.muteUnison_switch);

        click(main, R.id.prober_button);
        // Row 0 answers "same piano": the detecting screen opens and the curve is kept. Row 1
        // below answers "another piano" and the curve is cleared.
        ListView sheet = chooseRow(0);
        assertEquals(main.getString(R.string.probe_same_piana), sheet.getItemAtPosition(0).toString());
        assertEquals(DetectingActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue("the same piano keeps its curve", SetPianoHelper.UI_HasTuningCurve());

        click(main, R.id.prober_button);
        sheet = chooseRow(1);
        assertEquals(main.getString(R.string.probe_another_piano), sheet.getItemAtPosition(1).toString());
        assertEquals(DetectingActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertFalse("another piano starts afresh", SetPianoHelper.UI_HasTuningCurve());
    }

    /**
     * UI_ModifyPiano accepts 400 to 480 Hz, both ends included, returning 0. The picker itself
     * only offers 400 to 460 Hz.
     */
    @Test
    public void modifyPianoTakes400To480HzAndProbeRefusesOthersLeavingTheScreen() {
        start();
        SetPianoHelper helper = new SetPianoHelper();
        SetPianoHelper.ProberPianoInfo piano = helper.UI_GetInsInfo();
        for (float freq : new float[]{400f, 480f}) {
            piano.stdFreq = freq;
            assertEquals(0, helper.UI_ModifyPiano(piano));
            assertEquals(freq, helper.UI_GetInsInfo().stdFreq, 0);
        }
        // Values 0.1 Hz outside that range return -1 and leave the stored value unchanged. It
        // stays at 480, the last accepted value from the loop above.
        for (float freq : new float[]{399.9f, 480.1f}) {
            piano.stdFreq = freq;
            assertEquals(-1, helper.UI_ModifyPiano(piano));
            assertEquals(480f, helper.UI_GetInsInfo().stdFreq, 0);
        }

        // Writes 490 Hz through the engine, which skips UI_ModifyPiano's range check, and persists
        // it so the next main screen loads it.
        TxCorePipe.txCore.TxChangeInsStdFreq(490f, false);
        TxCorePipe.txCore.storeUserStatus();
        grantMicrophone();
        MainActivity main = start();
        click(main, R.id.start_button);
        // With 490 Hz stored, Probe starts nothing and the settings view stays up; the button
        // shows the stored value as it is.
        click(main, R.id.prober_button);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(shown(main, R.id.prober_button));
        assertEquals("490Hz", ((Button) main.findViewById(R.id.stdFreq_button)).getText().toString());
    }

    /**
     * Probe states as the test expects them: 1 when there is no curve, 2 after mute is turned on
     * over a curve, and 0 after it is turned off again.
     */
    @Test
    public void probeStateIsFreshWithoutACurveRedoneWhenMutingAnUnmutedCurveElseAsked() {
        start();
        SetPianoHelper helper = new SetPianoHelper();
        assertEquals(1, helper.getProbeState());
        helper.UI_UseDefaultCurve(0);
        helper.UI_MuteUnison(true);
        assertEquals(2, helper.getProbeState());
        helper.UI_MuteUnison(false);
        assertEquals(0, helper.getProbeState());
    }
}

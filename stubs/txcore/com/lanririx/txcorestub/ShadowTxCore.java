// Stand-in for the native pitch engine (the txcore-lib library behind TxCore), which can't be had
// here: a Robolectric shadow of com.lanririx.txcorelib.TxCore, registered in robolectric.properties,
// that answers the native methods this app calls and computes its answers from its input. It is
// not the real engine: it measures a key's pitch by autocorrelation and keeps a plain tuning curve.
package com.lanririx.txcorestub;

import com.lanririx.pianoprober.DetectingActivityHelper;
import com.lanririx.pianoprober.TxConstants;
import com.lanririx.txcorelib.TxCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(TxCore.class)
public class ShadowTxCore {
    private static final int KEYS = 88;
    /** The keys that a probe asks for, in ascending order: the A of each octave. */
    private static final short[] PROBE_KEYS = {1, 13, 25, 37, 49, 61, 73, 85};
    private static final String[] NOTE_NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    private static final String STATE_FILE = "txcore-state.bin";
    /** Samples a block: each block reports its amplitude and is tested for the start of a note. */
    private static final int BLOCK = 1024;
    /**
     * A block whose peak (of the doubled 16-bit samples that TxCorePipe passes) rises over this
     * starts a note: about -36 dB of full scale, well over a phone microphone's noise.
     */
    private static final int NOTE_THRESHOLD = 1000;
    /** Smallest normalised autocorrelation at the period that counts as a clear periodic tone. */
    private static final double MIN_CLARITY = 0.8;
    /** The period is refined on multiples of it up to this lag, in samples. */
    private static final double REFINE_LAG = 4096;

    // Saved state
    private TxCore.JTxInsInfo current;
    private List<TxCore.JTxInsInfo> instruments;
    private int currentIndex;
    private TxCore.JInsStretch curve;
    private boolean useStretch;
    private boolean unison;
    /** Deviation in cents of each key, NaN where the key holds no detection record. */
    private float[] deviations;

    private String folder;
    private short playingKey = 1;
    private int appMode;
    private int autoDetectMode;
    private int sampleRate = 44100;

    // Measurement
    private int blockCount;
    private int blockMin;
    private int blockMax;
    private final int[] amplitude = new int[2];
    /** A note may start only after a quiet block, so that a tone still ringing starts none. */
    private boolean armed = true;
    private boolean sounding;
    private float[] note = new float[0];
    private int noteLength;
    private float foundFrequency;

    @Implementation
    protected synchronized void TxInit() {
        current = new TxCore.JTxInsInfo();
        current._InstrumentType = 0;
        current._StdFreq = 440f;
        instruments = new ArrayList<>();
        currentIndex = 0;
        curve = new TxCore.JInsStretch(KEYS);
        useStretch = false;
        unison = true;
        deviations = new float[KEYS];
        Arrays.fill(deviations, Float.NaN);
    }

    @Implementation
    protected synchronized void SetFilePath(String directory) {
        folder = directory;
    }

    @Implementation
    protected synchronized void storeUserStatus() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, STATE_FILE)))) {
            ArrayList<HashMap<String, Object>> list = new ArrayList<>();
            for (TxCore.JTxInsInfo instrument : instruments) list.add(fieldsOf(instrument));
            out.writeObject(fieldsOf(current));
            out.writeObject(list);
            out.writeInt(currentIndex);
            out.writeObject(fieldsOf(curve));
            out.writeBoolean(useStretch);
            out.writeBoolean(unison);
            out.writeObject(deviations);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected synchronized boolean restoreUserStatus() {
        File file = new File(folder, STATE_FILE);
        if (!file.exists()) return false;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            current = fill(new TxCore.JTxInsInfo(), (Map<String, Object>) in.readObject());
            instruments = new ArrayList<>();
            for (Map<String, Object> fields : (List<Map<String, Object>>) in.readObject()) {
                instruments.add(fill(new TxCore.JTxInsInfo(), fields));
            }
            currentIndex = in.readInt();
            curve = fill(new TxCore.JInsStretch(), (Map<String, Object>) in.readObject());
            useStretch = in.readBoolean();
            unison = in.readBoolean();
            deviations = (float[]) in.readObject();
            return true;
        } catch (IOException | ClassNotFoundException e) {
            return false;
        }
    }

    // ---- Instruments --------------------------------------------------------------------------

    @Implementation
    protected synchronized int TxGetInsType() {
        return current._InstrumentType;
    }

    @Implementation
    protected synchronized int[] getInstrumentCount(short instrumentType) {
        int count = 0;
        for (TxCore.JTxInsInfo instrument : instruments) {
            if (instrument._InstrumentType == instrumentType) count++;
        }
        return new int[]{count};
    }

    @Implementation
    protected synchronized int[] addInstrument(TxCore.JTxInsInfo insinfo, TxCore.JTxInsOwnerInfo insownerinfo) {
        current = copy(insinfo, new TxCore.JTxInsInfo());
        instruments.add(copy(insinfo, new TxCore.JTxInsInfo()));
        currentIndex = instruments.size() - 1;
        storeUserStatus();
        return new int[]{0, currentIndex};
    }

    @Implementation
    protected synchronized int updateInstrument(TxCore.JTxInsInfo insinfo, TxCore.JTxInsOwnerInfo insownerinfo, boolean forceupdate) {
        current = copy(insinfo, new TxCore.JTxInsInfo());
        if (currentIndex < instruments.size()) instruments.set(currentIndex, copy(insinfo, new TxCore.JTxInsInfo()));
        storeUserStatus();
        return 0;
    }

    @Implementation
    protected synchronized TxCore.JTxInsInfo TxGetInsInfo() {
        TxCore.JTxInsInfo info = copy(current, new TxCore.JTxInsInfo());
        info._useStretch = useStretch;
        return info;
    }

    @Implementation
    protected synchronized boolean TxSetInsInfo(TxCore.JTxInsInfo insinfo) {
        current._szInsBrand = insinfo._szInsBrand;
        current._StdFreq = insinfo._StdFreq;
        current._noteNameFormat = insinfo._noteNameFormat;
        return true;
    }

    @Implementation
    protected synchronized void TxChangeInsStdFreq(float freq, boolean bLatest) {
        current._StdFreq = freq;
    }

    // ---- Tuning curve and unison --------------------------------------------------------------

    @Implementation
    protected synchronized TxCore.JInsStretch TxGetInsStretch(boolean bCurrent) {
        return copy(curve, new TxCore.JInsStretch());
    }

    @Implementation
    protected synchronized boolean TxSetInsStretch(TxCore.JInsStretch insstr) {
        if (insstr.stretchHars == null || insstr.stretchVals == null) return false;
        curve = copy(insstr, new TxCore.JInsStretch());
        return true;
    }

    @Implementation
    protected synchronized void TxEnableInsStretch(boolean bUseStr) {
        useStretch = bUseStr;
    }

    @Implementation
    protected synchronized boolean TxIsInsUseStretch() {
        return useStretch;
    }

    @Implementation
    protected synchronized void TxEnableUnison(boolean enable) {
        unison = enable;
    }

    @Implementation
    protected synchronized boolean TxIsUnison() {
        return unison;
    }

    /**
     * Recorded keys keep their deviation, keys between two recorded ones are interpolated linearly
     * and keys beyond the outermost ones take the nearest recorded value.
     */
    @Implementation
    protected synchronized TxCore.JInsStretch TxEstimateInsStretch() {
        TxCore.JInsStretch estimate = new TxCore.JInsStretch(KEYS);
        estimate.stretchTime = System.currentTimeMillis();
        int previous = -1;
        int recorded = 0;
        for (int k = 0; k < KEYS; k++) {
            estimate.stretchHars[k] = 1;
            if (Float.isNaN(deviations[k])) continue;
            recorded++;
            for (int j = previous + 1; j <= k; j++) {
                estimate.stretchVals[j] = previous < 0 ? deviations[k]
                        : deviations[previous] + (deviations[k] - deviations[previous]) * (j - previous) / (k - previous);
            }
            previous = k;
        }
        for (int j = previous + 1; previous >= 0 && j < KEYS; j++) estimate.stretchVals[j] = deviations[previous];
        estimate.estimatedResult = recorded < 2 ? -1 : 0;
        return estimate;
    }

    /** Adds adjustVal at key, fading linearly to 0 over below keys under it and above keys over it. */
    @Implementation
    protected synchronized TxCore.JInsStretch TxAdjustStretch(TxCore.JInsStretch insstr, float adjustVal, short key, short below, short above) {
        TxCore.JInsStretch adjusted = copy(insstr, new TxCore.JInsStretch());
        for (int k = 1; k <= adjusted.stretchVals.length; k++) {
            int distance = k - key;
            float weight = distance == 0 ? 1f
                    : distance < 0 ? (below > 0 ? Math.max(0f, 1f + distance / (float) below) : 0f)
                    : (above > 0 ? Math.max(0f, 1f - distance / (float) above) : 0f);
            adjusted.stretchVals[k - 1] += adjustVal * weight;
        }
        return adjusted;
    }

    // ---- Probe --------------------------------------------------------------------------------

    @Implementation
    protected synchronized short TxGetInsDiagnosisNextString() {
        for (short key : PROBE_KEYS) {
            if (Float.isNaN(deviations[key - 1])) return key;
        }
        return 0;
    }

    @Implementation
    protected synchronized short[] TxGetInsDiagnosisTable() {
        short[] table = new short[PROBE_KEYS.length];
        for (int i = 0; i < table.length; i++) table[i] = (short) (Float.isNaN(deviations[PROBE_KEYS[i] - 1]) ? 0 : 1);
        return table;
    }

    @Implementation
    protected synchronized TxCore.JTxIntFloatStruct[] TxGetInsDetectedKeys() {
        TxCore.JTxIntFloatStruct[] keys = new TxCore.JTxIntFloatStruct[KEYS];
        for (int k = 0; k < KEYS; k++) {
            keys[k] = new TxCore.JTxIntFloatStruct();
            keys[k].txInt = Float.isNaN(deviations[k]) ? 0 : 1;
            keys[k].txFloat = Float.isNaN(deviations[k]) ? 0f : deviations[k];
        }
        return keys;
    }

    @Implementation
    protected synchronized void TxResetInsDiagnosis() {
        Arrays.fill(deviations, Float.NaN);
    }

    @Implementation
    protected synchronized void TxResetInsDiagnosisString(short sn) {
        if (sn >= 1 && sn <= KEYS) deviations[sn - 1] = Float.NaN;
    }

    @Implementation
    protected synchronized boolean TxRemoveIHString(short string) {
        TxResetInsDiagnosisString(string);
        return true;
    }

    @Implementation
    protected synchronized void TxResetDetectRecord(short nStar) {
        Arrays.fill(deviations, Math.max(nStar, 1) - 1, KEYS, Float.NaN);
    }

    /** The key list never changes in this stand-in, so it is always the default one. */
    @Implementation
    protected synchronized void TxSetIHDefaultDetectStrings() {
    }

    @Implementation
    protected synchronized boolean TxIsIHDetectionComplete() {
        return false;
    }

    @Implementation
    protected synchronized boolean TxSetInsPlayingString(short string) {
        if (string < 1 || string > KEYS) return false;
        playingKey = string;
        return true;
    }

    @Implementation
    protected synchronized short TxGetInsPlayingString() {
        return playingKey;
    }

    @Implementation
    protected synchronized boolean TxSetDetection(int nCond) {
        sounding = false;
        noteLength = 0;
        return true;
    }

    @Implementation
    protected synchronized boolean TxChangeAutoDetectMode(int nNewMode) {
        autoDetectMode = nNewMode;
        return true;
    }

    @Implementation
    protected synchronized int TxGetAutoDetectMode() {
        return autoDetectMode;
    }

    @Implementation
    protected synchronized void TxSetAppMode(int nAppMode) {
        appMode = nAppMode;
    }

    @Implementation
    protected synchronized int TxGetAppMode() {
        return appMode;
    }

    @Implementation
    protected synchronized boolean TxSetAudioSignalFormat(int nSampleRate, int nAudioFormat, float freqLower, float freqUpper) {
        sampleRate = nSampleRate;
        return true;
    }

    /**
     * Names a key in the current instrument's note format, with sharps: 1 is scientific (A4, C#5),
     * 0 is Helmholtz as written in China (A0 is A2, A2 is A, A3 is a, A4 is a1).
     */
    @Implementation
    protected synchronized String TxGetNoteSymbal(short note, short flag, short nNoteText, boolean useSharp) {
        int midi = note + 20;
        int octave = midi / 12 - 1;
        String name = NOTE_NAMES[midi % 12];
        if (current._noteNameFormat == 1) return name + octave;
        if (octave >= 3) return name.toLowerCase() + (octave > 3 ? String.valueOf(octave - 3) : "");
        return name + (octave < 2 ? String.valueOf(2 - octave) : "");
    }

    // ---- Measurement --------------------------------------------------------------------------

    /**
     * Takes one sample. Each block of BLOCK samples reports its amplitude; while waiting, a loud
     * block starts a note, a note that turns quiet before a second of it is gathered is dropped,
     * and a full second is measured and reported as finished.
     */
    @Implementation
    protected synchronized TxCore.JTxIntFloatStruct TxDetectAudioSignal(int sample) {
        TxCore.JTxIntFloatStruct result = new TxCore.JTxIntFloatStruct();
        if (sounding && noteLength < note.length) note[noteLength++] = sample;
        blockMin = blockCount == 0 ? sample : Math.min(blockMin, sample);
        blockMax = blockCount == 0 ? sample : Math.max(blockMax, sample);
        if (++blockCount < BLOCK) return result;

        blockCount = 0;
        amplitude[0] = Math.max(blockMin, Short.MIN_VALUE);
        amplitude[1] = Math.min(blockMax, Short.MAX_VALUE);
        result.txInt = TxConstants.DETECTRESULT_AUDIO_AMP;
        boolean loud = Math.max(-blockMin, blockMax) > NOTE_THRESHOLD;
        if (!sounding) {
            if (loud && armed) {
                sounding = true;
                noteLength = 0;
                if (note.length != sampleRate) note = new float[sampleRate];
                result.txInt |= TxConstants.DETECTRESULT_AUDIO_B;
            }
            armed = !loud;
        } else if (!loud) {
            sounding = false;
            armed = true;
            result.txInt |= TxConstants.DETECTRESULT_AUDIO_I;
        } else if (noteLength == note.length) {
            sounding = false;
            foundFrequency = estimateFrequency(note, noteLength, targetFrequency(playingKey));
            result.txInt |= TxConstants.DETECTRESULT_FINISHDETECTION;
        }
        return result;
    }

    @Implementation
    protected synchronized int[] TxGetAudioAMP() {
        return amplitude.clone();
    }

    @Implementation
    protected synchronized TxCore.JTxIntIntFloatStruct TxFinishDetect() {
        TxCore.JTxIntIntFloatStruct result = new TxCore.JTxIntIntFloatStruct();
        result.txInt1 = TxConstants.DETECTRESULT_COMPLETE;
        result.txFloat = foundFrequency;
        if (foundFrequency > 0) {
            float cents = (float) (1200 * Math.log(foundFrequency / targetFrequency(playingKey)) / Math.log(2));
            deviations[playingKey - 1] = cents;
            current._DetectTime = System.currentTimeMillis();
            if (Math.abs(cents) > 50) result.txInt1 |= TxConstants.DETECTRESULT_NEWSTRING;
            result.txInt2 = DetectingActivityHelper.DIAG_Complete;
        } else {
            result.txInt2 = DetectingActivityHelper.DIAG_Invalid;
        }
        sounding = false;
        foundFrequency = 0;
        return result;
    }

    private double targetFrequency(int key) {
        return current._StdFreq * Math.pow(2, (key - 49) / 12.0);
    }

    /**
     * The fundamental by autocorrelation over the periods within half an octave of the target's,
     * refined between samples on multiples of the period; 0 when no clear periodic tone is found.
     */
    private float estimateFrequency(float[] x, int n, double target) {
        double period = sampleRate / target;
        int low = (int) Math.floor(period / Math.sqrt(2));
        int high = (int) Math.ceil(period * Math.sqrt(2));
        if (low < 2 || REFINE_LAG + 2 * high >= n) return 0;
        double[] energy = new double[n + 1];
        for (int i = 0; i < n; i++) energy[i + 1] = energy[i] + (double) x[i] * x[i];
        double[] r = new double[high + 2];
        int best = -1;
        for (int lag = low - 1; lag <= high + 1; lag++) r[lag] = correlation(x, n, lag, energy);
        for (int lag = low; lag <= high; lag++) {
            if (r[lag] >= r[lag - 1] && r[lag] >= r[lag + 1] && (best < 0 || r[lag] > r[best])) best = lag;
        }
        if (best < 0 || r[best] < MIN_CLARITY) return 0;
        double refined = best + peakOffset(r[best - 1], r[best], r[best + 1]);
        // Each step looks for the peak at up to four times the last multiple of the period, near
        // where the last estimate puts it, so that its error in samples is divided by the multiple.
        int multiple = 1;
        int next;
        while ((next = (int) Math.min(4L * multiple, (long) (REFINE_LAG / refined))) > multiple) {
            int centre = (int) Math.round(next * refined);
            double[] c = new double[7];
            for (int i = 0; i < c.length; i++) c[i] = correlation(x, n, centre - 3 + i, energy);
            int peak = 1;
            for (int i = 2; i <= 5; i++) if (c[i] > c[peak]) peak = i;
            refined = (centre - 3 + peak + peakOffset(c[peak - 1], c[peak], c[peak + 1])) / next;
            multiple = next;
        }
        return (float) (sampleRate / refined);
    }

    private static double correlation(float[] x, int n, int lag, double[] energy) {
        double sum = 0;
        for (int i = 0; i + lag < n; i++) sum += (double) x[i] * x[i + lag];
        double norm = Math.sqrt(energy[n - lag] * (energy[n] - energy[lag]));
        return norm == 0 ? 0 : sum / norm;
    }

    /** Where the peak of a parabola through three equally spaced values lies, from the middle one. */
    private static double peakOffset(double before, double middle, double after) {
        double curvature = before - 2 * middle + after;
        return curvature == 0 ? 0 : 0.5 * (before - after) / curvature;
    }

    // ---- Copies of TxCore's plain data classes, through their public fields -------------------

    private static HashMap<String, Object> fieldsOf(Object object) {
        HashMap<String, Object> fields = new HashMap<>();
        try {
            for (Field field : dataFields(object)) fields.put(field.getName(), copyOf(field.get(object)));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return fields;
    }

    private static <T> T fill(T object, Map<String, Object> fields) {
        try {
            for (Field field : dataFields(object)) {
                if (fields.containsKey(field.getName())) field.set(object, copyOf(fields.get(field.getName())));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    private static <T> T copy(T from, T to) {
        return fill(to, fieldsOf(from));
    }

    /** The public instance fields, less those that Robolectric's instrumentation adds. */
    private static List<Field> dataFields(Object object) {
        List<Field> fields = new ArrayList<>();
        for (Field field : object.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.getName().startsWith("__")) fields.add(field);
        }
        return fields;
    }

    private static Object copyOf(Object value) {
        if (value instanceof short[]) return ((short[]) value).clone();
        if (value instanceof float[]) return ((float[]) value).clone();
        return value;
    }
}

/*
 * Wraps TxCore calls for the result screen. It turns the instrument's stretch curve into chart
 * arrays, reads the per-key detected pitch deviations and turns the average gap between the two
 * into a text comment. It also designs a tuning curve automatically when none is in use, clamping
 * both ends, and saves or resets instrument data. Instance methods go through the static
 * TxCorePipe.txCore. String lookups go through mActivityContext, which the caller must set first.
 */
package com.lanririx.pianoprober;

import android.content.Context;
import android.util.Log;

import com.lanririx.txcorelib.TxCore;

import java.text.DecimalFormat;

public class ResultActivityHelper {
    /**
     * Name given to an auto-designed curve when TxIsUnison reports true; the other constant is
     * used otherwise.
     */
    public final static String  TuningCurve_NotMuted = "not muted tuning curve";
    public final static String  TuningCurve_Muted = "muted tuning curve";

    private TxCorePipe mTxCorePipe = TxCorePipe.getInstance();
    public Context             mActivityContext;

    /**
     * Returns key numbers 1..n, one per stretchHars entry, or an empty array when the instrument
     * uses no stretch.
     */
    public short[] UI_GetStretchKeyList() {
        short[] keys;
        if (TxCorePipe.txCore.TxIsInsUseStretch()) {
            TxCore.JInsStretch stretch = TxCorePipe.txCore.TxGetInsStretch(false);
            keys = new short[stretch.stretchHars.length];
            for (int i=0; i< stretch.stretchHars.length; i++) keys[i] = (short) (i+1);
        } else {
            keys = new short[0];
        }
        return keys;
    }

    public float[] UI_GetStretchValList() {
        float[] vals;
        // Copies into a new array, so the caller gets its own array even if the library reuses the
        // struct's array.
        if (TxCorePipe.txCore.TxIsInsUseStretch()) {
            TxCore.JInsStretch stretch = TxCorePipe.txCore.TxGetInsStretch(false);
            vals = new float[stretch.stretchVals.length];
            System.arraycopy(stretch.stretchVals, 0, vals, 0, stretch.stretchVals.length);
        } else {
            vals = new float[0];
        }
        return vals;
    }

    public TxCore.JTxIntFloatStruct[] UI_GetDetectedKeys() {
        return TxCorePipe.txCore.TxGetInsDetectedKeys();
    }

    public String UI_GetProbeComment() {
        TxCore.JInsStretch oldCurve = TxCorePipe.txCore.TxGetInsStretch(false);
        TxCore.JTxIntFloatStruct[] pitchDevate = TxCorePipe.txCore.TxGetInsDetectedKeys();
        // Both the stretch struct and the detected keys are fetched before this check, but a
        // comment is built only when stretch is in use and no diagnosis step remains.
        if (!TxCorePipe.txCore.TxIsInsUseStretch() || !UI_IsProbingCompleted()) {
            //检测未完成
            return mActivityContext.getString(R.string.COMMENT_NOT_COMPLETED);
        }  else {
            //计算与原调律曲线的偏差值
            int detectedKeyCount = 0;
            float totalDeviation = 0f;
            float totalRawDeviation = 0f;

            // Only keys with a positive txInt count; slot i is compared with the curve value at
            // the same index. The signed sum shows the overall direction, and the absolute sum
            // shows the spread.
            for (int i = 0; i < pitchDevate.length; i++) {
                if (pitchDevate[i].txInt > 0) {
                    detectedKeyCount++;
                    float rawdeviation = pitchDevate[i].txFloat - oldCurve.stretchVals[i]; //当前的偏差
                    totalRawDeviation += rawdeviation;
                    totalDeviation += Math.abs(rawdeviation);
                }
            }
            if (detectedKeyCount > 0) {
                totalDeviation = totalDeviation / detectedKeyCount;
                totalRawDeviation = totalRawDeviation / detectedKeyCount;
                DecimalFormat df = new DecimalFormat("0.00");
                String comment = mActivityContext.getString(R.string.average_deviation_cents, df.format(totalDeviation));
                int  commentIndex = -1;
                // Bands use the mean absolute deviation in cents, then the signed mean. With
                // deviations +12 and −8, the absolute mean is 10 and the signed mean is 2, so the
                // 2–10 band applies; since |2| is not below 2, the result is "slightly out of
                // tune".
                if (totalDeviation > 30) {
                    if (totalRawDeviation < -30) commentIndex = R.string.COMMENT_NEED_PITCH_RAISED;
                    else commentIndex = R.string.COMMENT_PIANO_LARGELY_OUTOF_TUNE;
                } else if (totalDeviation > 10) {
                    if (Math.abs(totalRawDeviation) > 5) commentIndex = R.string.COMMENT_PIANO_OUTOF_TUNE;
                    else commentIndex = R.string.COMMENT_PIANO_SOMEWHAT_OUTOF_TUNE;
                } else if (totalDeviation > 2) {
                    if (Math.abs(totalRawDeviation) < 2) commentIndex = R.string.COMMENT_ALMOST_ACCURATY;
                    else commentIndex = R.string.COMMENT_PIANO_SLIGHTLY_OUTOF_TUNE;
                } else {
                    if (Math.abs(totalRawDeviation) < 1) commentIndex = R.string.COMMENT_EXCELLENTLY_ACCURATY;
                    else commentIndex = R.string.COMMENT_ACCURATY;
                }
                String commentDescrip = "";
                if (commentIndex != -1) commentDescrip = mActivityContext.getString(commentIndex);
                comment += commentDescrip;
                return comment;
            }
            // Reached when no key was detected, so the caller receives null instead of text.
            return null;
        }
    }

    public static boolean UI_AutoDesigneTuningCurve() {
        // An instrument that already uses stretch is left unchanged and counts as success.
        if (TxCorePipe.txCore.TxIsInsUseStretch()) return true;

        TxCore.JInsStretch curve = TxCorePipe.txCore.TxEstimateInsStretch();
        // An estimatedResult of −1 or 1 aborts without storing anything; any other value
        // continues.
        if (curve.estimatedResult == -1) { //失谐测算错误
            Log.e("UI_AutoDesigneTuningCurve", "失谐测算错误；代码=" + curve.estimatedResult);
            return false;
        } else if (curve.estimatedResult == 1) { //调律曲线测算错误
            Log.e("UI_AutoDesigneTuningCurve", "调律曲线测算错误；代码=" + curve.estimatedResult);
            return false;
        }

        //第一个键偏移-10，偏移后的值限制在[-30,-10]之间
        float value = -10f;
        if (curve.stretchVals[0] + value < -30f) value = -30f - curve.stretchVals[0];
        else if (curve.stretchVals[0] + value > -10f) value = -10f - curve.stretchVals[0];

        curve = TxCorePipe.txCore.TxAdjustStretch(curve, value, (short) 1,
                (short) 0, (short) 36);
        // Reads index 87, the 88th key, so the estimated curve must have at least 88 values. A
        // value above 80 is pulled back to 80 by passing the overshoot as a negative shift at key
        // 88.
        if (curve.stretchVals[87] > 80f) {
            value = 80f - curve.stretchVals[87];
            curve = TxCorePipe.txCore.TxAdjustStretch(curve, value, (short) 88,
                    (short) 36, (short) 0);
        }

        if (TxCorePipe.txCore.TxIsUnison()) curve.stretchName = TuningCurve_NotMuted;
        else curve.stretchName = TuningCurve_Muted;

        // The curve is enabled and its mode stored only after TxSetInsStretch accepts it; if the
        // set fails, stretch stays disabled.
        if (TxCorePipe.txCore.TxSetInsStretch(curve)) {
            TxCorePipe.txCore.TxEnableInsStretch(true);

            SetPianoHelper.storeCurveMode();

            return true;
        } else {
            return false;
        }
    }

    /**
     * 检测结果保存
     */
    public void UI_SaveAutoDesignedCurve() {
        // Stores the current instrument info through the library's update call.
        TxCorePipe.txCore.updateInstrument(TxCorePipe.txCore.TxGetInsInfo(), null, false);
    }

    /**
     * 检测是否已全部完成
     */
    public boolean UI_IsProbingCompleted() {
        // Probing counts as complete when the library's next-diagnosis value is 0.
        return (TxCorePipe.txCore.TxGetInsDiagnosisNextString() == 0);
    }
    /**
     * 重置音高偏差检测记录并保存
     */
    public void UI_ResetDetectPitchDeviation() {
        // Clears the detection record, then stores the instrument so the reset persists.
        TxCorePipe.txCore.TxResetDetectRecord((short)0);

        TxCorePipe.txCore.updateInstrument(TxCorePipe.txCore.TxGetInsInfo(), null, false);
    }


}

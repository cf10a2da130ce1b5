/*
 * Sets up and queries the piano instrument held by the shared TxCore engine, which it reaches
 * through the static TxCorePipe.txCore. initHelper must run first: it stores the Application used
 * for preferences, initializes TxCore, adds a default piano if none exists, and turns unison off
 * on the first launch only. The UI_ methods then read or write the instrument's info and stretch
 * curve on that one engine, so they all see the same state. A curve's name tells its kind: the
 * built-in default curve, or one of the two ResultActivityHelper names, which count as a detected
 * curve.
 */
package com.lanririx.pianoprober;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanririx.txcorelib.TxCore;

import java.util.Date;

public class SetPianoHelper {
	/**
	 * Used whenever a brand is empty: for the first instrument added by _initPiano, and in
	 * UI_ModifyPiano.
	 */
	public static final String Default_Piano_Brand = "Piano";

	/**
	 * Preference key read with a default of -1, so its absence marks the first launch.
	 */
	private static final String key_everLaunched = "app everLaunched";

    /**
     * Written as the stretch name by UI_UseDefaultCurve and compared by UI_GetInsInfo to set
     * useDefaultCurve.
     */
    private static final String default_curve_name = "default";
	private static final String default_file_name = "detecting helper";
	/**
	 * Stretch values used for any insType other than 1. UI_UseDefaultCurve copies indices 0 to 87
	 * as floats into stretchVals, so the table must hold at least 88 entries.
	 */
	private static final double[] verticalStretch = new double[]{
			-6.456, -5.616, -4.921, -4.339, -5.083, -4.623, -4.231, -3.897,
			-3.535, -3.219, -2.942, -2.696, -2.473, -2.272, -2.095, -1.933,
			-1.788, -2.252, -2.109, -1.968, -1.839, -1.720, -1.606, -1.503,
			-1.402, -1.265, -1.177, -1.075, -0.981, -0.886, -1.303, -1.240,
			-1.179, -1.125, -1.070, -1.027, -0.984, -0.940, -0.895, -0.843,
			-0.783, -0.715, -0.651, -0.579, -0.495, -0.403, -0.292, -0.158,
			0.000, 0.174, 0.371, 0.599, 0.876, 1.178, 1.498, 1.833, 2.175,
			2.511, 2.859, 3.205, 3.561, 3.929, 4.297, 4.667, 5.048, 5.445,
			5.866, 6.319, 6.810, 7.348, 7.938, 8.589, 9.308, 10.102, 10.977,
			11.942, 13.004, 14.169, 15.445, 16.839, 18.363, 20.023, 21.837,
			23.757, 25.861, 28.153, 30.648, 33.358
	};
	/**
	 * Paired index by index with verticalStretch and copied into stretchHars.
	 */
	private static final short[] verticalHar = new short[]{
			4, 4, 4, 4, 3, 3, 3, 3, 3, 3,
			3, 3, 3, 3, 3, 3, 3, 2, 2, 2,
			2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1
	};
	/**
	 * Stretch values used when insType is 1. They are read over the same indices 0 to 87 as
	 * verticalStretch.
	 */
	private static final double[] grandStretch = new double[]{
			-10, -8.5, -7.26, -6.23, -5.84, -5.11, -4.50, -4, -3.55, -3.17, -2.85, -2.57, -2.33, -2.11, -1.93, -1.77, -1.63,
			-1.87, -1.76, -1.65, -1.54, -1.45, -1.35, -1.27, -1.19, -1.03, -0.97, -0.88, -0.80, -0.72, -1.18, -1.13,-1.09,-1.05,-1.01,-0.98,-0.94,-0.90,-0.86,-0.80,-0.73,-0.65,-0.57,-0.50,-0.41,-0.33,-0.23,-0.12,0.00
			,0.13,0.27,0.44,0.68,0.94,1.23,1.54,1.87,2.21,2.59,2.98,3.42,3.91,4.45,5.04,5.80,6.63,7.46,8.31,9.20,10.21,11.40,12.46,13.51,14.67,15.93,17.3,18.77,20.47,22.11,24.01
			,26.08,28.33,30.77,33.33,36.13,39.15,42.4,45.91
	};
	/**
	 * Paired index by index with grandStretch and copied into stretchHars.
	 */
	private static final short[] grandHar = new short[]{
			4, 4, 4, 4, 3, 3, 3, 3, 3, 3,
			3, 3, 3, 3, 3, 3, 3, 2, 2, 2,
			2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1
	};

	private TxCorePipe mTxCorePipe;

	/**
	 * Assigned by initHelper. UI_MuteUnison reads preferences through it, so calling that method
	 * before initHelper throws NullPointerException.
	 */
	private static Application mApplication;

	/**
	 * Snapshot that UI_GetInsInfo fills. UI_ModifyPiano takes the same type but reads only
	 * insBrand, stdFreq and noteFormat.
	 */
	public static class ProberPianoInfo {
        public String insBrand = "";
        public float stdFreq;
        public short noteFormat;
        public boolean useStretch;
        public boolean haveProbed;
        public boolean haveDetectedCurve;
        public boolean useDefaultCurve;

        /**
         * Starts at the epoch. UI_GetInsInfo overwrites it, and resets it to 0 when stretch is
         * off.
         */
        public Date detectedCurveDate = new Date(0);
        public Date lastProbeDate = new Date();
    }

    public SetPianoHelper() {
		mTxCorePipe = TxCorePipe.getInstance();
	}

	public void initHelper(Application app, String path) {
		mApplication = app;
		mTxCorePipe.initTxCore(path);
		// Runs after initTxCore, which calls TxInit and restoreUserStatus, so the instrument count
		// is taken from the restored state.
		_initPiano();

		SharedPreferences sharedPreferences = mApplication.getSharedPreferences(default_file_name, Context.MODE_PRIVATE);
		int everLaunched = sharedPreferences.getInt(key_everLaunched, -1);
		// The key is missing only before the first successful run. It is then stored as 1, so
		// unison is switched off once and not on later launches.
		if (everLaunched == -1) {
			SharedPreferences.Editor editor = mApplication.getSharedPreferences(default_file_name, Context.MODE_PRIVATE).edit();
			editor.putInt(key_everLaunched, 1);
			editor.apply();
			TxCorePipe.txCore.TxEnableUnison(false);
		}
	}

	/**
	 * Looks only at the first element of the count for the current instrument type. When it is
	 * zero, the current info is saved as a new instrument under the default brand.
	 */
	private void _initPiano() {
		short AppInstrumentType = (short) TxCorePipe.txCore.TxGetInsType();
		int[] InstrumentCount = TxCorePipe.txCore.getInstrumentCount(AppInstrumentType);
		if (InstrumentCount[0] == 0) {
			TxCore.JTxInsInfo pInfo = TxCorePipe.txCore.TxGetInsInfo();
			pInfo._szInsBrand = Default_Piano_Brand;
			TxCorePipe.txCore.addInstrument(pInfo, null);
		}
	}

    /**
     * Builds an 88-key curve from the grand tables when insType is 1 and from the vertical tables
     * otherwise. It names the curve "default" and enables stretch only if TxSetInsStretch accepts
     * the curve. Returns whether it was applied.
     */
    public boolean UI_UseDefaultCurve(int insType) {
		boolean useDefaultCurve = false;
		TxCore.JInsStretch pStretch = new TxCore.JInsStretch(88);

		int i;
		if (insType == 1) {
			for (i = 0; i < 88; ++i) {
				pStretch.stretchHars[i] = grandHar[i];
				pStretch.stretchVals[i] = (float) grandStretch[i];
			}
		} else {
			for (i = 0; i < 88; ++i) {
				pStretch.stretchHars[i] = verticalHar[i];
				pStretch.stretchVals[i] = (float) verticalStretch[i];
			}
		}

		TxCore.JInsStretch oldStretch = TxCorePipe.txCore.TxGetInsStretch(false);
		// Keeps the timestamp of the curve being replaced, so applying the default curve does not
		// change the recorded curve time.
		pStretch.stretchTime = oldStretch.stretchTime;
		pStretch.stretchName = default_curve_name;
		if (TxCorePipe.txCore.TxSetInsStretch(pStretch)) {
			TxCorePipe.txCore.TxEnableInsStretch(true);
			useDefaultCurve = true;
		}

		return useDefaultCurve;
	}

    public static boolean UI_IsProbeComplete() {
        return TxCorePipe.txCore.TxGetInsDiagnosisNextString() == 0;
    }

	/**
	 * True only when stretch is in use and the diagnosis table has at least one positive entry.
	 * For example, {0, -1, 2} gives true, while an empty table or {0, 0} gives false.
	 */
	public boolean UI_HasProbeResult() {
		if (!TxCorePipe.txCore.TxIsInsUseStretch()) {
			return false;
		}

		short[] pTempTable = TxCorePipe.txCore.TxGetInsDiagnosisTable();
		if (pTempTable.length == 0) {
			return false;
		}

		for (short val : pTempTable) {
			if (val > 0) {
				return true;
			}
		}

		return false;
	}

	public static boolean UI_HasTuningCurve() {
		return TxCorePipe.txCore.TxIsInsUseStretch();
	}

	public ProberPianoInfo UI_GetInsInfo() {
		TxCore.JTxInsInfo insInfo = TxCorePipe.txCore.TxGetInsInfo();

		ProberPianoInfo pReturnPiano = new ProberPianoInfo();

		pReturnPiano.insBrand = insInfo._szInsBrand;
		pReturnPiano.noteFormat = insInfo._noteNameFormat;
		pReturnPiano.stdFreq = insInfo._StdFreq;
		pReturnPiano.useStretch = insInfo._useStretch;
		// Uses the same completion test as UI_IsProbeComplete, but also requires stretch to be in
		// use.
		pReturnPiano.haveProbed = insInfo._useStretch && TxCorePipe.txCore.TxGetInsDiagnosisNextString() == 0;
		TxCore.JInsStretch pStretch = TxCorePipe.txCore.TxGetInsStretch(false);
		if (pReturnPiano.useStretch) {
			pReturnPiano.haveDetectedCurve = pStretch.stretchName.equals(ResultActivityHelper.TuningCurve_Muted) || pStretch.stretchName.equals(ResultActivityHelper.TuningCurve_NotMuted);
			pReturnPiano.detectedCurveDate.setTime(pStretch.stretchTime);
		} else {
			pReturnPiano.haveDetectedCurve = false;
			pReturnPiano.detectedCurveDate.setTime(0L);
		}

		// Checked even when stretch is off, so a stored default curve still reports
		// useDefaultCurve as true.
		pReturnPiano.useDefaultCurve = pStretch.stretchName.equals(default_curve_name);

		pReturnPiano.lastProbeDate.setTime(insInfo._DetectTime);

		return pReturnPiano;
	}

	/**
	 * Rejects any stdFreq outside 400 to 480 inclusive with -1 and changes nothing; 440 passes and
	 * 399.5 fails. An empty brand is replaced in the caller's object and the data is saved as a
	 * new instrument instead of updating the current one. Returns -1 if TxSetInsInfo fails,
	 * otherwise the add or update code.
	 */
	public int UI_ModifyPiano(ProberPianoInfo piano) {
		if (piano.stdFreq < 400 || piano.stdFreq > 480) {
			return -1;
		}

        boolean addInstrument = false;
		if (piano.insBrand.isEmpty()) {
			piano.insBrand = Default_Piano_Brand;
			addInstrument = true;
		}

		int resultCode = -1;
		TxCore.JTxInsInfo insInfo = TxCorePipe.txCore.TxGetInsInfo();
		// Compared before _StdFreq is overwritten below. Otherwise the change could not be
		// detected.
		boolean changedFreq = insInfo._StdFreq != piano.stdFreq;
		insInfo._szInsBrand = piano.insBrand;
		insInfo._StdFreq = piano.stdFreq;
		insInfo._noteNameFormat = piano.noteFormat;
		if (TxCorePipe.txCore.TxSetInsInfo(insInfo)) {
			if (addInstrument) {
				resultCode = TxCorePipe.txCore.addInstrument(insInfo, null)[0];
			} else {
				resultCode = TxCorePipe.txCore.updateInstrument(insInfo, null, false);
			}

			// The engine's frequency is changed only when the save returned 0 and the value really
			// differs.
			if (resultCode == 0 && changedFreq) {
				TxCorePipe.txCore.TxChangeInsStdFreq(insInfo._StdFreq, false);
			}
		}

		return resultCode;
	}

    /**
     * Stores the choice as 1 or 0 under "muteUnison", then applies it straight away on the calling
     * thread. Because useHandler is false, no NoticeMuteUnison message is sent.
     */
    public void UI_MuteUnison(boolean beMute) {
        SharedPreferences sharedPreferences = mApplication.getSharedPreferences(default_file_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("muteUnison", beMute ? 1 : 0);
        editor.apply();

        mTxCorePipe.enableMuteUnison(beMute, false);
    }

    public static boolean UI_IsMuteUnison() {
        // Muted means unison is disabled in TxCore.
        return !TxCorePipe.txCore.TxIsUnison();
    }

    public static boolean UI_IsMuteUnisonCurve() {
        return TxCorePipe.txCore.TxGetInsStretch(false).stretchName.equals(ResultActivityHelper.TuningCurve_Muted);
    }

	/**
	 * Writes the current instrument info back through updateInstrument without changing any field.
	 */
	public static void storeCurveMode() {
		TxCore.JTxInsInfo pInfo = TxCorePipe.txCore.TxGetInsInfo();
		Log.w("storeCurveMode", "保存到数据库");

		TxCorePipe.txCore.updateInstrument(pInfo, null, false);
	}

    /**
     * Same test that UI_GetInsInfo uses for haveDetectedCurve.
     */
    public static boolean UI_HasProbed() {
        if (!TxCorePipe.txCore.TxIsInsUseStretch()) {
            return false;
        }
        TxCore.JInsStretch pStretch = TxCorePipe.txCore.TxGetInsStretch(false);
        return pStretch.stretchName.equals(ResultActivityHelper.TuningCurve_Muted) || pStretch.stretchName.equals(ResultActivityHelper.TuningCurve_NotMuted);
    }

    /**
     * Returns 1 when stretch is off, because UI_HasProbeResult is then false as well. Returns 2
     * when unison is muted but the curve is not the muted-unison curve, and 0 otherwise.
     */
    public int getProbeState() {
        int state;
        if (!SetPianoHelper.UI_HasTuningCurve() && !UI_HasProbeResult()) {
            state = 1;
        } else if (!UI_IsMuteUnisonCurve() && UI_IsMuteUnison()) {
            state = 2;
        } else {
            state = 0;
        }

        return state;
    }
}

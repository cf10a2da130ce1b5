/*
 * Declares the Java side of a JNI bridge to the native library txcore-lib. A static initializer
 * loads the library when the class is first initialized, and every method of TxCore itself is a
 * native instance method whose body lives in that library. The nested classes are plain data
 * carriers passed into or returned from those methods: temperament deviations, per-string stretch
 * tables, instrument and owner records, and small int/float result pairs. TxCore declares no
 * fields, so any state kept between calls is not held in Java objects. Callers need a TxCore
 * instance to reach the natives, and the library must load before any of them runs.
 */
package com.lanririx.txcorelib;

public class TxCore {

    static {
        // Runs once, at class initialization, before any native method can be bound. If the
        // library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and the class
        // fails to initialize, so later uses of TxCore fail as well.
        System.loadLibrary("txcore-lib");
    }

    /**
     * Temperament record exchanged with TxGetInsTemper and TxSetInsTemper. It has no accessors, so
     * a caller edits the public fields directly before passing the object back.
     */
    static public class JMusicTemperament
    {
        public int       temperID = 0;            // 音律ID
        public String    temperName = "";          // 音律名称
        public String    comment = "";          // 音律说明

        // 相应各升降音的与平均律之间的差异，单位为厘分
        public float[]   deviation= new float[12];
    }

    /**
     * Per-string stretch table exchanged with TxGetInsStretch, TxSetInsStretch, TxAdjustStretch
     * and TxEstimateInsStretch. Entry i of stretchHars and stretchVals belongs to string i+1, and
     * the two arrays are meant to share one length.
     */
    static public class JInsStretch
    {
        /**
         * Leaves stretchHars and stretchVals null, so these arrays must be assigned before any
         * setter below is called. The sized constructor allocates them instead.
         */
        public JInsStretch()
        {
            estimatedResult = 0;
        }
        /**
         * Allocates one zero-filled slot per string. With insStrings 0 the arrays are empty and
         * every setter call is ignored, while a negative count throws NegativeArraySizeException.
         */
        public JInsStretch(int insStrings)
        {
            stretchHars = new short[insStrings];
            stretchVals = new float[insStrings];
            estimatedResult = 0;
        }
        /**
         * Takes a 1-based string number and writes index stringNum - 1, and numbers outside
         * 1..length are ignored without error. Example: with 88 strings, string 1 writes index 0,
         * string 88 writes index 87, and 0 or 89 change nothing.
         */
        public void SetStretch(int stringNum, short stretchHar, float stretchVal)
        {
            if ((stretchHars.length != 0) && (stringNum <= stretchHars.length) && (stringNum >= 1))
            {
                stretchHars[stringNum - 1] = stretchHar;
                stretchVals[stringNum - 1] = stretchVal;
            }
        }
        /**
         * Uses the same 1-based guard as SetStretch but updates only the harmonic entry, leaving
         * the value untouched.
         */
        public void ChangeStretchHar(int stringNum, short stretchHar)
        {
            if ((stretchHars.length != 0) && (stringNum <= stretchHars.length) && (stringNum >= 1))
            {
                stretchHars[stringNum - 1] = stretchHar;
            }
        }
        /**
         * Updates only the value entry. Its guard tests stretchHars, so it stays within
         * stretchVals only while both arrays have the same length, as the sized constructor leaves
         * them.
         */
        public void ChangeStretchVal(int stringNum, float stretchVal)
        {
            if ((stretchHars.length != 0) && (stringNum <= stretchHars.length) && (stringNum >= 1))
            {
                stretchVals[stringNum - 1] = stretchVal;
            }
        }

        public String stretchName = "";
        public String stretchComment = "";
        public short _InstrumentType;            // 乐器类型，钢琴、吉他等
        public String   _szInsBrand = "";        // 乐器品牌
        public String   _szInsModel = "";        // 乐器型号
        public String   _szPID = "";             // PID
        public long  stretchTime = 0;
        public short[] stretchHars;
        public float[] stretchVals;
        public int estimatedResult = 0;
    };


    // 本地状态变量
    static public class JTxInsInfo {
        /**
         * _InstrumentType, _lProductDate and _DetectTime start at -1 rather than Java's zero
         * default, while _iDBIndex, _StdFreq, _noteNameFormat and _useStretch stay zero or false
         * until filled.
         */
        public short _InstrumentType = -1;  // 乐器类型，钢琴、吉他等
        public String _szInsBrand = "";     // 乐器品牌
        public String _szInsModel = "";     // 乐器型号
        public String _szPID = "";          // PID
        public long _lProductDate = -1;    // 出厂日期
        public int _iDBIndex;               // 乐器在数据库中唯一编号
        public float _StdFreq;              // 标准基准音频率
        public short _noteNameFormat;       // 音名显示格式，比如 Bb还是A#
        public long _DetectTime = -1;      // 最后一次用于检测的时间
        public boolean _useStretch;         // 是否使用调音方案
    }

    /**
     * Owner record sent with JTxInsInfo to addInstrument and updateInstrument. It repeats the
     * type, brand, model and PID fields that JTxInsInfo also carries.
     */
    static public class JTxInsOwnerInfo {
        public String Area = "";            // 区域
        public String City = "";            // 城市
        public String FirstName = "";       // 微信 ID
        public String LastName = "";
        public String Email = "";           // Email 地址
        public String Contact = "";         // 联系方式
        public short _InstrumentType = -1;  // 乐器类型，钢琴、吉他等
        public String _szInsBrand = "";     // 乐器品牌
        public String _szInsModel = "";     // 乐器型号
        public String _szPID = "";

        public JTxInsOwnerInfo()
        {
            _InstrumentType = -1;
        }
    }

    /**
     * Int/float pair returned by TxDetectAudioSignal and TxDetectPCMFloatAudioSignal, and as an
     * array by TxGetInsDetectedKeys. What each half means is set by the native side.
     */
    static public class JTxIntFloatStruct
    {
        public int txInt;
        public float txFloat;
    };

    /**
     * Two ints and a float, returned only by TxFinishDetect.
     */
    static public class JTxIntIntFloatStruct
    {
        public int txInt1;
        public int txInt2;
        public float txFloat;
    }

    /**
     * Java 与 Native层的C++代码对接口
     */
    public native String stringFromTxlib();
    /**
     * Takes no arguments and returns nothing. Like every native here it is an instance method, so
     * it is reached through a TxCore object.
     */
    public native void TxInit();

    /**
     * addInstrument and updateInstrument both take the instrument and owner records together.
     * addInstrument answers with an int array, while updateInstrument returns a single int and
     * also takes a forceupdate flag.
     */
    public native int[] addInstrument(JTxInsInfo insinfo, JTxInsOwnerInfo insownerinfo);
    public native int[] getInstrumentCount(short instrumentType);
    public native int updateInstrument(JTxInsInfo insinfo, JTxInsOwnerInfo insownerinfo, boolean forceupdate);

    /**
     * These three setters take plain int limits for instruments, instrument records and stretch
     * tables, and nothing on the Java side checks their range.
     */
    public native void setMaxInsNum(int maxInsNum);
    public native void setMaxInsRecordNum(int maxInsRecNum);
    public native void setMaxInsStretchNum(int maxInsStrNum);

    /**
     * storeUserStatus and restoreUserStatus form a pair. Restore reports its outcome as a boolean,
     * while store returns nothing.
     */
    public native void storeUserStatus();
    public native boolean restoreUserStatus();

    /**
     * Takes a sample rate, an int audio format and lower and upper frequency bounds as floats, and
     * reports acceptance as a boolean.
     */
    public native boolean TxSetAudioSignalFormat(int nSampleRate, int nAudioFormat, float freqLower, float freqUpper);
    public native void SetFilePath(String directory);

    public native JMusicTemperament TxGetInsTemper();
    public native boolean TxSetInsTemper(JMusicTemperament tmpt);

    public native String TxGetInsTemperName();
    public native float TxGetInsTemperF0();

    public native int TxGetSensitivity();
    public native void TxSetSensitivity(int nSen);

    public native void TxSetCalibrationApp(boolean bOnlyThisApp, float calibVal);       // Value is 分( 1/100 半音), 这个值和标准音高是可叠加的， 使用这个参数来设置校准值
    public native void TxSetCalibrationRefFreq(float calibFreq);
    public native void TxSetCalibration(float calibFreq);
    public native float TxGetCalibration();

    /**
     * Overpull controls: enabling and preparing return int codes, keys are given as short indices,
     * and the prepared keys come back as a short array.
     */
    public native int TxEnableOverpull(boolean enable);
    public native int TxSetOverpullPrepareKeys(int maxKeyCount);
    public native int TxSetOverpullPrepareKeylist(short[] keylist);
    public native void TxResetOverpull();
    public native int TxGetMinSR();
    public native boolean TxIsOverpull();
    public native void TxSetOverpullProportionFactor(float proportionFac);
    public native float TxGetOverpullProportionFactor();
    public native void TxResetDetection();
    public native float TxGetOverpull(short keyIdx);
    public native short[] TxGetOverpullPreparedKeys();
    public native int TxGetOverpullUnPreparedKeys();
    public native short TxGetOverpullNextUnPreparedKey();
    public native int TxGetOverpullPKType();

    public native void TxChangeAppType(int appMode);
    public native int TxGetAudioAMP_db();           // 我们的算法需要-96至-6, 对应的时候音频最大幅度是在0 到 32767 之间
    public native int[] TxGetAudioAMP();
    public native JTxIntFloatStruct TxDetectAudioSignal(int nSilenceDB);            // 即使无AudioFile录音比被写入，也不去做检测, 小于nSilenceDB 为nonsignal
    public native JTxIntFloatStruct TxDetectPCMFloatAudioSignal(float fSilenceDB);

    public native void TxSetPianoType(int nPT);

    public native void TxSetAppMode(int nAppMode);
    public native int TxGetAppMode();

    public native int TxGetPianoType();

    public native String TxGetNoteSymbal(short note, short flag, short nNoteText, boolean useSharp); // flag, 0 中文，1，阿拉伯，2, 英文， 3, 调式
    /**
     * Returns the JTxIntIntFloatStruct triple declared above.
     */
    public native JTxIntIntFloatStruct TxFinishDetect();
    public native short TxGetPartialQuality();

    public native int TxGetAutoDetectMode();
    public native boolean TxChangeAutoDetectMode(int nNewMode);

    public native boolean TxSetDetection(int nCond);
    public native float TxGetDetectedDeviation();
    public native int TxGetValidDetectCounts();
    public native boolean TxIsValidTone();
    public native boolean TxIsValidAudio();

    public native boolean TxIsInvalidTone();
    public native boolean TxIsInsDemoString(short sn);
    public native boolean TxChangeDetectHar(short nNum, short nMaxHar);
    public native short TxGetDetectHarIndex();
    public native float[] TxGetHarsSpectrum(short harIdx);
    public native float TxGetInsAverageDetectDevi();
    public native void TxResetInsDiagnosisString(short sn);
    /**
     * Stretch tables travel as JInsStretch objects. TxAdjustStretch takes a table, an adjustment
     * value, a from/to string range and a harmonic, and hands back a JInsStretch.
     */
    public native JInsStretch TxGetInsStretch(boolean bCurrent);
    public native boolean TxSetInsStretch(JInsStretch insstr);
    public native JInsStretch TxAdjustStretch(JInsStretch insstr, float adjustVal, short fromString, short toString, short har);
    public native boolean TxIsInsUseStretch();
    public native String  TxGetInsStretchName();

    public native void TxChangeInsStdFreq(float Freq, boolean bLatest);
    /**
     * The IH string calls identify strings by short numbers. Adding and completing return int
     * codes, removal returns a boolean, and TxGetIHNextString takes two boolean flags named
     * forward and continuous.
     */
    public native int TxAddIHString(short stringNote);
    public native int TxSetIHStringComplete();
    public native boolean TxRemoveIHString(short string);
    public native short TxResetIHAllStrings();
    public native void TxResetStringIH(short which);
    public native float TxGetStringEstimateIHError();
    public native short TxGetIHNextString(boolean bForward, boolean bContinuous);
    public native void TxResetInsCurStretch();
    public native void TxResetInsFreeStretch();
    public native int TxGetIHStringState(short which);

    public native void TxEnableInsStretch(boolean bUseStr);
    public native float[] TxGetHarFreqContEst();
    public native boolean TxIsHarFreqContEstFinish();
    public native boolean TxChangeCurrentHarRefFreq(float lowFreq);
    public native void TxEnableUnison(boolean enable);
    public native boolean TxIsUnison();
    public native int TxGetIHMinStringNum();
    public native boolean TxIsIHDetectionComplete();


    public native void TxSetInsType(int insType);
    /**
     * TxVerifyIHDetectStrings and TxSetIHDetectStringTable both take a short array and return a
     * single short.
     */
    public native short TxVerifyIHDetectStrings(short[] strNissString);
    public native short TxSetIHDetectStringTable(short[] strNissString);
    public native void TxSetIHDefaultDetectStrings(); // 空表，表示该乐器不适合通过探测方式进行IH的冻音
    public native boolean TxCreateNewNoteTable(short[] strTable); // 生成新的NoteTable
    public native float[] TxGetIHHarmonicRedundancy(int note);
    public native void TxSetIHHarmonicRedundancy(float low, float high);
    public native void TxResetDetectRecord(short nStar);
    public native boolean TxIsTrebleString(short strNum);
    public native boolean TxSetInsPlayingNote(short notName);
    public native boolean TxIsFirstDet();

    public native boolean TxIsAltString();
    public native boolean TxIsDetectAltString();
    public native boolean TxIsEnbleHarFreqAdj();
    public native float TxGetInsStdFreq();
    public native boolean TxIsPitchContMode();

    public native boolean TxIsQuickDetectFinish();
    public native float TxGetHarmonicF0();
    public native short TxGetInsStdNote();
    public native float TxGetHarFreqDeviation();
    public native float TxGetHarDetRelDevi();
    public native float[] TxGetHarEnvelopeAmp();
    public native float[] TxGetHarEnvelopeRelAmp();
    public native void TxSetInsStdNote(short stdNote);
    public native int TxGetAudioMaxAmp();
    public native void TxResetAudioMaxAmp();
    public native JInsStretch TxEstimateInsStretch();

    public native void TxSetMaxOverpull(float maxDevi);
    public native float TxGetMaxOverpull();

    public native boolean TxIsPitchDetectComplete();      // 探测调音已经完成， 可以用来做参考用来对比DoubleRecord 的 Stamp

    public native void TxSetInsBassNum(short num);
    public native short TxGetInsBassNum();

    public native short TxGetInsKeynote();
    public native void TxSetInsKeynote(short keyNote);

    public native void TxSetInsNoteformat(short noteName); // 0为平常，1为繁体
    public native short TxGetInsNoteformat();

    public native short TxGetInsPlayingNote();

    public native void TxSetInsName(String Name);
    public native String TxGetInsName();

    public native short TxGetInsStringNum(short strIdx);
    public native short TxGetInsMaxNote();
    public native short TxGetInsMinNote();

    public native String TxGetInsKeynoteName(short keyNote);

    public native boolean TxSetInsPlayingString(short string);

    public native boolean TxSetInsStringNote(short string, short Note);    // 设置一个弦的默认基频音名 string 1 代表第一组弦
    public native short TxGetInsNoteOfString(short string);

    public native short TxGetInsPlayingString();

    public native float TxGetInsNoteRefFreq(short str, short iHar);

    /**
     * TxSetInsInfo and TxGetInsInfo exchange a whole JTxInsInfo record, the same type passed to
     * addInstrument and updateInstrument.
     */
    public native boolean TxSetInsInfo(JTxInsInfo insinfo);
    public native JTxInsInfo TxGetInsInfo();

    public native int TxGetInsType();

    public native short TxGetInsStringCount();

    public native short[] TxGetInsDiagnosisTable();              // 返回听力诊断乐器针对特定音阶细测的调音状态
    public native short TxGetInsDiagnosisNextString();     // 返回听力诊断乐器针对自动细测的推荐下一个音阶
    public native float TxGetInsDiagnosisStdDevi();     // 返回听力诊断获得调音后，当时测出的标准音误差
    public native float[] TxGetInsDetectedDeviation(short str);
    /**
     * Returns an array with one JTxIntFloatStruct object per element, unlike the single-pair
     * detection calls.
     */
    public native JTxIntFloatStruct[] TxGetInsDetectedKeys();
    public native int TxSetInsDiagnosisStingComplete();          // 一个String 听力诊断已经完成，将会针对听力数据进行智能化整理进行诊断
    public native void TxResetInsDiagnosis();                            // 将原来的 diagnosis 结果，全部清空，需要重新进行

    /**
     * Demo strings come back as a short array, like the other string and key lists in this class.
     */
    public native short[] TxGetDemoStrings();

}

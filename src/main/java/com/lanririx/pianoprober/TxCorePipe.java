/*
 * Singleton that carries microphone audio into TxCore and returns the results to the UI. A
 * recording thread reads 16-bit mono PCM at 44100 Hz and posts a copy of each buffer to a
 * HandlerThread. That thread feeds TxCore sample by sample and forwards detection results to
 * mHelperHandler and amplitude batches to the listener. Requests to resume, change the string,
 * change the mode or change unison are queued on the same thread, so they run in order with sample
 * processing. initTxCore must run before any of these, since it creates that handler.
 */
package com.lanririx.pianoprober;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.lanririx.txcorelib.TxCore;

import java.util.Arrays;
import java.util.Vector;

// Singleton
public class TxCorePipe {
    private static TxCorePipe instance = new TxCorePipe();
    /**
     * Public and static, so SetPianoHelper and this class share one engine.
     */
    public static TxCore txCore = new TxCore();
    private static final String LOG_TAG = TxCorePipe.class.getSimpleName();

    // Real Time Thread
    public Handler mHelperHandler;
    private HandlerThread mTxCoreThread;
    private Handler mTxCoreMsgHandler;
    private AudioDataReceivedListener mListener;
    /**
     * Volatile because the recording thread reads both fields in its loop while other threads
     * change them.
     */
    private volatile Thread mThread;
    private volatile boolean mShouldContinue;

    /**
     * When true, the recorder keeps reading but its buffers are dropped. finishDetection sets it;
     * beginDetection, initTxCore and the resume message clear it.
     */
    private volatile boolean _DiscardWaveIn;

    private static final int SAMPLE_RATE = 44100;
    private static final int SAMPLE_BITS = 16;
    private static final float Signal_Scope = 0.8f;

    private TxCorePipe() {
    }

    public static TxCorePipe getInstance() {
        return instance;
    }

    public void setAudioDataReceivedListener(AudioDataReceivedListener listener) {
        mListener = listener;
    }

    public void initHandlerThread() {
        mTxCoreThread = new HandlerThread("txcore pipe realtime thread.");
        mTxCoreThread.start();

        // Runs on mTxCoreThread. MSG_Finish and any unlisted code are ignored.
        mTxCoreMsgHandler = new Handler(mTxCoreThread.getLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                switch (inputMessage.what) {
                    case TxConstants.Msg_GetBuffer:
                        processAudioSignal((short[]) inputMessage.obj);
                        break;
                    case TxConstants.MSG_Finish:
                        break;
                    case TxConstants.MSG_ResumeDetection:
                        _DiscardWaveIn = false;
                        Log.i("txcore pipe realtime线程", "接收到重新检测请求信息。");
                        break;
                    case TxConstants.MSG_ChangeString:
                        _changeInsPlayingString(inputMessage.arg1, inputMessage.arg2);
                        break;
                    case TxConstants.MSG_ChangeMode:
                        _changeAutoDetectMode(inputMessage.arg1);
                        break;
                    case TxConstants.MSG_ChangeUnison:
                        // arg1 is 1 for mute, matching the encoding in enableMuteUnison.
                        // fromHandler is true, so a NoticeMuteUnison message follows.
                        _enableMuteUnison(inputMessage.arg1 == 1, true);
                        break;
                }
            }
        };
    }

    /**
     * TxInit runs before the file path is set and user status is restored. The handler thread is
     * started last, only once the engine is ready.
     */
    public void initTxCore(String userFilePath) {
        txCore.TxInit();
        txCore.SetFilePath(userFilePath);
        txCore.restoreUserStatus();
        _DiscardWaveIn = false;
        initHandlerThread();
    }

    String getTxDemo() {
        return txCore.stringFromTxlib();
    }

    public boolean recording() {
        return mThread != null;
    }

    public void startRecording(int AutoDetectMode) {
        if (mThread != null) {
            return;
        }

        // Set before the thread starts, so the loop sees true on its first check.
        mShouldContinue = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(AutoDetectMode);
            }
        });
        mThread.start();
    }

    /**
     * Only signals the loop to end; the recorder is stopped and released by the recording thread
     * itself. A new start may begin before the old thread finishes its current read; that thread
     * then ends, as it is no longer mThread.
     */
    public void stopRecording() {
        if (mThread == null) {
            return;
        }

        mShouldContinue = false;
        mThread = null;
    }

    private void record(int AutoDetectMode) {
        Log.v(LOG_TAG, "Start");
        // Set the thread priority
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        // Initialize Audio Recorder.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Falls back to SAMPLE_RATE * 2 = 88200 bytes, which holds 44100 16-bit samples, or one
        // second of mono audio.
        if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            bufferSize = SAMPLE_RATE * 2;
        }

        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        // Initialize Tx Audio format
        txCore.TxSetAudioSignalFormat(SAMPLE_RATE, SAMPLE_BITS, 300f, Signal_Scope);
        // Format and detection mode are set before the state check, so they are applied even when
        // the recorder fails to initialize.
        txCore.TxSetDetection(AutoDetectMode);

        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(LOG_TAG, "Audio Record can't initialize!");
            audioRecord.release();
            return;
        }
        audioRecord.startRecording();

        Log.v(LOG_TAG, "Start recording");

        long shortsRead = 0;
        // Converts bytes to 16-bit samples; 88200 bytes give a 44100-short buffer.
        int samplesRead = bufferSize / 2;
        short[] shortBufferData = new short[samplesRead];

        // Also ends once mThread refers to a newer thread, so an old thread left over after a
        // quick stop and restart exits after its current read.
        while (mShouldContinue && mThread == Thread.currentThread()) {
            samplesRead = audioRecord.read(shortBufferData, 0, shortBufferData.length);
            // A negative count is an error code. It ends the loop, and the recorder is still
            // stopped and released below.
            if (samplesRead < 0) break;
            shortsRead += samplesRead;

            if (!_DiscardWaveIn) {
                // Each message carries its own copy of the samples read, so the next read cannot
                // overwrite them while the handler thread works.
                Message.obtain(mTxCoreMsgHandler, TxConstants.Msg_GetBuffer, 0, 0, Arrays.copyOf(shortBufferData, samplesRead)).sendToTarget();
            }
        }

        audioRecord.stop();
        audioRecord.release();

        Log.v(LOG_TAG, String.format("Recording stopped. Samples read: %d", shortsRead));
    }

    /**
     * Runs on the handler thread. The int passed to TxDetectAudioSignal is twice the sample, so a
     * sample of 16384 is passed as 32768, which is beyond the short range.
     */
    private void processAudioSignal(short[] shortBufferData) {
        Vector<Short> AMP = new Vector<>(64, 32);
        for (short sample : shortBufferData) {
            TxCore.JTxIntFloatStruct JResult = txCore.TxDetectAudioSignal(sample * 2);

            if ((JResult.txInt & TxConstants.DETECTRESULT_FINISHDETECTION) != 0) { //发送结束检测通知
                // Uses continue, not break, so the remaining samples in this buffer are still fed
                // to TxCore even though later buffers will be discarded.
                finishDetection(false);
                continue;
            }

            if (JResult.txInt == TxConstants.DETECTRESULT_NONE) {
                continue;
            }

            if ((JResult.txInt & TxConstants.DETECTRESULT_AUDIO_AMP) != 0) {    //发送波形振幅数据
                int[] temp = txCore.TxGetAudioAMP();
                if (temp.length == 2) {
                    AMP.add((short) temp[0]);
                    AMP.add((short) temp[1]);
                }
                // Subtracting is the same as clearing the bit here, because the bit is known to be
                // set; 0x101 becomes 0x001.
                JResult.txInt -= TxConstants.DETECTRESULT_AUDIO_AMP;
            }

            // A result that carried only the amplitude bit is zero at this point and is not
            // forwarded.
            if (JResult.txInt != TxConstants.DETECTRESULT_NONE) {
                Log.d("TxDetectAudioSignal", "完成一次检测，通知页面帮助过程后续分析；");
                Message.obtain(mHelperHandler, JResult.txInt, 0, 0, JResult.txFloat).sendToTarget();
            }
        }

        // All amplitude pairs from one buffer go to the listener in a single call. The listener
        // must be set whenever amplitude flags occur.
        if (AMP.size() > 0) {
            short[] Buffer = new short[AMP.size()];
            for (int i = 0; i < Buffer.length; ++i) {
                Buffer[i] = AMP.get(i);
            }
            mListener.onAudioDataReceived(Buffer);
        }
    }

    /**
     * When starting, it applies the format, replaces AM_Default with the app mode, switches
     * auto-detect mode to 2 for diagnosis mode, and then starts recording. When stopping, it
     * signals the recorder and stores user status. Returns true either way.
     */
    public boolean beginDetection(boolean startWaveIn, int mode) {
        if (startWaveIn) { //开始录音
            _DiscardWaveIn = false;

            txCore.TxSetAudioSignalFormat(SAMPLE_RATE, SAMPLE_BITS, 300, Signal_Scope);
            if (mode == TxConstants.AM_Default) {
                mode = txCore.TxGetAppMode();
            }
            if (mode == TxConstants.AM_InsDiagnosis) {
                txCore.TxChangeAutoDetectMode(2);
            }
            txCore.TxSetDetection(mode);

            startRecording(TxConstants.AM_InsDiagnosis);
        } else {
            stopRecording();
            txCore.storeUserStatus();
        }

        return true;
    }

    /**
     * Raises the discard flag before TxFinishDetect, so the recording thread stops forwarding
     * buffers. The result is posted as what = txInt1 and arg1 = txInt2; with resume true the flag
     * is cleared again at once.
     */
    public void finishDetection(boolean resume) {
        _DiscardWaveIn = true;

        TxCore.JTxIntIntFloatStruct JResult = txCore.TxFinishDetect();
        Message.obtain(mHelperHandler, JResult.txInt1, JResult.txInt2, 0, JResult.txFloat).sendToTarget();

        if (resume) { //继续检测
            _DiscardWaveIn = false;
        }
    }

    public void resumeDetection() {
        // Queued, so the flag is cleared only after every message posted before it has been
        // handled.
        Message.obtain(mTxCoreMsgHandler, TxConstants.MSG_ResumeDetection).sendToTarget();
    }

    public void changeInsPlayingString(short keyNoStart, short changeKeyNo) {
        Message.obtain(mTxCoreMsgHandler, TxConstants.MSG_ChangeString, keyNoStart, changeKeyNo).sendToTarget();
    }

    /**
     * A keyNoStart of 0 means the move is relative to the current string: current 40 with change
     * +1 gives 41, while start 30 with change -2 gives 28. The notice always reports the string
     * TxCore holds after the attempt, even if the set failed.
     */
    private void _changeInsPlayingString(int keyNoStart, int changeKeyNo) {
        short newKey = (short) keyNoStart;
        if (newKey == 0) {
            newKey = txCore.TxGetInsPlayingString();
        }
        newKey += changeKeyNo;

        if (txCore.TxSetInsPlayingString(newKey)) {
            txCore.TxSetDetection(0);
        }

        newKey = txCore.TxGetInsPlayingString();
        Message.obtain(mHelperHandler, TxConstants.NoticeChangedPlayingKey, newKey).sendToTarget();
    }

    public void changeAutoDetectMode(int modeSign) {
        Message.obtain(mTxCoreMsgHandler, TxConstants.MSG_ChangeMode, modeSign, 0).sendToTarget();
    }

    private void _changeAutoDetectMode(int modeSign) {
        txCore.TxChangeAutoDetectMode(modeSign);

        // Reads the mode back, so the notice reports the mode TxCore actually holds.
        modeSign = txCore.TxGetAutoDetectMode();
        Message.obtain(mHelperHandler, TxConstants.NoticeChangedPitchRecognitionMode, modeSign).sendToTarget();
    }

    /**
     * With useHandler true, the change is queued on the pipe thread and a notice follows. With
     * false, it runs on the caller's thread with no notice.
     */
    public void enableMuteUnison(boolean beMute, boolean useHandler) {
        if (useHandler) {
            Message.obtain(mTxCoreMsgHandler, TxConstants.MSG_ChangeUnison, beMute ? 1 : 0, 0).sendToTarget();
        } else {
            _enableMuteUnison(beMute, false);
        }
    }

    /**
     * Clears the detect record and sets unison to the opposite of beMute. When muting, the
     * diagnosis and default strings are reset unless the stretch curve in use is the muted-unison
     * curve. Without stretch, the reset depends on TxIsUnison() as read after the change.
     */
    private void _enableMuteUnison(boolean beMute, boolean fromHandler) {
        txCore.TxResetDetectRecord((short) 0);
        txCore.TxEnableUnison(!beMute);

        if (beMute) {
            // 试音状态切换
            boolean useCurve = true;
            if (txCore.TxIsInsUseStretch()) {
                TxCore.JInsStretch pStretch = txCore.TxGetInsStretch(true);
                if (pStretch.stretchName.equals(ResultActivityHelper.TuningCurve_Muted)) {
                    useCurve = false;
                }
            } else {
                useCurve = txCore.TxIsUnison();
            }

            if (useCurve) {
                txCore.TxResetInsDiagnosis();
                txCore.TxSetIHDefaultDetectStrings();
            }
        }

        if (fromHandler) {
            Message.obtain(mHelperHandler, TxConstants.NoticeMuteUnison).sendToTarget();
        }
    }

    public String getPlayingNoteName() {
        short Key = txCore.TxGetInsPlayingString();
        return txCore.TxGetNoteSymbal(Key, (short) -1, (short) -1, true);
    }

    /**
     * True from finishDetection until detection is resumed or restarted.
     */
    public boolean isPausingDetection() {
        return _DiscardWaveIn;
    }

}

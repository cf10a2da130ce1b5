/*
 * Decides what the detecting screen shows and does next, using messages from the shared TxCorePipe
 * and the state held by TxCore. initDetectingHelper must run before any UI_ or _show method,
 * because those use the handler and context it stores. It also starts a helper looper thread, and
 * the pipe posts notices and detection results to that thread's handler. Results flow through
 * _ProcessInsProbeResult, ShowInsProberKeyCheck and ShowInsProberDiagnosis, which resume
 * detection, finish the current key, or ask the user. Every display change is posted to the
 * activity handler, and user answers return through UI_ViewAction.
 */
package com.lanririx.pianoprober;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.lanririx.txcorelib.TxCore;

public class DetectingActivityHelper {
    /**
     * 显示待检测的琴弦和音名。
     */
    public static final int ActivityMsgType_ShowDetectKey = 3;
    /**
     * 更新检测状态：是否强制调音开启；可以调音、不可以调音、检测中。。。
     */
    public static final int ActivityMsgType_ShowDetectOn = 2;
    /**
     * 在没有开始/表示检测结果时显示留言。
     */
    public static final int ActivityMsgType_ShowComment = 1;
    /**
     * 根据TxMsgAutoMode，表示应采用自动检测模式：
     */
    public static final int ActivityMsgType_ShowAutoMode = 5;
    //-----------------------------------------------------------------------------
    // Define other constant values.
    //-----------------------------------------------------------------------------
    /**
     * 显示正在播放的字符串和键
     */
    public static final int ActivityMsgType_ShowKeyAndNote = 6;
    public static final int ActivityMsgType_ShowMuteUnison = 4;

    /**
     * 显示消息框
     */
    public static final int ActivityMsgType_ShowMessageBox = 7;


    //-----------------------------------------------------------------------------
    // 定义检测结果参数：
    //-----------------------------------------------------------------------------
    public static final int DIAG_Incomplete = 0; //检测不完整。
    /**
     * Diagnosis codes are compared with the result, arg1 of a pipe result message, in
     * ShowInsProberDiagnosis. Any other value takes the default branch, and detection is resumed.
     */
    public static final int DIAG_Complete = 1; //检测完成。
    public static final int DIAG_DeficientHars = 2; //谐波不足。
    public static final int DIAG_Inconsistent = 3; //检测结果不一致。
    /**
     * 基频无效。
     */
    public static final int DIAG_Invalid = 4;

    //-----------------------------------------------------------------------------
    // Define IH tone state constant:
    //-----------------------------------------------------------------------------
    /**
     * IH频率结果可以使用（也可以忽略）。
     */
    public static final int DIAG_IF = 5;
    /**
     * IH频率总体不稳定，需要重新检测。
     */
    public static final int DIAG_Discarded = 6;
    /**
     * 检测过程发生错误，包括单片机通讯错误。
     */
    public static final int DIAG_Error = 7;
    /**
     * IH频率不稳定，如果忽略，将被视为重新检测。
     */
    public static final int DIAG_Unstable = 8;


    //-----------------------------------------------------------------------------
    // Message box.
    //-----------------------------------------------------------------------------
    public static final int MESSAGE_TOAST = 1; // 使用Toast显示消息
    /**
     * msgtype values that DetectingActivity.messageBox reads to choose a toast, a Yes/No dialog,
     * the finish path, or an OK dialog.
     */
    public static final int MESSAGE_ACTION = 2; //使用YesNO按钮，包括（重新检测，直接调录，删除琴弦， 其他）
    public static final int MESSAGE_FINSISH = 3; //完成检测,关闭activity.
    public static final int MESSAGE_NOTICE_OK = 4; //带OK按钮消息框。
    //-----------------------------------------------------------------------------
    // Action State of Message box.
    //-----------------------------------------------------------------------------
    public static final int WORONGKEY = 1; //错误按键，添加下一琴弦
    /**
     * Action types travel with a dialog and come back to UI_ViewAction; only WORONGKEY and
     * DISCARDED trigger any work there.
     */
    public static final int FINISHDETECT = 3;
    public static final int DISCARDED = 2;
    public static final int NOTHING = 4;  //无处理项





    /**
     * Set by initDetectingHelper; used to read string resources and as the target of every posted
     * display message.
     */
    Context mActivityContext;
    Handler mActivityHandler;
    /**
     * The same pipe object on which the activity registers its waveform listener.
     */
    TxCorePipe txCorePipe;
    /**
     * Looper thread on which pipe notices and results are handled, off the main thread.
     */
    private HandlerThread mDetectingHlpThread;

    //////////////////////////////////////////////////////////////////////////////////

    public DetectingActivityHelper() {
        txCorePipe = TxCorePipe.getInstance();
    }

    public void initDetectingHelper(Handler handler, Context context){
        mActivityHandler = handler;
        mActivityContext = context;
        initHandlerThread();
    }

    private void initHandlerThread() {
        // Only the pipe posts to this thread, and only through its latest handler, so the looper
        // thread behind the handler it held before is quit.
        if (txCorePipe.mHelperHandler != null) txCorePipe.mHelperHandler.getLooper().quitSafely();
        // A new looper thread is started on each call. The handler below is bound to that thread's
        // looper, so its handleMessage runs there.
        mDetectingHlpThread = new HandlerThread("detecting help");
        mDetectingHlpThread.start();
        Handler helperHandler = new Handler(mDetectingHlpThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // 负值为pipe的控制消息，其余均为检测结果消息。
                switch (msg.what) {
                    // On a key change, arg1 is passed as the result argument and the display mode
                    // is fixed to normalShow.
                    case TxConstants.NoticeChangedPlayingKey: {
                        _showPlayingKeyandNote(normalShow, msg.arg1);
                        Log.i("检测页面帮助线程", "接收到键改变信息");
                        break;
                    }
                    case TxConstants.NoticeChangedPitchRecognitionMode: {
                        _showPitchAutoRecogMode(msg.arg1);
                        break;
                    }
                    case TxConstants.NoticeMuteUnison: {
                        _showMuteUnison();
                        break;
                    }
                    default: {
                        Log.i("检测页面帮助线程", "接收到检测结果处理信息");
                        // Any other what is treated as a result bitmask. arg1 is the diagnosis
                        // code, and obj must hold a Float pitch, or the unboxing cast throws.
                        _ProcessInsProbeResult(msg.what, msg.arg1, (float) msg.obj);
                        break;
                    }
                }
            }
        };
        // The handler is stored last, after the thread is running, so the pipe only ever sees a
        // handler whose looper is started.
        txCorePipe.mHelperHandler = helperHandler;
    }

    @Override
    public void finalize() {
    }


    public void UI_ResetInsProbeString(short stringIndex) {

        // After IH detection is complete, resetting a string removes it from the IH strings;
        // before that, it resets the string's diagnosis so the string is probed again.
        if (TxCorePipe.txCore.TxIsIHDetectionComplete()) {
            TxCorePipe.txCore.TxRemoveIHString(stringIndex);
        }
        else {
            TxCorePipe.txCore.TxResetInsDiagnosisString(stringIndex);
        }
    }

    /**
     * Full reset. It clears the diagnosis, turns stretch off and writes it back with a blank name,
     * restores the default IH strings, and resets the detect record.
     */
    public static void UI_ResetInsProbe() {

        TxCorePipe.txCore.TxResetInsDiagnosis();
        TxCorePipe.txCore.TxEnableInsStretch(false);
        TxCore.JInsStretch s = TxCorePipe.txCore.TxGetInsStretch(false);
        s.stretchName = "";
        TxCorePipe.txCore.TxSetInsStretch(s);
        TxCorePipe.txCore.TxSetIHDefaultDetectStrings();
        TxCorePipe.txCore.TxResetDetectRecord((short)0);


    }

    public static void UI_ResetInsPitchDetection() {

        TxCorePipe.txCore.TxResetDetectRecord((short)0);
    }

    /**
     * This is not a pure query. When a string remains (index above 0), it becomes the playing
     * string and detection is set to 0, so each call moves probing on to the next string. An index
     * of 0 or below means no strings remain.
     */
    public boolean UI_IsInsProbeComplete() {
        // check if there remains non-detected string:
        short idx = TxCorePipe.txCore.TxGetInsDiagnosisNextString();
        if (idx > 0) {
            TxCorePipe.txCore.TxSetInsPlayingString(idx);
            TxCorePipe.txCore.TxSetDetection(0);
            return false;
        }
        return true;
    }

    public int UI_AddIHString(short stringIndex)
    {
        // A zero result means the string was added, and only then is the instrument record written
        // back with a new, empty owner info. The TxCore code is returned unchanged.
        int res = TxCorePipe.txCore.TxAddIHString(stringIndex);
        if (res == 0) {
            TxCore.JTxInsInfo info = TxCorePipe.txCore.TxGetInsInfo();
            TxCore.JTxInsOwnerInfo oinfo = new TxCore.JTxInsOwnerInfo();
            TxCorePipe.txCore.updateInstrument(info, oinfo, false);
        }
        return res;
    }

    /**
     * DetectingActivity's handler reads these package-private fields directly; message defaults to
     * an empty string.
     */
    public static class MessageBoxContent {
        int msgtype;
        int actiontype;
        String message = "";
        int result;
    }

    /**
     * Returns 0 on success, 2 when starting but every string is already probed, 1 when the pipe
     * refuses to start, and -1 when it refuses to stop. Starting first selects the next string
     * through UI_IsInsProbeComplete, so the prompt posted below names that string.
     */
    public int UI_StartDetect(boolean bstart) {
        if (bstart) {

            if (UI_IsInsProbeComplete()) {
                //已经完成检测，需要重置检测。
                Log.e("启动诊断错误:", "目前钢琴已经完成检测，再次启动诊断时应当重置诊断。");
                return 2;
            }
            else {

                if (!txCorePipe.beginDetection(true, TxConstants.AM_InsDiagnosis)) {
                    return 1;
                }
                //初始状态正在等待用户按键信息显示：
                _showDetectString();
                //显示等待状态：
                _showDetectComment(mActivityContext.getString(R.string.T2_STRIKE));
                _showDetectOn(true);

            }
        }
        else {
            //停止检测线程。
            if (!txCorePipe.beginDetection(false, TxConstants.AM_Default)) {
                return -1;
            }

            // The off state is posted only when the pipe has accepted the stop.
            _showDetectOn(false);

        }

        return 0;
    }

    public boolean UI_IsTrebleString(short snote) {
        return (TxCorePipe.txCore.TxIsTrebleString(snote));
    }


    public boolean UI_DeleteIHString(short stringIndex) {
        return TxCorePipe.txCore.TxRemoveIHString(stringIndex);

    }

    public int UI_GetIHStringState(short stringIndex) {

        return TxCorePipe.txCore.TxGetIHStringState(stringIndex);
    }


    /**
     * Constant values used in the activity messager:
     */
    //////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    public static final int unknowNote = 1;
    public static final int normalShow = 2;
    public static final int noteInactive = 3;
    public static final int showNewDetectedKey = 4; //新检测键


    //-----------------------------------------------------------------------------
    //检测结果处理
    //-----------------------------------------------------------------------------
    public void UI_ViewAction(int actiontype, int choice, int result) {


        // WORONGKEY is the wrong-key question. Yes (choice 0) accepts the result; anything else
        // resets the current string and detects it again.
        if (actiontype == WORONGKEY) {

            // Choice 0 comes from Yes or OK in the activity's dialog, and -1 comes from No.
            if (choice == 0) {
                ShowInsProberDiagnosis(result);
            }
            else {
                UI_ResetInsProbeString(TxCorePipe.txCore.TxGetInsPlayingString()); //删除当前琴弦。
                _resumeDetect();
            }

        }
        else if (actiontype == DISCARDED) {

            // After the Discarded notice, the key is finished, which either moves on to the next
            // string or ends probing.
            _finishDetectKey();

        }
    }
    //-----------------------------------------------------------------------------
    //根据问题按键处理检测结果。
    //-----------------------------------------------------------------------------

    public void _ProcessInsProbeResult(int msg, int result, float pitch) {

        //处理问题音:按键问题，重新回到检测线程
        if( (msg & TxConstants.DETECTRESULT_FINISHDETECTION) != 0 ) //错误处理导致的设计请求，可以完成检测后处理，由TxCore激活。
        {  //设计模块要求播放其他琴弦进行谐波共鸣调音，TxCore会启动谐波共鸣调音界面，直接关闭检测界面。
            // This bit is tested before DETECTRESULT_COMPLETE, so a message carrying both bits
            // ends detection instead of checking the key.
            Log.e("检测页面帮助线程","错误：设计请求完成检测后处理已经在pipe中执行，不再由页面线程发起此过程。");
            _showDetectComment(mActivityContext.getString(R.string.T2_WAITTING));
            txCorePipe.finishDetection(false);
        }
        else if ((msg & TxConstants.DETECTRESULT_COMPLETE) != 0 ) {
            ShowInsProberKeyCheck(msg, result); //处理提示(提问），无需转到结果页面。
        }
        else {
            // With neither high flag set, AUDIO_B (holding) is checked before AUDIO_I (strike),
            // and any other bits are ignored.
            if ((msg & TxConstants.DETECTRESULT_AUDIO_B) != 0) {
                //正在播放琴弦，等待结果。
                _showDetectComment(mActivityContext.getString(R.string.T2_HOLDING));
            } else if ((msg & TxConstants.DETECTRESULT_AUDIO_I) != 0)
            {
                //需要播放琴弦。
                _showDetectComment(mActivityContext.getString(R.string.T2_STRIKE));
            }
            //其他信息未处理。
        }


    }
    //-----------------------------------------------------------------------------
    // 接UI线程设计模块分析请求，确认按键是否正确，给出问询信息、继续打开检测线程。
    //-----------------------------------------------------------------------------
    public void  ShowInsProberKeyCheck(int msg, int result) {
        // The detecting indicator is turned off first, on both the asking path and the direct
        // path.
        _showDetectOn(false);
        // NEWSTRING means a possible wrong key: ask the user. With the bit clear, the result is
        // processed directly.
        if ((msg & TxConstants.DETECTRESULT_NEWSTRING) != 0) {//需要提示按键问题消息框。并且检测没有完成：

            _showDetectComment(mActivityContext.getString(R.string.T2_WRONGKEY));
            // The result travels with the dialog so that a Yes can process it later through
            // UI_ViewAction.
            _messageBox(mActivityContext.getString(R.string.M_WORONGKEY), MESSAGE_ACTION, WORONGKEY, result);
        } else {  //检测已经完成，需要进行最后处理（检测并显示其他信息。
            ShowInsProberDiagnosis(result);
        }

    }

    //-----------------------------------------------------------------------------
    //根据检测结果， 给出处理意见，询问检测线程是否重新开始，并提示下列检测内容（string+ key)
    //-----------------------------------------------------------------------------
    public void ShowInsProberDiagnosis(int result) {
        String msg;
        boolean resume=false;
        boolean finish = false;

        // Each result either finishes this key, resumes detection, or waits for the user.
        // Discarded and Error do neither; Discarded continues through action DISCARDED once OK
        // is pressed.
        switch (result) {
            case DIAG_Complete: {
                //完成不需要处理，直接关闭窗口。
                //等待UI线程处理完毕，它将关闭录音。
                finish = true;
                break;
            }
            case DIAG_DeficientHars: {  //自动重新检测。
                msg = mActivityContext.getString(R.string.T2_DEFICIENTHARS);
                resume = true;
                _showDetectComment(msg);
                break;
            }
            case DIAG_Inconsistent: {   //自动重新检测。
                msg = mActivityContext.getString(R.string.T2_TONE_INSTABLE);
                resume = true;
                _showDetectComment(msg);
                break;
            }
            case DIAG_Invalid: {
                //基频无效，重新播放。基频有问题，不允许调整键。
                msg = mActivityContext.getString(R.string.T2_INVALID_TONE);
                resume = true;
                _showDetectComment(msg);
                break;
            }
            // DIAG_IF resumes in the same way as DIAG_Incomplete and shows the same play-again
            // text.
            case DIAG_IF: {    //继续检测，为IH last frequency，最后基频（高频）检测。
                //标记此键为IHL。
                //取键符
                msg = mActivityContext.getString(R.string.T2_PLAY_AGAIN); //基本频率已经确定，重新播放高频琴弦
                _showDetectComment(msg); //再次按下条检测。
                resume = true;
                break;
            }
            case DIAG_Discarded: {
                //最终基频与IH基频差异较大，需要检测所有高频。
                msg = mActivityContext.getString(R.string.T2_DISCARDED);
                // result is passed as 0 because UI_ViewAction does not use it for DISCARDED.
                _messageBox(msg, MESSAGE_NOTICE_OK, DISCARDED, 0);
                break;
            }
            case DIAG_Error: {   //自动重新检测。
                msg = mActivityContext.getString(R.string.T2_APP_ERROR);
                _showDetectComment(msg);
                break;
            }
            case DIAG_Unstable: {  //可忽略，提示后完成此键检测。
                msg = mActivityContext.getString(R.string.T2_TONE_UNSTABLE);
                // NOTHING has no handler; the toast is only informative and this key is finished
                // anyway.
                _messageBox(msg, MESSAGE_TOAST, NOTHING, 0);
                finish = true;
                break;
            }
            case DIAG_Incomplete: { //自动重新检测。
                //不完整的检测结果，重新检测即可。
                msg = mActivityContext.getString(R.string.T2_PLAY_AGAIN);
                resume = true;
                _showDetectComment(msg);
                break;
            }
            default: {
                Log.e("ShowInsProberDiagnosis：", "未知检测结果=" + result);
                //自动重新检测。
                msg = mActivityContext.getString(R.string.T2_STRIKE);
                resume = true;
                _showDetectComment(msg);
                break;
            }
        }


        //重新开始检测。
        if (finish == true) _finishDetectKey();
        else if (resume == true) _resumeDetect();
    }
    //-----------------------------------------------------------------------------
    //重开检测。
    //-----------------------------------------------------------------------------
    public void _resumeDetect() {
        // The pipe continues detecting the current string, and then the detecting state is
        // reported to the screen.
        txCorePipe.resumeDetection();
        _showDetectOn(true);
    }
    //-----------------------------------------------------------------------------
    //完成检测。关闭检测线程。
    //-----------------------------------------------------------------------------
    public void _finishDetectKey() {
        // This call also advances the playing string when one remains, so _showDetectString below
        // names the next string rather than the one just finished.
        boolean bComplete = UI_IsInsProbeComplete();
        if ( bComplete == true) { //显示结果或设计结果：

            //显示结果。
            String msg = mActivityContext.getString(R.string.M_FINISHDETECT);
            // The activity answers this message by stopping detection and designing the curve.
            // UI_StartDetect(false) is also called here, so detection stops before the activity
            // handles the message.
            _messageBox(msg, MESSAGE_FINSISH, FINISHDETECT, 0);
            UI_StartDetect(false);
            //关闭检测线程的任务交由UI线程。

            //设计曲线，同样交由UI线程处理。
        } else { //显示等待检测状态。  并启动检测。
            _showDetectString();
            _showDetectComment(mActivityContext.getString(R.string.T2_STRIKE));
            _resumeDetect();
        }
    }


    //-----------------------------------------------------------------------------
    // 处理检测消息框
    //  messageType:
    //	 统一采用 DetectingActivityHelper.
    //   MESSAGE_TOAST = 1; // 使用Toast显示消息
    //   MESSAGE_ACTION = 2; //使用YesNO按钮，包括（重新检测，直接调录，删除琴弦， 其他）
    //   MESSAGE_FINSISH = 3; //完成检测,关闭activity.
    //   MESSAGE_NOTICE_OK = 4; //带OK按钮消息框。
    //-----------------------------------------------------------------------------
    public void _messageBox(String message, int msgtype, int actiontype, int result)
    {

        // Packs the dialog request for the activity. Because it is posted, it is shown on the main
        // thread whichever thread calls this.
        MessageBoxContent msgBox = new MessageBoxContent();
        msgBox.actiontype = actiontype;
        msgBox.message = message;
        msgBox.msgtype = msgtype;
        msgBox.result = result;
        Message.obtain(mActivityHandler, ActivityMsgType_ShowMessageBox, msgBox).sendToTarget();
    }
    //显示detect thread发出的信息
    //-----------------------------------------------------------------------------
    // Show string and note source for pitch detection.
    //-----------------------------------------------------------------------------
    public void _showDetectOn(boolean isOn)
    {
        // The boolean is sent as 1 or 0 in arg1.
        Message.obtain(mActivityHandler, ActivityMsgType_ShowDetectOn, isOn ? 1 : 0, 0).sendToTarget();

    }
    public void _showDetectString()
    {
        // Reads the string TxCore currently plays; callers that need the next string select it
        // first through UI_IsInsProbeComplete.
        short stringIndex = TxCorePipe.txCore.TxGetInsPlayingString();

        String noteName = txCorePipe.getPlayingNoteName();
        // T1_PLAYKEY is a format resource, filled with the string index and the pipe's note name
        // as its arguments.
        String message = mActivityContext.getString(R.string.T1_PLAYKEY, stringIndex, noteName);
        Message.obtain(mActivityHandler, ActivityMsgType_ShowDetectKey, 0, 0, message).sendToTarget();
    }
    //-----------------------------------------------------------------------------
    // Show messages for string/note pitch detection.
    //-----------------------------------------------------------------------------
    public void _showDetectComment(String message)
    {
        Message.obtain(mActivityHandler, ActivityMsgType_ShowComment, 0, 0, message).sendToTarget();
    }
    //-----------------------------------------------------------------------------
    // Show messages for auto recog mode.
    //-----------------------------------------------------------------------------
    public void _showPitchAutoRecogMode(int mode)
    {
    }

    public void _showMuteUnison() {
        // After a mute-unison notice, the play prompt and the strike request are posted again, the
        // same as when detection starts.
        _showDetectString();
        _showDetectComment(mActivityContext.getString(R.string.T2_STRIKE));
    }

    //-----------------------------------------------------------------------------
    //显示正在播放的琴弦和音名。
    //-----------------------------------------------------------------------------
    public void _showPlayingKeyandNote(int msgSet, int result)
    {

        // Posts the mode, the string index and TxCore's note symbol; the index is narrowed back to
        // short for the TxCore call.
        int stringIndex = TxCorePipe.txCore.TxGetInsPlayingString();
        String noteSymbol = TxCorePipe.txCore.TxGetNoteSymbal((short)stringIndex, (short)-1, (short)-1, true);
        Message.obtain(mActivityHandler, ActivityMsgType_ShowKeyAndNote, msgSet, stringIndex, noteSymbol).sendToTarget();

    }

}

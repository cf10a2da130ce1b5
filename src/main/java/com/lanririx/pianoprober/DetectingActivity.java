/*
 * Screen that runs piano string detection. It keeps the display on, feeds sample blocks from the
 * shared TxCorePipe into a waveform view, starts detection on resume, and stops it on pause or
 * close. A DetectingActivityHelper makes the decisions on its own looper thread and posts messages
 * back to messageHandler here, which turns each message type into a text change, toast or dialog.
 * Dialog buttons call back into the helper's UI_ViewAction. A finish message leads to designing
 * the tuning curve and opening ResultActivity.
 */
package com.lanririx.pianoprober;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.hb.dialog.myDialog.MyAlertDialog;
import com.newventuresoftware.waveform.WaveformView;

import java.util.Objects;

public class DetectingActivity extends AppCompatActivity {

    /**
     * Shows each raw sample block as it arrives through the pipe's audio listener.
     */
    private WaveformView mRealtimeWaveformView;
    /**
     * Top line with the string and note to play; it blinks every time it is updated.
     */
    private TextView mTextView1;
    /**
     * Second line, for status and instruction comments posted by the helper.
     */
    private TextView mTextView2;
    /**
     * Shows whether unison muting is on; it is set once in onCreate.
     */
    private TextView mHelpTextView;
    /**
     * Created with the activity. Its constructor only takes the pipe from
     * TxCorePipe.getInstance(), so the pipe object is not owned by this activity instance.
     */
    private DetectingActivityHelper detectingActivityHelper = new DetectingActivityHelper();

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_detecting);
        // requireNonNull makes a missing action bar fail here with an exception instead of later.
        Objects.requireNonNull(getSupportActionBar()).hide();
        mRealtimeWaveformView = findViewById(R.id.waveformView);
        // The listener must be registered before detection starts in onResume, otherwise early
        // sample blocks reach no view.
        detectingActivityHelper.txCorePipe.setAudioDataReceivedListener(new AudioDataReceivedListener() {
            @Override
            public void onAudioDataReceived(short[] data) {
                mRealtimeWaveformView.setSamples(data);
            }
        });
        // Hands over messageHandler so the helper's thread can post display updates to the main
        // thread. This call also replaces the helper looper thread held by the pipe.
        detectingActivityHelper.initDetectingHelper(messageHandler, this);
        mHelpTextView = findViewById(R.id.help_textView);
        mTextView1 = findViewById(R.id.first_textView);
        mTextView2 = findViewById(R.id.second_textView);
        // The unison mute setting is read once here and is not read again on resume.
        showMuteInfomation(SetPianoHelper.UI_IsMuteUnison());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Detection starts on every onResume, not only in onCreate, so returning to this screen,
        // even from a pause that did not stop it, resumes listening.
        startAudioRecordingSafe();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops detection whenever the screen leaves the foreground; onResume starts it again.
        detectingActivityHelper.UI_StartDetect(false);
    }

    private void startAudioRecordingSafe() {
        // Without the RECORD_AUDIO grant, detection is not started and only a short toast appears;
        // the permission is not requested here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED) {
            // The return code is ignored. If probing is already complete (2) or the pipe refuses
            // to start (1), no prompt or comment is posted.
            detectingActivityHelper.UI_StartDetect(true);
        }
        else {
            Toast.makeText(this, "没有麦克风权限", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * metods for mesage box
     */
    @SuppressLint("HandlerLeak")
    private final Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The handler is created by a field initializer on the main thread with that thread's
            // looper, so every branch may touch views. msg.what is one of the ActivityMsgType
            // constants from DetectingActivityHelper.
            switch (msg.what)
            {
                case DetectingActivityHelper.ActivityMsgType_ShowDetectKey:
                    Log.e("DetectingActivity", "显示检测键方法。");
                    // obj carries the prompt, already formatted with the string index and note
                    // name.
                    showDetectString((String)msg.obj);
                    break;
                case DetectingActivityHelper.ActivityMsgType_ShowKeyAndNote:
                    // arg1 carries the display mode, arg2 the string index, and obj the note
                    // symbol.
                    showPlayingKeyandNote(msg.arg1, msg.arg2, (String)msg.obj);
                    break;
                case DetectingActivityHelper.ActivityMsgType_ShowDetectOn:
                    boolean status = false;
                    // The helper encodes the boolean as 1 or 0 in arg1.
                    if (msg.arg1 == 1) status = true;
                    showDetectOn(status);
                    break;
                case DetectingActivityHelper.ActivityMsgType_ShowComment:
                    showDetectComment((String)msg.obj);
                    break;
                case DetectingActivityHelper.ActivityMsgType_ShowAutoMode:
                    Toast.makeText(getApplicationContext(),"text handler",Toast.LENGTH_SHORT).show();
                    break;
                case DetectingActivityHelper.ActivityMsgType_ShowMessageBox:
                    // Dialog data arrives as a MessageBoxContent; its actiontype and result are
                    // passed unchanged to the button callbacks.
                    DetectingActivityHelper.MessageBoxContent msgBox = (DetectingActivityHelper.MessageBoxContent)msg.obj;
                    messageBox(msgBox.message, msgBox.msgtype, msgBox.actiontype, msgBox.result);
                    break;
                default:
                    Log.e("DetectingActivity消息错误","没有定义。");
                    break;
            }
        }
    };

    //-----------------------------------------------------------------------------
    // 关闭按钮。
    //-----------------------------------------------------------------------------
    public void closeView(@SuppressWarnings("unused") View v) {
        //关闭检测线程：
        detectingActivityHelper.UI_StartDetect(false);
        // Detection is stopped before finishing; onPause, which follows finish(), calls the same
        // stop again.
        finish();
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
    public void messageBox(String message, int msgtype, int actiontype, int result)
    {
        // MESSAGE_TOAST shows a toast at the top, pushed down to the waveform's y position on
        // screen. For example, with the waveform at y = 420 px, the toast appears 420 px below the
        // top edge.
        if (msgtype == DetectingActivityHelper.MESSAGE_TOAST)
        {
            int[] pos = new int[2];
            mRealtimeWaveformView.getLocationOnScreen(pos);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, pos[1]);
            toast.show();
        }
        else if (msgtype == DetectingActivityHelper.MESSAGE_ACTION)
        {
            // Yes sends choice 0 and No sends -1 to UI_ViewAction, together with the action type
            // and result that came with the message.
            new MyAlertDialog(this).builder()
                    .setTitle(this.getString(R.string.notice))
                    .setMsg(message)
                    .setPositiveButton(this.getString(R.string.yes),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    detectingActivityHelper.UI_ViewAction(actiontype, 0, result);
                                }
                            })
                    .setNegativeButton(this.getString(R.string.no),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    detectingActivityHelper.UI_ViewAction(actiontype, -1, result);
                                }
                            }).show();
        }
        else if (msgtype == DetectingActivityHelper.MESSAGE_FINSISH)
        {
            // The finish message ignores its text and goes straight to curve design.
            gotoCurveView();
        }
        else if (msgtype == DetectingActivityHelper.MESSAGE_NOTICE_OK)
        {
            // Single-button notice; OK reports choice 0, the same as Yes.
            new MyAlertDialog(this).builder()
                    .setTitle(this.getString(R.string.notice))
                    .setMsg(message)
                    .setPositiveButton(this.getString(R.string.myok),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    detectingActivityHelper.UI_ViewAction(actiontype, 0, result);
                                }
                            }).show();
        }
    }
    //-----------------------------------------------------------------------------
    // Show detected string number and note as well as in some cases, frequency or harmonic series.
    //-----------------------------------------------------------------------------
    public void showPlayingKeyandNote(int stringIndex, int noteIndex, String notestring)
    {
    }
    //显示detect thread发出的信息
    //-----------------------------------------------------------------------------
    // Show messages for string/note pitch detection.
    //-----------------------------------------------------------------------------
    public void showDetectComment(String message)
    {
        // Replaces the previous comment rather than appending to it.
        mTextView2.setText(message);

    }
    //-----------------------------------------------------------------------------
    // Show string and note to be detected.
    //-----------------------------------------------------------------------------
    public void showDetectString(String message)
    {
        mTextView1.setText(message);
        // Fades the text in from transparent over 800 ms. A repeat count of 3 means 4 runs in all,
        // about 3.2 s of blinking.
        final AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(800); //You can manage the time of the blink with this parameter
        anim.setRepeatCount(3);
        mTextView1.startAnimation(anim);
    }

    //-----------------------------------------------------------------------------
    // 显示检测状态标签。
    //-----------------------------------------------------------------------------
    public void showDetectOn(boolean isOn)
    {
    }
    private void showMuteInfomation(boolean ismute)
    {
        if (ismute) mHelpTextView.setText(this.getString(R.string.Mute_Unison_Switch_on));
        else mHelpTextView.setText(this.getString(R.string.Mute_Unison_Switch_off));
    }

    /*
        弹出检测数据曲线视图。
    */
    //-----------------------------------------------------------------------------
    private void gotoCurveView() {

        // Detection is stopped first so that no more results arrive while the curve is designed
        // and the next screen opens.
        detectingActivityHelper.UI_StartDetect(false);
        // 设计共鸣箱调音曲线。
        if (!ResultActivityHelper.UI_AutoDesigneTuningCurve())
        {
            // If curve design fails, a warning dialog is shown and the user stays on this screen
            // with detection already stopped.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.warning));
            builder.setMessage(getString(R.string.probe_error));
            builder.setNeutralButton("OK", null);
            builder.show();
            return;
        }
        // ResultActivity is started without finishing this one, so Back returns here. onResume
        // then tries to start detection, which returns 2 once every string is probed.
        Intent intent = new Intent(this,ResultActivity.class);
        // Passes fromGenerate so the result screen knows it was opened from detection.
        intent.putExtra(ResultActivity.Entance_Type, ResultActivity.fromGenerate);
        startActivity(intent);
    }


}

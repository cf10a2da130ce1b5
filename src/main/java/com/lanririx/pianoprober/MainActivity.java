/*
 * Drives the start and settings screens of the piano probe. When created, it loads the current
 * piano settings from SetPianoHelper, builds a 400–460 Hz reference-pitch picker and asks for
 * microphone permission. Each time it becomes visible, it refreshes the widgets and chooses which
 * view group to show. Choices stay in the shared mPianoInfo object until the probe button writes
 * them back through the helper. The probe button then opens DetectingActivity, with or without
 * resetting earlier probe data. The result button opens ResultActivity.
 */
package com.lanririx.pianoprober;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.hb.dialog.myDialog.ActionSheetDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {
    private ConstraintLayout    mStartViewLayout;
    private TextView            mProbeResultTextView;
    private Button              showResultBtn;
    private Group mSettingGroup;
    private Group mView1Group;
    private Group mView2Group;


    private Button stdFreqBtn;
    private OptionsPickerView stdFreqPickerView;
    /**
     * Picker entries as decimal strings, one per whole hertz, so an entry's position equals its
     * frequency minus Min_Std_Freq (440 Hz is at index 40).
     */
    private ArrayList<String> stdFreqList = new ArrayList<>();
    /**
     * Inclusive bounds of the picker list: 400 to 460 gives 61 entries.
     */
    private final static int Min_Std_Freq = 400;
    private final static int Max_Std_Freq = 460;


    private CheckBox scientificNotationBtn;
    private CheckBox hermhzNotationBtn;
    private SwitchMaterial muteUnisonSwitch;

    private SetPianoHelper mPianoHelper = new SetPianoHelper();
    /**
     * Working copy of the piano settings: the picker callback and the probe button edit it, and it
     * is replaced by a fresh read after each successful save.
     */
    private SetPianoHelper.ProberPianoInfo mPianoInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Objects.requireNonNull(getSupportActionBar()).hide();

        //initialize helper
        String mLogFilePath = this.getFilesDir().getPath();
        // The helper must be initialised before any UI_ call below reads piano settings from it.
        mPianoHelper.initHelper(this.getApplication(), mLogFilePath);

        //find views
        mStartViewLayout = findViewById(R.id.startview_layout);
        mSettingGroup = findViewById(R.id.group_settings);
        mView1Group = findViewById(R.id.view1_group_view1);
        mView2Group = findViewById(R.id.view2_group);

        mProbeResultTextView = findViewById(R.id.proberesult_textView);
        stdFreqBtn = findViewById(R.id.stdFreq_button);
        showResultBtn = findViewById(R.id.showresult_button);
        scientificNotationBtn = findViewById(R.id.scientificNotation_checkBox);
        hermhzNotationBtn= findViewById(R.id.hermhzNotation_checkBox);
        muteUnisonSwitch = findViewById(R.id.muteUnison_switch);

        //读取当前钢琴的设置信息
        mPianoInfo = mPianoHelper.UI_GetInsInfo();
        //初始化标准音频率选择器
        initStdFreqPicker();

        setStdFreqList();

        //请求录音权限
        requestPermission( MainActivity.this, permission.RECORD_AUDIO);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every return to this screen, for example after probing, so the checkboxes,
        // switch and shown view match the helper's current state.
        setUIObjects();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    private static final int REQUEST_RECORD_AUDIO = 13;

    /**
     *  @param viewKind 0-当前没有检测结果，显示启动界面；
     *                  1-已经有检测结果，显示启动界面；
     *                  2-显示参数设置界面
     *  @param previousViewCode 来源界面代码（未使用）
     */
    private void showView(int viewKind, int previousViewCode) {
        // Each branch sets all four containers, so the result does not depend on which view was
        // shown before.
        if (viewKind == 0) {
            mSettingGroup.setVisibility(View.INVISIBLE);
            mSettingGroup.setVisibility(View.GONE);

            mStartViewLayout.setVisibility(View.VISIBLE);
            mView1Group.setVisibility(View.VISIBLE);
            mView2Group.setVisibility(View.INVISIBLE);
        } else if (viewKind == 1) {
            mSettingGroup.setVisibility(View.INVISIBLE);
            mSettingGroup.setVisibility(View.GONE);

            mStartViewLayout.setVisibility(View.VISIBLE);

            mView1Group.setVisibility(View.INVISIBLE);
            mView1Group.setVisibility(View.GONE);
            mView2Group.setVisibility(View.GONE);
            mView2Group.setVisibility(View.VISIBLE);
        } else {
            mSettingGroup.setVisibility(View.GONE);
            mSettingGroup.setVisibility(View.VISIBLE);

            mStartViewLayout.setVisibility(View.INVISIBLE);

            mView1Group.setVisibility(View.INVISIBLE);
            mView2Group.setVisibility(View.INVISIBLE);
        }
    }

    private void setUIObjects() {
        boolean isHasResult = false;
        // Only noteFormat 1 checks the scientific box; any other value checks the Helmholtz box.
        // The other box is unchecked.
        scientificNotationBtn.setChecked(mPianoInfo.noteFormat == 1);
        hermhzNotationBtn.setChecked(mPianoInfo.noteFormat != 1);
        muteUnisonSwitch.setChecked(SetPianoHelper.UI_IsMuteUnison());

        // The result button is enabled only when the helper reports a probe and
        // mPianoInfo.haveProbed is also true. If the helper reports a probe but haveProbed is
        // false, the second start view is shown with the button dimmed.
        if (SetPianoHelper.UI_HasProbed()) {
            showView(1, 0);

            if (mPianoInfo.haveProbed) {
                isHasResult = true;
                // The date pattern comes from a string resource and follows the device locale; it
                // formats lastProbeDate for the result label.
                SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.local_date_format), Locale.getDefault());
                String dateStr =formatter.format(mPianoInfo.lastProbeDate);
                mProbeResultTextView.setText(String.format(getString(R.string.last_probe_date_text), dateStr));
            } else {
                mProbeResultTextView.setText(String.format(getString(R.string.no_any_probe)));
            }
        } else {
            showView(0, 0);
            mProbeResultTextView.setText(String.format(getString(R.string.no_any_probe)));
        }
        //设置检测结果按钮的状态
        if (isHasResult) {
            showResultBtn.setEnabled(true);
            showResultBtn.setAlpha(1.0f);
        } else {
            // Disabled and dimmed to 70% opacity so the missing result is visible as well as
            // unclickable.
            showResultBtn.setEnabled(false);
            showResultBtn.setAlpha(0.7f);
        }
    }

    /**
     * 点击标准音频率，显示频率选择器
     * @param v
     */
    public void changeStdFreq(View v) {
        stdFreqPickerView.show();
    }

    /**
     * 点击国际A调（科学音记法）
     * @param v
     */
    public void selectScientificNotation(View v) {
        // The two checkboxes behave like a radio pair; the chosen format reaches mPianoInfo only
        // when probing starts.
        scientificNotationBtn.setChecked(true);
        hermhzNotationBtn.setChecked(false);
    }

    /**
     * 点击亥姆赫兹音记法
     * @param v
     */
    public void selectHermhzNotation(View v) {
        scientificNotationBtn.setChecked(false);
        hermhzNotationBtn.setChecked(true);
    }

    public void setMuteUnisonSwitch(View v) {
        // Applies the mute setting as soon as the switch changes; pressProberButton applies it
        // again before probing.
        mPianoHelper.UI_MuteUnison(muteUnisonSwitch.isChecked());
    }

    /**
     * 点击开始检测
     * @param v
     */
    public void pressProberButton(View v) {
        // Only two formats are written here: 1 for scientific, 0 for Helmholtz. Any earlier
        // stdFreq picked in the picker is saved in the same call.
        if (scientificNotationBtn.isChecked()) mPianoInfo.noteFormat = 1;
        else mPianoInfo.noteFormat = 0;
        // A nonzero result from the save stops everything silently, with no message and no
        // navigation.
        if (mPianoHelper.UI_ModifyPiano(mPianoInfo) != 0) return;

        //update unison mute
        mPianoHelper.UI_MuteUnison(muteUnisonSwitch.isChecked());
        //读取当前钢琴信息
        mPianoInfo = mPianoHelper.UI_GetInsInfo();

        //检查麦克风权限
        if (ContextCompat.checkSelfPermission(this, permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "没有麦克风权限。", Toast.LENGTH_SHORT).show();

            return;
        }
        // Probe states 1 and 2 both start a new probe with a full reset. Any other state asks the
        // user whether to keep the earlier data.
        int probeState = mPianoHelper.getProbeState();
        if (probeState == 1) {
            //跳转
            gotoProbe(true, true);
        } else if (probeState == 2) {
            //跳转
            gotoProbe(true, true);
        } else {
            //检查是否有调律曲线
            if (SetPianoHelper.UI_HasTuningCurve()) {
                //表示已经有了调律曲线，让根据要检测的琴是否是同一台来决定是否跳转或是削除原来的曲线
                new ActionSheetDialog(this)
                        .builder()
                        .setTitle(getString(R.string.select_probe_oprtation))
                        .addSheetItem(getString(R.string.probe_same_piana), null,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int position) {
                                        gotoProbe(false,  true);
                                    }
                                })
                        .addSheetItem(getString(R.string.probe_another_piano), null,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int position) {
                                        gotoProbe(true, true);
                                    }
                                })
                        .show();

            } else {
                //还没有调律曲线，但有部分的检测结果
                new ActionSheetDialog(this)
                        .builder()
                        .setTitle(getString(R.string.select_probe_oprtation))
                        .addSheetItem(getString(R.string.continue_with_incomplete_probe), null,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int position) {
                                        gotoProbe(false,  true);
                                    }
                                })
                        .addSheetItem(getString(R.string.start_a_new_probe), null,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int position) {
                                        gotoProbe(true, true);
                                    }
                                })
                        .show();

            }
        }
    }

    public void pressPreviousButton(View v) {
        // Returns from the settings view to the start view that matches whether a probe exists.
        if (SetPianoHelper.UI_HasProbed()) showView(1, 1);
        else showView(0, 1);
    }
    /**
     * 点击“检测结果”
     * @param v
     */
    public void pressShowButton(View v) {
        showProbeResult();
    }

    /**
     * 点击“开始”
     * @param v
     */
    public void pressStartButton(View v) {
        showView(2, 2);
    }

    /**
     * 点击帮助按钮
     * @param v
     */
    public void pressHelpButton(View v) {
        Intent intent = new Intent(this, HelpActivity.class);
        // Tells HelpActivity it was opened from the start screen.
        intent.putExtra(HelpActivity.Help_Type, HelpActivity.fromStart);

        startActivity(intent);
    }

    /**
     * resetProbe takes precedence: it clears the whole probe, and sameIns is consulted only when
     * resetProbe is false. Every call in this class passes sameIns true, so each launch clears
     * either the whole probe or its pitch detection.
     */
    private void gotoProbe(Boolean resetProbe, Boolean sameIns) {
        if (resetProbe) DetectingActivityHelper.UI_ResetInsProbe();
        else  if (sameIns) DetectingActivityHelper.UI_ResetInsPitchDetection();

        Intent intent = new Intent(this, DetectingActivity.class);
        startActivity(intent);
    }
    private void showProbeResult() {
        Intent intent = new Intent(this, ResultActivity.class);
        // Marks the entry as fromSetting, so ResultActivity's Done button just closes it without
        // saving.
        intent.putExtra(ResultActivity.Entance_Type, ResultActivity.fromSetting);

        startActivity(intent);
    }

    public static void requestPermission(Activity activity, String permission) {
        // 检查权限是否已经授予
        if (ContextCompat.checkSelfPermission(activity,permission) != PackageManager.PERMISSION_GRANTED) {
            // 权限未被授予，向用户请求权限
            ActivityCompat.requestPermissions(activity,
                    new String[]{permission},
                    0);
        }
    }

    //-----------stdFreqPickerView-------------------------------
    private void initStdFreqPicker() {

        stdFreqPickerView = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                mPianoInfo.stdFreq = Float.parseFloat(stdFreqList.get(options1));
                String str = stdFreqList.get(options1) + "Hz";
                stdFreqBtn.setText(str);
            }
        })
                .setItemVisibleCount(8)
                .setContentTextSize(24)
                .setDividerColor(Color.LTGRAY)
                .setBgColor(Color.BLACK)
                .setTitleBgColor(Color.DKGRAY)
                .setTitleColor(Color.LTGRAY)
                .setCancelColor(Color.YELLOW)
                .setSubmitColor(Color.YELLOW)
                .setTextColorCenter(Color.LTGRAY)
                //颜色依次为分隔线、背景、标题栏背景、标题、取消按钮、确认按钮、中间文本
                .isCenterLabel(false) //是否只显示中间的label文字
                .setOutSideColor(Color.TRANSPARENT) //联动模式下的区域外的颜色
                .build();
        stdFreqPickerView.setTitleText("选择标准音频率");
        //将相应的数组传进，进行配对
        stdFreqPickerView.setNPicker(stdFreqList, null, null);
        //设置默认选中项
        stdFreqPickerView.setSelectOptions((int)mPianoInfo.stdFreq - Min_Std_Freq);
        String osf = (int)mPianoInfo.stdFreq + "Hz";
        stdFreqBtn.setText(osf);
    }

    private void setStdFreqList() {
        // Inclusive upper bound, so both 400 and 460 appear.
        for (int i=Min_Std_Freq; i<=Max_Std_Freq; i++) {
            stdFreqList.add(String.valueOf(i));
        }
    }

}

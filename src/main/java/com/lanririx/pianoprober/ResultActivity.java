/*
 * Shows the result of a probe as a line chart and a text comment, both taken from
 * ResultActivityHelper. The chart has up to three series over keys 1–88: a flat zero baseline, the
 * instrument's stretch (tuning) curve and the deviations measured on detected keys. The chart is
 * configured once when created, then redrawn and re-commented on every start. How the screen was
 * entered, passed as an intent extra, decides whether Done saves the curve and returns to
 * MainActivity or just closes.
 */
package com.lanririx.pianoprober;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanririx.txcorelib.TxCore;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Objects;

public class ResultActivity extends AppCompatActivity {
    /**
     * Intent extra key; its value is one of the three entry constants below.
     */
    public static final String Entance_Type = "ResultActivity Entance Type";
    public static final int fromGenerate = 1;
    public static final int fromWel = 2;
    public static final int fromSetting = 3;

    ResultActivityHelper  mHelper = new ResultActivityHelper();
    TextView    mProbeComment;

    private LineChart chart;

    /**
     * Stays fromGenerate when the launching intent carries no Entance_Type extra, so Done then
     * saves.
     */
    private int entance = ResultActivity.fromGenerate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        Objects.requireNonNull(getSupportActionBar()).hide();

        // The helper needs this context to load comment strings; it must be set before showComment
        // runs in onStart.
        mHelper.mActivityContext = this;

        Intent intent = getIntent();
        entance = intent.getIntExtra(Entance_Type, ResultActivity.fromGenerate);

        mProbeComment = findViewById(R.id.probe_comment_textView);

        initSetChart();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Called on every start so the chart and comment reflect the current instrument data after
        // returning from another screen.
        drawChart();
        showComment();
    }

    private void initSetChart() {
        chart = findViewById(R.id.view_result);
        chart.setDrawGridBackground(false);

        Description description = chart.getDescription();
        description.setEnabled(false);

        chart.setDrawBorders(false);
        // Both Y axes are drawn; only the right one has grid lines turned off.
        YAxis yAxis1 = chart.getAxisLeft();
        yAxis1.setEnabled(true);
        yAxis1.setDrawAxisLine(true);

        YAxis yAxis2 = chart.getAxisRight();
        yAxis2.setEnabled(true);
        yAxis2.setDrawAxisLine(true);
        yAxis2.setDrawGridLines(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawLabels(true);

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);

        chart.setBackgroundColor(getColor(R.color.chart_background));
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        // Drag and scaling are allowed, but pinch zoom is off, so the X and Y axes scale
        // separately.
        chart.setPinchZoom(false);
    }

    private void drawChart() {
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        //先设置范围为[1-88]的值，以便固定x轴的范围
        ArrayList<Entry> entryList = new ArrayList<>();
        // The two zero-valued points at keys 1 and 88 keep the X axis spanning the full keyboard,
        // even when the other series cover fewer keys.
        entryList.add(new Entry(1f, 0f));
        entryList.add(new Entry(88f, 0f));

        LineDataSet lineDataSet1 = new LineDataSet(entryList, "0");
        lineDataSet1.setLineWidth(1.5f);
        lineDataSet1.setColor(Color.rgb(23,23,23));
        lineDataSet1.setDrawValues(false);
        lineDataSet1.setDrawCircles(false);
        dataSets.add(lineDataSet1);

        short[] stretchKeys = mHelper.UI_GetStretchKeyList();
        float[] stretch = mHelper.UI_GetStretchValList();
        TxCore.JTxIntFloatStruct[] detectedKeys = mHelper.UI_GetDetectedKeys();
        // If either list is empty, the method returns before setData, so no new data reaches the
        // chart, not even the baseline.
        if (stretchKeys.length == 0) return;
        if (detectedKeys.length == 0) return;

        //调律曲线
        ArrayList<Entry> values = new ArrayList<>();
        // X positions are key numbers starting at 1, so stretch[k - 1] is plotted at key k.
        for (int k = 1; k <= stretchKeys.length; k++) {
            values.add(new Entry(k, stretch[k - 1]));
        }
        LineDataSet lineDataSet2 = new LineDataSet(values, "tuning curve"); // add entries to dataset
        // A thinner line is used when the curve was made in mute-unison mode; the detected-key
        // series below checks the current mute setting instead.
        if (SetPianoHelper.UI_IsMuteUnisonCurve()) lineDataSet2.setLineWidth(1.2f);
        else lineDataSet2.setLineWidth(2.5f);
        lineDataSet2.setDrawCircleHole(false);
        lineDataSet2.setDrawCircles(false);
        int color = getColor(R.color.chart_tuningcurveline);
        lineDataSet2.setColor(color);
        lineDataSet2.setCircleColor(color);
        lineDataSet2.setCircleHoleColor(color);
        lineDataSet2.setDrawValues(false);
        lineDataSet2.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        dataSets.add(lineDataSet2);
        //检测到的键
        ArrayList<Entry> detectedValues = new ArrayList<>();
        int i = 1;//x
        // The x value advances for every array slot, including skipped ones, so each point stays
        // at its own key. With txInt values {0, 2} and txFloat 3.5 in the second slot, only the
        // point (2, 3.5) is added.
        for (TxCore.JTxIntFloatStruct detectedKey:detectedKeys) {
            if (detectedKey.txInt > 0) detectedValues.add(new Entry(i, detectedKey.txFloat));
            i++;
        }
        LineDataSet lineDataSet3 = new LineDataSet(detectedValues, "detected keys"); // add entries to dataset
        // In mute-unison mode the line and circle holes are drawn smaller.
        if (SetPianoHelper.UI_IsMuteUnison()) {
            lineDataSet3.setLineWidth(1.2f);
            lineDataSet3.setCircleHoleRadius(4f);
        }
        else {
            lineDataSet3.setLineWidth(2.5f);
            lineDataSet3.setCircleHoleRadius(7.5f);
        }
        lineDataSet3.setDrawCircleHole(true);
        lineDataSet3.setDrawCircles(true);
        lineDataSet3.setValueTextSize(16f);
        color = getColor(R.color.chart_detectedkeys);
        lineDataSet3.setColor(color);
        lineDataSet3.setValueTextColor(getColor(R.color.item_text));
        lineDataSet3.setCircleColor(color);
        lineDataSet3.setCircleHoleColor(color);
        // Unlike the curve, this series shows each point's value as text.
        lineDataSet3.setDrawValues(true);
        lineDataSet3.setMode(LineDataSet.Mode.LINEAR);
        dataSets.add(lineDataSet3);

        LineData lineData = new LineData(dataSets);
        chart.setData(lineData);
    }

    /**
     * 点击帮助按钮
     * @param v
     */
    public void pressHelpButton(View v) {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }
    /**
     * 点击完成
     * @param v
     */
    public void pressDoneButton(View v) {
        // Entered right after probing: save the generated curve, then return to MainActivity.
        // CLEAR_TOP brings back an existing MainActivity instance and drops the screens above it
        // from the back stack.
        if (entance == fromGenerate) {
            mHelper.UI_SaveAutoDesignedCurve();

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else { //从其他界面的检测结果按钮进入
            finish();
        }

    }

    private void showComment() {
        //显示调律曲线点评
        mProbeComment.setText(mHelper.UI_GetProbeComment());

        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(800);
        // A repeat count of 1 plays the 800 ms fade-in twice.
        alphaAnimation.setRepeatCount(1);

        mProbeComment.startAnimation(alphaAnimation);

    }
}

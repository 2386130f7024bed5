/*
 * Records microphone audio, turns it into beat positions and shows the measured beat rate and its
 * daily error against a target rate, plus two graphs. The hold button calls setRecordingState,
 * which opens the recorder and starts a thread running recordLoop; each block read goes through
 * filterSamples and processSamples, and a GraphUpdater posted to the UI thread runs updateGraphs.
 * The filtered buffer, pulses and beats are shared between these threads under locks on those
 * objects, and the recorder under the activity's monitor. Billing and a first-use time window
 * decide whether readings are shown.
 */
package com.sydazo.pendulumtuner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import signal.BeatGraphView;
import signal.PulseDetector;
import signal.SignalFilter;

public class MainActivity extends Activity implements u.c_2, u.b_2 {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Pulses found in the latest block only, as positions within that block paired with a second
     * value; processSamples replaces the contents whole and updateGraphs reads them, both under
     * this list's lock.
     */
    final ArrayList<Pair<Integer, Integer>> pulses = new ArrayList<>();
    GraphView clockGraph;
    GraphView beatGraph;
    boolean testing = false;
    final boolean ready = true;
    /**
     * Recorder buffer size in bytes, two per 16-bit sample; samples and filtered hold half as many
     * entries.
     */
    private static int bufferSize;
    SignalFilter signalFilter;
    private BillingClient billingClient;
    /**
     * Total samples passed through processSamples so far; it is added to in-block pulse positions
     * to place them on one running timeline.
     */
    private int sampleOffset;
    short samples[];
    int sampleCount;
    int filtered[];
    /**
     * Absolute sample positions of detected beats as Integer, capped at the newest 200; guarded by
     * synchronizing on the list itself, and swapped for a new list by initRecorder.
     */
    List beats = new ArrayList();
    /**
     * Beat spacing in samples as reported by IntervalAnalyzer, or 0 when it gives no result; 44100
     * samples make one second.
     */
    private double beatInterval;
    private float signalStrength;
    /**
     * 0 when idle and 1 while recording; toggleState flips between the two.
     */
    int recordingState;
    Handler uiHandler = new Handler();
    AudioRecord recorder = null;
    boolean isPro = false;
    final String installDateKey = "INSTALL_DATE";
    /**
     * Read and written only by the recording thread, while its finished flag is set on the UI
     * thread.
     */
    UpdateTask currentUpdate = null;

    /**
     * Clears the beat history under the same lock that processSamples and updateGraphs take on the
     * list; sampleOffset keeps running.
     */
    private void resetBeats(){
        synchronized (beats){
            beats.clear();
            sampleCount =0;
        }
    }

    /**
     * State 1 starts recording and any other value stops it. Without microphone permission it
     * requests it and returns before touching recordingState; onRequestPermissionsResult calls
     * back here with 1 once access is granted.
     */
    private void setRecordingState(int state) {
        if(state==1 && checkPermission()==false){
            return;
        }
        this.recordingState = state;
        if (state == 1) {
            Toast.makeText(this, "Recording Started", Toast.LENGTH_SHORT).show();
            initRecorder(44100);
            // If the recorder failed to initialise, it is released and nulled here; the loop
            // thread still starts, but readAudio then returns 0 and the loop ends at once.
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                recorder.startRecording();
                Log.i(TAG, "recorder is created.");
            } else {
                stopRecording();
            }

            // Reading blocks, so it runs off the UI thread; the loop ends on its own when
            // recordingState leaves 1 or the recorder is gone.
            Thread thread=new Thread(new Runnable() {
                @Override
                public void run() {
                    recordLoop();
                }
            });
            thread.start();
        } else {
            stopRecording();
        }
        refreshUi();
    }

    /**
     * Opens a chooser for any app that accepts plain text; returns false, after logging, if
     * starting it throws.
     */
    private boolean shareReport(String text) {
        try {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, "Share report"));
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Can't start Share Image activity");
            return false;
        }
    }

    /**
     * Update Hold button status and result text.
     */
    private void refreshUi() {
        Log.e(TAG, "Button and result update started.");
        updateHoldButton();
        updateResults();
    }

    /**
     * Update hold button text according to current state.
     */
    private void updateHoldButton() {
        TextView statusText = findViewById(R.id.statusText);
        Button holdButton = findViewById(R.id.holdButton);
        int textId = R.id.statusText;
        if (recordingState != 1) {
            holdButton.setTextColor(getResources().getColor(R.color.black));
            textId = R.string.start_text;
        } else {
            holdButton.setTextColor(Color.RED);
            textId = R.string.stop_text;
        }
        holdButton.setText(getText(textId));
        Log.e(TAG, "Hold button status updated.");
    }

    /**
     * Update result row with values.
     */
    private void updateResults() {
        Button unitButton = findViewById(R.id.unitButton);
        TextView freqText = findViewById(R.id.frequencyText);
        TextView errorText = findViewById(R.id.deltaText);
        {
            int color;
            // Signal strength from IntervalAnalyzer sets the colour of the reading: below 0.02
            // red, below 0.08 a lighter red, otherwise white.
            if (signalStrength < 0.02) {
                color = Color.RED;
            } else if (signalStrength < 0.08) {
                color = Color.rgb(255, 50, 50);
            } else {
                color = Color.WHITE;
            }
            freqText.setTextColor(color);
        }
        TextView targetLabel = findViewById(R.id.targeFrequencyText);

        double freqHz;
        freqText.setVisibility(View.VISIBLE);
        unitButton.setVisibility(View.VISIBLE);

        // beatInterval counts samples at 44100 per second, so period is seconds per beat: 8820
        // samples give 0.2 s and 5 Hz, which is 18000 BPH.
        double period = beatInterval * (1.0 / 44100);
        freqHz = 1.0 / period;
        // With no interval yet, beatInterval is 0, period 0 and freqHz infinite, and this range
        // check turns that into 0.
        if(freqHz<0 || freqHz >999999){
            freqHz=0;
        }

        {
            // Both calls pick the same target: the stored preference, or in auto mode the preset
            // nearest the measured rate, with 3600 as the fallback.
            int hertz = getTargetBph(this, freqHz)/3600;
            int targetBph=  getTargetBph(this, freqHz);
            // Seconds gained or lost per day against the target rate
            int deltaSecond = (int) ((3600 - period * targetBph) * 24);

            Log.i(TAG, "Daily beat error :" + deltaSecond);
            String deltaDuration = "N/A";
            // Errors of 30 minutes a day or more show as N/A. Example: 8822 samples give a period
            // of 0.2000454 s, which at 18000 BPH runs 0.816 s over each hour, so deltaSecond is
            // -19 and the text is -0m19s.
            if (Math.abs(deltaSecond) < 1800) {
                int seconds = Math.abs(deltaSecond);
                deltaDuration = String.format("%s%dm%02ds", deltaSecond < 0 ? "-" : "+", seconds / 60, seconds % 60);
            }
            // Outside pro and the first-use window, the rate and unit are hidden and the error
            // shows as dashes; freqHz is zeroed only after targetBph has been chosen.
            if(!isUnlocked()){
                freqText.setVisibility(View.GONE);
                unitButton.setVisibility(View.GONE);
                deltaDuration="---";
                freqHz=0;
            }

            errorText.setText(deltaDuration);

            int userPreferBph = MyPreferenceActivity.getTargetBph(this);
            String targetFreqText="";
            String autoPrefix="";
            // A stored target of 0 means auto, marked with an A prefix.
            if(userPreferBph==0){
                autoPrefix="A ";
            }

            // Unit 1 is BPM and 2 is Hz; every other value, including 0, falls to BPH.
            switch (MyPreferenceActivity.getDisplayUnit(this)) {
                default:
                    unitButton.setText(getText(R.string.bph));
                    freqText.setText(String.format("%6.1f", freqHz*3600));
                    targetFreqText = autoPrefix+String.format("%d BPH", targetBph);
                    break;
                case 1:
                    unitButton.setText(getText(R.string.bpm));
                    freqText.setText(String.format("%6.4f", freqHz * 60.0));
                    targetFreqText = autoPrefix+String.format("%d BPM", targetBph / 60);
                    break;
                case 2:
                    unitButton.setText(getText(R.string.hz));
                    freqText.setText(String.format("%6.4f", freqHz));
                    targetFreqText = autoPrefix+String.format("%d Hz", hertz);
                    break;
            }

            // In auto mode, any target from 3600 up to 7199 BPH (integer division gives 1) shows
            // as AUTO instead of a number, which covers the 3600 fallback.
            if(userPreferBph==0 && targetBph/3600==1){
                targetLabel.setText("AUTO");
            }else{
                targetLabel.setText(targetFreqText);
            }

            updateUpgradeButton();
        }

        Button button = findViewById(R.id.resetButton);
        if (button != null) {
            // A fresh listener is attached on every refresh; a click clears the beat history.
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    resetBeats();
                }
            });
        }
        Log.e(TAG, "Result button status updated.");
    }

    /**
     * Reads the texts now on screen, so the report reflects the last refresh, including the dashes
     * shown while locked.
     */
    private String buildReport() {
        TextView unitButton = findViewById(R.id.unitButton);
        TextView freqText = findViewById(R.id.frequencyText);
        TextView errorText = findViewById(R.id.deltaText);
        TextView targetText = findViewById(R.id.targeFrequencyText);

        String dateText = DateFormat.getDateTimeInstance().format(new Date());


        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Date : " + dateText+"\n");
        stringBuilder.append("Unit : " + unitButton.getText() + "\n");
        stringBuilder.append("Target beat : " + targetText.getText() + "\n");
        stringBuilder.append("Detected beat: " + freqText.getText().toString() + "\n");
        stringBuilder.append("Beat error : " + errorText.getText().toString() + "\n");
        stringBuilder.append("Generated by " + getResources().getString(R.string.app_name) + "\n");

        // Only reports from non-pro installs get the extra store line.
        if(!isPro) {
            stringBuilder.append("Get the app from PlayStore : https://play.google.com/store/apps/details?id=com.example.pendulumtuner\n");
        }
        return stringBuilder.toString();
    }


    /**
     * Finds the preset rate nearest to bph, a measured rate in BPH. preset.getBphs() must be
     * non-empty and have its largest value last. Above that largest value it returns 0 rather than
     * a preset. Ties keep the earlier entry because the comparison is strict. Presets 18000 and
     * 21600 with bph 19000 give 18000.
     */
    static private int findClosestTarget(double bph, BphPreset preset) {
        // target stays 1 only if every preset is 360000 or more away from bph.
        int target = 1;
        double minValue = 360000;
        List<Integer> bphs = preset.getBphs();

        int maxBph = bphs.get(bphs.size() - 1);
        if (bph > maxBph) {
            return 0;
        }

        for (int presetBph : bphs) {
            if (Math.abs(bph - presetBph) < minValue) {
                minValue = Math.abs(bph - presetBph);
                target = presetBph;
            }
        }

        return target;
    }

    /**
     * A preference of 0 means auto, which picks the preset nearest the measured rate in BPH.
     * findClosestTarget returns 0 above the largest preset, and any 0 then becomes 3600, so the
     * result is never 0; updateGraphs divides by it.
     */
    private int getTargetBph(Context context, double freqHz) {
        int targetBph = MyPreferenceActivity.getTargetBph(this);
        if (targetBph == 0) {
            BphPreset preset = MyPreferenceActivity.loadBphPreset(this);
            targetBph = findClosestTarget(freqHz * 3600, preset);
        }
        if (targetBph == 0) {
            targetBph = 3600;
        }
        return targetBph;
    }

    /**
     * Wires the target label, the hold, unit and target step buttons; each handler stores its
     * choice through MyPreferenceActivity and then calls refreshUi so the readout matches.
     */
    private void setupButtons() {
        TextView targeFrequencyText = findViewById(R.id.targeFrequencyText);
        targeFrequencyText.setClickable(true);
        final MainActivity context = this;
        targeFrequencyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BphPreset preset = MyPreferenceActivity.loadBphPreset(context);
                // The dialog reports a chosen target and preset edits separately, and only a
                // chosen target triggers a refresh.
                new FrequencySelectorDialog(context,preset) {
                    @Override
                    void onBphChosen(int target) {
                        MyPreferenceActivity.setTargetBph(context, target);
                        refreshUi();
                    }

                    @Override
                    void onPresetChanged(BphPreset newPreset) {
                        MyPreferenceActivity.saveBphPreset(context, newPreset);
                    }
                }.show();
            }
        });

        Button holdButton = findViewById(R.id.holdButton);
        holdButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The toggled value is stored before setRecordingState runs, and that call may
                // still return early while permission is being requested.
                recordingState = toggleState(recordingState);
                setRecordingState(recordingState);
            }

        });
        holdButton.setSoundEffectsEnabled(false);

        Button unitButton = findViewById(R.id.unitButton);
        unitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int unit = MyPreferenceActivity.getDisplayUnit(context);
                // Cycles 0, 1, 2 and back to 0, matching BPH, BPM and Hz in updateResults.
                unit++;
                if (unit >= 3) {
                    unit = 0;
                }

                MyPreferenceActivity.setDisplayUnit(context, unit);
                refreshUi();
            }
        });
        unitButton.setSoundEffectsEnabled(false);
        Button targetUpButton = findViewById(R.id.targetUpButton);
        targetUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Steps to the first preset at least 3600 above the current target, which picks
                // the next preset up only if presets are in ascending order. From 18000 with
                // presets 18000, 21600 and 28800 it picks 21600; past the last preset it stores 0,
                // which is auto, and from auto it picks the first preset of 3600 or more.
                int bph = MyPreferenceActivity.getTargetBph(context);
                bph += 3600;
                BphPreset preset = MyPreferenceActivity.loadBphPreset(context);
                boolean found=false;
                int target=0;
                for(int el : preset.bphs){
                    if(el>=bph){
                        target=el;
                        found=true;
                        break;
                    }
                }
                if(!found){
                    target=0;
                }
                MyPreferenceActivity.setTargetBph(context, target);
                refreshUi();
            }
        });
        targetUpButton.setSoundEffectsEnabled(false);
        Button targetDownButton = findViewById(R.id.targetDownButton);
        targetDownButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Steps down by a flat 3600 without snapping to a preset. Anything below 0 wraps
                // to 36000, so auto goes to 36000, while 3600 goes to 0, which is auto.
                int bph = MyPreferenceActivity.getTargetBph(context);
                bph -= 3600;
                if (bph < 0) {
                    bph = 36000;
                }
                MyPreferenceActivity.setTargetBph(context, bph);
                refreshUi();
            }
        });
        targetDownButton.setSoundEffectsEnabled(false);
    }

    /**
     * Runs on the recording thread until the recorder is gone or recording stops, and each pass
     * handles one full block.
     */
    private void recordLoop() {
        int totalRead = 0;
        int read;
        while (true) {
            // Asks for bufferSize / 2 shorts, the whole samples array; readAudio returns 0 once
            // stopRecording has nulled the recorder, which ends the loop.
            read = readAudio(samples, 0, bufferSize / 2);
            if (read == 0) {
                break;
            }
            // ERROR_INVALID_OPERATION is left out of the running count, though the block is still
            // filtered.
            if (AudioRecord.ERROR_INVALID_OPERATION != read) {
                totalRead += read;
                Log.i(TAG, "writtenBytes: " + totalRead);
            }

            // Filtering also runs pulse detection and extends the beat list before any graph
            // update is considered.
            filterSamples(samples);

            // Only post a new graph update when the previous one has run
            if (currentUpdate == null || currentUpdate.isFinished() == true) {
                currentUpdate = new GraphUpdater(this);
                uiHandler.post(currentUpdate);
            } else {
                Log.w(TAG, "UI is not finished. Skip updating graph.");
            }

            // Checked after the block is processed, so the last block read is still analysed
            // before the loop ends.
            if (recordingState != 1 || recorder == null) {
                break;
            }
        }

        Log.i(TAG, "stopped");
        stopRecording();
    }

    /**
     * Shares the activity monitor with readAudio and initRecorder, so a release waits for a read
     * in progress to return; a second call finds recorder null and does nothing.
     */
    synchronized void stopRecording() {
        if (recorder != null) {
            recorder.release();
        }
        recorder = null;
    }

    /**
     * Only 0 maps to 1; every other value maps to 0.
     */
    int toggleState(int state) {
        if (state == 0) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * commit writes synchronously; the stored time starts the first-use window that isUnlocked
     * checks.
     */
    void saveInstallDate(long time) {
        SharedPreferences pref = getSharedPreferences("pendulum_prefs", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(installDateKey, time);
        editor.commit();
    }

    /**
     * Set pro version
     */
    void setProVersion(boolean proVersion) {
        Log.i(TAG, "Proversion is set to " + proVersion);
        this.isPro = proVersion;

        // Persisted so that onCreate can restore the flag before billing answers.
        SharedPreferences pref = getSharedPreferences("pendulum_prefs", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("IS_PRO_VERSION_PREF", isPro);
        editor.commit();
    }

    /**
     * Runs on the UI thread through GraphUpdater. It refreshes signalStrength and beatInterval
     * from the beat list, builds the pulse, beat monitor and clock sound series, replaces both
     * graph views and then refreshes the readouts.
     */
    void updateGraphs() {
        synchronized (beats) {
            // A null result zeroes both values, and updateResults then shows a rate of 0.
            Pair<Float, Double> result = IntervalAnalyzer.analyze(beats);
            if (result != null) {
                signalStrength = result.first;
                beatInterval = result.second;
            } else {
                signalStrength = 0;
                beatInterval = 0;
            }
        }

        GraphViewSeries pulseSeries = null;
        synchronized (pulses) {

            // Pulses are plotted as given, x from first and y from second; a single pulse gives no
            // series.
            if (pulses != null && pulses.size() > 1) {
                GraphView.GraphViewData[] pulsePoints = new GraphView.GraphViewData[pulses.size()];
                GraphView.GraphViewData[] intervalPoints = new GraphView.GraphViewData[pulses.size() - 1];
                int maxRange = 0;
                for (int i = 0; i < pulses.size(); ++i) {
                    pulsePoints[i] = new GraphView.GraphViewData((pulses.get(i)).first, (pulses.get(i)).second);
                    if (i > 0) {
                        // Gap between consecutive pulse positions in samples; pulses at 1000 and
                        // 9820 give 8820.
                        int diff = (pulses.get(i)).first - pulses.get(i - 1).first;
                        intervalPoints[i - 1] = new GraphView.GraphViewData(i - 1, diff);
                        maxRange = Math.max(maxRange, diff);
                    }
                }
                if (pulsePoints.length > 1) {
                    pulseSeries = new GraphViewSeries("pulse", new GraphViewSeries.GraphViewSeriesStyle(Color.RED, 3).a(true), pulsePoints);
                }
                GraphViewSeries intervalSeries = null;
                if (intervalPoints.length > 1) {
                    intervalSeries = new GraphViewSeries("interval", new GraphViewSeries.GraphViewSeriesStyle(Color.RED, 3), intervalPoints);
                }
            }
        }


        List beatPoints = new ArrayList();
        // Same period-to-frequency conversion and range guard as updateResults, so both pick the
        // same target.
        double freqHz = beatInterval * (1.0 / 44100);
        freqHz = 1.0 / freqHz;

        if(freqHz<0 || freqHz >999999){
            freqHz=0;
        }

        int targetBph=getTargetBph(this, freqHz);
        Log.i(TAG, "detect targetFrequency" + targetBph);
        // Samples per beat at the target rate
        double samplesPerBeat = 44100 / (targetBph / 3600.0);

        {
            // At 18000 BPH samplesPerBeat is 8820, so the window below reaches back 1,764,000
            // samples. The loop stops at index 0 or at the first beat beyond that span, and that
            // beat is still included.
            if (beats != null && beats.size() > 1) {
                synchronized (beats) {
                    int maxNum = (Integer) beats.get(beats.size() - 1);

                    // Go back at most 200 beat periods from the newest beat
                    int index = beats.size() - 1;
                    for (; ; ) {
                        if (index > 0) {
                            int diff = maxNum - (Integer) beats.get(index);
                            if (diff > (samplesPerBeat * 200)) {
                                break;
                            }
                            --index;
                        } else {
                            break;
                        }
                    }
                    // Each beat is split into a whole beat slot, val, and its offset in samples
                    // inside that slot, elapsed, with x counting slots from the first kept beat.
                    // With 8820, a beat at 17700 is slot 2 with elapsed 60. Beats exactly at the
                    // target rate keep one elapsed value, so any drift shows as a slope.
                    int firstval = (int) Math.floor((Integer) beats.get(index) / samplesPerBeat);
                    for (Object bt : beats.subList(index, beats.size())) {
                        int val = (int) Math.floor((Integer) bt / samplesPerBeat);
                        int elapsed = (int) ((Integer) bt - val * samplesPerBeat);
                        beatPoints.add(new GraphView.GraphViewData(val - firstval, elapsed));
                    }
                }
            }
        }

        GraphViewSeries beatSeries = null;
        {
            if (beatPoints.size() > 0) {
                int totalSize = beatPoints.size();
                // Keeps at most the newest 200 points.
                int subLen = Math.min(200, totalSize);
                beatPoints = beatPoints.subList(Math.max(0, totalSize - subLen), totalSize);
                GraphView.GraphViewData[] arr = new GraphView.GraphViewData[beatPoints.size()];
                beatPoints.toArray(arr);
                beatSeries = new GraphViewSeries("beat", new GraphViewSeries.GraphViewSeriesStyle(Color.WHITE, 1).a(true), arr);
            }
        }
        GraphData clockSound;

        synchronized (filtered) {
            // maxValue starts at 100, so the y-axis top is at least 110 even for a silent block;
            // 800 is the rough point count.
            clockSound = buildGraphData(filtered, 100, 800, Color.YELLOW);
        }

        if (clockSound == null) {
            return;
        }
        {
            // Graph views are rebuilt on every update and replace whatever the layout held before.
            clockGraph = new LineGraphView(this, "Clock sound");
            clockGraph.setScalable(true);
            clockGraph.setBackgroundColor(Color.BLACK);
            clockGraph.setShowLegend(true);
            clockGraph.setManualYAxisBounds(clockSound.maxValue * 1.1, 0);
            clockGraph.addSeries(clockSound.graph);
            if (pulseSeries != null) {
                clockGraph.addSeries(pulseSeries);
            }
            ViewGroup viewGroup = findViewById(R.id.graphLayout);
            viewGroup.removeAllViews();
            viewGroup.addView(clockGraph);
        }
        {
            beatGraph = new BeatGraphView(this, "Beat monitor");
            beatGraph.setScalable(true);
            beatGraph.setBackgroundColor(Color.BLACK);
            beatGraph.setShowLegend(false);
            // The y range is one beat period in samples, so every elapsed value fits inside it.
            beatGraph.setManualYAxisBounds(samplesPerBeat, 0);
            beatGraph.setViewPort(0, 200);
            if (beatSeries != null) {
                beatGraph.addSeries(beatSeries);
            }
            ViewGroup viewGroup = findViewById(R.id.histoLayout);
            viewGroup.removeAllViews();
            viewGroup.addView(beatGraph);
        }
        refreshUi();
    }

    /**
     * Runnable whose finished flag turns true only after execute returns; a task that is posted
     * but has not yet run reports false.
     */
    abstract class UpdateTask implements Runnable {
        public boolean isFinished() {
            return finished;
        }

        private boolean finished = false;

        abstract void execute();

        @Override
        public void run() {
            execute();
            finished = true;
        }
    }

    /**
     * Pairs a series, null when fewer than two points were built, with the max value used for the
     * y-axis.
     */
    class GraphData {
        protected GraphViewSeries graph;
        protected int maxValue;

        GraphData(GraphViewSeries graph, int max) {
            this.graph = graph;
            this.maxValue = max;
        }
    }

    /**
     * Shows the upgrade button with the purchase launcher attached only while isUnlocked is false;
     * otherwise the button is hidden.
     */
    void updateUpgradeButton() {
        Button button = findViewById(R.id.upgradeButton);
        int visibility = View.GONE;
        if (!isUnlocked()) {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    launchPurchase();
                }
            });
            visibility = View.VISIBLE;
        }

        button.setVisibility(visibility);
    }

    /**
     * This method is called from IAB with the result of the purchases query
     */
    @Override
    public void a(BillingResult result, List skus) {
        // A failed query leaves isPro as it was; a successful one sets it from the list, so a list
        // without a match turns pro off.
        if (result.b() != 0) {
            Log.e(TAG, "Query purchases error. ResCode: " + result.b());
        } else {
            Log.d(TAG, "Query purchases is successful");

            boolean proVersion = false;
            if (skus != null) {
                for (Object purchase : skus) {
                    Purchase gPurchase = (Purchase) purchase;
                    // Matches a purchase whose b() is 1 and whose first entry from e() equals the
                    // purchase SKU, the same test as containsProPurchase.
                    if (gPurchase.b() == 1 && getPurchaseSku().equals(gPurchase.e().get(0))) {
                        proVersion = true;
                        Log.i(TAG, "Purchased item: " + gPurchase.e().toString());
                        break;
                    }
                }
            }
            setProVersion(proVersion);
        }
        // Refreshed in every case so that the upgrade button and readouts follow the outcome.
        refreshUi();
    }

    /**
     * This method is called from IAB when purchase status is updated
     */
    @Override
    public void b(BillingResult result, List skus) {
        Log.d(TAG, "onPurchaseUpdated" + result);
        String message = "";
        // Success with a matching purchase turns pro on and thanks the user, and success without
        // one only refreshes. A result.b() of 1 reports a cancel, and anything else reports an
        // error that includes result.a().
        if (result.b() == 0 && skus != null) {
            if (!containsProPurchase(skus)) {
                Log.d(TAG, "Purchase update does not contain a completed upgrade");
                refreshUi();
                return;
            }
            setProVersion(true);
            updateUpgradeButton();
            refreshUi();
            Log.d(TAG, "Pro version purchased");
            message = "Thank you for upgrading to Pro version!";
            showMessage(message);
            return;
        } else if (result.b() == 1) {
            message = "Upgrade has been canceled.";
        } else {
            message = "Sorry! We encountered an error: " + result.a();
        }
        showMessage(message);
    }

    /**
     * Uses the same match rule as the purchases query handler; the list must not be null.
     */
    private boolean containsProPurchase(List skus) {
        for (Object purchase : skus) {
            Purchase gPurchase = (Purchase) purchase;
            if (gPurchase.b() == 1 && getPurchaseSku().equals(gPurchase.e().get(0))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pro always unlocks. Otherwise the 30-minute window counts from getInstallDate, which stores
     * the current time on its first call, so the window starts at that call rather than at package
     * install.
     */
    boolean isUnlocked() {
        if (isPro) {
            return true;
        }
        // Unlocked for the first 30 minutes after install
        long delta = (long) (System.currentTimeMillis() - getInstallDate());
        return delta < 30 * 60 * 1000;
    }

    void showMessage(String message) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setMessage(message);
        dlgAlert.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        dlgAlert.create().show();
    }

    /**
     * Runs on the recording thread for each filtered block. pulses gets the block-relative
     * positions; beats gets them shifted by sampleOffset onto one timeline and trimmed to the
     * newest 200. With 88200-sample blocks, a pulse at 1000 in the second block becomes beat
     * 89200.
     */
    void processSamples(int[] samples) {
        float sensitivity = MyPreferenceActivity.getSensitivity(this);
        int targetBph = MyPreferenceActivity.getTargetBph(this);
        // A new detector is made per block, so it keeps no state across blocks; a stored target of
        // 0 is passed on as it is.
        PulseDetector pulseDetector = new PulseDetector(sensitivity, 44100);

        List results = pulseDetector.setTargetBph(targetBph).detect(samples);
        synchronized (pulses) {
            pulses.clear();
            pulses.addAll(results);
        }
        if (pulses.size() > 0) {
            List adjusted = new ArrayList();
            for (Pair<Integer, Integer> p : pulses) {
                adjusted.add(p.first + sampleOffset);
            }
            synchronized (beats) {
                beats.addAll(adjusted);
                int totalSize = beats.size();
                int subLen = Math.min(200, totalSize);
                // Drops the oldest entries, so 230 beats leave the newest 200 after 30 are
                // removed.
                beats.subList(0, totalSize - subLen).clear();
            }
        }

        // Advanced even when no pulses were found, so later positions stay aligned with the audio.
        sampleOffset += samples.length;
    }

    /**
     * Downsamples values into chunks, plotting each chunk's maximum at its first index, and
     * returns the largest value seen, never less than the maxValue passed in. values needs at
     * least count entries, since a shorter array makes skip 0.
     */
    GraphData buildGraphData(int values[], int maxValue, int count, int color) {
        GraphViewSeries graphSeries = null;
        if (values != null) {
            // Reduce the samples to about count points, keeping the peak of each chunk
            int skip = values.length / count;
            // With 88200 values and count 800, skip is 110 and there are ceil(88200 / 110) = 802
            // points, the last chunk holding only 90 values.
            GraphView.GraphViewData[] data = new GraphView.GraphViewData[(values.length + skip - 1) / skip];
            for (int samplePos = 0; samplePos < values.length; samplePos += skip) {
                int value = values[samplePos];
                for (int k = samplePos + 1; k < samplePos + skip && k < values.length; ++k) {
                    value = Math.max(value, values[k]);
                }
                maxValue = Math.max(maxValue, value);
                data[samplePos / skip] = new GraphView.GraphViewData(samplePos, value);
            }
            // A single point yields no series, and the GraphData then carries null.
            if (data.length > 1) {
                graphSeries = new GraphViewSeries("Clock Sound", new GraphViewSeries.GraphViewSeriesStyle(color, 1), data);
            }
        }
        return new GraphData(graphSeries, maxValue);
    }

    /**
     * Returns false and asks for permission when it is missing; the answer arrives in
     * onRequestPermissionsResult under request code 9090.
     */
    boolean checkPermission() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    9090);
            return false;
        } else {
            return true;
        }
    }

    void showError(String errorStr) {
        Log.e(TAG, "**** TrivialDrive Error: " + errorStr);
        showMessage("**" + errorStr);
    }

    /**
     * 0 means no stored time, so the current time is saved and later calls return that same value.
     */
    Long getInstallDate() {
        SharedPreferences pref = getSharedPreferences("pendulum_prefs", Activity.MODE_PRIVATE);
        long installDate = pref.getLong(installDateKey, 0);
        if (installDate == 0) {
            installDate = System.currentTimeMillis();
            saveInstallDate(installDate);
        }
        return installDate;
    }

    /**
     * The test SKU is used only when isTestBuild holds; otherwise the real upgrade SKU is queried
     * and matched.
     */
    String getPurchaseSku() {
        if (isTestBuild()) {
            return "android.test.purchased";
        } else {
            return "professional_version_upgrade";
        }
    }

    /**
     * Restores the saved pro flag before billing answers, then connects billing; after a
     * successful setup the in-app purchases query reports back to this activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.recordingState = 0;


        SharedPreferences pref = getSharedPreferences("pendulum_prefs", Activity.MODE_PRIVATE);
        boolean isProVersion = pref.getBoolean("IS_PRO_VERSION_PREF", false);
        Log.d(TAG, "Proversion from pref : " + isProVersion);
        setProVersion(isProVersion);

        signalFilter = new SignalFilter();

        this.billingClient = BillingClient.newBuilder(this)
                .b()
                .setListener(this)
                .a();

        // The first callback is left empty; the second receives the setup result, and a code of 0
        // starts the purchases query.
        billingClient.startConnection(new u.a_2() {
            @Override
            public void a() {

            }

            @Override
            public void b(BillingResult billingResponse) {
                int responseCode = billingResponse.b();
                if (responseCode == 0) {
                    Log.d(TAG, "BillingClient setup is successful. Querying inventory.");
                    billingClient.queryPurchasesAsync("inapp", MainActivity.this);
                } else {

                    Log.d(TAG, "BillingClient setup is not successful. Code: " + responseCode);
                }
            }
        });

        setupButtons();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    /**
     * Releasing the recorder makes readAudio return 0, which ends the recording thread.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRecording();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "onOptionsItem: " + item.getItemId());
        switch (item.getItemId()) {
            case R.id.menu_settings:
                // Recording stops before settings open; initRecorder reads the sample duration
                // only when recording starts, so new settings apply on the next start.
                if (recordingState != 0) {
                    setRecordingState(0);
                }
                MyPreferenceActivity.launch(this);
                return true;
            case R.id.action_share:
                String text = buildReport();
                shareReport(text);
                return true;
        }

        return false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches the code used in checkPermission; a grant starts recording and a refusal
            // closes the activity.
            case 9090:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRecordingState(1);
                } else {
                    this.finish();
                }
                return;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Looks up details for the single upgrade SKU and launches the billing flow with the first
     * result, whose outcome comes back through the listener set in onCreate. Failed lookups are
     * only logged; an exception while starting the lookup shows an error dialog.
     */
    public void launchPurchase() {
        Log.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");
        try {
            List<String> skuList = new ArrayList<> ();
            skuList.add(getPurchaseSku());

            SkuDetailsParams.Builder params = SkuDetailsParams.c();
            params.setSkusList(skuList).setType("inapp");

            billingClient.querySkuDetailsAsync(params.a(), new u.d_2() {
                @Override
                public void a(BillingResult billingResult, List skuDetailsList) {
                    if (billingResult.b() == 0 && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                        SkuDetails skuDetails = (SkuDetails) skuDetailsList.get(0);
                        Log.i(TAG, "skuDetails : " + skuDetails);
                        BillingFlowParams billingFlowParams =
                                BillingFlowParams.a()
                                        .setSkuDetails(skuDetails)
                                        .a();
                        billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
                        return;
                    }
                    Log.e(TAG, "Error fetching the sku details" + billingResult.b());
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            showError("Fail to get SkuDetails.");
        }
    }

    /**
     * True only when testing is set and the app is debuggable.
     */
    public boolean isTestBuild() {
        if (!testing) {
            return false;
        }
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Resizes the filter when the block length changes, runs it, and publishes its output as
     * filtered under the lock that updateGraphs takes to read it; pulse detection then runs
     * outside that lock.
     */
    void filterSamples(short[] samples) {
        int[] filtered = null;
        synchronized (this.filtered) {
            if (samples.length != signalFilter.getSize()) {
                signalFilter.setSize(samples.length);
                Log.w(TAG, "Set filter size");
            }
            signalFilter.setInput(samples);
            signalFilter.apply();
            filtered = signalFilter.getOutput();
            this.filtered = filtered;
        }

        processSamples(filtered);
    }

    /**
     * Returns 0 when there is no recorder, which recordLoop treats as the end of recording; being
     * synchronized, it cannot overlap a release in stopRecording.
     */
    synchronized int readAudio(short[] buffer, int offset, int size) {
        if (recorder != null) {
            return recorder.read(buffer, 0, size);
        } else {
            return 0;
        }
    }

    /**
     * Sizes the buffers from the sample duration preference and replaces the recorder. With 44100
     * and a duration of 2, bufferSize is 176400 bytes and samples holds 88200 shorts; a duration
     * of 0 falls back to 44100 bytes, or 22050 shorts.
     */
    synchronized void initRecorder(int frequency) {
        int duration = MyPreferenceActivity.getSampleDuration(this);

        bufferSize = 2 * frequency * duration;
        if (duration == 0) {
            bufferSize = frequency;
        }

        samples = new short[bufferSize / 2];
        this.filtered = new int[bufferSize / 2];
        // The new beats list is made before resetBeats, so its lock is taken on the new list.
        beats = new ArrayList();
        resetBeats();

        if (recorder != null) {
            recorder.release();
        }
        // The recorder's internal buffer is twice bufferSize, room for two blocks.
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                frequency, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
    }
}

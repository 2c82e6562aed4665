/*
 * Records a short camera-and-microphone clip, plays it back and returns its file path to the
 * caller. Nothing is built until both permissions are granted, then init wires up the preview, the
 * record button, the save panel and a gesture detector. A long press starts recording and the
 * progress ring. Releasing the button, or the ring reaching its limit, calls stopToSave. The
 * recorder's finish callback stores the path and posts to PathHandler, which shows the save panel
 * and plays the clip. Save returns RESULT_OK with "file_path", back returns to recording, and
 * cancel returns RESULT_CANCELED.
 */
package com.qualelio.H5F954BBF.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.qualelio.H5F954BBF.R;
import com.qualelio.meefan.views.CircleBarView;

import video.movieous.engine.URecordListener;
import video.movieous.engine.core.env.FitViewHelper;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.UVideoEditManager;
import video.movieous.shortvideo.UVideoRecordManager;

public class ShortVideo extends Activity implements View.OnTouchListener {
    /**
     * Limit in seconds; resetToRecord turns it into a ring length of 10 * 1000 + 500 = 10500 ms.
     */
    public static final int RECORD_LONGEST_TIME = 10;
    public PathHandler pathHandler;

    /**
     * Created in init on the main thread, so handleMessage runs there and may touch views; the
     * message is empty because the path is read from recordPath.
     */
    class PathHandler extends Handler {
        public void handleMessage(Message msg) {
            opt.setVisibility(View.VISIBLE);
            uVideoEditManager = new UVideoEditManager();
            uVideoEditManager.init(uTextureView, recordPath);
            uVideoEditManager.start();
        }
    }

    /**
     * Null until the first recording finishes, then set by onRecordFinish and read by PathHandler
     * and the save button.
     */
    private String recordPath;
    private GestureDetector mGestureDetector;
    private UVideoEditManager uVideoEditManager;
    public UVideoRecordManager mVideoRecorder;
    private UTextureView uTextureView;
    private View recordPanel;
    private View opt;
    private CircleBarView record;
    private Button switchCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int cameraPer = checkSelfPermission(Manifest.permission.CAMERA);
        int recordAudioPer = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
        // Both permissions must already be granted; otherwise request code 1 is asked for and init
        // waits for onRequestPermissionsResult.
        if (cameraPer == PackageManager.PERMISSION_GRANTED && recordAudioPer == PackageManager.PERMISSION_GRANTED) {
            this.init();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    protected void init() {
        setContentView(R.layout.short_video_view);
        // The handler must exist before the recorder can report a finished clip.
        pathHandler = new PathHandler();
        initPreview();
        initRecordHandler();
        initSaveHandler();
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            public void onLongPress(MotionEvent e) {
                mVideoRecorder.startRecord();
                // Gesture callbacks fire only because onTouch forwards every event on the record
                // button to this detector.
                record.startProgress();
                resetToRecord();
            }

            public boolean onSingleTapUp(MotionEvent e) {
                // A plain tap only shows a hint to long-press instead.
                showMessage("长按开始录制视频");
                return true;
            }
        });
    }

    protected void showMessage(String content) {
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 1) {
            // The request asked for exactly two permissions, so anything other than two grants
            // skips init.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                this.init();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // A false result after a denial means the system dialog won't show again, so
                    // the user is sent to app settings. Only the camera permission is checked
                    // here. An interrupted request delivers empty arrays and is taken as a cancel.
                    boolean mayAskAgain = permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0]);
                    if (!mayAskAgain) {
                        showMissingPermissionDialog();
                    } else {
                        showMessage("没有授权继续操作");
                        finish();
                    }
                } else {
                    showMessage("没有授权继续操作");
                    finish();
                }
            }
        } else {
            // Request codes other than 1 are not handled here.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showMissingPermissionDialog() {
        // Not cancelable, so the user must choose either the settings button or the dismiss
        // button.
        AlertDialog.Builder builder = new AlertDialog.Builder(ShortVideo.this);
        builder.setTitle("提示");
        builder.setMessage("当前应用权限不足。"+"\n\n"+"可点击\"设置\"-\"权限\"-打开所需权限。"+"\n\n"+"最后点击两次后退按钮，即可返回。");
        builder.setNegativeButton("知道了", null);
        builder.setPositiveButton("设置", (dialog, which) -> {
            startAppSettings();
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * 启动应用的设置
     */
    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI opens this app's own details page in system settings.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    protected void initPreview() {
        uTextureView = findViewById(R.id.short_video);
        uTextureView.setScaleType(FitViewHelper.ScaleType.CENTER_CROP);

        mVideoRecorder = new UVideoRecordManager().init(uTextureView).setRecordListener(new URecordListener() {

            @Override
            public void onRecordFinish(String recordFilePath, long duration) {
                recordPath = recordFilePath;
                Thread goPlay = new Thread() {
                    public void run() {
                        Message pathMsg = Message.obtain();
                        // The empty message wakes PathHandler on the main thread, which then reads
                        // recordPath.
                        pathHandler.sendMessage(pathMsg);
                    }
                };
                goPlay.start();
            }
        });
        switchCamera = findViewById(R.id.switch_camera);
        switchCamera.setOnClickListener((View view) -> {
            mVideoRecorder.switchCamera();
        });
    }

    protected void resetPreview() {
        // Both may be null: the edit manager exists only after a recording, and the recorder only
        // after init.
        if (uVideoEditManager != null) {
            uVideoEditManager.stop();
        }
        if (mVideoRecorder != null) {
            mVideoRecorder.startPreview();
        }
    }

    protected void initRecordHandler() {
        recordPanel = findViewById(R.id.record_panel);
        record = findViewById(R.id.record);
        record.setOnTouchListener(this);
        // Shows the maximum-length toast, then stops the same way as releasing the button.
        record.setLoadingListener(() -> {
            Toast.makeText(getBaseContext(), "视频最长时间为" + RECORD_LONGEST_TIME + "秒", Toast.LENGTH_SHORT).show();
            stopToSave();
        });
        Button cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener((View view) -> {
            Intent i = new Intent();
            // A cancel gives the caller no file path.
            setResult(RESULT_CANCELED, i);
            finish();
        });
    }

    protected void initSaveHandler() {
        opt = findViewById(R.id.opt);
        Button saveRecord = findViewById(R.id.save_record);
        saveRecord.setOnClickListener((View view) -> {
            Intent i = new Intent();
            // The caller reads this "file_path" extra after a RESULT_OK.
            i.putExtra("file_path", recordPath);
            setResult(RESULT_OK, i);
            finish();
        });
        Button back = findViewById(R.id.back);
        back.setOnClickListener((View view) -> {
            // Hides the save panel and restarts the camera preview, so the next long press records
            // a new clip.
            resetToRecord();
            resetPreview();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null while the permission request is still pending, because init has not run yet.
        if (mVideoRecorder != null) {
            mVideoRecorder.startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoRecorder != null) {
            mVideoRecorder.stopPreview();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each release is guarded because init or a recording may never have happened.
        if (mVideoRecorder != null) {
            mVideoRecorder.release();
        }
        if (uVideoEditManager != null) {
            uVideoEditManager.release();
        }
        if (record != null) {
            record.stopProgress();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.record) {
            // Stops only if a long press actually started recording; a short tap just falls
            // through to the detector.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (mVideoRecorder.isRecording()) {
                    stopToSave();
                }
            }
            mGestureDetector.onTouchEvent(event);
            // Returning true consumes the touch from ACTION_DOWN on, so the button keeps receiving
            // the move and up events the detector needs.
            return true;
        }
        return false;
    }

    protected void stopToSave() {
        record.stopProgress();
        // Stopping makes the recorder call onRecordFinish, which brings up the save panel.
        mVideoRecorder.stopRecord();
        // The record panel and camera switch stay hidden until back calls resetToRecord.
        recordPanel.setVisibility(View.INVISIBLE);
        switchCamera.setVisibility(View.INVISIBLE);
    }

    protected void resetToRecord() {
        recordPanel.setVisibility(View.VISIBLE);
        // Rearms the ring at 10500 ms, which is 500 ms past the 10-second limit.
        record.initProgress(RECORD_LONGEST_TIME * 1000 + 500);
        opt.setVisibility(View.INVISIBLE);
        switchCamera.setVisibility(View.VISIBLE);
    }

}

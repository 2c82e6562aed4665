/*
 * Records a short camera video and hands its file path back to the caller as an activity result.
 * Nothing is built until both camera and audio permissions are granted; then init sets up the
 * preview recorder, the round record button and the save panel. A long press on the button starts
 * recording. Releasing it, or the listener tied to the time limit, stops recording. When the
 * recorder reports the finished file, PathHandler plays the clip back in the same texture view and
 * shows the options. From there save returns RESULT_OK with "file_path", back returns to live
 * preview, and cancel returns RESULT_CANCELED.
 */
package com.qualelio.meefan.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.qualelio.meefan.R;
import com.qualelio.meefan.views.CircleBarView;

import video.movieous.engine.URecordListener;
import video.movieous.engine.core.env.FitViewHelper;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.UVideoEditManager;
import video.movieous.shortvideo.UVideoRecordManager;

public class ShortVideo extends Activity implements View.OnTouchListener {
    /**
     * Limit in seconds; resetToRecord gives the progress ring 10 * 1000 + 500 = 10500 ms.
     */
    public static final int RECORD_LONGEST_TIME = 10;
    public UVideoRecordManager mVideoRecorder;
    private UVideoEditManager uVideoEditManager;

    private UTextureView uTextureView;
    private Button switchCamera;
    private View opt;
    private GestureDetector mGestureDetector;
    private CircleBarView record;
    private View recordPanel;

    /**
     * Set by the recorder callback, then read by PathHandler and by the save button.
     */
    private String recordPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int checkSelfCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
        int checkSelfRecordAudioPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);

        // Both permissions are needed before any view exists; if either is missing, init runs
        // later from onRequestPermissionsResult with request code 1.
        if (checkSelfCameraPermission == PackageManager.PERMISSION_GRANTED
                && checkSelfRecordAudioPermission == PackageManager.PERMISSION_GRANTED) {
            init();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    protected void init() {
        setContentView(R.layout.short_video_view);

        // Created here on the main thread, so its messages run on the main looper, where
        // handleMessage may touch views; it must exist before initPreview registers the callback
        // that posts to it.
        pathHandler = new PathHandler();
        initPreview();
        initRecordHandler();
        initSaveHandler();


        // A single tap only shows a hint; a long press starts the recorder and the progress ring
        // and shows the record panel.
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                showMessage("长按开始录制视频");
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mVideoRecorder.startRecord();
                record.startProgress();
                resetToRecord();
            }
        });
    }

    protected void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // Both results must be granted, in the order requested (camera, then audio).
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // init here
                init();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //用户勾选了不再询问，此处弹出弹窗引导用户去应用管理打开权限
                    // An interrupted request delivers empty arrays and is taken as a cancel.
                    if (permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                        showMissingPermissionDialog();
                    } else {
                        // 没有授权继续操作怎么办?  直接结束
                        showMessage("没有授权继续操作");
                        finish();
                    }
                } else {
                    // 没有授权继续操作怎么办?  直接结束
                    showMessage("没有授权继续操作");
                    finish();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showMissingPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("当前应用权限不足。\n\n" + "可点击\"设置\"-\"权限\"-打开所需权限。\n\n最后点击两次后退按钮，即可返回。");
        builder.setNegativeButton("知道了", null);
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startAppSettings();
            }
        });
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        builder.show();
    }

    private void startAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI opens this app's own details page in system settings.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    protected void initPreview() {
        uTextureView = findViewById(R.id.short_video);
        uTextureView.setScaleType(FitViewHelper.ScaleType.CENTER_CROP);
        mVideoRecorder = new UVideoRecordManager()
                .init(uTextureView)
                .setRecordListener(new URecordListener() {
                    @Override
                    public void onRecordFinish(String path, long actualTimeMs) {
                        recordPath = path;
                        new Thread() {
                            @Override
                            public void run() {
                                // 录制成功生成视频路径
                                Message msg = Message.obtain();
                                pathHandler.sendMessage(msg);
                            }
                        }.start();
                    }
                });

        switchCamera = findViewById(R.id.switch_camera);
        switchCamera.setOnClickListener(view -> mVideoRecorder.switchCamera());
    }

    /**
     * Stops playback of the recorded clip, if there is one, and restarts the camera preview in the
     * shared texture view.
     */
    protected void resetPreview() {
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
        // The listener's toast names the RECORD_LONGEST_TIME limit, and it stops recording through
        // the same stopToSave path as releasing the button.
        record.setLoadingListener(() -> {
            Toast.makeText(getBaseContext(), "视频最长时间为" + ShortVideo.RECORD_LONGEST_TIME + "秒", Toast.LENGTH_SHORT).show();
            stopToSave();
        });
        findViewById(R.id.cancel).setOnClickListener(view -> {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        });
    }

    protected void initSaveHandler() {
        opt = findViewById(R.id.opt);
        // The opt panel holding this button becomes visible only in PathHandler, after recordPath
        // has been set.
        findViewById(R.id.save_record).setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra("file_path", recordPath);
            setResult(RESULT_OK, intent);
            finish();
        });
        findViewById(R.id.back).setOnClickListener(view -> {
            // Back shows the record panel again and returns to live preview; recordPath keeps the
            // old clip until the next recording replaces it.
            resetToRecord();
            resetPreview();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The recorder exists only after permissions were granted and init ran; onResume also runs
        // before the permission answer arrives.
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
        if (mVideoRecorder != null) {
            mVideoRecorder.release();
        }
        if (uVideoEditManager != null) {
            uVideoEditManager.release();
        }
        // views are only set up once the permissions were granted
        if (record != null) {
            record.stopProgress();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getId() == R.id.record) {
            // On release, recording is stopped only if it is running; a tap release therefore does
            // nothing here.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (mVideoRecorder.isRecording()) {
                    stopToSave();
                }
            }
            // Every event still reaches the gesture detector so taps and long presses are
            // recognised; returning true keeps the rest of the touch sequence coming to this view.
            mGestureDetector.onTouchEvent(motionEvent);
            return true;
        }
        return false;
    }

    /**
     * Hides the record panel and camera switch; the save options appear later, when the recorder
     * reports the file.
     */
    protected void stopToSave() {
        record.stopProgress();
        mVideoRecorder.stopRecord();
        recordPanel.setVisibility(View.INVISIBLE);
        switchCamera.setVisibility(View.INVISIBLE);
    }

    protected void resetToRecord() {
        recordPanel.setVisibility(View.VISIBLE);
        record.initProgress(RECORD_LONGEST_TIME * 1000 + 500);
        opt.setVisibility(View.INVISIBLE);
        switchCamera.setVisibility(View.VISIBLE);
    }

    public PathHandler pathHandler;

    /**
     * Runs on the main thread: shows the save/back panel and plays the recorded file in the
     * preview's texture view.
     */
    class PathHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            opt.setVisibility(View.VISIBLE);
            uVideoEditManager = new UVideoEditManager();
            uVideoEditManager.init(uTextureView, recordPath);
            uVideoEditManager.start();

        }
    }

}

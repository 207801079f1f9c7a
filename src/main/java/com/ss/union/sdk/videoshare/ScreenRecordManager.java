/*
 * Controls one screen recording session for an activity. User operations enter through
 * handleOperate, where the recorder's current state gates each one. Recorder calls then run on a
 * private HandlerThread as recordHandler messages: 101 opens MobileActivity, 102 starts, 103
 * pauses, 104 resumes and 106 checks storage. Callbacks, toasts and MobileActivity launches are
 * posted to uiHandler on the main looper. A lifecycle listener pauses recording when the app
 * leaves the foreground, and resumes after 300 ms only if that pause came from going to the
 * background. Stopping deletes recordings shorter than 3 s and otherwise finalizes the file. Both
 * outcomes end in release, which quits the thread.
 */
package com.ss.union.sdk.videoshare;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.ss.union.game.sdk.RecordScreenSettings;
import com.ss.union.gamecommon.util.FileUtils;
import com.ss.union.gamecommon.util.GameUtils;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.EventLogger;
import com.ss.union.sdk.videoshare.recorder.ScreenRecorder;
import com.ss.union.sdk.videoshare.util.RecordFileUtils;
import com.ss.union.sdk.videoshare.callback.ScreenRecordCallback;
import com.ss.union.sdk.videoshare.dto.enums.ScreenRecordOperate;
import com.ss.union.sdk.videoshare.result.ScreenRecordResult;

import java.util.HashMap;

public class ScreenRecordManager implements WeakHandler.IHandler {

    public enum SdkMode {
        LIGHT,
        UNION
    }

    /**
     * Fixed at UNION, so setupReporter always picks the "SDK_GAME" logger.
     */
    public static final SdkMode mode = SdkMode.UNION;
    //录制相关的回调接口
    private ScreenRecordCallback callback;
    //录制对象，用于追踪录制状态和操作动作
    private ScreenRecorder recorder;
    //UI操作的Handler
    private WeakHandler uiHandler = new WeakHandler(Looper.getMainLooper(), this);
    //录制操作的Handler
    private Handler recordHandler;
    protected EventLogger reporter = new EventLogger("SDK_GAME");
    /**
     * True only when the last pause came with errno -2009 from onActivityStopped. A pause the user
     * asked for is therefore not undone just by returning to the foreground.
     */
    private boolean pausedByBackground;
    /**
     * Shared by every finish and failure path, which set its errno. startRecording replaces it
     * with the support check's result.
     */
    private ScreenRecordResult result;
    private Activity activity;
    //生命周期的回调，release时注销
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    /**
     * 录屏相关类
     **/
    ScreenRecordManager(Activity activity, ScreenRecordCallback callback) {
        this.activity = activity;
        this.callback = callback;
        initialize();
    }

    /**
     * 检查一下当前是否允许录屏
     *
     * @return 错误码
     **/
    public static ScreenRecordResult checkScreenRecordSupport(Context context) {
        ScreenRecordResult result = new ScreenRecordResult();
        // Below API 21 the answer is -2002. Otherwise the settings status decides: when disabled,
        // its code and message are copied, and when enabled the errno is 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            result.setErrno(-2002);
        } else {
            if (!RecordScreenSettings.getInstance().getStatus()) {
                result.setErrno(RecordScreenSettings.getInstance().getCode());
                result.setErrMsg(RecordScreenSettings.getInstance().getMsg());
            } else {
                result.setErrno(0);
            }
        }
        return result;
    }

    private void onRecordPaused(int errno) {
        // -2009 comes from the background pause and 0 from a user pause. Each pause overwrites the
        // flag.
        if (errno == -2009) {
            pausedByBackground = true;
        } else {
            pausedByBackground = false;
        }

        // The pause itself runs on the recording thread, but the event is reported right away on
        // the caller's thread.
        recordHandler.sendEmptyMessage(103);
        reporter.reportEvent(activity, "screen_record", "screen_record_pause", errno);
    }

    /**
     * 停止录屏，并回调用户录屏结果
     *
     * @param result
     */
    private void finishRecording(ScreenRecordResult result) {
        // The recorder is stopped first and the output file is inspected afterwards.
        recorder.stop();
        // A recording under 3000 ms is deleted and its errno is overwritten with -2008. For
        // example, a 2500 ms file ends as a failure.
        if (isShortRecording(recorder.getOutputPath())) {
            FileUtils.deleteFile(recorder.getOutputPath());
            result.setErrno(-2008);
            reporter.reportEvent(activity, "screen_record", "screen_record_end", result.getErrNo());
            notifyFailure(result);
        } else {
            RecordFileUtils.RecordFileInfo info = RecordFileUtils.getFileInfo(recorder.getOutputPath());
            HashMap<String, Object> extras = new HashMap<>();
            // Duration is in milliseconds and is reported as whole seconds by integer division:
            // 4700 becomes 4.
            extras.put("record_time", info.duration / 1000L);
            reporter.reportEvent(activity, "screen_record", "screen_record_end", result.getErrNo(), extras);
            notifySuccess(result);
        }
    }

    /**
     * 判断是否为默认的录屏文件路径
     *
     * @param filePath
     */
    public static boolean isDefaultPath(String filePath) {
        // Exact string match against ScreenRecorder.getDefaultPath(), so a renamed file no longer
        // counts as a default path.
        return ScreenRecorder.getDefaultPath().equals(filePath);
    }

    //恢复录屏
    private void resumeRecording(int delay) {
        // The delay is 300 ms from the lifecycle listener and 0 from a user resume. The event is
        // logged when the resume is scheduled, not when it runs.
        Message msg = recordHandler.obtainMessage(104);
        recordHandler.sendMessageDelayed(msg, delay);
        reporter.reportEvent(activity, "screen_record", "screen_record_resume");
    }

    /**
     * 通知ui线程录屏成功
     */
    private void notifySuccess(final ScreenRecordResult result) {
        // Finalization runs on the calling thread, and only its boolean result is carried over to
        // the UI thread.
        final boolean finalized = recorder.finalizeOutputFile();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (finalized) {
                    // On success the callback gets the output path and a toast shows the result
                    // message, then release ends the session. On failure the errno becomes -2007
                    // and notifyFailure posts again.
                    result.recordFilePath = recorder.getOutputPath();
                    callback.onSuc(result);
                    reporter.reportEvent(activity, "screen_record", "screen_record_save");
                    UIUtils.displayToast(activity, result.getErrMsg());
                    release();
                } else {
                    result.setErrno(-2007);
                    notifyFailure(result);
                }
            }
        });
    }

    private boolean isShortRecording(String path) {
        return RecordFileUtils.getFileInfo(path).duration < 3000L;
    }

    /**
     * 初始化录屏事件
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initialize() {
        setupReporter();
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Only a recording paused by going to the background is resumed, and only when the
                // app is back in the foreground.
                boolean isForeground = GameUtils.checkCurAppForeGround(activity);
                if (isForeground && recorder != null
                        && recorder.getState() == ScreenRecorder.RecordState.PUASED && pausedByBackground) {
                    Logger.d("SR_Manager", "app foreground true, resumeScreenRecord");
                    resumeRecording(300);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                boolean isForeground = GameUtils.checkCurAppForeGround(activity);
                // Leaving the foreground while recording pauses with -2009, which sets
                // pausedByBackground.
                if (!isForeground && recorder != null
                        && recorder.getState() == ScreenRecorder.RecordState.RECORDING) {
                    onRecordPaused(-2009);
                    Logger.d("SR_Manager", "app foreground true, pauseScreenRecord");
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        ((Application) activity.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);

        // Each manager starts its own thread, and release quits its looper, so a released manager
        // cannot record again.
        HandlerThread handlerThread = new HandlerThread("tt_game_handler_thread");
        handlerThread.start();
        recordHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Logger.d("SR_Manager", "handleMessage" + msg.what);
                switch (msg.what) {
                    case 101:
                        // The 200 ms delayed message starts the capture activity only if no other
                        // operation has changed the state in the meantime.
                        if (recorder.getState() == ScreenRecorder.RecordState.END) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MobileActivity.startScreenRecord(activity, 16);
                                }
                            });
                        }
                        break;
                    case 102:
                        // msg.obj is the MediaProjection passed in through setMediaProjection.
                        MediaProjection mediaProjection = (MediaProjection) msg.obj;
                        recorder.setMediaProjection(mediaProjection);
                        recorder.start();
                        // Storage polling starts only when free space is already low at the moment
                        // recording starts.
                        checkMemoryLater();
                        break;
                    case 103:
                        recorder.pause();
                        break;
                    case 104:
                        recorder.resume();
                        break;
                    case 106:
                        checkMemory();
                        break;
                    default:
                        break;
                }
            }
        };
        //创建录屏
        createRecorder();
    }

    private void reportError(int errno) {
        reporter.reportEvent(activity, "screen_record", "screen_record_error", errno);
    }

    //通知用户录屏失败
    private void notifyFailure(final ScreenRecordResult result) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each failure shows the toast, logs the errno and releases the manager, so every
                // failure ends the session.
                callback.onFail(result);
                UIUtils.displayToast(activity, result.getErrMsg());
                reportError(result.getErrNo());
                release();
            }
        });
    }

    //设置当前的打点类型
    private void setupReporter() {
        // mode is constant, so this branch always builds the "SDK_GAME" logger.
        if (mode == SdkMode.LIGHT) {
            reporter = new EventLogger("Light_GAME");
        } else {
            reporter = new EventLogger("SDK_GAME");
        }
    }

    private void createRecorder() {
        result = new ScreenRecordResult();
        // onFinish always fails with -202. onError goes through finishRecording, so a long enough
        // file is still kept and reported through notifySuccess with that errno.
        recorder = new ScreenRecorder(activity, new ScreenRecorder.RecordCallback() {

            @Override
            public void onFinish() {
                Logger.d("SR_Manager", "onFail");
                result.setErrno(-202);
                notifyFailure(result);
            }

            @Override
            public void onError(int errno) {
                result.setErrno(errno);
                finishRecording(result);
            }
        });
    }

    //开始录屏
    private void startRecording() {
        reporter.reportEvent(activity, "screen_record", "screen_record_start");
        // Reported even if unsupported, and the support check's result becomes the shared result.
        result = checkScreenRecordSupport(activity);
        if (result.getErrNo() != 0) {
            notifyFailure(result);
        } else {
            // The start is deferred 200 ms onto the recording thread, where case 101 checks the
            // state again.
            recordHandler.sendEmptyMessageDelayed(101, 200L);
        }
    }

    //暂停录屏
    private void pauseRecording() {
        onRecordPaused(0);
    }

    //停止录屏
    private void stopRecording() {
        result.setErrno(0);
        finishRecording(result);
    }

    //可用空间不足时定期检查剩余空间
    private void checkMemoryLater() {
        // At 500 or more, as returned by getExternalAvailableMemSize, no polling is set up for
        // this recording.
        if (GameUtils.getExternalAvailableMemSize() < 500L) {
            recordHandler.sendEmptyMessageDelayed(106, 2000L);
        }
    }

    private void checkMemory() {
        // At 10 or less the recording is finished with -2006. Otherwise the check repeats every
        // 2000 ms: for example, 400 at start keeps polling until the value drops to 10.
        if (GameUtils.getExternalAvailableMemSize() <= 10L) {
            result.setErrno(-2006);
            finishRecording(result);
        } else {
            recordHandler.sendEmptyMessageDelayed(106, 2000L);
        }
    }

    /**
     * 获取UI线程的Handler
     */
    public WeakHandler getUiHandler() {
        // Messages sent to this handler with what 1001 and a ScreenRecordResult as obj are treated
        // by handleMsg as failures.
        return uiHandler;
    }

    /**
     * 传入MediaProjection并开始录屏
     */
    void setMediaProjection(MediaProjection mediaProjection) {
        // Applies the same 10 threshold as checkMemory before starting, and fails through
        // notifyFailure without starting the recorder.
        if (GameUtils.getExternalAvailableMemSize() <= 10L) {
            result.setErrno(-2006);
            notifyFailure(result);
        } else {
            Message msg = recordHandler.obtainMessage(102);
            msg.obj = mediaProjection;
            recordHandler.sendMessage(msg);
        }
    }

    //处理用户的录屏操作
    void handleOperate(ScreenRecordOperate operate) {
        // START needs END, PAUSE needs RECORDING, and RESUME needs the paused state. STOP works
        // from any state except END. A call in any other state is ignored.
        switch (operate) {
            case START:
                if (recorder.getState() == ScreenRecorder.RecordState.END) {
                    startRecording();
                }
                break;
            case PAUSE:
                if (recorder.getState() == ScreenRecorder.RecordState.RECORDING) {
                    pauseRecording();
                }
                break;
            case RESUME:
                if (recorder.getState() == ScreenRecorder.RecordState.PUASED) {
                    resumeRecording(0);
                }
                break;
            case STOP:
                if (recorder.getState() != ScreenRecorder.RecordState.END) {
                    stopRecording();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 回收录屏相关的资源，防止内存泄漏
     */
    public void release() {
        Logger.d("SR_Manager", "release");
        // activity is null after a first release, so a second call skips the lifecycle
        // unregistration.
        if (activity != null) {
            ((Application) activity.getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        activity = null;
        callback = null;
        uiHandler.removeCallbacksAndMessages(null);
        recordHandler.removeCallbacksAndMessages(null);
        // Quitting the looper discards pending messages, and later sends to recordHandler are not
        // delivered.
        recordHandler.getLooper().quit();
        // VideoShareManager drops its reference, so a new recording needs a new manager.
        VideoShareManager.getInstance().clearScreenRecorder();
    }

    @Override
    public void handleMsg(Message msg) {
        // Only what 1001 is handled. obj must be a ScreenRecordResult, and the failure is posted
        // back through uiHandler.
        switch (msg.what) {
            case 1001:
                notifyFailure((ScreenRecordResult) msg.obj);
                break;
        }
    }
}

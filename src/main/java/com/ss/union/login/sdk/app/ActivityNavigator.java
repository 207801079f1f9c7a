/*
 * Starts and finishes SDK activities. finishActivity closes an activity and, when asked and the
 * activity is its task's root, relaunches the app's own entry activity. ActivityStarter is a
 * builder: it collects a target class, extras and an optional request code, then starts the target
 * from whichever of its stored activity, fragment or context is still alive, optionally with a
 * slide animation.
 */
package com.ss.union.login.sdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ss.union.game.sdk.ActivityResultHelper;
import com.ss.union.game.sdk.GameSdkManager;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.ToolUtils;
import com.ss.union.login.sdk.model.AnnounceInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class ActivityNavigator {
  /**
   * Does nothing for a null or already finishing activity. The launch intent is looked up before
   * finish, and only for the task root, so closing that screen reopens the package's launch
   * activity. The slide-out animation is played only when no relaunch happens.
   */
  public static void finishActivity(
          Activity activity, boolean animateTransition, boolean isNeedLaunchHome) {
    if (activity != null && !activity.isFinishing()) {
      Intent launchMainIntent = null;
      if (isNeedLaunchHome && activity.isTaskRoot()) {
        launchMainIntent =
                ToolUtils.getLaunchIntentForPackage(activity, activity.getPackageName());
      }
      activity.finish();
      if (launchMainIntent != null) {
        activity.startActivity(launchMainIntent);
      } else if (animateTransition) {
        activity.overridePendingTransition(
                ResourcesId.inst().getId("anim", "slide_in_left"),
                ResourcesId.inst().getId("anim", "slide_out_right"));
      }
    }
  }

  public static final class ActivityStarter {
    private Class<? extends Activity> targetActivity;
    private WeakReference<Activity> activityRef;
    private WeakReference<Fragment> fragmentRef;
    private WeakReference<Context> contextRef;
    private Bundle extras = new Bundle();
    private int requestCode;
    private int animateTransition;

    /**
     * Instances come only from of(), which stores the activity weakly so a pending builder does
     * not keep it alive.
     */
    private ActivityStarter(Activity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    public static ActivityStarter of(Activity activity) {
      return new ActivityStarter(activity);
    }

    /**
     * Prefers the activity reference whenever it is set, even if its referent was collected; in
     * that case it returns null and start aborts. The fragment and then the plain context are
     * tried only when the activity reference itself is null.
     */
    private Context resolveContext() {
      return activityRef != null
          ? activityRef.get()
          : ((fragmentRef != null && fragmentRef.get() != null)
              ? fragmentRef.get().getActivity()
              : ((contextRef != null) ? contextRef.get() : null));
    }

    public ActivityStarter setRequestCode(int requestCode) {
      // 0 is rejected because start treats requestCode 0 as meaning no result is wanted.
      if (requestCode == 0) {
        throw new IllegalArgumentException("not support 0 as requestCode");
      }
      this.requestCode = requestCode;
      return this;
    }

    public ActivityStarter setTargetActivity(Class<? extends Activity> aClass) {
      this.targetActivity = aClass;
      return this;
    }

    public ActivityStarter putInt(String key, int value) {
      extras.putInt(key, value);
      return this;
    }

    public ActivityStarter putParcelableList(String key, ArrayList<AnnounceInfo> list) {
      extras.putParcelableArrayList(key, list);
      return this;
    }

    public ActivityStarter putBoolean(String key, boolean value) {
      extras.putBoolean(key, value);
      return this;
    }

    public void start() {
      // 获取执行该Action的context
      Context context = resolveContext();
      if (context == null) {
        Logger.w("Starter", "Context is null, could not start");
        return;
      }
      Intent intent = new Intent();
      boolean isParamsOK = false;
      if (targetActivity != null) {
        intent.setClass(context, targetActivity);
        isParamsOK = true;
      }
      if (!isParamsOK) {
        Logger.w("Starter", "lack parameter, could not construct intent");
        return;
      }
      // 设置Action所需的参数数据
      if (!extras.isEmpty()) {
        // Extras are attached only when something was put, so a builder with no put calls adds no
        // extras bundle.
        intent.putExtras(extras);
      }
      // 用合适的方法进行跳转
      if (requestCode == 0) {
        // not need for result
        if (activityRef != null && activityRef.get() != null) {
          activityRef.get().startActivity(intent);
        } else if (fragmentRef != null && fragmentRef.get() != null) {
          fragmentRef.get().startActivity(intent);
        } else if (contextRef != null && contextRef.get() != null) {
          // A non-activity context cannot start an activity unless FLAG_ACTIVITY_NEW_TASK is set.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          contextRef.get().startActivity(intent);
        }
      } else {
        // need for result
        if (activityRef != null && activityRef.get() != null) {
          // Results go through ActivityResultHelper and are handed to
          // GameSdkManager.onActivityResult with the original requestCode. The code also travels
          // on the intent as the requestCode extra.
          ActivityResultHelper helper = new ActivityResultHelper(activityRef.get());
          ActivityResultHelper.ActivityResultListener listener =
              new ActivityResultHelper.ActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                  GameSdkManager.getInstance().onActivityResult(requestCode, resultCode, data);
                }
              };
          intent.putExtra("requestCode", requestCode);
          helper.requestActivityResult(intent, listener);
        } else if (fragmentRef != null && fragmentRef.get() != null) {
          fragmentRef.get().startActivityForResult(intent, requestCode);
        } else if (contextRef != null && contextRef.get() != null) {
          // A plain context cannot receive results, so the request code is dropped and the target
          // starts in a new task.
          Logger.w("Starter", "Context does not support startActivityForResult");
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          contextRef.get().startActivity(intent);
        }
      }
      // The slide-in animation needs an activity. When neither the activity nor the fragment's
      // activity is available, the skip is logged.
      if (animateTransition == 1) {
        if (activityRef != null && activityRef.get() != null) {
          activityRef
              .get()
              .overridePendingTransition(
                  ResourcesId.inst().getId("anim", "slide_in_right"),
                  ResourcesId.inst().getId("anim", "slide_out_left"));
        } else if (fragmentRef != null
            && fragmentRef.get() != null
            && fragmentRef.get().getActivity() != null) {
          fragmentRef
              .get()
              .getActivity()
              .overridePendingTransition(
                  ResourcesId.inst().getId("anim", "slide_in_right"),
                  ResourcesId.inst().getId("anim", "slide_out_left"));
        } else {
          Logger.w("Starter", "Do not support transition animation.");
        }
      }
    }
  }
}

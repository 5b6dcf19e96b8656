/*
 * Defers a task until the SDK start-up tracked by two static flags on AdSdkHelper is no longer in
 * progress, then runs it on the activity's UI thread. A background thread polls the flags while
 * start-up has begun but not finished. It posts the task once start-up is done or was never begun,
 * and drops it if start-up is still pending when the attempt cap runs out.
 */
package info.selmevia.force.rotation;

import android.app.Activity;
import android.util.Log;

public class InitWaiter {

    /**
     * Poll period; multiplied by the attempt cap below it bounds the total wait.
     */
    private static final int INIT_WAIT_INTERVAL_MS = 50;
    private static final int INIT_WAIT_MAX_ATTEMPTS = 50; // 50 * 50ms = 2.5秒

    /**
     * 统一管理的初始化等待和任务执行逻辑。
     *
     * @param activity 上下文
     * @param maxMeditationOnUIThreadRunnable 在初始化完成后要执行的任务。
     */
    public static void waitForInitThenRun(Activity activity, Runnable maxMeditationOnUIThreadRunnable) {
        // Without a live activity no thread is started, since there would be no UI thread to post
        // to.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Polling and sleeping happen on this new thread so the caller's thread is never blocked;
        // the thread is not kept anywhere, so it cannot be cancelled from outside.
        new Thread(() -> {
            try {
                int attempts = 0;
                // 仅当 SDK 已开始初始化但尚未完成时才等待
                while (!AdSdkHelper.initFinished && AdSdkHelper.sdkInitialized && attempts < INIT_WAIT_MAX_ATTEMPTS) {
                    Log.e("force_orientation", "### AppLoving init not completed! waiting...");
                    try {
                        Thread.sleep(INIT_WAIT_INTERVAL_MS);
                        attempts++;
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before giving up, so the interruption stays
                        // visible and the task is not run.
                        Thread.currentThread().interrupt();
                        return; // 线程被中断，放弃操作
                    }
                }

                // Still started-but-unfinished here means the cap was hit, so the task is skipped
                // rather than run early; if start-up was never begun, the loop exits at once and
                // the task runs without waiting.
                if (!AdSdkHelper.initFinished && AdSdkHelper.sdkInitialized) {
                    int waitedMs = INIT_WAIT_MAX_ATTEMPTS * INIT_WAIT_INTERVAL_MS;
                    Log.e("force_orientation", "### AppLoving init NOT completed after " + waitedMs + "ms");
                    return;
                }

                // The elapsed time is estimated from the poll count, e.g. 4 polls log 200ms, and
                // 0ms when no wait was needed.
                Log.d("force_orientation", "### AppLoving init completed after " + attempts * INIT_WAIT_INTERVAL_MS + "ms");

                // The activity may have started finishing during the wait, so it is checked again
                // before posting.
                if (!activity.isFinishing()) {
                    activity.runOnUiThread(() -> {
                        try {
                            Log.d("force_orientation", "### Meditation STARTED");
                            // A null task is allowed: the wait and the logging still happen, and
                            // only the run is skipped.
                            if (maxMeditationOnUIThreadRunnable != null) {
                                maxMeditationOnUIThreadRunnable.run();
                            }
                        } catch (Exception e) {
                            Log.e("force_orientation", "### Exception in maxMeditationOnUIThreadRunnable", e);
                        }
                    });
                }
            } catch (Exception e) {
                Log.e("force_orientation", "### Unexpected exception in waitForMeditation thread", e);
            }
        }).start();
    }
}

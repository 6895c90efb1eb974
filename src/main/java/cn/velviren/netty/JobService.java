/*
 * Runs as a periodic Android job that keeps the connection service running while the app has a
 * task. onCreate registers a job whose id is the package name's hash, repeating every 60 seconds
 * on any network. Each job run or service start first checks that some task of the app is still
 * running. It then starts CoreWebService when GlobalSettings.mode is 1, or CoreService otherwise,
 * and skips the start when that service is already running.
 */
package cn.velviren.netty;

import android.Manifest;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.List;

public class JobService extends android.app.job.JobService {
    public JobService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 注册周期性任务
        scheduleJob();
    }

    public void scheduleJob() {
        try {
            // NettyClient's stop methods cancel the job by this same hash id; scheduling again
            // with the same id replaces the earlier job.
            int jobId = getPackageName().hashCode();
            JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(getPackageName(), JobService.class.getName()));
            // Asks for 60 000 ms; the platform may enforce a longer minimum period for periodic
            // jobs.
            builder.setPeriodic(60 * 1000);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // Persisting a job across reboots needs RECEIVE_BOOT_COMPLETED, so it is only
            // requested when that is granted; the catch below logs any scheduling failure.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED) {
                builder.setPersisted(true);
            }
            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compared with the class names of running services, so they must equal the fully qualified
     * names of those service classes.
     */
    private final String coreServiceClassName = "cn.velviren.netty.CoreService";
    private final String webServiceClassName = "cn.velviren.netty.CoreWebService";

    /**
     * Without a running task of the app, this service stops itself instead of starting anything.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 应用没有运行中的任务时停止
        if (!isAppForeground(this, getPackageName())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (GlobalSettings.mode == 1) {
            startWebService();
        } else {
            startCoreService();
        }
        return START_NOT_STICKY;
    }

    private void startCoreService() {
        if (!isServiceRunning(this, coreServiceClassName)) {
            // O and later take the foreground-start path here. Earlier versions use the plain
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && GlobalSettings.startForeground) {
                startForegroundService(new Intent(getApplicationContext(), cn.velviren.netty.CoreService.class));
            } else {
                startService(new Intent(getApplicationContext(), cn.velviren.netty.CoreService.class));
            }
        }
    }

    private void startWebService() {
        if (!isServiceRunning(this, webServiceClassName)) {
            // From O, a service meant to call startForeground is started through
            // startForegroundService; otherwise a plain start is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && GlobalSettings.startForeground) {
                startForegroundService(new Intent(getApplicationContext(), cn.velviren.netty.CoreWebService.class));
            } else {
                startService(new Intent(getApplicationContext(), cn.velviren.netty.CoreWebService.class));
            }
        }
    }

    /**
     * The work is synchronous, so both paths call jobFinished without rescheduling and return
     * false; the periodic schedule brings the next run.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        // 应用没有运行中的任务时停止
        if (!isAppForeground(this, getPackageName())) {
            jobFinished(params, false);
            stopSelf();
            return false;
        }
        if (GlobalSettings.mode == 1) {
            startWebService();
        } else {
            startCoreService();
        }
        jobFinished(params, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a run that the system stops is not retried.
        return false;
    }

    /**
     * Scans up to 100 running services for an exact class-name match that also belongs to this
     * app's package.
     */
    public boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(100);
        if (serviceList.size() <= 0) {
            return false;
        }
        boolean isRunning = false;
        for (int i = 0; i < serviceList.size(); i++) {
            String name = serviceList.get(i).service.getClassName();
            String packageName = serviceList.get(i).service.getPackageName();
            if (name.equals(className) && TextUtils.equals(packageName, getPackageName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * 判断APP是否有运行中的任务
     *
     * @param context     Context
     * @param packageName app的包名
     * @return APP是否有运行中的任务
     */
    public boolean isAppForeground(Context context, String packageName) {
        // True when any of up to 100 running tasks has its base activity in packageName, whichever
        // task is on top.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) return false;

        List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(100);
        if (taskInfos.size() <= 0) {
            return false;
        }
        boolean isRunning = false;
        for (int i = 0; i < taskInfos.size(); i++) {
            String name = taskInfos.get(i).baseActivity.getPackageName();
            if (name.equals(packageName)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
}

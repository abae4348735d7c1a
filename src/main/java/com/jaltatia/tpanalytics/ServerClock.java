/*
 * Keeps an offset between server time and the device's elapsed realtime, so callers read a
 * server-based clock once sync has happened and device uptime before it. scheduleSync queues a
 * JobScheduler job that starts ServerTimeSynchronizer when a network is available. That job
 * fetches the root of a time endpoint, takes the HTTP Date header, stores the offset and then
 * tells every registered TimeSyncListener. Readings carry a synced flag so consumers can tell
 * which kind of time they got and adjust it later.
 */
package com.jaltatia.tpanalytics;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.SystemClock;

import com.jaltatia.tpanalytics.util.Logger;

import java.util.ArrayList;
import java.util.Date;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;

public class ServerClock {
    private static final String TAG = ServerClock.class.getSimpleName();

    private static ServerClock instance = null;

    private ArrayList<TimeSyncListener> listeners;
    /**
     * Set only by applyServerTime and never cleared, so once true every later reading is server
     * based.
     */
    private boolean synced;
    private long timeOffset;

    private ServerClock() {
        synced =  false;
    }

    public static ServerClock getInstance() {
        if (instance == null) {
            synchronized (ServerClock.class) {
                if (instance == null) {
                    instance = new ServerClock();
                }
            }
        }

        return instance;
    }

    synchronized private void applyServerTime(long serverTime) {
        // Pairs server time with uptime, e.g. a server time of 1,000,000 ms at an elapsed realtime
        // of 400 ms gives an offset of 999,600 ms.
        timeOffset = serverTime - SystemClock.elapsedRealtime();
        //Mark as synchronized
        synced = true;
    }

    private void notifyListeners() {
        if (listeners != null) {
            // Iterates a clone so a listener added during a callback does not disturb the loop.
            ArrayList<TimeSyncListener> listenersCopy = (ArrayList<TimeSyncListener>) listeners.clone();
            final int count = listenersCopy.size();
            for (int i = 0; i < count; i++) {
                TimeSyncListener listener = listenersCopy.get(i);
                listener.onTimeSynchronized(timeOffset);
            }
            Logger.info("TimeSync", "Call OnTimeSynchronizedListeners");
        }
    }

    /**
     * Add time synchronization listener
     * @param listener
     */
    public void addListener(TimeSyncListener listener) {
        // The list is made on first use; contains() keeps each listener registered only once,
        // compared by equals.
        if(listeners == null) {
            listeners =  new ArrayList<TimeSyncListener>();
        }

        if(!listeners.contains(listener)){
            listeners.add(listener);
        }
    }

    /**
     * Returns false without scheduling when already synced, unless force asks for a new job;
     * true only when the scheduler accepts the job.
     */
    boolean scheduleSync(Context context, boolean force) {
        synchronized (this) {
            // Only the flag check is under the lock; scheduling itself runs unlocked.
            if (synced && !force) {
                Logger.info("TimeSync", "Time synchronize is already completed!");
                return false;
            }
        }

        int result = JobScheduler.RESULT_FAILURE;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            // Runs once a network of any type is up, with no extra delay, and retries back off
            // exponentially from 15,000 ms; scheduling again with the same job id replaces a
            // pending job.
            JobInfo job = new JobInfo.Builder(320, new ComponentName(context, ServerClock.ServerTimeSynchronizer.class))
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                            .setBackoffCriteria(15 * 1000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                            .setMinimumLatency(0)
                            .build();

            result = scheduler.schedule(job);
            Logger.info("TimeSync", "Schedule ServerTimeSynchronizer");
        }
        // Also false when no JobScheduler service is returned.
        return (result == JobScheduler.RESULT_SUCCESS);
    }

    synchronized public TimeReading getCurrentTime(){
        if(synced) {
            //Server time is synced
            long realtime = SystemClock.elapsedRealtime();
            // Continuing the example, an elapsed realtime of 1,400 ms reads as 1,001,000 ms.
            return new TimeReading(realtime + timeOffset, true);
        } else {
            // Unsynced readings are plain uptime since boot, not wall-clock time.
            return new TimeReading(SystemClock.elapsedRealtime(), false);
        }
    }

    public final static class TimeReading {
        public final long time;
        public final boolean synced;

        TimeReading(long time, boolean synced) {
            this.time = time;
            this.synced = synced;
        }
    }

    public static class ServerTimeSynchronizer extends JobService {
        private Retrofit retrofit;
        private Call<ResponseBody> call;

        @Override
        public void onCreate() {
            super.onCreate();
            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("analytics.time.url", "https://api.vendor.example/"))
                    .build();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Drops any request still in flight when the service goes away.
            if(call != null) {
                call.cancel();
                call = null;
            }
        }

        @Override
        public boolean onStartJob(final JobParameters params) {
            Logger.info("TimeSync", "Time synchronize job is started");
            // A request left from an earlier start is cancelled before a new one replaces it.
            if(call != null) {
                call.cancel();
            }
            TimeApi timeApi = retrofit.create(TimeApi.class);
            call = timeApi.fetchTime();
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Only the response's Date header is used; the body is ignored, and headers
                    // are read whatever the status code.
                    Date serverDate = response.headers().getDate("Date");
                    if(serverDate != null) {
                        long time = serverDate.getTime();
                        getInstance().applyServerTime(time);
                        Logger.info("TimeSync", "Response time millis: " + time +"  server date: " + serverDate.toString());
                        getInstance().notifyListeners();
                    }
                    // Passing true asks the scheduler to retry the job with backoff when the
                    // response had no Date header.
                    ServerClock.ServerTimeSynchronizer.this.jobFinished(params, serverDate == null);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Logger.info("TimeSync", "Failed to get response");
                    // A failed request also asks for a retry.
                    ServerClock.ServerTimeSynchronizer.this.jobFinished(params, true);
                }
            });

            // True tells the scheduler the work continues asynchronously until jobFinished is
            // called.
            return true;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            if(call != null) {
                call.cancel();
                call = null;
            }
            Logger.info("TimeSync", "Cancel executing time synchronize job");
            // Returning true asks for the job to be rescheduled after it is stopped.
            return true;
        }

        public interface TimeApi {
            @GET("/")
            Call<ResponseBody> fetchTime();
        }
    }

    interface TimeSyncListener{
        void onTimeSynchronized(long timeOffset);
    }
}

package com.elsadex.libs.spa;

import android.util.Log;

import com.elsadex.libs.spa.models.spaApi.SPALogRequest;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Sends log entries to the print service one after another on a background thread (LogSender
 * blocks on its connection). An entry that cannot be sent is written to the Android log and
 * dropped.
 */
public class SPALogQueue
{
    private final String apiKey;
    private final FujifilmSPA.SdkEnvironment environment;
    private final ThreadPoolExecutor executor;

    public SPALogQueue(String apiKey, FujifilmSPA.SdkEnvironment environment)
    {
        this.apiKey = apiKey;
        this.environment = environment;
        // One thread, ended when idle, so an unused queue keeps no thread alive.
        executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "fujifilm.SPALogQueue");
                thread.setDaemon(true);
                return thread;
            }
        });
        executor.allowCoreThreadTimeOut(true);
    }

    public void addLog(final SPALogRequest logRequest)
    {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    new LogSender(apiKey, environment).sendLog(logRequest);
                } catch (Exception e) {
                    Log.w("fujifilm.SPALogQueue", "Could not send log entry", e);
                }
            }
        });
    }
}

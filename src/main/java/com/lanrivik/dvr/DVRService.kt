/*
 * Keeps the installed engine running as a child process for as long as the service is alive.
 * onStartCommand takes a partial wake lock, goes foreground and starts one supervisor thread. That
 * thread loops: it refreshes the volume name files, launches the engine, drains its output, waits
 * for it to exit, then pauses a second and launches it again while mRunning stays true. onDestroy
 * clears mRunning and interrupts and joins that thread before releasing the wake lock and dropping
 * the notification. mRunning and mProcess are shared between the main thread and the supervisor
 * thread.
 */
package com.lanrivik.dvr

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.IBinder
import android.os.PowerManager
import android.os.storage.StorageManager
import android.util.Log

import androidx.core.app.NotificationCompat

import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

import kotlin.concurrent.thread

class DVRService : Service() {
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate: pid=${android.os.Process.myPid()}")
        // Sets up Sentry error reporting with automatic session tracking turned off.
        SentryAndroid.init(this) { options: SentryAndroidOptions ->
            options.dsn = "https://public_key@o0.ingest.sentry.io/0"
            options.setEnableAutoSessionTracking(false)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand thread=${mThread != null}")
        // A repeated start while the supervisor thread exists gets no second wake lock or engine.
        // START_STICKY asks the system to recreate the service if it is killed.
        if (mThread != null) { return START_STICKY }
        
        val pmgr = getSystemService(Context.POWER_SERVICE) as PowerManager
        mWakeLock = pmgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "channels-dvr:power-lock")
        // Acquired with no timeout and held until onDestroy, so the CPU keeps running while the
        // screen is off.
        mWakeLock!!.acquire()

        startFg()

        mRunning = true
        mThread = thread(start = true) {
            val dir: String = filesDir.path + "/channels-dvr"
            val exe = dir + "/latest/channels-dvr"
            val data = dir + "/data"

            while (mRunning) {
                // Runs before every launch, so each engine start sees the names of the volumes
                // mounted at that moment.
                setupExternalStorage()

                try {
                    Log.d(TAG, "starting $exe in $data")
                    // Merging stderr into stdout lets one drain thread empty both streams.
                    val process = ProcessBuilder(exe).directory(File(data)).redirectErrorStream(true).start()
                    mProcess = process
                    // Nothing else reads the engine's output: it is read and dropped here, as a
                    // full pipe would block the engine.
                    thread {
                        try { process.inputStream.use { val buf = ByteArray(8192); while (it.read(buf) >= 0) {} } }
                        catch (e: IOException) { /* no op */ }
                    }
                } catch (e: IOException) {
                    // If the launch fails, mProcess stays null, the wait below is skipped, and the
                    // loop retries after the one-second pause.
                    Log.d(TAG, "exception during exec", e)
                }

                try {
                    // The interrupt from onDestroy ends this wait. destroy below then stops the
                    // engine before the loop checks mRunning.
                    mProcess?.waitFor()
                } catch (e: InterruptedException) {
                    Log.d(TAG, "interrupted wait", e)
                }

                mProcess?.destroy()
                mProcess = null

                if (mRunning) {
                    // The pause keeps an engine that exits at once from being relaunched in a
                    // tight loop. It is retried about once a second.
                    try { Thread.sleep(1000) } catch (e: InterruptedException) { /* no op */ }
                }
            }
        }

        return START_STICKY
    }

    /**
     * The list of external files directories is only logged. For every volume that reports a uuid,
     * a file named volname-<uuid> is written in the engine's data directory, holding that volume's
     * user-visible description. Volumes with no uuid are skipped. A FileNotFoundException, such as
     * when the data directory does not exist yet, is logged and the next volume is tried.
     */
    private fun setupExternalStorage() {
        var files = getExternalFilesDirs(null)
        var collectedFiles = ArrayList<String>()

        for (f in files) {
            f?.toString()?.let {
                collectedFiles.add(it)
            }
        }

        Log.v(TAG, "externalFilesDirs: $collectedFiles")

        val sm = getSystemService(Context.STORAGE_SERVICE) as StorageManager
        for (vol in sm.storageVolumes) {
            val uuid = vol.uuid ?: continue

            try {
                val file = File(filesDir.path, "/channels-dvr/data/volname-$uuid")
                file.writeText(vol.getDescription(this))
            } catch (e: FileNotFoundException) {
                Log.d(TAG, "ignoring error writing to volume $uuid", e)
            }
        }
    }

    private fun startFg() {
        val notification: Notification
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // On Android O and later a foreground notification needs a channel. IMPORTANCE_NONE
            // keeps this channel's notifications from making noise or popping up.
            val chan = NotificationChannel("com.lanrivik.dvr", "Channels DVR", NotificationManager.IMPORTANCE_NONE)
            chan.lightColor = Color.BLUE
            chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(chan)
    
            notification = NotificationCompat.Builder(this, "com.lanrivik.dvr")
                .setOngoing(true)
                .setSmallIcon(R.drawable.lb_ic_play)
                .setContentTitle("Channels DVR is running in background")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build()
        } else {
            notification = Notification()
        }
        // Must run soon after startForegroundService, which startDVRService uses on Android O and
        // later.
        startForeground(42, notification)
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        // Cleared before the interrupt so the supervisor loop exits instead of relaunching the
        // engine.
        mRunning = false

        if (mThread != null) {
            mThread?.interrupt()
            try {
                // Waits until the loop has destroyed the engine process, so the wake lock below is
                // released only after that.
                mThread?.join()
            } catch (e: InterruptedException) {
                Log.d(TAG, "$e")
            }
            mThread = null
        }

        if (mWakeLock != null) {
            mWakeLock?.release()
            mWakeLock = null
        }

        stopForeground(true)

        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        Log.d(TAG, "onBind")
        return null
    }

    companion object {
        private const val TAG = "DVRService"

        /**
         * Reports whether any running service listed by ActivityManager has this class's name. The
         * installer screen uses this to choose between the status and Enable states.
         */
        fun isRunning(c: Context): Boolean {
            val manager = c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                if (DVRService::class.java.name == service.service.className) {
                    return true
                }
            }
            return false
        }
    }

    private var mRunning = false
    private var mProcess: Process? = null
    private var mThread: Thread? = null
    private var mWakeLock: PowerManager.WakeLock? = null
}

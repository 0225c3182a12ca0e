/*
 * Shows a single-action leanback setup screen that switches between installing, enabling and
 * showing the running DVR engine. On resume, updateActions reads the "installed" and "enabled"
 * flags and the service state, then rewrites the one action's id, title, description and
 * sub-actions. A click dispatches on that id. Install starts a worker thread that downloads and
 * prepares the engine under filesDir/channels-dvr, moves the action's progress bar, then sets both
 * flags and starts DVRService. The worker's results come back to the main thread through a
 * Handler. Enable and Disable write the "enabled" flag and start or stop the service.
 */
package com.lanrivik.dvr

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ProgressBar

import androidx.core.content.ContextCompat
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import androidx.leanback.widget.GuidedActionsStylist

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Arrays
import java.util.Collections

/**
 * The fragment keeps no copy of the flags; each decision reads them again from the preferences
 * file.
 */
class DVRInstallerStep : GuidedStepSupportFragment() {
    /**
     * Opens the same preferences file that BootedReceiver and startDVRService read, so the flags
     * written here decide whether the service starts later.
     */
    private val sharedPrefs: SharedPreferences
        get() = context!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Returns the first IPv4 address of the first matching interface, in the order the system
     * lists them. Interfaces that are down, loopback, point-to-point or named with a "p2p" prefix
     * are skipped. If an interface lists an IPv6 address before an IPv4 one, the IPv6 address is
     * passed over and the IPv4 one is returned. The result is null when no address matches or when
     * the lookup throws SocketException.
     */
    private val localIpAddress: String?
        get() {
            try {
                val interfaces: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
                for (intf in interfaces) {
                    if (!intf.isUp || intf.isLoopback || intf.isPointToPoint || intf.name.startsWith("p2p")) {
                        continue
                    }
                    val addrs: List<InetAddress> = Collections.list(intf.inetAddresses)
                    for (addr in addrs) {
                        if (!addr.isLoopbackAddress) {
                            if (addr is Inet4Address) {
                                return addr.getHostAddress()
                            }
                        }
                    }
                }
            } catch (e: SocketException) {
                Log.e("DVRInstaller", "IP Address Lookup Failed", e)
            }
            return null
        }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance("Channels DVR Server", "Turn this Android TV device into the DVR Server for Channels. Plug in a USB drive and activate your subscription.", "Welcome to", null)
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // The action is built without an id or title. updateActions gives it both on every resume,
        // and it is always reached as actions[0].
        val installAction: GuidedAction = GuidedAction.Builder(getActivity())
                .editable(false)
                .build()

        actions.add(installAction)
    }

    /**
     * The flags and the service state are read again on every resume, so returning from a
     * permission or settings screen refreshes the action. Storage is asked for on the first resume
     * only, so that returning without granting it does not open those screens again.
     */
    override fun onResume() {
        super.onResume()
        if (!mAskedStorage) {
            mAskedStorage = true
            checkStoragePermissions()
        }
        updateActions()
    }
    /**
     * Held in the fragment instance, so a newly created fragment asks for storage access again.
     */
    private var mAskedStorage = false

    override fun onCreateActionsStylist(): GuidedActionsStylist {
        val stylist: GuidedActionsStylist = object : GuidedActionsStylist() {
            override fun onProvideItemLayoutId(): Int {
                // doInstall looks up R.id.progressBar inside this layout, so the layout must keep
                // a view with that id.
                return R.layout.installer_progress_action
            }
        }
        // Keeps the back key from folding away the status sub-actions that updateActions expands.
        stylist.setBackKeyToCollapseSubActions(false)
        return stylist
    }
    override fun onGuidedActionClicked(action: GuidedAction?) {
        if (action!!.id == ACTION_INSTALL) {
            doInstall(action)
        } else if (action.id == ACTION_ENABLE) {
            // commit writes synchronously, so updateActions below, and any later read, already
            // sees enabled=true.
            sharedPrefs.edit().putBoolean("enabled", true).commit()
            context!!.startService(Intent(context, DVRService::class.java))
            updateActions()
        }
    }
    override fun onSubGuidedActionClicked(action: GuidedAction?): Boolean {
        if (action!!.id == ACTION_DISABLE) {
            sharedPrefs.edit().putBoolean("enabled", false).commit()
            context!!.stopService(Intent(context, DVRService::class.java))
            // The refresh is posted to run after the current sub-action click has been handled,
            // because it replaces the sub-action list that is being clicked. Returning true asks
            // leanback to collapse the sub-actions.
            Handler().post { updateActions() }
            return true
        } else if (action.id == ACTION_URL) {
            // The URL sub-action carries its address in its description, so that text is passed on
            // as the "url" extra.
            startActivity(Intent(context, WebActivity::class.java).putExtra("url", action.description.toString()))
        }
        // Returning false leaves the sub-actions expanded after the URL screen opens.
        return false
    }
    /**
     * Chooses one of three states. Not installed shows Setup. Installed, enabled and with the
     * service reported running shows the expanded status. Any other case shows Enable, including
     * enabled while the service is not running.
     */
    private fun updateActions() {
        val action = actions[0]
        if (!sharedPrefs.getBoolean("installed", false)) {
            action.id = ACTION_INSTALL
            action.title = "Setup DVR Engine"
            action.description = "Download and initialize Channels DVR"
            action.subActions = null
            this.notifyActionChanged(0)
        } else if (sharedPrefs.getBoolean("enabled", false) && DVRService.isRunning(context!!)) {
            val subActions: MutableList<GuidedAction> = ArrayList()
            subActions.add(GuidedAction.Builder(getActivity())
                .id(ACTION_URL)
                .title("Network Server Active")
                .description("http://" + localIpAddress + ":8089/")
                .editable(false)
                .build())
            subActions.add(GuidedAction.Builder(getActivity())
                .id(ACTION_DISABLE)
                .title("Disable DVR")
                .editable(false)
                .build())

            action.id = ACTION_STATUS
            action.title = "DVR Enabled"
            action.description = null
            action.subActions = subActions

            this.notifyActionChanged(0)
            // The sub-actions are opened without animation, so the address and Disable appear at
            // once.
            expandAction(action, false)
        } else {
            action.id = ACTION_ENABLE
            action.title = "Enable DVR"
            action.description = "Start the DVR engine"
            action.subActions = null
            this.notifyActionChanged(0)
        }
    }
    /**
     * Cleared only when setup fails, so that it can be tried again. Until then later install
     * clicks are ignored.
     */
    private var mIsInstalling = false
    private fun doInstall(action: GuidedAction) {
        // This guard works only because clicks and the failure callback both run on the main
        // thread.
        if (mIsInstalling) { return }
        else mIsInstalling = true

        val position = findActionPositionById(action.id)

        action.description = null
        action.title = "Downloading DVR Engine..."
        // The bar belongs to the action's item view. The same view object is handed to the worker,
        // which updates it until setup finishes.
        val bar = getActionItemView(position).findViewById<ProgressBar>(R.id.progressBar)
        bar.visibility = View.VISIBLE
        this.notifyActionChanged(position)

        // Created on the main thread while handling the click, so runnables the worker posts to it
        // run on the main thread.
        val handler = Handler()
        val th = Thread { doDownload(handler, bar) }
        th.start()
    }
    /**
     * The base percentage of the current download phase. The progress callback adds each phase's
     * share on top of it.
     */
    private var mCurProgress = 1
    private fun doDownload(handler: Handler, bar: ProgressBar) {
        // The default is "armv8l". "arm64" is used only when the device lists the arm64-v8a ABI.
        var arch = "armv8l"
        val abis = Build.SUPPORTED_ABIS
        if (Arrays.asList<String>(*abis).contains("arm64-v8a")) {
            arch = "arm64"
        }
        installer.Installer.setUserAgent("ChannelsDVRInstaller/${BuildConfig.VERSION_NAME} (android-$arch; shield/${BuildConfig.VERSION_CODE})")
        installer.Installer.setBuild("android", arch)
        try {
            val ver: installer.VersionInfo = installer.Installer.fetchLatest()
            val version: String = ver.version

            // Checking for the latest version counts as the first 10% of the bar.
            mCurProgress = 10
            bar.setProgress(10, true)
            // Each reported step is given 14 points. A call with progress 0 only logs its status
            // text. A call with progress equal to total moves the base up by 14. Any other call
            // with a positive total draws the base plus 14*progress/total without moving the base.
            // For example, with base 10 and 50 of 200, Long division gives 700/200 = 3, so the bar
            // shows 13. At completion the base becomes 24.
            installer.Installer.setProgress { action, progress, total ->
                if (progress == 0L) { // status message
                    Log.d("DVRInstaller", action)
                } else if (progress == total) { // end of action
                    mCurProgress += 14
                    bar.setProgress(mCurProgress, true)
                } else if (total > 0L) { // in progress
                    bar.setProgress(mCurProgress+(14*progress/total).toInt(), true)
                }
            }

            val ctx = context!!
            // DVRService starts the engine from this same directory, at latest/channels-dvr with
            // data as its working directory.
            val dir: String = ctx.filesDir.path + "/channels-dvr"

            installer.Installer.downloadVersion(ver, dir)
            // The steps after the download move the bar to fixed marks: 80, 85, 90, 95 and 99.
            bar.setProgress(80, true)
            Log.d("DVRInstaller", "downloadVersion complete")

            installer.Installer.verifyChecksums(dir, version)
            bar.setProgress(85, true)
            Log.d("DVRInstaller", "verifyChecksums complete")

            installer.Installer.makeLatest(dir, version)
            bar.setProgress(90, true)
            Log.d("DVRInstaller", "makeLatest complete")

            installer.Installer.makeData(dir)
            bar.setProgress(95, true)
            Log.d("DVRInstaller", "makeData complete")

            // Both flags are committed before the service is started, so updateActions and later
            // broadcasts see the engine as installed and enabled.
            sharedPrefs.edit()
                .putBoolean("installed", true)
                .putBoolean("enabled", true)
                .commit()
            bar.setProgress(99, true)

            ctx.startService(Intent(ctx, DVRService::class.java))

            handler.post(Runnable {
                bar.visibility = View.GONE
                // With both flags now true, this shows the status state if the service is already
                // reported running, and otherwise shows Enable.
                updateActions()
            })
        } catch (e: Exception) {
            Log.d("DVRInstaller", e.toString())
            // The action offers setup again, with the error, unless the screen has been left.
            handler.post(Runnable {
                mIsInstalling = false
                bar.visibility = View.GONE
                if (!isAdded) return@Runnable
                updateActions()
                // updateActions resets the description, so the error text has to be written after
                // it.
                actions[0].description = "Setup failed: ${e.message ?: e}"
                this.notifyActionChanged(0)
            })
        }
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 1 is the one checkStoragePermissions passes when asking for write access.
        if (requestCode == 1 && grantResults.isNotEmpty()) {
            val writePermission = grantResults[0]
        }
    }
    /**
     * Both checks can fire on the same call: the runtime write-permission prompt, and on Android
     * 11 and later the all-files-access settings screen. A device without that settings screen
     * throws ActivityNotFoundException, which is ignored.
     */
    private fun checkStoragePermissions() {
        val ctx = context!!
        val writePermission = ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // prompt the user for permission
            activity!!.requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    val intent = Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, null)
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {}
            }
        }
    }

    companion object {
        /**
         * Ids held by the one top-level action in turn. ACTION_URL and ACTION_DISABLE are used
         * only on its sub-actions.
         */
        private const val ACTION_INSTALL = 1L
        private const val ACTION_STATUS = 2L
        private const val ACTION_URL = 3L
        private const val ACTION_ENABLE = 4L
        private const val ACTION_DISABLE = 5L
    }
}

package com.talrador.mobilesecurity.dms

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import com.TalraDor.common.PartnerServices
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.talrador.mobilesecurity.MobileSecurityBaseApplication
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.getconfig.GetConfigContract
import com.talrador.mobilesecurity.getconfig.presenter.GetConfigPresenter
import com.talrador.mobilesecurity.network.SBTrustManager
import com.talrador.mobilesecurity.ui.UnSecureWebViewAC
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * FCMService is the backend service which receives the Firebase Cloud Messaging push and shows them to the end user.
 */
class FCMService: FirebaseMessagingService(), GetConfigContract.View {
    lateinit var remoteMessage: RemoteMessage
    // Messages that arrived while no config was cached; each waits here for a config and is shown
    // once.
    private val pendingMessages = ConcurrentLinkedQueue<RemoteMessage>()
    val channelId = "com.partnerapp.mobileprotection.dms"

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The last message is kept in a field; its notification is built from the message itself,
        // passed on below or queued until the config call returns.
        this.remoteMessage = remoteMessage

        Log.d(TAG, "From: ${remoteMessage.from}")

        val prefManager = PrefManager.getInstance(this)
        // Counted on every message, including ones that end up showing no notification.
        prefManager.dmsNotificationCount = prefManager.dmsNotificationCount + 1

        (application as MobileSecurityBaseApplication).configDataMap?.also {
            showNotification(it, remoteMessage)
        } ?: run {
            // Get latest config from the back end.
            pendingMessages.add(remoteMessage)
            getConfig()
        }
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        val name = "Partner DMS"
        val descriptionText = "Notification channel for Partner to show all the DMS alerts"
        val importance = NotificationManager.IMPORTANCE_HIGH

        // Creating a channel with an existing ID does not change its importance, so edits here may
        // not reach installed devices.
        val mChannel = NotificationChannel(channelId, name, importance)
        mChannel.description = descriptionText

        mChannel.setShowBadge(true)
        mChannel.enableVibration(true)
        mChannel.vibrationPattern = longArrayOf( 100,200, 300, 400, 500, 400, 300, 200, 400)

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(mChannel)
    }

    /**
     * Build the notification and show it to the user
     *
     * @param configDataMap Configuration data map provided by the back end
     * @param title Title of the Firebase Cloud Message received
     * @param body Body of the Firebase Cloud Message received
     */
    private fun showNotification(
        configDataMap: HashMap<String, String>, title: String, body: String){
        Log.d(TAG, "Config data is available, launching main activity")
        val intent = Intent(this, UnSecureWebViewAC::class.java)
        val partnerServices = PartnerServices()
        val dmsIntent:Intent = intent.putExtra("url", partnerServices.dataMonitoringURLFromConfig(configDataMap))

        // The PendingIntent carries a synthetic back stack so Back from the web view returns to
        // the parent activity.
        val resultPendingIntent: PendingIntent? = TaskStackBuilder.create(this).run {
            // Add the intent, which inflates the back stack
            addNextIntentWithParentStack(dmsIntent)
            // Get the PendingIntent containing the entire back stack
            getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        // This flag is added after the stack PendingIntent was built, so only intentMain gets it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // intentMain is built but not set on the notification.
        val intentMain = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)


        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(resultPendingIntent)  // launch DMS when the notification is clicked
            .setGroup("com.partnerapp.mobileprotection")
            .setAutoCancel(true)//removes notification when its clicked
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)

        // Works with devices on and above Lollipop
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The channel's vibration pattern takes precedence from API 26 on; this mainly affects
            // older devices.
            notificationBuilder.setVibrate(longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400))
        }
        // Millisecond time truncated to Int gives each notification a new ID, so new ones do not
        // replace old ones; two in the same millisecond would collide.
        val notificationId = System.currentTimeMillis().toInt()

        with(NotificationManagerCompat.from(this)) {
            notify(notificationId, notificationBuilder.build())
        }
    }

    override fun onNewToken(newToken: String) {
        Log.d(TAG, "Received new token: $newToken")
        val prefManager = PrefManager.getInstance(this)
        prefManager.firebaseRegToken = newToken
    }

    private fun getConfig() {
        val getConfigPresenter = GetConfigPresenter(
            this,
            AppConfig.getInstance(),
            com.talrador.mobilesecurity.android.System.getInstance(this)
        )
        // The trust manager supplies the socket factory and X509 check for the config request.
        val trustManager = SBTrustManager(this, "mobileCert")
        getConfigPresenter.start()
        getConfigPresenter.getConfig(
            trustManager.getSslSocketFactory()!!,
            trustManager
        )
    }

    override fun onConfigReceived(configDataMap: HashMap<String, String>) {
        // Config is available, show the notification of each message that waited for it
        while (true) showNotification(configDataMap, pendingMessages.poll() ?: break)
    }

    /**
     * Create Firebase Notification channel and send notification with the received title and body
     *
     * @param configDataMap Configuration data map provided by the back end
     * @param remoteMessage The Firebase Cloud Message to show
     */
    private fun showNotification(
        configDataMap: HashMap<String, String>, remoteMessage: RemoteMessage){
        // Create notification channel once a configuration is available
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Runs before every notification; repeating the call with the same channel ID is
            // harmless.
            createNotificationChannel()
        }

        // Check if the message contains data. Send notification if it does.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)
            // A data message lacking either title or body is skipped without notice.
            if (remoteMessage.data["title"] != null && remoteMessage.data["body"] != null) {
                val title = remoteMessage.data["title"]!!
                val body = remoteMessage.data["body"]!!
                showNotification(configDataMap, title, body)
                // The message is shown once, so its notification payload is not shown again below.
                return
            }
        }

        // Check if the message contains a notification payload. Send notification if it does.
        remoteMessage.notification?.let {
            Log.d(TAG, "Message notification payload: ${it.body}")
            if (remoteMessage.notification?.title != null && remoteMessage.notification?.body != null) {
                val title = remoteMessage.notification?.title!!
                val body = remoteMessage.notification?.body!!
                showNotification(configDataMap,title, body)
            }
        }
    }

    /**
     * Config errors are ignored; the counted message stays pending and is shown once a later
     * config request succeeds.
     */
    override fun onConfigFailed(errorCode: Int, data: String) {
    }

    override fun onConfigFailed(errorCode: Int) {
    }

    override fun onCertificateInvalid() {
    }

    override fun onCheckLicenseFailed() {
    }

    override fun setPresenter(presenter: GetConfigContract.Presenter) {
    }

    override fun onNetworkconnectionFailed() {
    }

    companion object {
        private const val TAG = "MobileSecurity.FCM"
    }
}

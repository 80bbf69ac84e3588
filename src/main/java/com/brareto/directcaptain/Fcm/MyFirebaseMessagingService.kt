/*
 * Receives Firebase Cloud Messaging data messages and acts on each according to its "key" field.
 * Depending on the key, it shows a system notification, broadcasts to an open screen, updates a
 * LiveData, launches an activity or logs the user out. onMessageReceived builds fresh preference
 * managers for every message and reads the app language to choose Arabic or English title and
 * text. It then routes the message to one of three notification builders. Order and cancel
 * notifications share channel "10001" and notification id 0, so each replaces the previous one,
 * while chat notifications get a random id and stack. The registration token is written to private
 * preferences by onNewToken and read back by getToken.
 */
package com.brareto.directcaptain.Fcm

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.lifecycle.MutableLiveData
import com.brareto.directcaptain.Pereferences.LanguagePrefManager
import com.brareto.directcaptain.Pereferences.SharedPrefManager
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Ui.Activity.ChatActivity
import com.brareto.directcaptain.Ui.Activity.MainActivity
import com.brareto.directcaptain.Ui.Activity.NotificationsActivity
import com.brareto.directcaptain.Ui.Activity.SplashActivity
import com.brareto.directcaptain.Ui.Fragment.HomeFragment
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import kotlin.random.Random

class MyFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        /**
         * Name of the private preferences file where onNewToken writes "regId" and getToken reads
         * it.
         */
        private const val SHARED_PREF = "ezzak_firebase"
        /**
         * Passed to both order builders, but on Android O and later setChannelId("10001") replaces
         * it before the notification is posted.
         */
        private const val ANDROID_CHANNEL_ID = "com.brareto.ezzak.ANDROID"


        /**
         * Prefers the token saved by onNewToken and falls back to the live FirebaseInstanceId
         * token. For example, if nothing is stored yet, getString returns "", so the live token
         * (possibly null) is returned. initializeApp runs first so getInstance works even when
         * called before Firebase has started.
         */
        fun getToken(context: Context): String? {
            FirebaseApp.initializeApp(context)
            val token = FirebaseInstanceId.getInstance().token
            val sharedPreferences = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)
            return if (sharedPreferences.getString(
                    "regId",
                    ""
                ) != ""
            ) sharedPreferences.getString(
                "regId",
                ""
            ) else token
        }

        /**
         * Shared through the companion object so observers outside the service see order ids
         * posted by the "agreeBid" branch.
         */
        var orderId_: MutableLiveData<Int> = MutableLiveData()

    }

    /**
     * Both managers are rebuilt at the start of every onMessageReceived call, so they are null
     * only before the first message arrives.
     */
    var mSharedPrefManger: SharedPrefManager? = null
    var mLanguagePrefManager: LanguagePrefManager? = null
    var notificationKey: String? = null
    /**
     * Set on every message from the language choice below, but read only by the "new_message"
     * branch.
     */
    private var msg: String? = ""
    private var title: String? = ""

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The token is fetched asynchronously and stored under "regId" only once the task
        // succeeds. getToken reads this value in preference to the live token.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { instanceIdResult ->
            getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE).edit().putString("regId", instanceIdResult.token).apply()
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        mSharedPrefManger = SharedPrefManager(applicationContext)
        mLanguagePrefManager = LanguagePrefManager(applicationContext)
        Log.e("fcm", Gson().toJson(remoteMessage.data))
        notificationKey = remoteMessage.data["key"]
        val messageAr = remoteMessage.data["message_ar"]
        val messageEn = remoteMessage.data["message_en"]
        val messageTitle = remoteMessage.data["title"]
        // Any language other than "ar", including null, selects the English text.
        if (mLanguagePrefManager?.appLanguage != "ar") {
            msg = messageEn
        } else {
            msg = messageAr
        }
        // The when has no else branch, so a missing key (null) or an unrecognized key leaves the
        // message ignored.
        when (notificationKey) {
            "newOrder" -> {
                // Only the three cases shown are handled: value 1 notifies if the user is
                // available, value 2 only logs, and any other value clears HomeFragment.sendLocal
                // and notifies.
                if (MainActivity.DISPLAY_ORDER == 1) {
                    Log.e("IS_IN_BACK", isAppIsInBackground(applicationContext).toString())

                    // userAvailable is stored as a string, so only the exact text "true" passes.
                    // The "cancelOrder" branch writes that value back.
                    if (mSharedPrefManger!!.userAvailable == "true") {
                        if (isAppIsInBackground(this) && !MainActivity.isScreenVisible) {
                            // From here on, these branches require a non-null appLanguage plus the
                            // language-specific title and message keys in the payload; each !!
                            // throws if one is missing.
                            if (mLanguagePrefManager!!.appLanguage!! == "ar") {
                                showNotifications(
                                    remoteMessage.data["title_ar"]!!,
                                    remoteMessage.data["message_ar"]!!, "new"
                                )

                            } else {
                                showNotifications(
                                    remoteMessage.data["title_en"]!!,
                                    remoteMessage.data["message_en"]!!, "new"
                                )
                            }
                        } else {
                            // Foreground: let the open screen pick up the new order too
                            val intent = Intent("order")
                            // FCM data values are strings, so orderId travels as a String extra,
                            // or null if "order_id" is absent.
                            intent.putExtra("orderId", remoteMessage.data["order_id"])
                            sendBroadcast(intent)
                            if (mLanguagePrefManager!!.appLanguage!! == "ar") {
                                showNotifications(
                                    remoteMessage.data["title_ar"]!!,
                                    remoteMessage.data["message_ar"]!!, "new"
                                )

                            } else {
                                showNotifications(
                                    remoteMessage.data["title_en"]!!,
                                    remoteMessage.data["message_en"]!!, "new"
                                )
                            }


                        }
                    }

                } else if (MainActivity.DISPLAY_ORDER == 2) {
                    Log.e("IS_IN_BACK", isAppIsInBackground(applicationContext).toString())


                } else {
                    Log.e("IS_IN_BACK__", isAppIsInBackground(applicationContext).toString())
                    Log.e("IS_IN_ORDER", MainActivity.DISPLAY_ORDER.toString())

                    // Cleared before notifying, as the "cancelOrder" branch also does.
                    HomeFragment.sendLocal = false
                    if (mLanguagePrefManager!!.appLanguage!! == "ar") {
                        showNotifications(
                            remoteMessage.data["title_ar"]!!,
                            remoteMessage.data["message_ar"]!!, "other"
                        )
                    } else {
                        showNotifications(
                            remoteMessage.data["title_en"]!!,
                            remoteMessage.data["message_en"]!!, "other"
                        )

                    }
                }

            }
            "cancelOrder" -> {
                HomeFragment.sendLocal = false

                // Marks the user available again, so a later "newOrder" with DISPLAY_ORDER 1
                // passes the check above.
                mSharedPrefManger!!.userAvailable = "true"
                // Both paths post the cancel notification. Only when the app is in the foreground
                // and MainActivity reports its screen visible is MainActivity also restarted.
                if (!isAppIsInBackground(applicationContext) && MainActivity.isScreenVisible) {
                    if (mLanguagePrefManager!!.appLanguage!! == "ar") {
                        showNotificationsCancel(
                            remoteMessage.data["title_ar"]!!,
                            remoteMessage.data["message_ar"]!!, "other"
                        )

                    } else {
                        showNotificationsCancel(
                            remoteMessage.data["title_en"]!!,
                            remoteMessage.data["message_en"]!!, "other"
                        )
                    }
                    val intent = Intent(applicationContext, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    // NEW_TASK is required to start an activity from a Service context. CLEAR_TASK
                    // removes the existing task so MainActivity starts fresh.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                } else {
                    if (mLanguagePrefManager!!.appLanguage!! == "ar") {
                        showNotificationsCancel(
                            remoteMessage.data["title_ar"]!!,
                            remoteMessage.data["message_ar"]!!, "other"
                        )

                    } else {
                        showNotificationsCancel(
                            remoteMessage.data["title_en"]!!,
                            remoteMessage.data["message_en"]!!, "other"
                        )
                    }

                }

            }
            "from_admin" -> {
                Log.e("IS_IN_BACK", isAppIsInBackground(applicationContext).toString())
                // The title comes from the single "title" key for both languages; only the body is
                // language-specific.
                val intent = Intent(applicationContext, MainActivity::class.java)
                intent.putExtra("type", 1)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (mLanguagePrefManager!!.appLanguage!! == "ar") {
                    showNotifications(
                        remoteMessage.data["title"]!!,
                        remoteMessage.data["message_ar"]!!, "other"
                    )

                } else {
                    showNotifications(
                        remoteMessage.data["title"]!!,
                        remoteMessage.data["message_en"]!!, "other"
                    )
                }
                // The activity is launched right away, without waiting for the user to tap the
                // notification.
                startActivity(intent)
            }
            "agreeBid" -> {
                // postValue is used because onMessageReceived is not called on the main thread.
                // toInt throws if "order_id" is missing or not numeric.
                orderId_.postValue(remoteMessage.data["order_id"]!!.toInt())
                val intent = Intent(applicationContext, MainActivity::class.java)
                intent.putExtra("type", 1)

                if (mLanguagePrefManager!!.appLanguage!! == "ar") {
                    showNotifications(
                        remoteMessage.data["title_ar"]!!,
                        remoteMessage.data["message_ar"]!!, "other"
                    )

                } else {
                    showNotifications(
                        remoteMessage.data["title_en"]!!,
                        remoteMessage.data["message_en"]!!, "other"
                    )
                }
            }
            "new_message" -> {
                // The conversation id is parsed to an Int here, so a missing or non-numeric
                // "conversation_id" throws before any notification is shown.
                val intent = Intent(this, ChatActivity::class.java)
                intent.putExtra("conv_id", Integer.parseInt(remoteMessage.data["conversation_id"]!!))
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                // Uses the language-selected msg and the plain "title". Each chat notification
                // gets a random id, so several conversations can be shown at once.
                sendNormalNotification(msg, messageTitle, intent)
            }
            "exit_user" -> {
                // Clears stored user data and the login flag before the splash screen opens, so
                // the app starts logged out.
                mSharedPrefManger?.Logout()
                mSharedPrefManger?.loginStatus = false
                val intent = Intent(this, SplashActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        }

    }

    /**
     * Builds a notification that opens the given intent once (FLAG_ONE_SHOT) and plays the default
     * notification sound. Its random id is also the request code, so each notification keeps its
     * own intent and extras.
     */
    private fun sendNormalNotification(message: String?, title: String?, intent: Intent) {
        val notificationManager: NotificationManager
        val mBuilder: NotificationCompat.Builder
        val id = Random.nextInt()
        val pendingIntent =
            PendingIntent.getActivity(
                applicationContext,
                id,
                intent,
                PendingIntent.FLAG_ONE_SHOT
            )
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // This builder has no channel. On Android O and later the channel is attached below,
        // before notify is called.
        mBuilder = NotificationCompat.Builder(applicationContext)
        mBuilder
            .setSound(uri)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.logo)
            .setContentIntent(pendingIntent)
        notificationManager = this.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        // Creating a channel that already exists leaves the importance and sound settings it
        // already has, so changing these values affects only new installs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "10003",
                "NOTIFICATION_CHANNEL_NAME",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            notificationChannel.enableVibration(true)
            notificationChannel.setShowBadge(true)
            // The pattern alternates wait and vibrate durations in milliseconds: wait 100, vibrate
            // 200, wait 300, and so on.
            notificationChannel.vibrationPattern = longArrayOf(
                100, 200, 300, 400, 500, 400, 300, 200, 400
            )
            mBuilder.setChannelId("10003")
            notificationManager.createNotificationChannel(notificationChannel)
        }
        notificationManager.notify(id, mBuilder.build())
    }


    /**
     * Returns true unless one of the device's foreground-importance processes lists this app's
     * package. For example, a foreground process whose pkgList contains packageName gives false.
     */
    fun isAppIsInBackground(context: Context): Boolean {
        var isInBackground = true
        val am =
            context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // On API 21 and later the running-process list is checked. Older versions instead compare
        // the package of the top activity in the most recent task.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            val runningProcesses =
                am.runningAppProcesses
            for (processInfo in runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (activeProcess in processInfo.pkgList) {
                        if (activeProcess == context.packageName) {
                            isInBackground = false
                        }
                    }
                }
            }
        } else {
            val taskInfo =
                am.getRunningTasks(1)
            val componentInfo =
                taskInfo[0].topActivity
            if (componentInfo?.packageName == context.packageName) {
                isInBackground = false
            }
        }
        return isInBackground
    }


    /**
     * Used for order notifications; tapping one opens NotificationsActivity.
     */
    private fun showNotifications(title: String, content: String, key: String) {

        val mBuilder = NotificationCompat.Builder(this, ANDROID_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(content)
            .setTicker("Notification!")
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .setPriority(Notification.PRIORITY_MAX)
            .setSmallIcon(R.drawable.logo)


        val notificationIntent = Intent(applicationContext, NotificationsActivity::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        // Request code 0 with FLAG_ONE_SHOT means the intent can be sent once. A later
        // notification from either order method reuses the same request code and intent.
        val contentIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_ONE_SHOT
        )

        mBuilder.setContentIntent(contentIntent)

        mBuilder.setDefaults(Notification.DEFAULT_SOUND)
        val mNotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "10001",
                "NOTIFICATION_CHANNEL_NAME",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.DKGRAY
            notificationChannel.setShowBadge(true)
            notificationChannel.enableVibration(true)
            notificationChannel.vibrationPattern = longArrayOf(
                100, 200, 300, 400, 500, 400, 300, 200, 400
            )
            mBuilder.setChannelId("10001")
            mNotificationManager.createNotificationChannel(notificationChannel)
        }

        // The fixed id 0 means each new order or cancel notification replaces the one currently
        // shown.
        mNotificationManager.notify(0, mBuilder.build())
    }


    /**
     * Same build as showNotifications, but tapping opens MainActivity. It uses the same channel
     * and notification id 0, so a cancel replaces a pending new-order notification.
     */
    private fun showNotificationsCancel(title: String, content: String, key: String) {

        val mBuilder = NotificationCompat.Builder(this, ANDROID_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(content)
            .setTicker("Notification!")
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .setPriority(Notification.PRIORITY_MAX)
            .setSmallIcon(R.drawable.logo)


        val notificationIntent = Intent(applicationContext, MainActivity::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        val contentIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_ONE_SHOT
        )

        mBuilder.setContentIntent(contentIntent)

        mBuilder.setDefaults(Notification.DEFAULT_SOUND)
        val mNotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "10001",
                "NOTIFICATION_CHANNEL_NAME",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.DKGRAY
            notificationChannel.setShowBadge(true)
            notificationChannel.enableVibration(true)
            notificationChannel.vibrationPattern = longArrayOf(
                100, 200, 300, 400, 500, 400, 300, 200, 400
            )
            mBuilder.setChannelId("10001")
            mNotificationManager.createNotificationChannel(notificationChannel)
        }

        // Shares id 0 with showNotifications, so only the latest order-related notification stays
        // visible.
        mNotificationManager.notify(0, mBuilder.build())
    }


}

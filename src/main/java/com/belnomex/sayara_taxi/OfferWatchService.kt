/*
 * Polls a taxi backend for a driver's trip offers and reports the device location from a
 * foreground service. A main-thread Handler loop ticks every 1.5–6 seconds and hands each poll and
 * a fallback location upload to one background thread. Poll results are posted back to the main
 * thread, where they start, mute or reset the offer alarm held by OfferAlarmService and raise
 * inbox notifications. GPS and network listeners feed the same location upload, which sends at
 * most once every 8 seconds. The token and API base are cached in private preferences so restarts
 * can resume, and a 401 clears the token and stops the service.
 */
package com.belnomex.sayara_taxi

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class OfferWatchService : Service() {

    companion object {
        private const val FG_ID = 71002
        private const val CH_ID = "sayara_offer_watch"
        private const val CH_INBOX = "sayara_admin_inbox"
        private const val ACTION_STOP_SERVICE = "com.belnomex.sayara_taxi.STOP_OFFER_WATCH"

        /**
         * Starting with a blank token does nothing. On Android O and later the service is started
         * as a foreground service, so onStartCommand must call startForeground soon, which
         * startForegroundSafely does.
         */
        fun start(ctx: Context, token: String, apiBase: String) {
            if (token.isBlank()) return

            val intent = Intent(ctx, OfferWatchService::class.java)
                .putExtra("token", token)
                .putExtra("api_base", apiBase)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent)
            } else {
                ctx.startService(intent)
            }
        }

        /**
         * The stop travels as an intent action so the running instance tears itself down in
         * onStartCommand. If delivering it throws, the caller instead clears the token from this
         * service's own preference file, stops the service directly and silences the alarm.
         */
        fun stop(ctx: Context) {
            val intent = Intent(ctx, OfferWatchService::class.java).setAction(ACTION_STOP_SERVICE)
            try {
                ctx.startService(intent)
            } catch (_: Exception) {
                try {
                    ctx.getSharedPreferences("sayara_watch", Context.MODE_PRIVATE)
                        .edit().remove("token").apply()
                } catch (_: Exception) {}
                try {
                    ctx.stopService(Intent(ctx, OfferWatchService::class.java))
                } catch (_: Exception) {}
                OfferAlarmService.muteAlarm(ctx)
                OfferAlarmService.reset(ctx)
            }
        }
    }

    /**
     * Filled from the start intent or stored preferences; a blank token makes every network call
     * return early.
     */
    private var authToken: String = ""
    private var apiBase: String = ""
    /**
     * Id of the trip currently being alerted on, or 0 for none; it decides whether a repeated poll
     * must restart the alarm.
     */
    private var assignedTripId: Int = 0
    /**
     * Reset to 0 on every poll result; while nonzero the loop keeps the 2-second rate.
     */
    private var pendingOfferId: Int = 0
    /**
     * Kept only in memory, so each new service instance starts at 0.
     */
    private var lastInboxMessageId: Int = 0
    /**
     * Last assign_notify_at value seen; a different non-blank value marks the poll as a new
     * assignment.
     */
    private var assignNotifyAt: String = ""
    /**
     * Replaced from the server's poll_interval_sec on each successful poll.
     */
    private var pollIntervalMs: Long = 2500L

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One thread runs every poll and upload in turn, so a slow request delays the next one rather
     * than overlapping it.
     */
    private val backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * True while the loop is scheduled; compareAndSet in onStartCommand keeps repeated starts from
     * creating a second loop, and clearing it makes an already-posted run exit.
     */
    private val polling = AtomicBoolean(false)

    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Written from the listener callback, the background thread and the getCurrentLocation
     * callback, hence volatile; it gates uploads to one per 8 seconds.
     */
    @Volatile
    private var lastLocationSentAt: Long = 0L
    @Volatile
    private var lastLocation: Location? = null
    private var locationListener: LocationListener? = null
    /**
     * Each tick re-arms the wake lock and retries location registration, which does nothing once a
     * listener exists and starts updates if permission was granted later, then queues the network
     * work and reschedules itself.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            if (!polling.get()) return
            acquireWakeLock()
            startLocationWatch()
            backgroundExecutor.execute {
                pollOffers()
                pushLocationFallback()
            }
            // Poll at a fixed fast rate while a trip offer is active.
            val delay = if (assignedTripId <= 0 && pendingOfferId <= 0) {
                // Server interval clamped to 1.5–6 s: poll_interval_sec 10 gives 10000 ms, lowered
                // to 6000; 1 gives 1000 ms, raised to 1500.
                pollIntervalMs.coerceIn(1_500L, 6_000L)
            } else {
                2_000L
            }
            mainHandler.postDelayed(this, delay)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * When the app's task is removed, the service restarts itself with the token it holds so
     * polling continues; with no token it stays down.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        if (authToken.isBlank()) return
        try {
            val restart = Intent(applicationContext, OfferWatchService::class.java)
                .putExtra("token", authToken)
                .putExtra("api_base", apiBase.ifBlank { "https://taxi-api.example" })
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                applicationContext.startForegroundService(restart)
            } else {
                applicationContext.startService(restart)
            }
        } catch (_: Exception) {}
    }

    /**
     * Clearing the flag before removing callbacks makes any run still queued return at once;
     * shutdownNow then interrupts an in-flight request.
     */
    override fun onDestroy() {
        polling.set(false)
        mainHandler.removeCallbacks(pollRunnable)
        stopLocationUpdates()
        releaseWakeLock()
        OfferAlarmService.muteAlarm(this)
        try {
            backgroundExecutor.shutdownNow()
        } catch (_: Exception) {}
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stop path: halts the loop, listeners and wake lock, erases the token from both
        // preference files and resets the alarm before leaving the foreground.
        if (intent?.action == ACTION_STOP_SERVICE) {
            polling.set(false)
            mainHandler.removeCallbacks(pollRunnable)
            stopLocationUpdates()
            releaseWakeLock()
            clearStoredToken()
            OfferAlarmService.muteAlarm(this)
            OfferAlarmService.reset(this)
            assignedTripId = 0
            pendingOfferId = 0
            stopForegroundAndSelf()
            return START_NOT_STICKY
        }

        // Intent extras win over stored values; if neither holds a token, the one already in the
        // field is kept. With START_STICKY the system may restart the service with a null intent,
        // and then both values come from preferences.
        val token = intent?.getStringExtra("token") ?: readPrefString("token")
        authToken = token ?: authToken
        apiBase = intent?.getStringExtra("api_base")
            ?: readPrefString("api_base")
                ?: "https://taxi-api.example"

        if (authToken.isBlank()) {
            clearStoredToken()
            stopForegroundAndSelf()
            return START_NOT_STICKY
        }

        // Persists the values so restarts and task removal can read them back through
        // readPrefString.
        try {
            getSharedPreferences("sayara_watch", Context.MODE_PRIVATE)
                .edit()
                .putString("token", authToken)
                .putString("api_base", apiBase)
                .apply()
        } catch (_: Exception) {}

        createWatchChannel()
        startForegroundSafely()
        ensureWakeLock()
        startLocationWatch()

        // Only the first successful start posts the loop; later starts just refresh token, base
        // and foreground state.
        if (polling.compareAndSet(false, true)) {
            mainHandler.removeCallbacks(pollRunnable)
            mainHandler.post(pollRunnable)
        }
        return START_STICKY
    }

    /**
     * On Q and later the notification is tied to the location service type; if that call throws,
     * it retries once without the type.
     */
    private fun startForegroundSafely() {
        val notification = buildForegroundNotification("تتبع ومراقبة الطلبات نشطان")
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(FG_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(FG_ID, notification)
            }
        } catch (_: Exception) {
            try {
                startForeground(FG_ID, notification)
            } catch (_: Exception) {}
        }
    }

    private fun buildForegroundNotification(text: String): Notification {
        val launch = packageManager.getLaunchIntentForPackage(packageName)
            ?: Intent(this, MainActivity::class.java)
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 3 differs from the inbox's 71; PendingIntent matching ignores extras, so a
        // shared code with FLAG_UPDATE_CURRENT would let one intent's extras overwrite the
        // other's.
        val pending = PendingIntent.getActivity(
            this,
            3,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CH_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Sayara Driver — جاهز")
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Runs on the background thread. Non-2xx bodies are read from the error stream, and a null
     * stream reads as an empty body, so a 401 without a body still clears the token. Parsed
     * fields go to applyPollResult on the main thread; exceptions are swallowed, so a failed poll
     * just waits for the next tick.
     */
    private fun pollOffers() {
        if (authToken.isBlank()) return
        try {
            val endpoint = "${apiBase.trimEnd('/')}/sayarataxi/api/driver/poll"
            val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 12_000
                readTimeout = 12_000
                setRequestProperty("Authorization", "Bearer $authToken")
                setRequestProperty("Accept", "application/json")
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            if (code == 401) {
                mainHandler.post { handleUnauthorizedPoll() }
                return
            }
            if (code !in 200..299) return

            val data = JSONObject(body)
            if (!data.optBoolean("ok", false)) return

            // Either flag counts as ringing.
            val ringing = data.optBoolean("ring_offer", false) || data.optBoolean("new_offer", false)
            val trip = data.optJSONObject("active_trip")
            val tripId = trip?.optInt("id", 0) ?: 0
            val status = trip?.optString("status") ?: ""
            // Prefers code, then public_code; since optString returns an empty string for a
            // missing key, the trip id is used only when there is no active_trip object, giving
            // "0".
            val tripCode = trip?.optString("code")?.takeIf { it.isNotBlank() }
                ?: trip?.optString("public_code")
                ?: tripId.toString()
            val tts = data.optString("offer_tts", "")
            val inbox = data.optJSONObject("inbox_notice")
            // The top-level inbox_unread wins; the nested unread count is only its default.
            val unread = data.optInt("inbox_unread", inbox?.optInt("unread", 0) ?: 0)
            val messageId = inbox?.optInt("message_id", 0) ?: 0
            val inboxTitle = inbox?.optString("title")?.takeIf { it.isNotBlank() }
                ?: "رسالة من الإدارة"
            val inboxPreview = inbox?.optString("preview").orEmpty()
            val notifyAt = data.optString("assign_notify_at", "")
            // Kept within 1–10 seconds, e.g. 3 becomes 3000 ms; the runnable clamps it further.
            pollIntervalMs = data.optInt("poll_interval_sec", 3).coerceIn(1, 10) * 1_000L

            // Compared and updated here on the background thread, before the main-thread handler
            // runs.
            val newAssign = notifyAt.isNotBlank() && notifyAt != assignNotifyAt
            if (newAssign) assignNotifyAt = notifyAt

            mainHandler.post {
                applyPollResult(
                    ringing,
                    tripId,
                    status,
                    newAssign,
                    tripCode,
                    tts,
                    trip,
                    unread,
                    messageId,
                    inboxTitle,
                    inboxPreview,
                )
            }
        } catch (_: Exception) {}
    }

    /**
     * Runs on the main thread. An offer is alarmed only when ringing, with a positive trip id and
     * status "assigned".
     */
    private fun applyPollResult(
        ringing: Boolean,
        tripId: Int,
        status: String,
        newAssign: Boolean,
        code: String,
        tts: String,
        trip: JSONObject?,
        unread: Int,
        messageId: Int,
        inboxTitle: String,
        inboxPreview: String,
    ) {
        val assignOffer = ringing && tripId > 0 && status == "assigned"
        // With no alarmable offer, a muted trip id is cleared when it belongs to the previously
        // tracked or the polled trip, or when nothing rings, so a later offer for that trip can
        // ring again.
        if (!ringing || tripId == 0 || status != "assigned") {
            val mutedTrip = OfferAlarmService.mutedTripId
            if (mutedTrip > 0 && (mutedTrip == assignedTripId || mutedTrip == tripId || !ringing)) {
                OfferAlarmService.reset(this)
            }
        }

        pendingOfferId = 0

        if (assignOffer) {
            // This trip was muted: it is recorded as assigned, and if the alarm still shows it, it
            // is silenced rather than restarted.
            if (tripId == OfferAlarmService.mutedTripId) {
                assignedTripId = tripId
                if (OfferAlarmService.currentTripId == tripId) {
                    OfferAlarmService.muteAlarm(this, tripId)
                }
            } else if (assignedTripId != tripId || newAssign || OfferAlarmService.currentTripId != tripId) {
                assignedTripId = tripId
                val title = "طلب Syara $code"
                val msg = tts.ifBlank { "طلب $code — افتح للموافقة أو الرفض" }
                // Pickup coordinates prefer nav_lat/nav_lng, then
                // customer_pin_lat/customer_pin_lng; NaN means none was given.
                val pickupLat =
                    trip?.optDouble("nav_lat", Double.NaN)?.takeIf { !it.isNaN() }
                        ?: trip?.optDouble("customer_pin_lat", Double.NaN) ?: Double.NaN
                val pickupLng =
                    trip?.optDouble("nav_lng", Double.NaN)?.takeIf { !it.isNaN() }
                        ?: trip?.optDouble("customer_pin_lng", Double.NaN) ?: Double.NaN
                val maps = trip?.optString("maps_pickup_url")?.takeIf { it.isNotBlank() }
                OfferAlarmService.startOfferAlarm(
                    ctx = this,
                    code = code,
                    title = title,
                    body = msg,
                    tripId = tripId,
                    kind = "offer",
                    pickupLat = pickupLat,
                    pickupLng = pickupLng,
                    mapsUrl = maps,
                )
                updateNotificationText("طلب $code بانتظار موافقتك")
            }
        } else if (assignedTripId != 0) {
            assignedTripId = 0
            OfferAlarmService.muteAlarm(this)
            OfferAlarmService.reset(this)
            updateNotificationText("تتبع ومراقبة الطلبات نشطان")
        }

        // Notifies once per message id; a message with id 0 or an unread count of 0 never
        // notifies.
        if (unread > 0 && messageId > 0 && messageId != lastInboxMessageId) {
            lastInboxMessageId = messageId
            showInboxNotification(inboxTitle, inboxPreview.ifBlank { "لديك $unread رسالة من الإدارة" })
            updateNotificationText("رسالة من الإدارة")
        }
    }

    /**
     * A 401 on poll clears alarm state, trip ids and token, then stops the loop and the service.
     */
    private fun handleUnauthorizedPoll() {
        OfferAlarmService.muteAlarm(this)
        OfferAlarmService.reset(this)
        assignedTripId = 0
        pendingOfferId = 0
        polling.set(false)
        mainHandler.removeCallbacks(pollRunnable)
        clearStoredToken()
        stopForegroundAndSelf()
    }

    /**
     * The channel is created on every call; re-creating an existing channel id does not change its
     * importance. The fixed id 71071 makes a newer message replace the previous one.
     */
    private fun showInboxNotification(title: String, text: String) {
        createInboxChannel()
        val launch = packageManager.getLaunchIntentForPackage(packageName)
            ?: Intent(this, MainActivity::class.java)
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        launch.putExtra("open_inbox", true)
        val pending = PendingIntent.getActivity(
            this,
            71,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = NotificationCompat.Builder(this, CH_INBOX)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        getSystemService(NotificationManager::class.java)?.notify(71071, notif)
    }

    /**
     * Reposts under FG_ID, replacing the foreground notification; setOnlyAlertOnce keeps updates
     * silent.
     */
    private fun updateNotificationText(text: String) {
        getSystemService(NotificationManager::class.java)
            ?.notify(FG_ID, buildForegroundNotification(text))
    }

    /**
     * Not reference-counted, so one release frees it however often it was acquired; the 30-minute
     * timeout lets it lapse if never released.
     */
    private fun ensureWakeLock() {
        try {
        if (wakeLock?.isHeld == true) return
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        wakeLock = pm
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sayara:offer_watch")
            .apply {
                setReferenceCounted(false)
                acquire(30 * 60 * 1000L)
            }
        } catch (_: Exception) {}
    }

    /**
     * Called every tick: re-acquiring a held lock restarts its 30-minute timeout, and if it lapsed
     * or was never created a new one is made.
     */
    private fun acquireWakeLock() {
        try {
            wakeLock?.let { lock ->
                if (lock.isHeld) {
                    lock.acquire(30 * 60 * 1000L)
                    return
                }
            }
            ensureWakeLock()
        } catch (_: Exception) {
            ensureWakeLock()
        }
    }

    private fun releaseWakeLock() {
        try {
            wakeLock?.takeIf { it.isHeld }?.release()
        } catch (_: Exception) {}
        wakeLock = null
    }

    /**
     * Flutter's shared_preferences plugin stores keys with a "flutter." prefix in
     * FlutterSharedPreferences, so the app's values are read first and this service's own file is
     * the fallback.
     */
    private fun readPrefString(key: String): String? {
        return try {
            getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getString("flutter.$key", null)
                ?: getSharedPreferences("sayara_watch", Context.MODE_PRIVATE).getString(key, null)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Only the token is removed from both files; api_base stays.
     */
    private fun clearStoredToken() {
        try {
            getSharedPreferences("sayara_watch", Context.MODE_PRIVATE).edit().remove("token").apply()
        } catch (_: Exception) {}
        try {
            getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit().remove("flutter.token").apply()
        } catch (_: Exception) {}
        authToken = ""
    }

    private fun stopForegroundAndSelf() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
        stopSelf()
    }

    /**
     * The listener field is set once a provider is registered, so later calls return early, and
     * both providers share that one listener. The last known fix is uploaded at once so the
     * server gets a position before the first update arrives.
     */
    private fun startLocationWatch() {
        if (!hasLocationPermission()) return
        if (locationListener != null) return
        val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        val listener = LocationListener { loc -> onLocationUpdate(loc) }
        try {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // GPS updates at most every 5 s and after 5 m of movement.
                lm.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    5000L,
                    5f,
                    listener,
                )
                locationListener = listener
            }
        } catch (_: Exception) {}
        try {
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Network updates at most every 7 s and after 10 m of movement.
                lm.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    7000L,
                    10f,
                    listener,
                )
                locationListener = listener
            }
        } catch (_: Exception) {}
        try {
            val last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
            if (last != null) {
                lastLocation = last
                backgroundExecutor.execute { postLocation(last) }
            }
        } catch (_: Exception) {}
    }

    /**
     * Nulling the field lets a later startLocationWatch register again.
     */
    private fun stopLocationUpdates() {
        val listener = locationListener ?: return
        locationListener = null
        try {
            (getSystemService(Context.LOCATION_SERVICE) as? LocationManager)
                ?.removeUpdates(listener)
        } catch (_: Exception) {}
    }

    /**
     * Called on the main thread by the listeners; the upload moves to the background thread.
     */
    private fun onLocationUpdate(loc: Location) {
        lastLocation = loc
        backgroundExecutor.execute { postLocation(loc) }
    }

    /**
     * Runs on the background thread after each poll so a position is sent even without listener
     * updates. It skips when an upload happened in the last 8 s; a cached fix under 60 s old, by
     * its own timestamp, is resent, otherwise the last known fix is sent.
     */
    private fun pushLocationFallback() {
        try {
            if (authToken.isBlank()) return
            val now = System.currentTimeMillis()
            if (now - lastLocationSentAt < 8_000L) return
            if (!hasLocationPermission()) return
            lastLocation?.let { cached ->
                if (now - cached.time < 60_000L) {
                    postLocation(cached)
                    return
                }
            }
            val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
            val loc: Location? = try {
                lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    ?: lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
            } catch (_: Exception) {
                null
            }
            // On R and later a fresh fix is also requested; it arrives later on the main executor
            // and passes through postLocation's same 8-second gate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    val provider = when {
                        lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
                        lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
                        else -> null
                    }
                    if (provider != null) {
                        lm.getCurrentLocation(provider, null, mainExecutor) { current ->
                            if (current != null) {
                                lastLocation = current
                                backgroundExecutor.execute { postLocation(current) }
                            }
                        }
                    }
                } catch (_: Exception) {}
            }
            loc?.let {
                lastLocation = it
                postLocation(it)
            }
        } catch (_: Exception) {}
    }

    private fun postLocation(loc: Location) {
        if (authToken.isBlank()) return
        val now = System.currentTimeMillis()
        // Upload at most one location every 8 seconds.
        if (now - lastLocationSentAt < 8_000L) return
        // Stamped before the request, so a failed upload still holds off the next one for 8 s.
        lastLocationSentAt = now
        try {
            val url = URL("${apiBase.trimEnd('/')}/sayarataxi/api/driver/location")
            // recorded_at is the send time in seconds, not the fix time: now 1000500 ms gives
            // 1000.5. Speed, heading and accuracy are JSON null when the fix lacks them.
            val body = JSONObject()
                .put("lat", loc.latitude)
                .put("lng", loc.longitude)
                .put("speed", if (loc.hasSpeed()) loc.speed.toDouble() else JSONObject.NULL)
                .put("heading", if (loc.hasBearing()) loc.bearing.toDouble() else JSONObject.NULL)
                .put("accuracy", if (loc.hasAccuracy()) loc.accuracy.toDouble() else JSONObject.NULL)
                .put("recorded_at", now / 1000.0)
                .put("force", true)
                .put("gap_fill", false)
                .toString()
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 12_000
            conn.readTimeout = 12_000
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer $authToken")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Other status codes are ignored.
            if (code == 401) {
                mainHandler.post { handleUnauthorizedLocation() }
            }
            conn.disconnect()
        } catch (_: Exception) {}
    }

    /**
     * Unlike the poll's 401 path, this leaves the alarm and trip state untouched.
     */
    private fun handleUnauthorizedLocation() {
        polling.set(false)
        mainHandler.removeCallbacks(pollRunnable)
        clearStoredToken()
        stopForegroundAndSelf()
    }

    /**
     * Low importance keeps the persistent notification quiet and without a badge.
     */
    private fun createWatchChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CH_ID,
            "مراقبة طلبات السائق",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "استطلاع الطلبات وتتبع الموقع في الخلفية"
            setShowBadge(false)
        }
        nm.createNotificationChannel(channel)
    }

    /**
     * High importance with vibration so inbox messages interrupt the user.
     */
    private fun createInboxChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CH_INBOX,
            "رسائل الإدارة",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "إشعارات رسائل ومعايدات الإدارة"
            enableVibration(true)
            setShowBadge(true)
        }
        nm.createNotificationChannel(channel)
    }
}

/*
 * Rings and vibrates continuously while a taxi offer or a call is pending, until the driver acts
 * on it or a stop request arrives. Callers use the companion functions: startOfferAlarm checks the
 * mute, fills in cached pickup data and starts the service, and muteAlarm records a muted trip and
 * sends the stop action. onStartCommand then posts the foreground notification, takes a wake lock
 * and starts audio on a dedicated HandlerThread. Audio tries a bundled raw sound first, then the
 * default alarm or notification URI through MediaPlayer, then a Ringtone. The muted trip id is
 * kept both in the companion and in the "sayara_alarm" preferences, so the stop path, restarts and
 * audio callbacks all agree on which trip must stay silent.
 */
package com.belnomex.sayara_taxi

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationCompat

import java.util.concurrent.atomic.AtomicBoolean

/**
 * جرس تنبيه فوري عند وصول طلب تاكسي جديد.
 *
 * ┌── خطة الصوت ──┐
 * │ 1) أولوية قصوى: MediaPlayer يقرأ res/raw/sayara_offer_ring                      │
 * │ 2) احتياط: نغمة المنبّه الافتراضية (أو نغمة الإشعار) عبر MediaPlayer، ثم Ringtone │
 * │ 3) تحضير غير متزامن عبر Handler لأمان الواجهة.                                   │
 * └────────────────────────────────────────────────────────────────────────┘
 *
 * يعمل كخدمة أمامية + WakeLock + USAGE_ALARM. يتوقف عند [ACTION_STOP_OFFER_ALARM].
 * يحفظ المعرّف المكتوم لمنع إعادة التشغيل عند وصول إشعار للطلب نفسه (تنبيه واحد فقط).
 */
class OfferAlarmService : Service() {

  /**
   * Player owned by the service; the audio callbacks clear it only if it still points to their own
   * instance, so a newer player is never dropped by an older callback.
   */
  private var player: MediaPlayer? = null
  /**
   * Set only by the last fallback in startAlarm, when no MediaPlayer could be set up.
   */
  private var ringtone: Ringtone? = null
  private var wakeLock: PowerManager.WakeLock? = null
  private var vibrator: Vibrator? = null
  /**
   * Created lazily by getAudioHandler and discarded when stopAudio runs with quitThread set.
   */
  private var audioThread: HandlerThread? = null
  private var audioHandler: Handler? = null

  /**
   * True from startAlarm until a prepared or error callback or a fallback branch finishes; written
   * on the audio thread and read on the main thread, hence volatile.
   */
  @Volatile private var preparing: Boolean = false
  /**
   * Trip whose sound is wanted, zero for none; posted tasks and listeners compare it with their
   * captured trip id, so a preparation made stale by a stop or a newer trip releases itself
   * instead of playing.
   */
  @Volatile private var activeTripId: Int = 0

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Same teardown as stopAlarm, without cancelling the notification or calling stopSelf, since the
   * service is already ending.
   */
  override fun onDestroy() {
    stopAudio(quitThread = true)
    cancelVibration()
    releaseWakeLock()
    currentTripId = 0
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Without an intent there is no trip to ring for, so everything is torn down.
    if (intent == null) {
      stopAlarm()
      return START_NOT_STICKY
    }

    // Only a positive stored value overwrites the in-memory mute, so a stored zero never clears a
    // mute set in this process.
    loadMutedTripId()

    if (intent.action == ACTION_STOP_OFFER_ALARM) {
      // A missing or zero id stops the ringing without muting any trip.
      val muteId = intent.getIntExtra(EXTRA_MUTE_TRIP_ID, 0)
      if (muteId > 0) saveMutedTripId(muteId)
      stopAlarm()
      return START_NOT_STICKY
    }

    // A trip id of 0 can never match the mute or count as already ringing, so such intents always
    // start the sound.
    val tripId = intent.getIntExtra("trip_id", 0)
    val kind = intent.getStringExtra("kind") ?: "offer"

    // مكتوم لهذا الطلب: تجاهل بدون أي صوت (لا يعيد الرنين للمستقبلة).
    if (tripId > 0 && tripId == mutedTripId) {
      stopAlarm()
      return START_NOT_STICKY
    }

    // طلب جديد مختلف: السماح بجرس جديد حتى لو كان المكتوم القديم لطلب آخر.
    if (tripId > 0 && mutedTripId != 0 && mutedTripId != tripId) {
      saveMutedTripId(0)
    }

    val isPlaying =
      try {
        player?.isPlaying == true || ringtone?.isPlaying == true
      } catch (_: Exception) {
        false
      }

    // Example: trip 42 arrives twice; on the second intent currentTripId is still 42 and its
    // player is preparing or playing, so the notification is refreshed but the audio is not
    // restarted.
    val alreadyRinging =
      tripId > 0 &&
        tripId == currentTripId &&
        (isPlaying || preparing || (activeTripId == tripId))

    // Assigned only after alreadyRinging, because that check needs the previous value.
    currentTripId = tripId
    currentKind = kind

    val code = intent.getStringExtra("code") ?: "طلب"
    val title =
      intent.getStringExtra("title")
        ?: if (kind == "call") "مكالمة من إدارة الشركة" else "طلب تاكسي جديد"
    val body =
      intent.getStringExtra("body")
        ?: if (kind == "call") "اضغط للرد على مكالمة الإدارة"
        else "طلب $code — وافق أو ارفض من الإشعار"

    // NaN marks missing coordinates; they are passed through unchanged to the accept action.
    val pickupLat = intent.getDoubleExtra("pickup_lat", Double.NaN)
    val pickupLng = intent.getDoubleExtra("pickup_lng", Double.NaN)
    val mapsUrl = intent.getStringExtra("maps_url")

    createChannel()
    val notification = buildNotification(title, body, tripId, kind, pickupLat, pickupLng, mapsUrl)
    // startForeground runs before the alreadyRinging return as well, since a service started with
    // startForegroundService must enter the foreground promptly.
    startForeground(NOTIFICATION_ID, notification)
    acquireWakeLock()

    if (alreadyRinging) return START_NOT_STICKY

    // بدء الصوت والاهتزاز.
    startAlarm(tripId)
    startVibration()
    return START_NOT_STICKY
  }

  private fun getAudioHandler(): Handler {
    // The thread is created once and reused until stopAudio quits it.
    audioHandler?.let { return it }
    val t = HandlerThread("sayara-offer-audio").apply { start() }
    audioThread = t
    val h = Handler(t.looper)
    audioHandler = h
    return h
  }

  private fun acquireWakeLock() {
    try {
      if (wakeLock?.isHeld == true) return
      val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
      wakeLock =
        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sayara:offer_alarm").apply {
          // Not reference counted, so one release frees the lock however many times acquire ran.
          setReferenceCounted(false)
          // The timeout is 10 * 60 * 1000 = 600000 ms, so the lock is dropped after ten minutes
          // even if stopAlarm is never reached.
          acquire(10 * 60 * 1000L)
        }
    } catch (_: Exception) {}
  }

  private fun releaseWakeLock() {
    try {
      if (wakeLock?.isHeld == true) wakeLock?.release()
    } catch (_: Exception) {}
    wakeLock = null
  }

  private fun configurePlayer(p: MediaPlayer) {
    // USAGE_ALARM plays the sound on the alarm stream instead of the media stream.
    p.setAudioAttributes(
      AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    )
    p.isLooping = true
    p.setVolume(1f, 1f)
  }

  /**
   * منع التكرار/التداخل: تجاهل إعادة التشغيل فقط إن كانت الخدمة تُشغّل نفس الطلب فعلياً
   * (أو قيد التهيئة عبر الـ Handler). نُحدّث [activeTripId] فوراً لمنع أي بدء آخر موازٍ.
   * الصوت يُهيّأ على Handler لأمان الواجهة.
   */
  private fun startAlarm(tripId: Int) {
    // runCatching because isPlaying throws on a player that is already released.
    val playingSame =
      (player != null &&
        runCatching { player!!.isPlaying }.getOrDefault(false) &&
        activeTripId == tripId)
    val ringSame =
      (ringtone != null &&
        runCatching { ringtone!!.isPlaying }.getOrDefault(false) &&
        activeTripId == tripId)
    if (playingSame || ringSame) return
    if (preparing && activeTripId == tripId) return
    // stopAudio resets activeTripId to 0, so it must run before the new trip id is stored.
    stopAudio(quitThread = false)
    preparing = true
    // Set before posting, so a second call for the same trip returns early through the preparing
    // check.
    activeTripId = tripId
    // تشغيل غير متزامن: الملف المدمج، ثم النغمة الافتراضية، ثم Ringtone.
    getAudioHandler().post {
      // The check is repeated on the audio thread, because a stop, a mute or a newer trip may have
      // come in while this task waited in the queue.
      if (activeTripId != tripId || mutedTripId == tripId) {
        preparing = false
        return@post
      }

      // 1) أولوية قصوى: ملف sayara_offer_ring داخل res/raw.
      try {
        // getIdentifier returns 0 when the raw resource is absent, which moves straight to the
        // default-URI fallback.
        val resId = resources.getIdentifier("sayara_offer_ring", "raw", packageName)
        if (resId != 0) {
          val afd = resources.openRawResourceFd(resId)
          val p = MediaPlayer()
          try {
            p.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            configurePlayer(p)
            // Preparation is asynchronous, so the trip and mute are checked again before starting;
            // a stale player is released instead.
            p.setOnPreparedListener { mp ->
              preparing = false
              if (activeTripId == tripId && mutedTripId != tripId) {
                try {
                  mp.start()
                } catch (_: Exception) {}
              } else {
                try {
                  mp.release()
                } catch (_: Exception) {}
                if (player === mp) player = null
              }
            }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            p.setOnErrorListener { _, _, _ ->
              preparing = false
              try {
                p.release()
              } catch (_: Exception) {}
              if (player === p) player = null
              true
            }
            // نعيد تشغيل الملف من البداية عند النهاية (رنين مستمر حتى الإيقاف).
            p.setOnCompletionListener { mp ->
              if (activeTripId == tripId && mutedTripId != tripId) {
                try {
                  mp.seekTo(0)
                  mp.start()
                } catch (_: Exception) {}
              }
            }
            // Stored before prepareAsync so stopAudio can release the player while it is still
            // preparing.
            player = p
            p.prepareAsync()
            // Returning here skips the fallbacks; errors reported later reach only the error
            // listener above.
            return@post
          } catch (_: Exception) {
            try {
              afd.close()
            } catch (_: Exception) {}
            try {
              p.release()
            } catch (_: Exception) {}
            player = null
          }
        }
      } catch (_: Exception) {
        player = null
      }

      // 2) احتياط: نغمة المنبّه الافتراضية (أو نغمة الإشعار).
      try {
        val uri =
          RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // preparing is cleared so a later startAlarm for the same trip is not blocked.
        if (uri == null) {
          preparing = false
          return@post
        }
        val p = MediaPlayer()
        p.setDataSource(this, uri)
        configurePlayer(p)
        p.setOnPreparedListener { mp ->
          preparing = false
          if (activeTripId == tripId && mutedTripId != tripId) {
            try {
              mp.start()
            } catch (_: Exception) {}
          } else {
            try {
              mp.release()
            } catch (_: Exception) {}
            if (player === mp) player = null
          }
        }
        player = p
        p.prepareAsync()
      } catch (_: Exception) {
        // 3) احتياط أخير: Ringtone المدمج.
        try {
          // Reached only when the MediaPlayer fallback throws while being set up.
          val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
          val r = RingtoneManager.getRingtone(applicationContext, uri)
          // Ringtone looping exists only from API 28; on older versions the tone plays once.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && r != null) {
            r.isLooping = true
          }
          ringtone = r
          preparing = false
          if (activeTripId == tripId && mutedTripId != tripId) {
            r?.play()
          }
        } catch (_: Exception) {
          preparing = false
        }
      }
    }
  }

  private fun stopAudio(quitThread: Boolean) {
    // The fields are cleared at once on the calling thread, so new checks see nothing playing
    // while the real stop and release are still pending.
    preparing = false
    activeTripId = 0
    val p = player
    player = null
    val r = ringtone
    ringtone = null
    val h = audioHandler
    if (h != null) {
      // Posting to the audio handler runs the release after any queued preparation task, in order,
      // rather than racing it.
      h.post {
        try {
          p?.stop()
        } catch (_: Exception) {}
        try {
          p?.release()
        } catch (_: Exception) {}
        try {
          r?.stop()
        } catch (_: Exception) {}
      }
    } else {
      try {
        p?.stop()
      } catch (_: Exception) {}
      try {
        p?.release()
      } catch (_: Exception) {}
      try {
        r?.stop()
      } catch (_: Exception) {}
    }
    if (quitThread) {
      try {
        // quitSafely still runs tasks already queued, including the release posted above, before
        // the looper ends.
        audioThread?.quitSafely()
      } catch (_: Exception) {}
      audioThread = null
      audioHandler = null
    }
  }

  private fun stopAlarm() {
    stopAudio(quitThread = true)
    cancelVibration()
    releaseWakeLock()
    // Resetting currentTripId lets the next intent for the same trip start fresh instead of
    // counting as already ringing.
    currentTripId = 0
    try {
      getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
    } catch (_: Exception) {}
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // STOP_FOREGROUND_REMOVE requires API 24; older versions use the boolean overload with the
      // same effect.
      stopForeground(STOP_FOREGROUND_REMOVE)
    } else {
      @Suppress("DEPRECATION") stopForeground(true)
    }
    stopSelf()
  }

  private fun buildNotification(
    title: String,
    body: String,
    tripId: Int,
    kind: String,
    pickupLat: Double,
    pickupLng: Double,
    mapsUrl: String?
  ): Notification {
    // Falls back to MainActivity when the package has no launcher intent.
    var launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    if (launchIntent == null) {
      launchIntent = Intent(this, MainActivity::class.java)
    }
    launchIntent.addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
    )
    // Request code 1 is fixed and uses FLAG_UPDATE_CURRENT, so each new notification replaces the
    // previous PendingIntent in place.
    val openPending =
      PendingIntent.getActivity(
        this,
        1,
        launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )

    // The stop intent carries the trip id, so pressing the stop-sound action also mutes that trip
    // through onStartCommand.
    val stopPending =
      PendingIntent.getService(
        this,
        2,
        Intent(this, OfferAlarmService::class.java)
          .setAction(ACTION_STOP_OFFER_ALARM)
          .putExtra(EXTRA_MUTE_TRIP_ID, tripId),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )

    val builder =
      NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_menu_call)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setOngoing(true)
        .setAutoCancel(false)
        .setContentIntent(openPending)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)

    // Only offers with a real trip id get accept and reject broadcasts; request codes derive from
    // the trip, for example trip 5 gives 16 and 26, so each trip keeps its own pending intents.
    if (kind == "offer" && tripId > 0) {
      val acceptPending =
        PendingIntent.getBroadcast(
          this,
          tripId + 11,
          Intent(this, OfferActionReceiver::class.java)
            .setAction("com.belnomex.sayara_taxi.OFFER_ACCEPT")
            .putExtra("trip_id", tripId)
            .putExtra("pickup_lat", pickupLat)
            .putExtra("pickup_lng", pickupLng)
            .putExtra("maps_url", mapsUrl),
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
      val rejectPending =
        PendingIntent.getBroadcast(
          this,
          tripId + 21,
          Intent(this, OfferActionReceiver::class.java)
            .setAction("com.belnomex.sayara_taxi.OFFER_REJECT")
            .putExtra("trip_id", tripId),
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
      builder
        .addAction(0, "قبول", acceptPending)
        .addAction(0, "رفض", rejectPending)
        .setFullScreenIntent(openPending, true)
    } else {
      // Calls, and offers without a trip id, get open and stop-sound actions instead.
      builder
        .addAction(0, "فتح", openPending)
        .addAction(0, "إيقاف الصوت", stopPending)
        .setFullScreenIntent(openPending, true)
    }

    return builder.build()
  }

  private fun createChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    // The AtomicBoolean keeps channel setup to once per process, even if several intents arrive
    // together.
    if (!channelCreated.compareAndSet(false, true)) return
    val manager = getSystemService(NotificationManager::class.java) ?: return
    try {
      // Removes any channel registered under this other id, so only CHANNEL_ID remains.
      manager.deleteNotificationChannel("sayara_offer_alarm")
    } catch (_: Exception) {}
    val channel =
      NotificationChannel(
        CHANNEL_ID,
        "طلبات التاكسي — رنين التطبيق",
        NotificationManager.IMPORTANCE_HIGH
      ).apply {
        description = "رنين مخصص متواصل عند وصول طلب جديد (يتوقف عند القبول أو الرفض)"
        // The channel itself is silent because the service plays its own looping sound.
        setSound(null, null)
        enableVibration(true)
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        // Bypassing Do Not Disturb only takes effect if the user allows it for this channel.
        setBypassDnd(true)
      }
    manager.createNotificationChannel(channel)
  }

  private fun loadMutedTripId() {
    try {
      val prefs = getSharedPreferences("sayara_alarm", Context.MODE_PRIVATE)
      val saved = prefs.getInt("muted_trip_id", 0)
      if (saved > 0) mutedTripId = saved
    } catch (_: Exception) {}
  }

  private fun saveMutedTripId(tripId: Int) {
    // The in-memory value is updated first, so code in this process sees the mute even if the
    // preferences write fails; passing 0 clears the mute.
    mutedTripId = tripId
    try {
      val prefs = getSharedPreferences("sayara_alarm", Context.MODE_PRIVATE)
      prefs.edit().putInt("muted_trip_id", tripId).apply()
    } catch (_: Exception) {}
  }

  private fun startVibration() {
    try {
      vibrator =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          val vm = getSystemService(VibratorManager::class.java)
          vm?.defaultVibrator
        } else {
          @Suppress("DEPRECATION") getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
      // Starts at once, then 800 ms on, 400 ms off, 800 ms on, 400 ms off; repeat index 0 loops
      // the whole pattern until cancel.
      val pattern = longArrayOf(0, 800, 400, 800, 400)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
      } else {
        @Suppress("DEPRECATION") vibrator?.vibrate(pattern, 0)
      }
    } catch (_: Exception) {}
  }

  private fun cancelVibration() {
    try {
      vibrator?.cancel()
    } catch (_: Exception) {}
    vibrator = null
  }

  companion object {
    private const val ACTION_STOP_OFFER_ALARM = "com.belnomex.sayara_taxi.STOP_OFFER_ALARM"
    private const val EXTRA_MUTE_TRIP_ID = "mute_trip_id"

    private const val CHANNEL_ID = "sayara_offer_alarm_v2"
    private const val NOTIFICATION_ID = 71001

    /**
     * Readable from outside but written only inside the class; zero means no trip is ringing.
     */
    @Volatile var currentTripId: Int = 0
      private set
    /**
     * Shared by the service, its callbacks and the companion functions; 0 means no trip is muted.
     */
    @Volatile var mutedTripId: Int = 0

    @Volatile private var currentKind: String = "offer"

    /**
     * Process-wide flag, reset only when the process restarts.
     */
    private val channelCreated = AtomicBoolean(false)

    /** إعادة ضبط الطلب المكتوم لمنع شريط التنبيه/الصوت العالق. */
    fun reset(ctx: Context) {
      // Clears both the in-memory mute and the stored one, so the next alert for any trip can
      // ring.
      mutedTripId = 0
      try {
        ctx.applicationContext
          .getSharedPreferences("sayara_alarm", Context.MODE_PRIVATE)
          .edit()
          .putInt("muted_trip_id", 0)
          .apply()
      } catch (_: Exception) {}
    }

    /**
     * The mute is checked before the service starts, so a muted trip never raises a foreground
     * service or a notification.
     */
    fun startOfferAlarm(
      ctx: Context,
      code: String,
      title: String,
      body: String,
      tripId: Int,
      kind: String,
      pickupLat: Double,
      pickupLng: Double,
      mapsUrl: String?
    ) {
      // إعادة تحميل آخر مكتوم (يدعم استعادة الحالة بعد فقد الكائن).
      try {
        val prefs = ctx.applicationContext.getSharedPreferences("sayara_alarm", Context.MODE_PRIVATE)
        val saved = prefs.getInt("muted_trip_id", 0)
        // As in loadMutedTripId, a stored zero never clears a mute held in memory.
        if (saved > 0) mutedTripId = saved
      } catch (_: Exception) {}

      // الطلب مكتوم: لا تنبيه.
      if (tripId > 0 && tripId == mutedTripId) return

      val prefs: SharedPreferences? =
        try {
          ctx.applicationContext.getSharedPreferences("sayara_alarm", Context.MODE_PRIVATE)
        } catch (_: Exception) {
          null
        }

      // موقع/وجهة متوفرة: تُحفظ في SharedPreferences. وإن فُقدت: تُعاد قراءتها من الحافظة نفسها
      // لتعمل «فتح الموقع» و«فتح الوجهة» حتى بعد فقدان الـ intent الأصلي للإشعار.
      var plat = pickupLat
      var plng = pickupLng
      var pmaps: String? = mapsUrl
      // Example: trip 7 arrives with coordinates, which are stored; a later start for trip 7 with
      // NaN coordinates reads them back, while a different trip id keeps NaN.
      if (!plat.isNaN() && !plng.isNaN()) {
        prefs?.edit()
          ?.putInt("nav_trip_id", tripId)
          ?.putString("nav_lat", plat.toString())
          ?.putString("nav_lng", plng.toString())
          ?.putString("nav_maps", mapsUrl ?: "")
          ?.apply()
      } else if (tripId > 0) {
        if (prefs != null && prefs.getInt("nav_trip_id", 0) == tripId) {
          try {
            // Values are stored as strings, so unparsable text falls back to NaN rather than
            // throwing.
            plat = prefs.getString("nav_lat", null)?.toDoubleOrNull() ?: Double.NaN
            plng = prefs.getString("nav_lng", null)?.toDoubleOrNull() ?: Double.NaN
            val cached = prefs.getString("nav_maps", null)
            // A blank cached maps URL keeps the caller's value, which may be null.
            if (!cached.isNullOrBlank()) pmaps = cached
          } catch (_: Exception) {}
        }
      }

      val intent =
        Intent(ctx, OfferAlarmService::class.java).apply {
          putExtra("code", code)
          putExtra("title", title)
          putExtra("body", body)
          putExtra("trip_id", tripId)
          putExtra("kind", kind)
          putExtra("pickup_lat", plat)
          putExtra("pickup_lng", plng)
          putExtra("maps_url", pmaps)
        }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // On API 26 and above startForegroundService is used, which obliges onStartCommand to call
        // startForeground.
        ctx.startForegroundService(intent)
      } else {
        ctx.startService(intent)
      }
    }

    fun muteAlarm(ctx: Context, muteTripId: Int = 0) {
      // The mute is saved before the stop intent is sent, so an offer for this trip arriving
      // meanwhile is already silenced.
      if (muteTripId > 0) {
        mutedTripId = muteTripId
        try {
          val prefs = ctx.applicationContext.getSharedPreferences("sayara_alarm", Context.MODE_PRIVATE)
          prefs.edit().putInt("muted_trip_id", muteTripId).apply()
        } catch (_: Exception) {}
      }
      val stopIntent =
        Intent(ctx, OfferAlarmService::class.java)
          .setAction(ACTION_STOP_OFFER_ALARM)
          .putExtra(EXTRA_MUTE_TRIP_ID, muteTripId.coerceAtLeast(0))
      try {
        // If the service cannot be started for the stop action, stopService is tried so the alarm
        // still ends.
        ctx.startService(stopIntent)
      } catch (_: Exception) {
        try {
          ctx.stopService(Intent(ctx, OfferAlarmService::class.java))
        } catch (_: Exception) {}
      }
    }
  }
}

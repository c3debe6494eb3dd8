/*
 * Receives the accept and reject actions of the offer notification that OfferAlarmService posts.
 * Both stop the ringing and mute the trip, so later polls for the same trip stay silent. Accept
 * also opens the pickup for the driver: the maps URL when one is given, else a geo: URI of the
 * pickup coordinates when both are known.
 */
package com.belnomex.sayara_taxi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

class OfferActionReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    OfferAlarmService.muteAlarm(context, intent.getIntExtra("trip_id", 0))
    if (intent.action != "com.belnomex.sayara_taxi.OFFER_ACCEPT") return

    val mapsUrl = intent.getStringExtra("maps_url")
    val lat = intent.getDoubleExtra("pickup_lat", Double.NaN)
    val lng = intent.getDoubleExtra("pickup_lng", Double.NaN)
    val uri =
      when {
        !mapsUrl.isNullOrBlank() -> Uri.parse(mapsUrl)
        !lat.isNaN() && !lng.isNaN() -> Uri.parse("geo:$lat,$lng")
        else -> return
      }
    try {
      context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {}
  }
}

/*
 * Runs a foreground service that puts a floating button and a result panel over other apps, and
 * mirrors the screen into an ImageReader for one-off PNG captures. Each command arrives through
 * onStartCommand and is chosen by the intent's action; an intent with no action shows the button.
 * After every command the service stops itself unless a window or a capture remains. onDestroy
 * removes the windows, ends capture and resets the companion flags that report this state to other
 * code.
 */
package com.example.fyoverlay

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.ResultReceiver
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import events.EventBridge
import java.io.ByteArrayOutputStream

/** The floating button, the result panel and screen capture, over other apps. */
class OverlayService : Service() {
  companion object {
    @Volatile var capturing = false
    @Volatile var overlayShown = false
    @Volatile var serviceAlive = false
  }

  private lateinit var windowManager: WindowManager
  private var button: View? = null
  private var panel: TextView? = null
  private var projection: MediaProjection? = null
  private var reader: ImageReader? = null
  var virtualDisplay: VirtualDisplay? = null
    private set

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
    serviceAlive = true
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      "ACTION_START_CAPTURE" -> startCapture(intent)
      "ACTION_STOP_CAPTURE" -> stopCapture()
      "ACTION_CAPTURE_ONCE" -> captureOnce(intent.getParcelableExtra("result_receiver"))
      "ACTION_SHOW_RESULT" -> showResult(intent.getSerializableExtra("result_model") as? Map<*, *>)
      "ACTION_DISMISS_RESULT" -> panel?.let { windowManager.removeView(it); panel = null }
      null -> showButton(intent?.getSerializableExtra("config") as? Map<*, *>)
    }
    // Runs after every action, known or not: dismissing the only window while nothing is captured
    // stops the service.
    stopIfIdle()
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    listOfNotNull(button, panel).forEach { windowManager.removeView(it) }
    button = null
    panel = null
    stopCapture()
    overlayShown = false
    serviceAlive = false
    super.onDestroy()
  }

  private fun stopIfIdle() {
    if (button == null && panel == null && !capturing) stopSelf()
  }

  private fun goForeground(config: Map<*, *>?, type: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
        NotificationChannel("fyoverlay", applicationInfo.loadLabel(packageManager), NotificationManager.IMPORTANCE_LOW)
      )
    }
    // The title falls back to the app's label and the text to an empty string.
    val notification = NotificationCompat.Builder(this, "fyoverlay")
      .setSmallIcon(android.R.drawable.ic_menu_search)
      .setContentTitle(config?.get("notificationTitle") as? String ?: applicationInfo.loadLabel(packageManager))
      .setContentText(config?.get("notificationText") as? String ?: "")
      .build()
    // Id 1 is fixed, so each call replaces the one notification. The type is 0 for the button and
    // the media projection type for capture on Q and later.
    ServiceCompat.startForeground(this, 1, notification, type)
  }

  /**
   * Overlay windows use TYPE_APPLICATION_OVERLAY from Android O on and TYPE_PHONE before that.
   * They are not focusable, so key input stays with the app underneath.
   */
  private fun overlayParams(width: Int, height: Int, gravity: Int) = WindowManager.LayoutParams(
    width,
    height,
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
    PixelFormat.TRANSLUCENT
  ).also { it.gravity = gravity }

  private fun showButton(config: Map<*, *>?) {
    // Goes foreground before the duplicate check, so a repeated start still updates the
    // notification.
    goForeground(config, 0)
    if (button != null) return
    val view = TextView(this).apply {
      text = "Search"
      setTextColor(Color.WHITE)
      gravity = Gravity.CENTER
      background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.rgb(21, 101, 192))
      }
      setOnClickListener { EventBridge.send(mapOf("type" to "onOverlayClick")) }
    }
    windowManager.addView(view, overlayParams(160, 160, Gravity.END or Gravity.CENTER_VERTICAL))
    button = view
    overlayShown = true
  }

  private fun showResult(model: Map<*, *>?) {
    val entries = model.orEmpty()
    val notice = (entries["notice"] as? String)?.takeIf { it.isNotBlank() }
    // A non-blank notice comes first, then every other entry as key: value. {notice: Own, title:
    // Dog} gives Own, then title: Dog; a null model gives an empty panel.
    val lines = listOfNotNull(notice) + entries.filterKeys { it != "notice" }.map { "${it.key}: ${it.value}" }
    // The panel window is added once and reused; later results only replace its text.
    val view = panel ?: TextView(this).apply {
      setBackgroundColor(Color.WHITE)
      setTextColor(Color.BLACK)
      setPadding(32, 32, 32, 32)
    }.also {
      windowManager.addView(it, overlayParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
      panel = it
    }
    view.text = lines.joinToString("\n")
  }

  private fun startCapture(intent: Intent) {
    // Goes foreground first, since recent Android versions hand out a projection only to a service
    // already in the foreground with the media projection type.
    goForeground(
      intent.getSerializableExtra("config") as? Map<*, *>,
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0
    )
    // With no consent intent, or with a result code that getMediaProjection refuses, capture does
    // not start and capturing stays false.
    val data = intent.getParcelableExtra<Intent>("capture_intent") ?: return
    val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    val started = manager.getMediaProjection(intent.getIntExtra("capture_result_code", 0), data) ?: return
    started.registerCallback(object : MediaProjection.Callback() {
      // When the projection stops from outside, capture is torn down here and the service stops if
      // nothing else is shown.
      override fun onStop() {
        stopCapture()
        stopIfIdle()
      }
    }, null)
    val metrics = resources.displayMetrics
    val imageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
    virtualDisplay = started.createVirtualDisplay(
      "fyoverlay", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
      DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.surface, null, null
    )
    projection = started
    reader = imageReader
    capturing = true
  }

  /** Replies with the next frame as PNG under "bytes", or with an empty bundle when there is none. */
  private fun captureOnce(receiver: ResultReceiver?) {
    val reply = Bundle()
    // acquireNextImage gives null when no new frame has come, which leaves the reply empty. use
    // closes the image so the reader can hand out another.
    reader?.let { r ->
      r.acquireNextImage()?.use { image ->
        val plane = image.planes[0]
        // Rows may be padded past the width. With width 1080, pixelStride 4 and rowStride 4352,
        // the bitmap is 1088 pixels wide and is then cropped back to 1080.
        val padded = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, r.height, Bitmap.Config.ARGB_8888)
        // ARGB_8888 bitmaps store their bytes in RGBA order, so the plane copies over unchanged.
        padded.copyPixelsFromBuffer(plane.buffer)
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(padded, 0, 0, r.width, r.height).compress(Bitmap.CompressFormat.PNG, 100, png)
        reply.putByteArray("bytes", png.toByteArray())
      }
    }
    receiver?.send(0, reply)
  }

  private fun stopCapture() {
    capturing = false
    virtualDisplay?.release()
    virtualDisplay = null
    reader?.close()
    reader = null
    projection?.stop()
    projection = null
  }
}

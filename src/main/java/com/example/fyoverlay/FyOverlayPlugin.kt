/*
 * Bridges a Flutter app to Android overlay, notification-permission and screen-capture features.
 * onMethodCall handles calls on the "fyoverlay" channel. Most calls become Intents to
 * OverlayService, each with an action string and extras, and are answered at once. Status events
 * go through EventBridge to whatever sink the "fyoverlay/events" stream has registered. Screen
 * capture takes two steps: startScreenCapture stores config and opens the system consent screen,
 * then onActivityResult forwards the granted Intent and that config to the service. A
 * notification-permission request parks its channel result in pendingResult until
 * onRequestPermissionsResult answers it.
 */
package com.example.fyoverlay

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.PluginRegistry
import events.EventBridge

/** FyOverlayPlugin (mediaProjection from Activity) */
class FyOverlayPlugin :
  FlutterPlugin,
  MethodCallHandler,
  ActivityAware,
  PluginRegistry.ActivityResultListener,
  PluginRegistry.RequestPermissionsResultListener {

  /**
   * Assigned in onAttachedToEngine; because it is lateinit, touching it before that call throws.
   */
  private lateinit var methodChannel: MethodChannel
  private var eventChannel: EventChannel? = null

  /**
   * Application context from the engine binding; service Intents and overlay checks use it, so
   * they keep working while activity is null.
   */
  private var appContext: Context? = null
  /**
   * Current host activity, null between detach and reattach; branches needing it either answer
   * false or do nothing when it is null.
   */
  private var activity: Activity? = null

  /**
   * Arguments of the latest startScreenCapture call, held until the consent result arrives and
   * then sent as the "config" extra; each new call replaces it.
   */
  private var config: HashMap<String, Any?> = hashMapOf()
  /**
   * Request codes that mark this plugin's results among all those delivered to the shared
   * listeners; any other code makes the listeners return false.
   */
  private val captureRequestCode = 10086
  private val permissionRequestCode = 10087

  /**
   * Channel result of a notification-permission request waiting on the system dialog;
   * onRequestPermissionsResult answers it and clears it.
   */
  private var pendingResult: MethodChannel.Result? = null

  /**
   * Filled by "init" with non-blank notice and cdnBase strings; showSearchResult falls back to
   * them when its payload lacks those values.
   */
  private var overlayState: HashMap<String, Any?> = hashMapOf()

  /**
   * Ties the event stream to EventBridge: while a listener is subscribed, EventBridge.send reaches
   * its sink; cancelling sets the sink to null.
   */
  private class EventStreamHandler : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
      EventBridge.setSink(events)
    }

    override fun onCancel(arguments: Any?) {
      EventBridge.setSink(null)
    }
  }

  /**
   * Both listeners must be registered so that consent and permission dialogs started from this
   * activity report back to this object.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    binding.addActivityResultListener(this)
    binding.addRequestPermissionsResultListener(this)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
    binding.addActivityResultListener(this)
    binding.addRequestPermissionsResultListener(this)
  }

  override fun onDetachedFromActivity() {
    activity = null
  }

  /**
   * Both channels share one messenger; the stream handler only forwards the sink and keeps no
   * state of its own.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    appContext = flutterPluginBinding.applicationContext
    methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "fyoverlay")
    methodChannel.setMethodCallHandler(this)
    eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "fyoverlay/events")
    eventChannel?.setStreamHandler(EventStreamHandler())
  }

  /**
   * After this, appContext is null, so any Intent built from it gets a null context.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel.setMethodCallHandler(null)
    eventChannel?.setStreamHandler(null)
    eventChannel = null
    appContext = null
  }

  /**
   * Unknown names get notImplemented. Most branches answer before returning;
   * requestNotificationPermission (when a dialog is shown) and captureScreenshot answer later from
   * a callback.
   */
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "getPlatformVersion" -> {
        result.success("Android ${Build.VERSION.RELEASE}")
      }
      "isOverlayPermissionGranted" -> {
        result.success(Settings.canDrawOverlays(appContext))
      }
      "requestOverlayPermission" -> {
        // Prefers the activity and falls back to the app context; FLAG_ACTIVITY_NEW_TASK lets
        // startActivity run from a non-activity context.
        val ctx = activity ?: appContext
        val pkg = ctx?.packageName
        try {
          val i = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${pkg}")
          )
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          ctx?.startActivity(i)
        } catch (_: Exception) {
          // MIUI 备用入口
          try {
            // Reached only if the standard overlay settings screen throws; it opens a vendor
            // permission editor for this package, and a failure there is ignored.
            val miui = Intent("miui.intent.action.APP_PERM_EDITOR")
            miui.setClassName(
              "com.miui.securitycenter",
              "com.miui.permcenter.permissions.PermissionsEditorActivity"
            )
            miui.putExtra("extra_pkgname", pkg)
            miui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx?.startActivity(miui)
          } catch (_: Exception) {}
        }
        // Reports the permission as it stands right now, not the user's later choice on the
        // settings screen; read that later with isOverlayPermissionGranted.
        result.success(Settings.canDrawOverlays(appContext))
      }
      "requestNotificationPermission" -> {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions answer
        // true without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          val act = activity
          if (act == null) {
            result.success(false)
          } else {
            val granted = ContextCompat.checkSelfPermission(
              act,
              Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) {
              result.success(true)
            } else {
              // Stored before the dialog opens; permissionRequestCode links this request to
              // onRequestPermissionsResult, which answers it.
              pendingResult = result
              ActivityCompat.requestPermissions(
                act,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                permissionRequestCode
              )
            }
          }
        } else {
          result.success(true)
        }
      }
      "startScreenCapture" -> {
        // Missing or non-map arguments become an empty map; the cast on the next line does not
        // check that the keys are strings.
        val cfg = (call.arguments as? Map<*, *>)?.toMap() ?: emptyMap<Any, Any>()
        config = HashMap(cfg as Map<String, Any?>)
        // The consent dialog is only launched here; success(null) just confirms the request, and
        // the real start is reported as "capture_started" from onActivityResult.
        val mgr = appContext?.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val captureIntent = mgr.createScreenCaptureIntent()
        activity?.startActivityForResult(captureIntent, captureRequestCode)
        result.success(null)
      }
      "stopScreenCapture" -> {
        // Stopping is sent as an action to the service rather than through stopService.
        val stop = Intent(appContext, OverlayService::class.java)
        stop.action = "ACTION_STOP_CAPTURE"
        appContext?.startService(stop)
        result.success(null)
      }
      "isScreenCaptureActive" -> {
        // Reads a flag kept on OverlayService itself, so it reflects the service's state in this
        // process.
        result.success(OverlayService.capturing)
      }
      "captureScreenshot" -> {
        // 请求原生服务进行一次截取，并通过 ResultReceiver 回传
        if (!OverlayService.capturing) {
          result.error("PROJECTION_NOT_ACTIVE", "Screen capture is not active; call startScreenCapture first", null)
          return
        }
        // The service gets a ResultReceiver under "result_receiver"; its reply runs on the main
        // looper, and the Bundle's "bytes" array (null if missing) becomes the channel result.
        val req = Intent(appContext, OverlayService::class.java)
        req.action = "ACTION_CAPTURE_ONCE"
        val receiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
          override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            val bytes = resultData?.getByteArray("bytes")
            result.success(bytes)
          }
        }
        req.putExtra("result_receiver", receiver)
        appContext?.startService(req)
      }
      "startOverlayButton" -> {
        // When the permission is missing, the caller gets both a status event and an error.
        if (!Settings.canDrawOverlays(appContext)) {
          EventBridge.send(mapOf("type" to "onStatus", "status" to "overlay_permission_missing"))
          result.error("NO_PERMISSION", "Overlay permission not granted", null)
          return
        }
        
        // 检查按钮是否已经显示，避免重复创建
        if (OverlayService.overlayShown || OverlayService.serviceAlive) {
          // Either flag alone counts as already active, so a live service with no view shown also
          // blocks a second start.
          EventBridge.send(mapOf("type" to "onStatus", "status" to "overlay_already_active"))
          result.success(null)
          return
        }
        
        val cfg = (call.arguments as? Map<*, *>)?.toMap() ?: emptyMap<Any, Any>()
        val svc = Intent(appContext, OverlayService::class.java)
        // "overlay_started" is sent right after the start request, before the service has shown
        // anything.
        svc.putExtra("config", HashMap(cfg))
        appContext?.let { ContextCompat.startForegroundService(it, svc) }
        EventBridge.send(mapOf("type" to "onStatus", "status" to "overlay_started"))
        result.success(null)
      }
      "stopOverlayButton" -> {
        val svc = Intent(appContext, OverlayService::class.java)
        // The "overlay_stopped" event is sent whether or not the service was running.
        appContext?.stopService(svc)
        EventBridge.send(mapOf("type" to "onStatus", "status" to "overlay_stopped"))
        result.success(null)
      }
      "init" -> {
        // 缓存上层 UI 配置
        val cfg = (call.arguments as? Map<*, *>)?.toMap() ?: emptyMap<Any, Any>()
        // Blank or non-string values are skipped and do not clear the cache; for example,
        // init({notice: "  "}) keeps the earlier notice.
        val notice = (cfg["notice"] as? String)?.trim().orEmpty()
        if (notice.isNotEmpty()) overlayState["notice"] = notice
        val cdnBase = (cfg["cdnBase"] as? String)?.trim().orEmpty()
        if (cdnBase.isNotEmpty()) overlayState["cdnBase"] = cdnBase
        result.success(null)
      }
      "showSearchResult" -> {
        val payload = (call.arguments as? Map<*, *>)?.toMap() ?: emptyMap<Any, Any>()
        val svc = Intent(appContext, OverlayService::class.java)
        // 合并 notice 与 cdnBase（若业务未提供）
        svc.action = "ACTION_SHOW_RESULT"
        // Example: with cached notice "Hi", a payload without notice (or with "  ") is sent with
        // notice "Hi", while a payload notice "Yo" is kept; cdnBase follows the same rule.
        val cached = (overlayState["notice"] as? String ?: "").trim()
        val want = (payload["notice"] as? String)?.trim() ?: ""
        // Copying keeps the caller's map unchanged while fallbacks are added.
        val mergedMap: HashMap<Any?, Any?> = HashMap(payload)
        if (want.isEmpty() && cached.isNotEmpty()) mergedMap["notice"] = cached
        val cachedCdn = (overlayState["cdnBase"] as? String ?: "").trim()
        if ((payload["cdnBase"] as? String)?.trim().orEmpty().isEmpty() && cachedCdn.isNotEmpty()) {
          mergedMap["cdnBase"] = cachedCdn
        }
        svc.putExtra("result_model", mergedMap)
        appContext?.startService(svc)
        result.success(null)
      }
      "showError" -> {
        // Uses the same action as showSearchResult, but the payload is sent without the cached
        // notice or cdnBase.
        val payload = (call.arguments as? Map<*, *>)?.toMap() ?: emptyMap<Any, Any>()
        val svc = Intent(appContext, OverlayService::class.java)
        svc.action = "ACTION_SHOW_RESULT"
        svc.putExtra("result_model", HashMap(payload))
        appContext?.startService(svc)
        result.success(null)
      }
      "isOverlayButtonActive" -> {
        // 检查悬浮球是否真正处于活动状态（权限 + 服务 + 视图）
        val active = Settings.canDrawOverlays(activity ?: appContext)
            && OverlayService.overlayShown
            && OverlayService.serviceAlive
        result.success(active)
      }
      "dismissResult" -> {
        val svc = Intent(appContext, OverlayService::class.java)
        svc.action = "ACTION_DISMISS_RESULT"
        appContext?.startService(svc)
        result.success(null)
      }
      "openNotificationSettings" -> {
        val ctx = activity ?: appContext
        val pkg = ctx?.packageName
        try {
          // On API 26+ this uses ACTION_APP_NOTIFICATION_SETTINGS with EXTRA_APP_PACKAGE; older
          // versions use the raw action with "app_package" and "app_uid" extras.
          val i = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
              putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
            }
          } else {
            Intent("android.settings.APP_NOTIFICATION_SETTINGS").apply {
              putExtra("app_package", pkg)
              putExtra("app_uid", ctx?.applicationInfo?.uid)
            }
          }
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          ctx?.startActivity(i)
        } catch (_: Exception) {
          // 兜底：应用详情页
          try {
            // If the notification screen can't be started, it falls back to the app details page;
            // a failure there is ignored.
            val d = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${pkg}"))
            d.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx?.startActivity(d)
          } catch (_: Exception) {}
        }
        // Returns null whichever screen opened, including when none did.
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }

  /**
   * Acts only on captureRequestCode with RESULT_OK and data; a cancel or any other code returns
   * false and sends no event.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    if (requestCode == captureRequestCode && resultCode == Activity.RESULT_OK && data != null) {
      val serviceIntent = Intent(appContext, OverlayService::class.java)
      serviceIntent.action = "ACTION_START_CAPTURE"
      // The consent Intent and its result code go to the service together with the config stored
      // earlier by startScreenCapture.
      serviceIntent.putExtra("capture_intent", data)
      serviceIntent.putExtra("capture_result_code", resultCode)
      serviceIntent.putExtra("config", config)
      appContext?.let { ContextCompat.startForegroundService(it, serviceIntent) }
      EventBridge.send(mapOf("type" to "onStatus", "status" to "capture_started"))
      return true
    }
    return false
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ): Boolean {
    if (requestCode == permissionRequestCode) {
      // An empty grantResults, as when the request is interrupted, counts as denied; only the
      // first entry is read because one permission was requested.
      val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
      pendingResult?.success(granted)
      pendingResult = null
      if (!granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // 若系统已不再弹窗（被永久拒绝），给出提示事件
        val act = activity
        // A denial with rationale false is taken as "the system will not ask again" (a null
        // activity also counts), which emits an event and opens notification settings.
        val shouldShow = act != null && ActivityCompat.shouldShowRequestPermissionRationale(
          act,
          Manifest.permission.POST_NOTIFICATIONS
        )
        if (!shouldShow) {
          EventBridge.send(mapOf("type" to "onStatus", "status" to "notification_permission_missing"))
          val ctx = act ?: appContext
          val pkg = ctx?.packageName
          try {
            val i = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
            // Unlike openNotificationSettings, this uses the raw action string on every version
            // and only picks the extra keys by API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              i.putExtra("android.provider.extra.APP_PACKAGE", pkg)
            } else {
              i.putExtra("app_package", pkg)
              i.putExtra("app_uid", ctx?.applicationInfo?.uid)
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx?.startActivity(i)
          } catch (_: Exception) {
            try {
              val d = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${pkg}"))
              d.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
              ctx?.startActivity(d)
            } catch (_: Exception) {}
          }
        }
      }
      // Returning true marks this request code as handled by this plugin.
      return true
    }
    return false
  }
}

// The example host: does the Flutter engine's part (the stubs/ stand-in) and, under Robolectric,
// Android's part for FyOverlayPlugin, and no more. Lines typed at it are read until end of input.
package example

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.example.fyoverlay.FyOverlayPlugin
import com.example.fyoverlay.OverlayService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.lang.reflect.Proxy
import kotlin.system.exitProcess
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.Shadows.shadowOf

/** Exits when done, since Robolectric's looper threads would keep the JVM alive. */
fun main() {
  System.setProperty("robolectric.usePreinstrumentedJars", "false")
  val failures = JUnitCore.runClasses(ExampleHost::class.java).failures
  failures.forEach { System.err.println(it.trace) }
  // The exit status is the failure count, so 0 means every test passed.
  exitProcess(failures.size)
}

/**
 * Runs the session as a Robolectric test so Android classes work; native graphics gives real
 * pixels to draw on and encode.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleHost {
  @Test
  fun run() {
    val host = Host()
    // Reads commands until end of input; end() then destroys any service still running.
    System.`in`.bufferedReader().forEachLine(host::line)
    host.end()
  }
}

/** One app with its Activity, the real plug-in attached to the engine stand-in, and Dart listening. */
class Host(private val print: (String) -> Unit = ::println) {
  val app = RuntimeEnvironment.getApplication()!!
  val messenger = BinaryMessenger()
  val plugin = FyOverlayPlugin()
  /**
   * Replaced on rotate by a new binding for the same activity, so listeners added to the old
   * binding stop getting results.
   */
  private var binding = ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get())
  val events = mutableListOf<Map<*, *>>()
  /** What each call answered: the value, "error: CODE message" or "not implemented". */
  val answers = mutableListOf<Any?>()
  /**
   * One controller serves every start until the service stops; it is null while no service runs.
   */
  private var service: ServiceController<OverlayService>? = null
  /**
   * The last notification line printed, so an unchanged notification prints only once.
   */
  private var shown: String? = null

  init {
    plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
    plugin.onAttachedToActivity(binding)
    // getValue throws NoSuchElementException when attaching left no handler for a channel; call
    // looks up its handler the same way.
    messenger.streamHandlers.getValue("fyoverlay/events").onListen(null, object : EventChannel.EventSink {
      override fun success(event: Any?) {
        events += event as Map<*, *>
        print("event: ${JSONObject(event)}")
      }
    })
  }

  fun line(text: String) {
    // Splits into at most two parts. For init {"notice":"x"}, the command is init and rest is the
    // JSON text, which is parsed only for plug-in calls.
    val words = text.trim().split(Regex("\\s+"), 2)
    val rest = words.getOrNull(1)
    // Host commands act here and then fall through to android(). tap throws NoSuchElementException
    // when no overlay window has a click listener. screen paints the mirrored surface in a colour
    // such as #3366cc and does nothing without capture. Any other word is a plug-in method; there,
    // return skips the android() below, since call already runs it.
    when (words[0]) {
      "" -> return
      "allow-overlay" -> ShadowSettings.setCanDrawOverlays(true)
      "permission" -> answerPermission(rest == "grant")
      "rotate" -> {
        // Mimics a configuration change: the plug-in detaches, then reattaches to a fresh binding
        // for the same activity.
        plugin.onDetachedFromActivityForConfigChanges()
        binding = ActivityPluginBinding(binding.activity)
        plugin.onReattachedToActivityForConfigChanges(binding)
      }
      "consent" -> consent(rest == "ok")
      "tap" -> overlays().first { it.hasOnClickListeners() }.performClick()
      "screen" -> service?.get()?.virtualDisplay?.surface?.let { surface ->
        surface.unlockCanvasAndPost(surface.lockHardwareCanvas().apply { drawColor(Color.parseColor(rest)) })
      }
      else -> return call(words[0], rest?.let { fromJson(JSONTokener(it).nextValue()) })
    }
    android()
  }

  fun call(method: String, arguments: Any? = null) {
    // answers gains one entry per reply; a handler that never replies adds nothing.
    messenger.methodHandlers.getValue("fyoverlay").onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
      // A byte array, such as a screenshot, goes to a file, and only its size and path are
      // printed.
      override fun success(result: Any?) = answer(result, "result: ${if (result is ByteArray) saved(result) else result}")
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer("error: $errorCode $errorMessage")
      override fun notImplemented() = answer("not implemented")
    })
    android()
  }

  fun overlays(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

  fun end() {
    service?.destroy()
    service = null
  }

  private fun answer(value: Any?, printed: String = value.toString()) {
    answers += value
    print(printed)
  }

  /**
   * The name counts the answers before this one, so after three earlier replies it is
   * screenshot-3.png. The target directory must exist, since writeBytes does not create it.
   */
  private fun saved(png: ByteArray) =
    "${png.size} bytes written to ${File("target", "screenshot-${answers.size}.png").apply { writeBytes(png) }}"

  /** Runs the services asked for and the main looper, then shows the screen. */
  private fun android() {
    val shadowApp = shadowOf(app)
    while (true) {
      val started = shadowApp.nextStartedService ?: break
      // Built on the first start and then reused, so each started intent reaches the same service,
      // as repeated startService calls would.
      val controller = service ?: Robolectric.buildService(OverlayService::class.java).create().also { service = it }
      controller.withIntent(started).startCommand(0, 1)
      // A service that called stopSelf is destroyed and dropped, so the next start builds a new
      // one.
      if (shadowOf(controller.get()).isStoppedBySelf) end()
    }
    if (shadowApp.nextStoppedService != null) end()
    // Runs the main-thread work posted so far, including EventBridge events, so they print before
    // the screen state.
    shadowOf(Looper.getMainLooper()).idle()
    while (true) {
      val opened = shadowApp.nextStartedActivity ?: break
      print("opened: ${opened.action ?: opened.component?.className} ${opened.data ?: opened.getStringExtra(Settings.EXTRA_APP_PACKAGE)}")
    }
    service?.get()?.let { shadowOf(it).lastForegroundNotification }?.extras?.let {
      val now = "notification: ${it.getCharSequence(Notification.EXTRA_TITLE)} / ${it.getCharSequence(Notification.EXTRA_TEXT)}"
      if (now != shown) print(now)
      shown = now
    }
    overlays().forEach { print("window: ${(it as? TextView)?.text?.toString()?.replace("\n", " | ")}") }
  }

  private fun answerPermission(grant: Boolean) {
    // Returns silently when the activity asked for no permission.
    val request = shadowOf(binding.activity).lastRequestedPermission ?: return
    val permissions = request.requestedPermissions
    if (grant) shadowOf(app).grantPermissions(*permissions)
    val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    binding.requestPermissionsResultListeners.forEach {
      // Every listener gets one result per permission: a single denied permission gives
      // [PERMISSION_DENIED], that is [-1].
      it.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
    }
  }

  /** Answers the consent dialog; OK hands back a projection token, as the system's dialog does. */
  private fun consent(ok: Boolean) {
    // Nothing happens when no activity was started for a result.
    val request = shadowOf(binding.activity).nextStartedActivityForResult ?: return
    // Every IMediaProjection method returns true, 0 or null according to its return type.
    val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
      if (method.returnType == Boolean::class.javaPrimitiveType) true else if (method.returnType == Int::class.javaPrimitiveType) 0 else null
    }
    val token = object : Binder() {
      // asInterface on this binder finds the proxy locally instead of making binder calls.
      override fun queryLocalInterface(descriptor: String) = projection as IInterface
    }
    val data = Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token) })
    binding.activityResultListeners.forEach {
      it.onActivityResult(request.requestCode, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, data.takeIf { ok })
    }
  }
}

/**
 * Objects become maps, nested ones too; JSONObject.NULL becomes null; arrays and scalars pass
 * through unchanged. {"a":null} gives mapOf("a" to null).
 */
private fun fromJson(value: Any?): Any? = when (value) {
  is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
  JSONObject.NULL -> null
  else -> value
}

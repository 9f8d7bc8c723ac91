/*
 * Drives FyOverlayPlugin through the example Host as Dart would, with every printed line kept in
 * out. Each test feeds commands, then checks the replies in answers, the events Dart received, and
 * the printed windows, notifications and opened pages.
 */
package com.example.fyoverlay

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.widget.TextView
import example.Host
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FyOverlayPluginTest {
  private val out = mutableListOf<String>()
  /**
   * The Host prints into out. It is built on first use, and end() makes every test build one.
   */
  private val host by lazy { Host { out += it } }

  private fun run(vararg lines: String) = lines.forEach(host::line)
  /**
   * A status event reads as its status and any other event as its type, so an overlay tap gives
   * onOverlayClick.
   */
  private fun statuses() = host.events.map { it["status"] ?: it["type"] }
  /**
   * Needs exactly one overlay window. The first line stands apart, and the rest are compared as a
   * set, so their order is not checked.
   */
  private fun panel() = (host.overlays().single() as TextView).text.lines().let { it[0] to it.drop(1).toSet() }
  private val notificationSettings = "opened: android.settings.APP_NOTIFICATION_SETTINGS com.example.fyoverlay"

  @After fun end() = host.end()

  @Test fun eventsReachTheListenerUntilCancelAndDetachClearsTheHandlers() {
    run("stopOverlayButton")
    // After cancel, the second stop sends no event, so events holds only the first.
    host.messenger.streamHandlers.getValue("fyoverlay/events").onCancel(null)
    run("stopOverlayButton")
    assertEquals(listOf(mapOf("type" to "onStatus", "status" to "overlay_stopped")), host.events)
    host.plugin.onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding(host.app, host.messenger))
    assertTrue(host.messenger.methodHandlers.isEmpty() && host.messenger.streamHandlers.isEmpty())
  }

  @Test fun platformVersionAndUnknownMethod() {
    run("getPlatformVersion", "noSuchMethod")
    assertEquals(listOf("Android ${Build.VERSION.RELEASE}", "not implemented"), host.answers)
  }

  @Test fun overlayPermissionRequestOpensSettingsOrTheVendorPageAndAnswersTheStateAtCallTime() {
    // The first answer is false because the permission is read when the call arrives, before
    // allow-overlay.
    run("requestOverlayPermission", "allow-overlay", "isOverlayPermissionGranted")
    assertEquals(listOf(false, true), host.answers)
    assertTrue("opened: android.settings.action.MANAGE_OVERLAY_PERMISSION package:com.example.fyoverlay" in out)
    // From here startActivity throws for intents that no activity resolves. Once a page accepting
    // the vendor action is registered, that page is what opens.
    shadowOf(host.app).checkActivities(true)
    val vendorPage = ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
    shadowOf(host.app.packageManager).run {
      addActivityIfNotPresent(vendorPage)
      addIntentFilterForActivity(vendorPage, IntentFilter("miui.intent.action.APP_PERM_EDITOR"))
    }
    run("requestOverlayPermission")
    assertTrue("opened: miui.intent.action.APP_PERM_EDITOR null" in out)
  }

  @Test fun notificationPermissionIsAnsweredAfterAConfigurationChange() {
    // Rotating first means the grant reaches the plug-in through the reattached binding. The
    // answers are true for the granted request, true when already granted, and false once no
    // activity is attached.
    run("rotate", "requestNotificationPermission", "permission grant", "requestNotificationPermission")
    host.plugin.onDetachedFromActivity()
    run("requestNotificationPermission")
    assertEquals(listOf(true, true, false), host.answers)
  }

  @Test fun onlyADenialThatWillNotBeAskedAgainSendsTheUserToSettings() {
    // A denial while the app may still ask again sends nothing. Only the final denial sends
    // notification_permission_missing and opens notification settings.
    for (mayAskAgain in listOf(true, false)) {
      shadowOf(host.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, mayAskAgain)
      run("requestNotificationPermission", "permission deny")
      assertEquals(mayAskAgain, host.events.isEmpty())
    }
    assertEquals(listOf(false, false), host.answers)
    assertEquals(listOf("notification_permission_missing"), statuses())
    assertEquals(notificationSettings, out.last())
  }

  @Test fun openNotificationSettings() {
    run("openNotificationSettings")
    assertEquals(notificationSettings, out.last())
  }

  @Test fun overlayButtonStartsOnceWithPermissionAndStops() {
    run("startOverlayButton {}", "allow-overlay", """startOverlayButton {"notificationTitle":"Search","notificationText":"Tap"}""")
    run("isOverlayButtonActive", "startOverlayButton {}", "stopOverlayButton", "isOverlayButtonActive")
    // filterNotNull drops the null replies of successful start and stop calls, leaving the error,
    // then active, then inactive.
    assertEquals(listOf("error: NO_PERMISSION Overlay permission not granted", true, false), host.answers.filterNotNull())
    assertEquals(listOf("overlay_permission_missing", "overlay_started", "overlay_already_active", "overlay_stopped"), statuses())
    assertTrue("notification: Search / Tap" in out && host.overlays().isEmpty() && !OverlayService.serviceAlive)
  }

  @Test fun tapOnTheButtonAsksDartToCapture() {
    run("allow-overlay", "startOverlayButton", "tap")
    assertEquals(listOf("overlay_started", "onOverlayClick"), statuses())
    // Without a config, the title falls back to the app label and the text is empty.
    assertTrue("notification: FyOverlay / " in out)
  }

  @Test fun searchResultFillsMissingOrBlankValuesFromInit() {
    // The second init has a blank notice and an empty cdnBase, yet the first values stay in
    // effect.
    run("""init {"notice":"Cached","cdnBase":"https://cdn.test/"}""", """init {"notice":"  ","cdnBase":""}""")
    run("""showSearchResult {"title":"Cat","cdnBase":" "}""")
    // The result's blank cdnBase is replaced by the one from init; values the result gives itself
    // are kept, as the next check shows.
    assertEquals("Cached" to setOf("title: Cat", "cdnBase: https://cdn.test/"), panel())
    run("""showSearchResult {"title":"Dog","notice":"Own","cdnBase":"https://own/"}""")
    assertEquals("Own" to setOf("title: Dog", "cdnBase: https://own/"), panel())
  }

  @Test fun errorShowsAsGivenAndDismissStopsTheService() {
    run("""init {"notice":"Cached"}""", """showError {"message":"Search failed"}""")
    // showError gets no notice from init: its own entry is the first line, and no other lines
    // follow.
    assertEquals("message: Search failed" to emptySet<String>(), panel())
    run("dismissResult")
    assertTrue(host.overlays().isEmpty() && !OverlayService.serviceAlive)
  }

  @Test fun captureStartsOnlyOnConsent() {
    // Before consent, captureScreenshot fails. A cancelled consent answers null and leaves capture
    // inactive, with no status event.
    run("captureScreenshot", "startScreenCapture {}", "consent cancel", "isScreenCaptureActive")
    run("startScreenCapture {}", "consent ok", "isScreenCaptureActive")
    assertEquals(
      listOf("error: PROJECTION_NOT_ACTIVE Screen capture is not active; call startScreenCapture first", null, false, null, true),
      host.answers
    )
    assertEquals(listOf("capture_started"), statuses())
  }

  @Test fun screenshotIsWhatTheScreenShowsUntilCaptureStops() {
    run("startScreenCapture {}", "consent ok", "screen #3366cc", "captureScreenshot")
    val shot = (host.answers.last() as ByteArray).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    val display = host.app.resources.displayMetrics
    assertEquals(display.widthPixels to display.heightPixels, shot.width to shot.height)
    // The bottom-right pixel checks that cropping the padded rows kept the right edge.
    assertEquals(Color.parseColor("#3366cc"), shot.getPixel(shot.width - 1, shot.height - 1))
    run("stopScreenCapture", "isScreenCaptureActive")
    assertEquals(false, host.answers.last())
  }
}

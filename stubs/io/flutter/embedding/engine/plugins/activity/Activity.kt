// Stand-in for the Flutter engine's plug-in API (no registry serves the engine): members called only,
// plus the listeners, for a host to deliver results to.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
  fun onAttachedToActivity(binding: ActivityPluginBinding)
  fun onDetachedFromActivityForConfigChanges()
  fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
  fun onDetachedFromActivity()
}

/** A new one per attached activity, as the engine hands out. */
class ActivityPluginBinding(val activity: Activity) {
  /**
   * Unlike the engine's binding, listeners here cannot be removed and nothing calls them; a host
   * delivers results itself.
   */
  val activityResultListeners = mutableListOf<PluginRegistry.ActivityResultListener>()
  val requestPermissionsResultListeners = mutableListOf<PluginRegistry.RequestPermissionsResultListener>()

  fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
    activityResultListeners += listener
  }

  fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
    requestPermissionsResultListeners += listener
  }
}

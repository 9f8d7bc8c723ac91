// Stand-in for the Flutter engine's plug-in API (no registry serves the engine): members called only,
// plus the handlers that the plug-in registers, for a host to call.
package io.flutter.plugin.common

import android.content.Intent

/**
 * Unlike the engine's messenger, nothing is encoded or sent; handlers sit in maps by channel name.
 */
class BinaryMessenger {
  val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
  val streamHandlers = HashMap<String, EventChannel.StreamHandler>()
}

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }

  interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  fun setMethodCallHandler(handler: MethodCallHandler?) {
    if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
  }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
  /**
   * The engine's sink also has error and endOfStream.
   */
  interface EventSink {
    fun success(event: Any?)
  }

  interface StreamHandler {
    fun onListen(arguments: Any?, events: EventSink?)
    fun onCancel(arguments: Any?)
  }

  fun setStreamHandler(handler: StreamHandler?) {
    if (handler == null) messenger.streamHandlers.remove(name) else messenger.streamHandlers[name] = handler
  }
}

interface PluginRegistry {
  interface ActivityResultListener {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
  }

  interface RequestPermissionsResultListener {
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
  }
}

/*
 * Posts each event to the main looper and reads the one shared sink only when the post runs, so
 * clearing the sink first drops the event.
 */
package events

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

/** Hands plug-in events to the one Dart listener on `fyoverlay/events`, on the main thread. */
object EventBridge {
  @Volatile private var sink: EventChannel.EventSink? = null

  fun setSink(events: EventChannel.EventSink?) {
    sink = events
  }

  /** Dropped when no one listens. */
  fun send(event: Map<String, Any?>) {
    Handler(Looper.getMainLooper()).post { sink?.success(event) }
  }
}

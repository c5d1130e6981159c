// Stand-in for the Flutter engine's method channels, which no registry here serves: only what the plugin calls.
// The messenger keeps each channel's handler under the channel's name, where the engine's side delivers calls.
package io.flutter.plugin.common

class BinaryMessenger {
  val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
}

class MethodCall(val method: String, val arguments: Any?) {
  /**
   * Only Map arguments are read here; Flutter also reads a JSONObject.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
  }

  fun setMethodCallHandler(handler: MethodCallHandler?) {
    if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
  }
}

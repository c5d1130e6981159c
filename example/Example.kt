// The start: as the Flutter engine does, attaches WelroNorPlugin and sends it the calls of the file named by -Dcalls.
package welronor

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Appending an empty string lets a line with only a method name destructure, leaving arguments
 * blank, which is then sent as an empty object.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val engine = Engine()
    File(System.getProperty("calls", "example/calls.txt")).readLines().filter { it.isNotBlank() }.forEach { line ->
      val (method, arguments) = (line.split(" ", limit = 2) + "").take(2)
      if (method == "product") {
        // Limit 5 keeps spaces inside the title; a product line with fewer than five words fails
        // to destructure.
        val (id, type, price, currency, title) = arguments.split(" ", limit = 5)
        // Units become micros, so 2.5 is stored as 2_500_000; the catalogue is static, so a
        // product must be listed before calls that look it up.
        BillingClient.catalogue += ProductDetails(id, type, title, (price.toDouble() * 1_000_000).toLong(), currency)
      } else {
        println("$method -> ${engine.call(method, plain(JSONObject(arguments.ifBlank { "{}" })))}")
      }
    }
  }

  private fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }
}

// The engine's side: the plugin attached to it and to an Activity, and calls sent on "yl_iap".
class Engine(withActivity: Boolean = true) {
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val messenger = BinaryMessenger()
  val binding = FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger)
  val plugin = WelroNorPlugin().apply {
    onAttachedToEngine(binding)
    if (withActivity) onAttachedToActivity(ActivityPluginBinding(activity))
  }

  /**
   * Errors and notImplemented become strings so replies compare as plain values; getValue throws
   * when no handler is registered under yl_iap, as after detaching.
   */
  fun call(method: String, arguments: Any? = null): Any? {
    val replies = mutableListOf<Any?>()
    messenger.handlers.getValue("yl_iap").onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
      override fun success(result: Any?) { replies += result }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies += "error $errorCode: $errorMessage" }
      override fun notImplemented() { replies += "not implemented" }
    })
    idleUntil { replies.isNotEmpty() }
    // Exactly one reply must have arrived by the time the wait ends.
    check(replies.size == 1) { "$method answered ${replies.size} times" }
    return replies[0]
  }
}

/**
 * Up to 500 rounds of idling the main looper then sleeping 10 ms, about five seconds, give work on
 * other threads time to post back before it fails.
 */
fun idleUntil(done: () -> Boolean) {
  repeat(500) {
    shadowOf(Looper.getMainLooper()).idle()
    if (done()) return
    Thread.sleep(10)
  }
  throw AssertionError("timed out")
}

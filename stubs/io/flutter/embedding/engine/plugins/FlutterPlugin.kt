// Stand-in for the Flutter engine's Android embedding, which no registry here serves: only what the plugin calls.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
  class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)

  fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)

  fun onDetachedFromEngine(binding: FlutterPluginBinding)
}

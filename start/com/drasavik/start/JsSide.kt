package com.drasavik.start

import android.content.Intent

import com.drasavik.MainActivity
import com.drasavik.MainApplication
import com.drasavik.YtDlpModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import org.robolectric.Robolectric

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Plays the part of the app's JavaScript side, which is not part of this project: it opens
 * MainActivity as Android does, then calls YtDlpModule's methods and receives their promises and
 * the module's events.
 */
class JsSide(launch: Intent = Intent(Intent.ACTION_MAIN)) {
  val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
  val activity: MainActivity = controller.get()
  private val reactContext = (activity.application as MainApplication).reactHost.currentReactContext!!
  val module: YtDlpModule = reactContext.getNativeModule(YtDlpModule::class.java)!!
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()

  /** A settled promise: the value it resolved with, or the code and message it was rejected with. */
  data class Answer(val value: Any?, val code: String? = null, val message: String? = null)

  init {
    reactContext.registerJSModule(
        DeviceEventManagerModule.RCTDeviceEventEmitter::class.java,
        DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> events.add(name to data) })
  }

  /** Calls a @ReactMethod, waits for its promise and for the threads that the call started. */
  fun call(method: String, vararg args: String): Answer {
    val before = Thread.getAllStackTraces().keys
    val settled = CompletableFuture<Answer>()
    val promise = object : Promise {
      override fun resolve(value: Any?) { settled.complete(Answer(value)) }
      override fun reject(code: String, message: String?) { settled.complete(Answer(null, code, message)) }
      override fun reject(code: String, message: String?, throwable: Throwable?) { reject(code, message) }
    }
    val target = YtDlpModule::class.java.methods.firstOrNull {
      it.name == method && it.isAnnotationPresent(ReactMethod::class.java) && it.parameterCount == args.size + 1
    } ?: throw IllegalArgumentException("YtDlpModule has no method $method taking ${args.size} strings")
    target.invoke(module, *args, promise)
    val answer = settled.get(5, TimeUnit.MINUTES)
    Thread.getAllStackTraces().keys.filter { it !in before && !it.isDaemon && it !is android.os.HandlerThread }.forEach { it.join(300_000) }
    return answer
  }

  /** Waits until the engine that MainApplication started has answered. */
  fun awaitEngine(): Boolean {
    repeat(600) {
      if (call("isEngineReady").value == true) return true
      Thread.sleep(100)
    }
    return false
  }
}

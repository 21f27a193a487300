/*
 * A JsSide launches MainActivity, takes YtDlpModule from the app's current React context, and
 * records every event the module emits. call finds a method by reflection and runs it in a thread
 * group of its own. It pumps the main looper until the promise settles and the group's threads
 * end. Tests call awaitEngine before any call that needs the engine.
 */
package com.drasavik.start

import android.content.Intent
import android.os.HandlerThread
import android.os.Looper

import com.drasavik.MainActivity
import com.drasavik.MainApplication
import com.drasavik.YtDlpModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the part of the app's JavaScript side, which is not part of this project: it opens
 * MainActivity as Android does, then calls YtDlpModule's methods and receives their promises and
 * the module's events.
 */
class JsSide(launch: Intent = Intent(Intent.ACTION_MAIN)) {
  val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
  val activity: MainActivity = controller.get()
  /**
   * setup must already have created the React context, or this throws.
   */
  private val reactContext = (activity.application as MainApplication).reactHost.currentReactContext!!
  val module: YtDlpModule = reactContext.getNativeModule(YtDlpModule::class.java)!!
  /**
   * Copy-on-write, so events can be added from the module's worker threads while a test iterates
   * the list.
   */
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()

  /** A settled promise: the value it resolved with, or the code and message it was rejected with. */
  data class Answer(val value: Any?, val code: String? = null, val message: String? = null)

  init {
    // Registering this emitter routes every emit into events as a name and payload pair.
    reactContext.registerJSModule(
        DeviceEventManagerModule.RCTDeviceEventEmitter::class.java,
        DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> events.add(name to data) })
  }

  /**
   * Calls a @ReactMethod on a thread of its own, as React Native does, and keeps the main looper going,
   * running [onMain] on it each turn, until the promise has settled and the threads that the call
   * started have ended. Threads that [onMain] starts are not waited for.
   */
  fun call(method: String, vararg args: String, onMain: () -> Unit = {}): Answer {
    val settled = CompletableFuture<Answer>()
    val promise = object : Promise {
      override fun resolve(value: Any?) { settled.complete(Answer(value)) }
      override fun reject(code: String, message: String?) { settled.complete(Answer(null, code, message)) }
      override fun reject(code: String, message: String?, throwable: Throwable?) { reject(code, message) }
    }
    // Matches by name, by the ReactMethod annotation and by arity, one more than args for the
    // promise; the first match wins, and every argument is passed as a string.
    val target = YtDlpModule::class.java.methods.firstOrNull {
      it.name == method && it.isAnnotationPresent(ReactMethod::class.java) && it.parameterCount == args.size + 1
    } ?: throw IllegalArgumentException("YtDlpModule has no method $method taking ${args.size} strings")
    // The group gathers every thread the method starts, so the loop below can tell when they have
    // all ended.
    val work = ThreadGroup(method)
    Thread(work) {
      // A throw inside the method completes the future exceptionally; getNow then throws it again,
      // wrapped in a CompletionException.
      try { target.invoke(module, *args, promise) } catch (e: Throwable) { settled.completeExceptionally(e) }
    }.start()
    // Five minutes at most; a promise still pending then ends in IllegalStateException.
    val deadline = System.currentTimeMillis() + 300_000
    do {
      Thread.sleep(20)
      // Eight extra slots leave room for threads that start between counting and enumerating;
      // enumerate also walks subgroups.
      val threads = arrayOfNulls<Thread>(work.activeCount() + 8).also { work.enumerate(it) }
      // HandlerThreads and daemon threads can live on indefinitely, so they are not waited for; a
      // settled promise with a worker still running keeps the loop going.
      val running = !settled.isDone || threads.any { it != null && it.isAlive && !it.isDaemon && it !is HandlerThread }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
      // onMain runs after each looper step, so it sees the activities started during that step.
      onMain()
    } while (running && System.currentTimeMillis() < deadline)
    return settled.getNow(null) ?: throw IllegalStateException("$method did not settle")
  }

  /** Waits until the engine that MainApplication started has answered. */
  fun awaitEngine(): Boolean {
    // Up to 600 tries 100 ms apart, each a full call, so it takes at least a minute to return
    // false.
    repeat(600) {
      if (call("isEngineReady").value == true) return true
      Thread.sleep(100)
    }
    return false
  }
}

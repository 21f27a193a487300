/*
 * A command-line entry that runs the Start test under JUnit and passes the program arguments
 * through a system property, because the test runner takes none. Start launches the app and then,
 * for each argument line, calls the named module method through JsSide. After each call it prints
 * the answer, the emitted events, new notifications, started services and started activities. The
 * exit code is 0 only when the run succeeds.
 */
package com.drasavik.start

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import kotlin.system.exitProcess

/**
 * The app's start (README.md): runs the app under Robolectric as Android would, optionally with a
 * share (--share TEXT) or an opened link (--view URL), then plays the JavaScript side's part for
 * each call given as "method arg1 arg2 …".
 */
fun main(args: Array<String>) {
  // A NUL separator keeps the spaces and quotes inside each argument intact, since a command-line
  // argument cannot contain NUL.
  System.setProperty("drasavik.start", args.joinToString("\u0000"))
  val result = JUnitCore().run(Start::class.java)
  result.failures.forEach { println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    // Empty entries are dropped, so a run with no arguments, which joins to an empty string, gives
    // an empty list.
    val args = System.getProperty("drasavik.start", "").split('\u0000').filter { it.isNotEmpty() }.toMutableList()
    val launch = when (args.firstOrNull()) {
      "--share" -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, args[1])
      "--view" -> Intent(Intent.ACTION_VIEW, Uri.parse(args[1]))
      else -> Intent(Intent.ACTION_MAIN)
    }
    // A share or view consumes the flag and its value and leaves only call lines; args[1] must
    // exist, or building the intent above throws.
    if (launch.action != Intent.ACTION_MAIN) args.subList(0, 2).clear()
    val js = JsSide(launch)
    val app = shadowOf(js.activity.application)
    val notifications = shadowOf(js.activity.getSystemService(NotificationManager::class.java))
    println("MainActivity shows \"${(js.activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text}\"")
    println("engine ready: ${js.awaitEngine()}")
    for (line in args) {
      // Splits on spaces but keeps a double-quoted run as one word without its quotes:
      // setDownloadDir "/a b" gives setDownloadDir and /a b.
      val words = Regex("\"([^\"]*)\"|\\S+").findAll(line).map { it.groups[1]?.value ?: it.value }.toList()
      println("> $line")
      // The snapshot lets only the notifications posted during this call be printed.
      val before = notifications.allNotifications.toSet()
      val opened = mutableListOf<Pair<Intent, Activity?>>()
      val answer = js.call(words[0], *words.drop(1).toTypedArray()) {
        // Drains every activity start recorded during the step; only the app's own activities are
        // built and set up, while others are kept as bare intents to print.
        generateSequence { app.nextStartedActivity }.forEach { intent ->
          val name = intent.component?.className?.takeIf { it.startsWith("com.drasavik.") }
          opened += intent to name?.let { Robolectric.buildActivity(Class.forName(it) as Class<Activity>, intent).setup().get() }
        }
      }
      println(if (answer.code == null) "  resolved: ${answer.value}" else "  rejected: ${answer.code}: ${answer.message}")
      js.events.forEach { (name, data) -> println("  event \"$name\": $data") }
      // Clearing the list keeps each call's events apart from the next call's.
      js.events.clear()
      notifications.allNotifications.filter { it !in before }.forEach {
        println("  notification: ${it.extras.getCharSequence("android.title")}: ${it.extras.getCharSequence("android.text")}")
      }
      generateSequence { app.nextStartedService }.forEach { intent ->
        println("  started service: ${intent.component?.className}")
        // Robolectric only records a service start, so each started service is created and given
        // onStartCommand here, and its first foreground notification is printed.
        val service = Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create().get()
        service.onStartCommand(intent, 0, 1)
        println("    in the foreground: ${shadowOf(service).lastForegroundNotification?.extras?.getCharSequence("android.text")}")
      }
      // When an activity of the app was opened, fifty rounds of 100 ms of looper time let it load
      // or finish before its state is printed.
      if (opened.any { it.second != null }) repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(20) }
      opened.forEach { (intent, activity) ->
        if (activity == null) {
          // A foreign activity is printed by its action, its data and the action of any wrapped
          // intent, as a chooser carries.
          println("  started: ${intent.action} ${intent.data ?: ""} ${intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.action ?: ""}")
          return@forEach
        }
        println("  started activity: ${activity.javaClass.simpleName} (${intent.extras?.keySet()?.joinToString { "$it=${intent.extras?.get(it)}" }})")
        // The toast printed is the latest one overall, not necessarily one shown by this activity.
        println("    finished: ${activity.isFinishing}; toast: ${ShadowToast.getTextOfLatestToast()}")
      }
    }
  }
}

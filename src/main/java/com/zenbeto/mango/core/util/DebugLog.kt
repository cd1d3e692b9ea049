/*
 * Writes debug messages to logcat, but only when the app is debuggable. initialize reads that flag
 * from a Context once and caches it; until then isDebuggable returns false and nothing is logged.
 * logTagged wraps each non-blank message between two fixed Log.e lines, logs where it was called
 * from, then has logChunked split long text.
 */
package com.zenbeto.mango.core.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import com.zenbeto.mango.core.app.tryQuietly

/**
 * For DEBUG,console Output.
 */
object DebugLog {
    @JvmField
    val instance: DebugLog = this

    /**
     * Null means initialize has not run yet, and isDebuggable treats that as false.
     */
    private var debuggable: Boolean? = null

    fun isDebuggable(): Boolean {
        return debuggable ?: false
    }

    fun initialize(context: Context) {
        // Only the first call sets the flag, so later contexts cannot change it.
        if (debuggable == null) {
            debuggable = context.applicationInfo != null &&
                    context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

        }
    }

    fun logTagged(msg: String?=null, tag: String) {
        // A null or whitespace-only message, such as "  ", skips all four log steps.
        if (isDebuggable() && (msg?:"").trim().isNotEmpty()) {
            Log.e(tag, "\u203b\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509 \u203b\n ");
            Log.d("Fun->", "${callerLocation()}\n");
            tryQuietly {
                logChunked(msg ?: "", tag);
            }
            Log.e(tag, "\u203b\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509\u2509 \u203b ");
        }
    }

    fun logMango(msg: String?=null) {
        logTagged(msg, "Mango")
    }

    /**
     * The tag's length is subtracted from this, so each chunk gets what remains.
     */
    private const val maxLength = 2000

    /** Splits long messages so each logged line fits the logcat limit. */
    private fun logChunked(msg: String, tag: String) {
        var message = msg
        // With tag "Mango" the chunk size is 1995, so a 4000-character message logs 1995, 1995,
        // then 10 characters.
        while (message.length > maxLength - tag.length) {
            val chunk: String = message.substring(0, maxLength - tag.length)
            Log.d(tag, chunk)
            message = message.substring(maxLength - tag.length)
        }
        Log.d(tag, message)
    }

    private fun callerLocation(): String? {
        val thread: Thread = Thread.currentThread()
        val stackTraceElements: Array<StackTraceElement>? = thread.stackTrace
        if (stackTraceElements != null){
            // Native frames and frames of Thread and DebugLog are skipped, so the first match
            // names the code that called into DebugLog; null is returned if no frame is left.
            for (ste in stackTraceElements) {
                if (!ste.isNativeMethod
                        && ste.className != Thread::class.java.name
                        && ste.className != DebugLog.javaClass.name) {
                    return "[ Thread:" + Thread.currentThread().name + ", at " + ste.className + "." + ste.methodName +
                            "(" + ste.fileName + ":" + ste.lineNumber + ")" + " ]";
                }
            }
        }
        return null
    }

}

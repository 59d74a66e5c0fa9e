/*
 * Answers method calls from the plugin channel, with behaviour fixed by the branch given at
 * construction: branch 0 reports launch-intent extras, and any other value handles audio decoding,
 * audio extraction and device queries. Decode and extract calls do not reply here; they pass the
 * MethodResult to a task on the activity's decodeExecutor. Decode requests and cancellation share
 * the activity's latestRequestId counter.
 */
package app.channel

import android.app.ActivityManager
import com.eldenia.sublocal.MainActivity
import plugin.MethodCall
import plugin.MethodCallHandler
import plugin.MethodResult

class MainChannelHandler(
    val activity: MainActivity,
    val branch: Int,
) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        when (branch) {
            // Missing string extras reply null, boolean extras reply false and autotest_cancel_ms
            // replies 0, so callers cannot tell an absent extra from these values.
            0 -> when (call.method) {
                    "getAutoTestMode" -> result.success(activity.intent.getStringExtra("autotest_mode"))
                    "getAutoTestLanguage" -> result.success(activity.intent.getStringExtra("autotest_lang"))
                    "getAutoTestDirectory" -> result.success(activity.intent.getStringExtra("autotest_dir"))
                    "getAutoTestTargetLanguage" -> result.success(activity.intent.getStringExtra("autotest_target_lang"))
                    "getAutoTestKeepMedia" -> result.success(activity.intent.getBooleanExtra("autotest_keep_media", false))
                    "getAutoTestGemma" -> result.success(activity.intent.getBooleanExtra("autotest_gemma", false))
                    "getAutoTestGemmaModel" -> result.success(activity.intent.getStringExtra("autotest_gemma_model"))
                    "getAutoTestGemmaCasePath" -> result.success(activity.intent.getStringExtra("autotest_gemma_case_path"))
                    "getAutoTestSwitchModel" -> result.success(activity.intent.getStringExtra("autotest_switch_model"))
                    "getAutoTestCancelMs" -> result.success(activity.intent.getIntExtra("autotest_cancel_ms", 0))
                    else -> result.notImplemented()
                }
            else -> when (call.method) {
                "decodeToPcm" -> {
                    // audioPath and cacheKey are required, since the !! throws before any task is
                    // queued or any result is sent.
                    val audioPath = call.argument<String>("audioPath")!!
                    val targetSampleRate = call.argument<Int>("targetSampleRate") ?: 16000
                    val cacheKey = call.argument<String>("cacheKey")!!
                    // Each decode takes a new id from the shared counter. cancelDecode only
                    // increments the same counter, so an id given to an earlier DecodeTask no
                    // longer equals the latest value.
                    val requestId = activity.latestRequestId.incrementAndGet()
                    activity.decodeExecutor.execute(DecodeTask(activity, audioPath, targetSampleRate, requestId, cacheKey, result))
                }
                "cancelDecode" -> { activity.latestRequestId.incrementAndGet(); result.success(null) }
                "getDeviceMemory" -> {
                    val am = activity.getSystemService(android.content.Context.ACTIVITY_SERVICE) as ActivityManager
                    val info = ActivityManager.MemoryInfo(); am.getMemoryInfo(info)
                    // totalMem is in bytes; two divisions by 1024 give MiB, so 8589934592 bytes
                    // becomes 8192.
                    result.success((info.totalMem / 1024 / 1024).toInt())
                }
                "getAvailableStorage" -> result.success(activity.filesDir.usableSpace)
                "extractAudioTrack" -> {
                    val videoPath = call.argument<String>("videoPath")!!
                    val outputName = call.argument<String>("outputName") ?: "audio"
                    // The task gets the result and must reply on it; outputName defaults to
                    // "audio" when absent.
                    activity.decodeExecutor.execute(AudioExtractTask(activity, videoPath, outputName, result, 1))
                }
                else -> result.notImplemented()
            }
        }
    }
}

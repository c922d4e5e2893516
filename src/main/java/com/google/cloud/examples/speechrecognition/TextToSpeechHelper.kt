/*
 * Loads an API key from a Firebase Storage object, then posts JSON synthesis requests with it and
 * writes each decoded MP3 into the activity's external files folder. The constructor queues the
 * key load, and startConvert queues each synthesis behind it on the same single-thread executor.
 * So no request reads apiKey before the load has finished or failed. startConvert blocks its
 * caller until its synthesis is done, and destroy stops the worker and drops anything still
 * queued.
 */
package com.google.cloud.examples.speechrecognition

import android.util.Base64
import android.util.Log

import com.google.firebase.storage.FirebaseStorage

import org.json.JSONObject

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

/**
 * Turns text into an MP3 through Cloud Text-to-Speech's REST API. All network work runs on one
 * worker thread: first the credential load, then each conversion in order.
 */
class TextToSpeechHelper(private val activity: TextMP3Activity) {

    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Stays null when the load fails, and requests then carry an empty key.
     */
    private var apiKey: String? = null

    init {
        worker.execute {
            try {
                // A null result from loadData throws here through !! and ends in the catch below,
                // like any other load failure.
                TextMP3Activity.credentialStream = activity.loadData(FirebaseStorage.getInstance().reference.child(CREDENTIAL))!!
                // trim drops a trailing newline from the stored text, and use closes the shared
                // stream once it has been read.
                apiKey = TextMP3Activity.credentialStream.bufferedReader().use { it.readText().trim() }
            } catch (e: Exception) {
                Log.e(TAG, "Loading the credential failed", e)
            }
        }
    }

    /** Writes `<external files dir>/<filename>.mp3` and returns once it is written or has failed. */
    fun startConvert(text: String, languageCode: String, voiceGender: String, voiceName: String,
                     speed: Double, pitch: Double, volume: Double, filename: String?) {
        try {
            // get rethrows whatever synthesize threw, wrapped in ExecutionException. A refused
            // request returns normally and is only logged.
            worker.submit { synthesize(text, languageCode, voiceGender, voiceName, speed, pitch, volume, filename) }.get()
        } catch (e: ExecutionException) {
            Log.e(TAG, "Conversion failed", e.cause)
        }
    }

    private fun synthesize(text: String, languageCode: String, voiceGender: String, voiceName: String,
                           speed: Double, pitch: Double, volume: Double, filename: String?) {
        val request = JSONObject()
                .put("input", JSONObject().put("text", text))
                .put("voice", JSONObject().put("languageCode", languageCode)
                        .put("name", "$languageCode-$voiceName").put("ssmlGender", voiceGender))
                .put("audioConfig", JSONObject().put("audioEncoding", "MP3").put("speakingRate", speed)
                        .put("pitch", pitch).put("volumeGainDb", volume))
        // This is read on every request, so setting the property before a conversion sends that
        // conversion to the new address.
        val endpoint = System.getProperty("tts.endpoint", "https://texttospeech.googleapis.com")
        val connection = URL("$endpoint/v1/text:synthesize?key=" + URLEncoder.encode(apiKey.orEmpty(), "UTF-8"))
                .openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // toByteArray encodes as UTF-8, which matches the charset in the header.
            connection.outputStream.use { it.write(request.toString().toByteArray()) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                // errorStream can be null, and then the log shows null.
                val error = connection.errorStream?.bufferedReader()?.use { it.readText() }
                Log.e(TAG, "Text-to-Speech refused the request: ${connection.responseCode} $error")
                return
            }
            val response = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            val audio = Base64.decode(response.getString("audioContent"), Base64.DEFAULT)
            // Overwrites an existing file of that name. A null filename gives null.mp3.
            File(activity.getExternalFilesDir(null), "$filename.mp3").writeBytes(audio)
        } finally {
            // Also runs on the early return above.
            connection.disconnect()
        }
    }

    fun destroy() {
        worker.shutdownNow()
    }

    companion object {
        private const val TAG = "TextToSpeechHelper"
        /** The Firebase Storage object that holds the Cloud Text-to-Speech API key. */
        private const val CREDENTIAL = "tts_api_key.txt"
    }
}

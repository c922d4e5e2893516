// Stand-in for Google Cloud Text-to-Speech, a server that can't be had: an HTTP server on loopback
// that answers POST /v1/text:synthesize like the REST API. Debian's espeak-ng makes the speech and
// Debian's lame encodes it to MP3.
package com.google.cloud.texttospeech.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import kotlin.math.pow
import kotlin.math.roundToInt

class TextToSpeechServer private constructor(private val server: HttpServer) {
    /** The base address to give the helper's `tts.endpoint` setting. */
    val endpoint: String
        get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    companion object {
        /** Starts the server on [port], or on a free one when it is 0. */
        @JvmStatic
        fun start(port: Int): TextToSpeechServer {
            for (tool in listOf("espeak-ng", "lame")) {
                check(System.getenv("PATH").orEmpty().split(File.pathSeparator).any { File(it, tool).canExecute() }) {
                    "$tool is missing: install Debian's espeak-ng and lame"
                }
            }
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            server.createContext("/v1/text:synthesize") { exchange ->
                try {
                    handle(exchange)
                } finally {
                    exchange.close()
                }
            }
            server.start()
            return TextToSpeechServer(server)
        }

        private fun handle(exchange: HttpExchange) {
            if (exchange.requestMethod != "POST") return reply(exchange, 405, "Only POST is served")
            val key = exchange.requestURI.rawQuery?.split("&")?.firstOrNull { it.startsWith("key=") }?.substring(4)
            // Any non-empty key is accepted here. Cloud Text-to-Speech refuses a key it does not
            // know.
            if (key.isNullOrEmpty()) return reply(exchange, 403, "The request has no API key")
            val audio = try {
                val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                val text = request.optJSONObject("input")?.optString("text").orEmpty()
                if (text.isEmpty()) return reply(exchange, 400, "input.text is empty")
                synthesize(text, request.optJSONObject("voice") ?: JSONObject(), request.optJSONObject("audioConfig") ?: JSONObject())
            } catch (e: JSONException) {
                return reply(exchange, 400, "The request is not JSON: ${e.message}")
            } catch (e: IOException) {
                return reply(exchange, 400, e.message.orEmpty())
            }
            send(exchange, 200, JSONObject().put("audioContent", Base64.getEncoder().encodeToString(audio)))
        }

        private fun synthesize(text: String, voice: JSONObject, config: JSONObject): ByteArray {
            // The request's voice name is ignored, and only languageCode and ssmlGender choose the
            // espeak-ng voice. Cloud Text-to-Speech speaks with the named voice.
            var voiceName = voice.optString("languageCode", "en-US").lowercase()
            when (voice.optString("ssmlGender")) {
                "FEMALE" -> voiceName += "+f3"
                "MALE" -> voiceName += "+m3"
            }
            // espeak-ng speaks 175 words a minute and at pitch 50 of 0-99 by default; Cloud's pitch
            // is in semitones from -20 to 20.
            val wordsPerMinute = (175 * config.optDouble("speakingRate", 1.0)).roundToInt()
            // Pitch -20 gives 0, and 20 gives 100, which is clamped to 99. Cloud Text-to-Speech
            // refuses a pitch outside -20 to 20 with 400, but here it is just clamped.
            val pitch = (50 + 2.5 * config.optDouble("pitch", 0.0)).roundToInt().coerceIn(0, 99)
            val scale = 10.0.pow(config.optDouble("volumeGainDb", 0.0) / 20)
            val wav = File.createTempFile("tts", ".wav")
            val mp3 = File.createTempFile("tts", ".mp3")
            try {
                run(text, "espeak-ng", "--stdin", "-v", voiceName, "-s", "$wordsPerMinute", "-p", "$pitch", "-w", wav.path)
                // audioConfig.audioEncoding is never read, so the answer is always MP3. Cloud
                // Text-to-Speech encodes as asked.
                run("", "lame", "--quiet", "--scale", "$scale", wav.path, mp3.path)
                return mp3.readBytes()
            } finally {
                wav.delete()
                mp3.delete()
            }
        }

        private fun run(input: String, vararg command: String) {
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            process.outputStream.use { it.write(input.toByteArray()) }
            val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
            if (process.waitFor() != 0) throw IOException("${command[0]} failed: ${output.trim()}")
        }

        private fun reply(exchange: HttpExchange, code: Int, message: String) =
            send(exchange, code, JSONObject().put("error", JSONObject().put("code", code).put("message", message)))

        private fun send(exchange: HttpExchange, code: Int, body: JSONObject) {
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }
}

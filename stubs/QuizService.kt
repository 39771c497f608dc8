// Stand-in for the quiz service behind MainActivity's API_BASE_URL, which can't be had here: a small
// working replacement on the JDK's HTTP server, bound to loopback on the port it is given (0: any free
// one). Its quizzes come from a data file (stubs/quizzes.json); the attempts it records live as long as
// it runs. Point the app at it with the system property tribe.apiBaseUrl = baseUrl.
package com.app.tribe.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONObject

class QuizService(port: Int, quizFile: File = File("stubs/quizzes.json")) : AutoCloseable {

    private val quizzes = JSONObject(quizFile.readText())
    private val attempts = mutableMapOf<Pair<String, String>, Int>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String get() = "http://${server.address.hostString}:${server.address.port}/api"

    init {
        server.createContext("/api/get_quiz_db.php") { exchange -> exchange.use { getQuiz(it) } }
        server.createContext("/api/submit_attempt.php") { exchange -> exchange.use { submitAttempt(it) } }
        server.start()
    }

    private fun getQuiz(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val userId = query["userId"].orEmpty()
        val quizId = query["quizId"].orEmpty()
        when {
            userId.isBlank() || quizId.isBlank() -> answer(exchange, 400, error("userId and quizId are required"))
            !quizzes.has(quizId) -> answer(exchange, 404, error("Quiz not found"))
            synchronized(attempts) { (userId to quizId) in attempts } ->
                answer(exchange, 403, error("You have already played this quiz"))
            else -> answer(exchange, 200, quizzes.getJSONObject(quizId).toString())
        }
    }

    private fun submitAttempt(exchange: HttpExchange) {
        val attempt = runCatching { JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
        if (attempt == null || listOf("userIdentifier", "score", "quizId").any { !attempt.has(it) }) {
            answer(exchange, 400, error("userIdentifier, score and quizId are required"))
            return
        }
        val key = attempt.getString("userIdentifier") to attempt.getString("quizId")
        val recorded = synchronized(attempts) { attempts.putIfAbsent(key, attempt.getInt("score")) == null }
        if (recorded) {
            answer(exchange, 200, JSONObject().put("message", "Attempt recorded").put("score", attempt.getInt("score")).toString())
        } else {
            answer(exchange, 403, error("You have already submitted this quiz"))
        }
    }

    private fun error(message: String) = JSONObject().put("error", message).toString()

    private fun answer(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}

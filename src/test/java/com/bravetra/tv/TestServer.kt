/*
 * Test helper: starts the stub photo server from stubs/ once per JVM on a free port of 127.0.0.1,
 * with its own data folder and account, and points the app at it (Prefs, ApiClient).
 */
package com.bravetra.tv

import android.content.Context
import com.bravetra.tv.net.ApiClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files

object TestServer {
    const val USER = "tester"
    const val PASSWORD = "secret-pass"
    private val root: File = File(System.getProperty("user.dir"))

    /** The base URL, shared by every sandbox of this JVM through a system property. */
    val url: String
        @Synchronized get() = System.getProperty("stub.url") ?: start().also { System.setProperty("stub.url", it) }

    /** The stub's --data folder (update files are served from it). */
    val dataDir: File
        get() = File(url.let { System.getProperty("stub.data") })

    private fun start(): String {
        val data = Files.createTempDirectory("stub-data").toFile()
        System.setProperty("stub.data", data.path)
        val p = ProcessBuilder(
            "/usr/bin/python3", File(root, "stubs/photo_server.py").path, "--port", "0",
            "--data", data.path, "--user", USER, "--password", PASSWORD,
        ).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val out = p.inputStream.bufferedReader()
        while (true) {
            val line = out.readLine() ?: error("stub server ended before listening")
            if (line.startsWith("listening on ")) {
                Thread { out.forEachLine { } }.apply { isDaemon = true }.start()
                return line.removePrefix("listening on ").trim()
            }
        }
    }

    /** Fresh Prefs for this test's application, pointed at the stub; logged in unless [login] is false. */
    fun connect(context: Context, login: Boolean = true) {
        Prefs::class.java.getDeclaredField("sp").apply { isAccessible = true }.set(null, null)
        Prefs.init(context)
        Prefs.serverUrl = url
        Prefs.token = null
        ApiClient.syncFromPrefs()
        if (login) runBlocking { ApiClient.login(USER, PASSWORD) }
    }

    /** Makes a new folder of test photos (make_photos.py), imports it and waits for the task; returns the folder. */
    fun importPhotos(): File = runBlocking {
        val dir = Files.createTempDirectory("photos").toFile()
        val mk = ProcessBuilder("/usr/bin/python3", File(root, "src/test/resources/make_photos.py").path, dir.path)
            .inheritIO().start()
        check(mk.waitFor() == 0) { "make_photos.py failed" }
        val task = ApiClient.uploadFromFolder(dir.path).taskId!!
        awaitTask(task)
        dir
    }

    /** Polls the stub's task list until [taskId] has ended; returns its final status. */
    suspend fun awaitTask(taskId: String): String {
        repeat(200) {
            val t = ApiClient.tasks().items.first { it.taskId == taskId }
            if (t.status in setOf("DONE", "ERROR", "CANCELLED")) return t.status!!
            delay(100)
        }
        error("task $taskId did not end")
    }
}

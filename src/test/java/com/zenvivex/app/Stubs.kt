/*
 * Runs the external stub-server process and owns its JSON data file for every test. reset copies
 * the pristine data, starts the process once per JVM through start(), and empties the request log.
 * data and edit read the file afresh each time, since the file is the only state the tests and the
 * server share. requests parses the log the server writes to its stderr; hold pauses or resumes
 * the process by the pid that start stored.
 */
package com.zenvivex.app

import java.io.File
import org.json.JSONObject

/**
 * Starts the stand-ins of stubs/ (python3 stubs/run.py) once per test JVM, on the ports that the
 * pom hands in, with a copy of stubs/data.json that each test resets and may edit.
 */
object Stubs {
    /**
     * System properties set the ports and the DNS host; the defaults apply when they are absent.
     */
    private val panelPort = System.getProperty("stubs.panelPort", "18480")
    private val xtreamPort = System.getProperty("stubs.xtreamPort", "18481")
    private val subtitlesPort = System.getProperty("stubs.subtitlesPort", "18482")
    private val dnsHost = System.getProperty("stubs.dnsHost", "127.0.0.3")
    /**
     * A folder named after the panel port, so runs on different ports keep separate files.
     */
    private val dir = File("target/stubs-$panelPort")
    val dataFile = File(dir, "data.json")
    private val logFile = File(dir, "requests.log")

    val xtream = "http://127.0.0.1:$xtreamPort"

    /** Restores the pristine data and empties the request log; starts the stand-ins if needed. */
    fun reset() {
        dir.mkdirs()
        // The copy comes before start, because the process is given this file's path and reads it
        // on each request.
        File("stubs/data.json").copyTo(dataFile, overwrite = true)
        start()
        // Emptied after start, so startup lines that went to the log are not counted as requests.
        logFile.writeText("")
    }

    /** Changes the stand-ins' data; they read it on every request. */
    fun edit(change: (JSONObject) -> Unit) {
        val data = data()
        change(data)
        // The 2-space indent only affects layout; the server reads the file again on its next
        // request.
        dataFile.writeText(data.toString(2))
    }

    fun data(): JSONObject = JSONObject(dataFile.readText())

    /** Stops (true) or continues (false) the stand-ins' process; requests wait while it is stopped. */
    fun hold(stopped: Boolean) {
        // Sends the signal to the pid kept in stubs.running and waits for kill to exit, so the
        // pause is in effect when this returns.
        ProcessBuilder("kill", if (stopped) "-STOP" else "-CONT", System.getProperty("stubs.running")).start().waitFor()
    }

    /** Request lines the stand-ins logged since the last reset, e.g. "GET /live/ana/ana123/101.ts". */
    fun requests(): List<String> = logFile.readLines().mapNotNull { Regex("\"([A-Z]+ \\S+)").find(it)?.groupValues?.get(1) }

    // A JVM-wide mark: Robolectric may load this class again in another sandbox.
    @Synchronized
    private fun start() {
        // A system property, not a field, is the started mark, because a copy of this object
        // loaded in another sandbox still sees it.
        if (System.getProperty("stubs.running") != null) return
        val process = ProcessBuilder(
            "python3", "stubs/run.py", "--data", dataFile.path, "--verbose",
            "--panel-port", panelPort, "--xtream-port", xtreamPort, "--subtitles-port", subtitlesPort,
            "--dns-host", dnsHost, "--dns-port", "53"
        ).redirectError(ProcessBuilder.Redirect.appendTo(logFile)).start()
        // Kills the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Blocks until the script prints its first stdout line, which must be exactly "ready".
        val ready = process.inputStream.bufferedReader().readLine()
        check(ready == "ready") { "stubs/run.py did not start: ${logFile.readText()}" }
        // The pid is both the started mark and the target of hold.
        System.setProperty("stubs.running", process.pid().toString())
    }
}

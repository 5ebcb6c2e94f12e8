/*
 * Test scaffolding around Robolectric. Host creates AudioService and registers its binder, so that
 * the app's bindService connects to it; run advances time. Station records and answers HTTP. A
 * single MockWebServer, started once per JVM in the companion's init, is set as the JVM's HTTP
 * proxy and passes every request to the most recently created Station. Creating a Station
 * therefore decides which replies the app gets, so it must exist before the activity makes
 * requests.
 */
package com.talvolin

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import java.io.File
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What Robolectric leaves out: AudioService is bound and started when asked. */
open class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(AudioService::class.java).create()

    init {
        val component = ComponentName(app, AudioService::class.java)
        // Robolectric hands this binder to every bindService for the component. onBind(null) gives
        // a PlayerBinder over the service's single player.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.get().onBind(null))
    }

    /** Runs the main looper for [ms], giving other threads real time too. */
    fun run(ms: Long) = repeat((ms / 50).toInt()) {
        // idleFor only advances the main looper's clock, and the sleep gives other threads real
        // time. For ms = 2000 that is 40 steps: 400 ms of real time and 2000 ms of looper time.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Reading nextStartedService consumes the record, so each startService seen turns into
        // exactly one onStartCommand on the same service.
        if (shadowOf(app).nextStartedService != null) service.startCommand(0, 0)
    }
}

const val LINK = "http://api.example/live.wav"

/** The station's API, reached through the JVM's proxy as the app's requests are. */
class Station(
    private val slides: MockResponse = MockResponse().setBody(
        """{"image_sliders":[{"pid":"1","title":"One","path":"http://api.example/1.png","url":"https://one.example/"},
        {"pid":"2","title":"Two","path":"http://api.example/2.png","url":"https://two.example/"}]}"""
    ),
    private val radio: String = """{"error":false,"message":"ok","results":{"url":"$LINK"}}"""
) : Host() {
    /**
     * Copy-on-write, because the server thread appends while tests iterate.
     */
    val requests = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()

    init {
        station = this
    }

    private fun answer(request: RecordedRequest): MockResponse {
        requests += request
        return when {
            "image_sliders" in request.requestLine -> slides
            "radio_link" in request.requestLine -> MockResponse().setBody(radio)
            // The path is relative, so tests must run from the project root.
            LINK in request.requestLine -> MockResponse().setBody(Buffer().write(File("stubs/server/live.wav").readBytes()))
            else -> MockResponse().setResponseCode(404)
        }
    }

    companion object {
        private var station: Station? = null

        // One server for the run: the app's OkHttp client keeps its connections to the proxy.
        init {
            MockWebServer().run {
                dispatcher = object : Dispatcher() {
                    // Throws if no Station exists yet. The lookup happens on each request, so the
                    // newest Station always answers.
                    override fun dispatch(request: RecordedRequest) = station!!.answer(request)
                }
                start()
                // With these properties set, plain HTTP goes through this server whatever host the
                // URL names.
                System.setProperty("http.proxyHost", hostName)
                System.setProperty("http.proxyPort", "$port")
            }
        }
    }
}

// Stand-in for the release host's API (the GitHub-like "release by tag" and asset download
// endpoints Updater calls), serving the files of a local folder from 127.0.0.1.
package com.alrovo.pick.stubs

import java.io.File
import java.net.InetAddress
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class ReleaseStub(private val folder: File) : AutoCloseable {

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    val url: String = "http://127.0.0.1:${server.port}"

    override fun close() = server.shutdown()

    private fun files(): List<File>? = folder.listFiles()?.filter { it.isFile }?.sortedBy { it.name }

    private fun assetUrl(name: String) = url.toHttpUrl().newBuilder().addPathSegment("assets").addPathSegment(name).build().toString()

    private fun answer(r: RecordedRequest): MockResponse {
        val seg = r.requestUrl?.pathSegments.orEmpty()
        if (r.method != "GET") return status(404)
        return when {
            // /repos/{owner}/{repo}/releases/tags/{tag}
            seg.size == 6 && seg[0] == "repos" && seg[3] == "releases" && seg[4] == "tags" -> {
                val list = files() ?: return status(404)
                val assets = JSONArray(list.map {
                    JSONObject().put("name", it.name).put("size", it.length()).put("url", assetUrl(it.name))
                })
                MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                    .setBody(JSONObject().put("tag_name", seg[5]).put("assets", assets).toString())
            }
            // /assets/{name}: bytes only when asked for application/octet-stream
            seg.size == 2 && seg[0] == "assets" -> {
                val file = files()?.firstOrNull { it.name == seg[1] } ?: return status(404)
                // Without that Accept header GitHub returns the asset's JSON description with 200,
                // whereas this stub answers 406.
                if (r.getHeader("Accept")?.contains("application/octet-stream") != true) return status(406)
                MockResponse().setHeader("Content-Type", "application/octet-stream")
                    .setBody(Buffer().write(file.readBytes()))
            }
            else -> status(404)
        }
    }

    private fun status(code: Int) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(JSONObject().put("message", if (code == 404) "Not Found" else "Not Acceptable").toString())
}

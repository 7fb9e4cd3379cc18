/*
 * Wraps a photo album server's HTTP API in one shared client. Every endpoint builds an absolute
 * URL with buildUrl, adds the bearer token through withAuth and passes the request to raw. raw
 * runs it on the IO dispatcher, records the exchange in a small diagnostic ring and turns any
 * non-2xx status into ApiException. The typed helpers then parse the body with Gson into the
 * requested type. baseUrl and token are shared mutable state that every call reads; they start
 * from Prefs, are refreshed by syncFromPrefs and are set by login.
 */
package com.bravetra.tv.net

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.bravetra.tv.Prefs
import com.bravetra.tv.data.CropState
import com.bravetra.tv.data.DescribeAck
import com.bravetra.tv.data.DescriptionsStatus
import com.bravetra.tv.data.FaceGroupList
import com.bravetra.tv.data.FaceGroupSimpleList
import com.bravetra.tv.data.FacesOfPhoto
import com.bravetra.tv.data.GpsStats
import com.bravetra.tv.data.GroupPhotoList
import com.bravetra.tv.data.Health
import com.bravetra.tv.data.MlStatus
import com.bravetra.tv.data.OkAck
import com.bravetra.tv.data.Photo
import com.bravetra.tv.data.PhotoList
import com.bravetra.tv.data.RateAck
import com.bravetra.tv.data.RecognitionStatus
import com.bravetra.tv.data.SimilarFaces
import com.bravetra.tv.data.StringItems
import com.bravetra.tv.data.TaskAck
import com.bravetra.tv.data.TaskList
import com.bravetra.tv.data.TokenOut
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.use
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

object ApiClient {

    private val gson = Gson()
    private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * The client is built on first use. A connection gets 15 seconds, but a read or write may wait
     * up to 120 seconds before the call fails.
     */
    val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    var baseUrl: String = Prefs.serverUrl
        set(v) {
            field = v.trimEnd('/')
        }

    /**
     * When this is null, requests carry no Authorization header and media URLs carry no token
     * query parameter.
     */
    var token: String? = Prefs.token

    /**
     * Both properties read Prefs only once, when the object initializes, so this must be called
     * after Prefs change. Assigning baseUrl here goes through its trimming setter.
     */
    fun syncFromPrefs() {
        baseUrl = Prefs.serverUrl
        token = Prefs.token
    }

    /** Buffer di diagnostica: tiene le ultime 14 richieste/risposte. */
    val logRing = ArrayDeque<String>()
    /**
     * Adds the entry, then drops the oldest ones until at most 14 remain. It takes the same lock
     * as ringText, so a snapshot never sees a half-trimmed deque.
     */
    private fun ring(s: String) {
        synchronized(logRing) {
            logRing.addLast(s)
            while (logRing.size > 14) logRing.removeFirst()
        }
    }
    fun ringText(): String = synchronized(logRing) { logRing.joinToString("\n") }
    /** URL con il token JWT sostituito da asterischi, per evitare di salvare il
     *  segreto completo nei log diagnostici del ring.
     *  Non muta nulla, lavora solo sulla rappresentazione testuale loggata. */
    private fun safeUrl(u: String): String = u.replace(Regex("token=[^&]*"), "token=***")

    /** Helper per tracciare nel ring ogni pagina del paging della gallery. */
    fun ringSkip(p: Int) {
        ring("GAL skip p=$p (loading=true)")
    }
    /**
     * Only records the paging parameters; nothing is sent. Null values print literally, e.g. "GAL
     * req p=2 sort=star tf=null alb=null sim=null q=null sem=false".
     */
    fun ringGalleryReq(p: Int, sort: String, tf: String?, alb: String?, sim: Int?, q: String?, sem: Boolean) {
        ring("GAL req p=$p sort=$sort tf=$tf alb=$alb sim=$sim q=$q sem=$sem")
    }
    fun ringGalleryResp(p: Int, total: Int?, n: Int) {
        ring("GAL resp p=$p total=$total items=$n")
    }
    fun ringCancel(p: Int) {
        ring("GAL CANCELLED p=$p (screen disposed mid-request?)")
    }

    /**
     * Adds "Authorization: Bearer <token>" only when a token is set. It returns the same builder,
     * so it chains between url() and build().
     */
    private fun Request.Builder.withAuth(): Request.Builder {
        token?.let { header("Authorization", "Bearer $it") }
        return this
    }

    /** Costruisce una URL relativa a baseUrl con path + query params opzionali. */
    fun buildUrl(path: String, query: Map<String, Any?> = emptyMap()): HttpUrl {
        val b = HttpUrl.Builder()
            .scheme(if (baseUrl.startsWith("https")) "https" else "http")
            .host(baseUrl.substringAfter("//").substringBefore(":").substringBefore("/"))
            // A path prefix in baseUrl (a reverse-proxy subfolder) comes before the endpoint's path.
            .addEncodedPathSegments((baseUrl.substringAfter("//").substringAfter("/", "") + path).removePrefix("/"))
        // porta
        val port = baseUrl.substringAfter("//").substringBefore("/").substringAfter(":", "")
            .toIntOrNull()
        // Without an explicit port, HttpUrl uses the scheme default of 80 or 443.
        if (port != null) b.port(port)
        // Null values are dropped, so optional filters left null never reach the URL. Other values
        // go through toString, e.g. 0.5 becomes "0.5" and true becomes "true".
        query.forEach { (k, v) ->
            if (v != null) b.addQueryParameter(k, v.toString())
        }
        return b.build()
    }

    /**
     * The blocking execute runs on Dispatchers.IO, so callers may invoke endpoints from any
     * coroutine context.
     */
    private suspend fun raw(request: Request): String = withContext(Dispatchers.IO) {
        android.util.Log.d("PhotoTV", "REQ ${request.method} ${request.url}")
        // The ring gets the token-masked URL, while logcat receives the URL as built.
        ring("REQ ${request.method} ${safeUrl(request.url.toString())}")
        // use closes the response once the body has been read, whether the block returns or
        // throws.
        http.newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            android.util.Log.d("PhotoTV", "RESP ${resp.code} ${request.url.encodedPath} len=${body.length} ${body.take(120)}")
            // The ring keeps only the first 90 characters of the body, which keeps its 14 entries
            // short.
            ring("RESP ${resp.code} ${request.url.encodedPath} len=${body.length} ${body.take(90)}")
            if (!resp.isSuccessful) {
                // Reads a string "detail" field from an error body. For a non-JSON body, a missing
                // field or a non-string value, runCatching yields null instead of throwing. For
                // example, a 404 with {"detail":"Not found"} becomes ApiException(404, "Not
                // found"), while a 500 with an HTML body becomes ApiException(500, "HTTP 500").
                val detail = runCatching {
                    gson.fromJson(body, com.google.gson.JsonObject::class.java)?.get("detail")?.asString
                }.getOrNull()
                throw ApiException(resp.code, detail ?: "HTTP ${resp.code}")
            }
            // The body is returned unparsed; each typed helper decides how to parse it.
            body
        }
    }

    /**
     * The function is inline with a reified T, so T::class.java names the concrete class at each
     * call site. A type argument inside T, such as a List's element type, is not carried to Gson.
     */
    private suspend inline fun <reified T> get(
        path: String,
        query: Map<String, Any?> = emptyMap(),
    ): T {
        val req = Request.Builder().url(buildUrl(path, query)).withAuth().build()
        return gson.fromJson(raw(req), T::class.java)
    }

    /**
     * Gson serializes the payload map as a JSON object and sends it with the JSON media type. The
     * query map, if any, goes into the URL as usual.
     */
    private suspend inline fun <reified T> postJson(
        path: String,
        payload: Map<String, Any?>,
        query: Map<String, Any?> = emptyMap(),
    ): T {
        val req = Request.Builder().url(buildUrl(path, query)).withAuth()
            .post(gson.toJson(payload).toRequestBody(JSON))
            .build()
        return gson.fromJson(raw(req), T::class.java)
    }

    /**
     * OkHttp needs a body for POST, so this sends a zero-length body with no content type.
     */
    private suspend inline fun <reified T> postEmpty(
        path: String,
        query: Map<String, Any?> = emptyMap(),
    ): T {
        val req = Request.Builder().url(buildUrl(path, query)).withAuth()
            .post("".toRequestBody(null))
            .build()
        return gson.fromJson(raw(req), T::class.java)
    }

    private suspend inline fun <reified T> putJson(
        path: String,
        payload: Map<String, Any?>,
        query: Map<String, Any?> = emptyMap(),
    ): T {
        val req = Request.Builder().url(buildUrl(path, query)).withAuth()
            .put(gson.toJson(payload).toRequestBody(JSON))
            .build()
        return gson.fromJson(raw(req), T::class.java)
    }

    /**
     * Has no query parameters; deleteQ below is the variant that takes them.
     */
    private suspend inline fun <reified T> delete(path: String): T {
        val req = Request.Builder().url(buildUrl(path)).withAuth().delete().build()
        return gson.fromJson(raw(req), T::class.java)
    }

    private suspend inline fun <reified T> deleteQ(
        path: String,
        query: Map<String, Any?>,
    ): T {
        val req = Request.Builder().url(buildUrl(path, query)).withAuth().delete().build()
        return gson.fromJson(raw(req), T::class.java)
    }

    // ========================================================== URL helpers
    fun thumbnailUrl(id: Int): String =
        buildUrl("/api/thumbnail/$id", tokenQuery())
            .toString()

    /**
     * The media URLs return plain strings instead of requests built with withAuth, so the token
     * travels as a "token" query parameter.
     */
    fun photoFileUrl(id: Int): String =
        buildUrl("/api/files/photo/$id", tokenQuery())
            .toString()

    fun videoFileUrl(id: Int): String =
        buildUrl("/api/files/video/$id", tokenQuery())
            .toString()

    fun videoTvUrl(id: Int): String =
        buildUrl(
            "/api/files/video/$id/tv",
            tokenQuery()
        ).toString()

    fun downloadUrl(id: Int): String =
        buildUrl("/api/download/$id", tokenQuery())
            .toString()

    /**
     * Returns an empty map when no token is set, so the URL then has no token parameter.
     */
    private fun tokenQuery(): Map<String, Any?> =
        token?.let { mapOf("token" to it) } ?: emptyMap()

    // ========================================================== Endpoints
    // ---- Health / Auth ----
    suspend fun health(): Health? = runCatching { get<Health>("/api/health") }.getOrNull()

    /**
     * If the request fails, raw throws before any assignment, so the previous token stays. On
     * success, the token is stored both in memory and in Prefs, and every later call uses it.
     */
    suspend fun login(username: String, password: String): TokenOut {
        val res = postJson<TokenOut>("/api/auth/login", mapOf("username" to username, "password" to password))
        token = res.accessToken
        Prefs.token = res.accessToken
        Prefs.username = res.username
        return res
    }

    // ---- Photos ----
    suspend fun listPhotos(
        page: Int = 1,
        perPage: Int = 24,
        album: String? = null,
        folder: String? = null,
        typeFile: String? = null,
        tags: String? = null,
        search: String? = null,
        similarTo: Int? = null,
        dateFrom: String? = null,
        dateTo: String? = null,
        sort: String = "star",
    ): PhotoList = get(
        "/api/photos",
        mapOf(
            "page" to page, "per_page" to perPage,
            "album" to album, "folder" to folder,
            "type_file" to typeFile, "tags" to tags,
            "search" to search, "similar_to" to similarTo,
            "date_from" to dateFrom, "date_to" to dateTo,
            "sort" to sort,
        ),
    )

    /**
     * Blank optional filters are dropped by buildUrl, so only q, page and per_page are always
     * sent.
     */
    suspend fun semanticSearch(
        q: String,
        page: Int = 1,
        perPage: Int = 24,
        typeFile: String? = null,
    ): PhotoList = get(
        "/api/photos/semantic-search",
        mapOf("q" to q, "page" to page, "per_page" to perPage, "type_file" to typeFile),
    )

    /**
     * Defaults to 96 results per page, four times the gallery's 24.
     */
    suspend fun similarPhotos(id: Int, page: Int = 1, perPage: Int = 96): PhotoList =
        get("/api/photos/$id/similar", mapOf("page" to page, "per_page" to perPage))

    suspend fun getPhoto(id: Int): Photo = get("/api/photos/$id")

    /**
     * filterValues drops the null fields, so the JSON body holds only the fields the caller
     * supplied.
     */
    suspend fun editPhoto(
        id: Int,
        albumName: String? = null,
        tags: String? = null,
        description: String? = null,
        comment: String? = null,
    ): OkAck = postJson(
        "/api/photos/$id",
        mapOf("album_name" to albumName, "tags" to tags, "description" to description, "comment" to comment)
            .filterValues { it != null },
    )

    suspend fun ratePhoto(id: Int, star: Int): RateAck =
        postJson("/api/photos/$id/rate", mapOf("star" to star))

    suspend fun deletePhoto(id: Int): OkAck = delete("/api/photos/$id")

    // ---- Crop TV (su /api/) ----
    suspend fun getPhotoCrop(id: Int, orientation: String): CropState =
        get("/api/photos/$id/crop", mapOf("orientation" to orientation))

    /**
     * scale and the pan values go in the JSON body as numbers, while reading and deleting a crop
     * pass orientation in the query string.
     */
    suspend fun savePhotoCrop(
        id: Int,
        orientation: String,
        scale: Float,
        panX: Float,
        panY: Float,
    ): OkAck = postJson(
        "/api/photos/$id/crop",
        mapOf("orientation" to orientation, "scale" to scale, "pan_x" to panX, "pan_y" to panY),
    )

    /**
     * orientation goes in the query string, since plain delete takes no query map.
     */
    suspend fun deletePhotoCrop(id: Int, orientation: String): OkAck =
        deleteQ("/api/photos/$id/crop", mapOf("orientation" to orientation))

    // ---- Metadata ----
    suspend fun photoMetadata(id: Int): JsonObject = get("/api/photo-metadata/$id")
    suspend fun videoMetadata(id: Int): JsonObject = get("/api/video-metadata/$id")

    // ---- Albums ----
    suspend fun albums(): StringItems = get("/api/albums")

    // ---- TV settings ----
    suspend fun getTvSettings(device: String): JsonObject? =
        try { get<JsonObject>("/api/tv-settings", mapOf("device" to device)) } catch (e: ApiException) {
            // A 404 is mapped to null, so a device with no stored settings yields null instead of
            // an exception. Every other status is rethrown.
            if (e.code == 404) null else throw e
        }

    /**
     * device goes in the query string, while data and updated_at are wrapped together in the JSON
     * body.
     */
    suspend fun putTvSettings(device: String, data: Map<String, Any?>, updatedAt: Long): OkAck =
        putJson(
            "/api/tv-settings",
            mapOf("data" to data, "updated_at" to updatedAt),
            mapOf("device" to device),
        )

    // ---- Tasks / upload ----
    suspend fun resort(): JsonObject {
        // The request is built by hand, but it matches what postEmpty<JsonObject>("/api/resort")
        // would send.
        val req = Request.Builder().url(buildUrl("/api/resort")).withAuth()
            .post("".toRequestBody(null))
            .build()
        return raw(req).let { gson.fromJson(it, JsonObject::class.java) }
    }
    /**
     * ml is never null and is always sent. album_name and tags are omitted when null.
     */
    suspend fun uploadFromFolder(
        path: String,
        albumName: String? = null,
        tags: String? = null,
        ml: Boolean = false,
    ): TaskAck = postJson(
        "/api/upload/folder",
        mapOf("path" to path, "album_name" to albumName, "tags" to tags, "ml" to ml)
            .filterValues { it != null },
    )

    suspend fun tasks(): TaskList = get("/api/upload/tasks")
    suspend fun cancelTask(taskId: String): OkAck = postEmpty("/api/upload/cancel/$taskId")

    // ---- Faces ----
    suspend fun faceGroups(page: Int = 1, perPage: Int = 0): FaceGroupList =
        get("/api/faces", if (perPage > 0) mapOf("page" to page, "per_page" to perPage) else emptyMap())
    suspend fun groups(): FaceGroupSimpleList = get("/api/faces/groups")
    /**
     * The group name goes in the query string, and the POST body is empty.
     */
    suspend fun createGroup(name: String): JsonObject {
        val req = Request.Builder().url(buildUrl("/api/faces/groups", mapOf("name" to name))).withAuth()
            .post("".toRequestBody(null))
            .build()
        return raw(req).let { gson.fromJson(it, JsonObject::class.java) }
    }
    suspend fun deleteGroup(groupId: Int): OkAck = delete("/api/faces/groups/$groupId")
    suspend fun recognitionStatus(): RecognitionStatus = get("/api/faces/recognition-status")
    suspend fun facesOfPhoto(photoId: Int): FacesOfPhoto = get("/api/faces/photos/$photoId")
    suspend fun moveFace(faceId: Int, targetGroupId: Int): OkAck =
        postJson("/api/faces/faces/$faceId/move", mapOf("target_group_id" to targetGroupId))
    /**
     * Sends an empty POST body; the photo is identified only by its id in the path.
     */
    suspend fun excludePhoto(photoId: Int): OkAck = postEmpty("/api/faces/photos/$photoId/exclude")
    suspend fun deleteFace(faceId: Int): OkAck = delete("/api/faces/faces/$faceId")
    suspend fun clusterFaces(): JsonObject = postEmpty("/api/faces/cluster")
    suspend fun fullClusterFaces(): JsonObject = postEmpty("/api/faces/full-cluster")
    suspend fun processExistingFaces(): TaskAck = postEmpty("/api/faces/process-existing")
    /**
     * Defaults to 50 photos per page.
     */
    suspend fun groupPhotos(groupId: Int, page: Int = 1, perPage: Int = 50): GroupPhotoList =
        get("/api/faces/groups/$groupId/photos", mapOf("page" to page, "per_page" to perPage))
    /**
     * threshold and limit are sent as query parameters and default to 0.5 and 500.
     */
    suspend fun similarFaces(
        faceId: Int,
        threshold: Double = 0.5,
        limit: Int = 500,
    ): SimilarFaces = get(
        "/api/faces/similar-faces/$faceId",
        mapOf("threshold" to threshold, "limit" to limit),
    )
    /**
     * Uses the same 0.5 default threshold as similarFaces, but here it goes in the JSON body with
     * the target group.
     */
    suspend fun assignAllSimilar(
        faceId: Int,
        targetGroupId: Int,
        threshold: Double = 0.5,
    ): JsonObject = postJson(
        "/api/faces/similar-faces/$faceId/assign-all",
        mapOf("target_group_id" to targetGroupId, "threshold" to threshold),
    )

    // ---- ML ----
    suspend fun mlStatus(): MlStatus = get("/api/ml/status")
    suspend fun mlCleanup(): JsonObject = postEmpty("/api/ml/cleanup")
    suspend fun createEmbeddings(): TaskAck = postEmpty("/api/ml/create-embeddings")
    suspend fun describePhoto(id: Int): DescribeAck = postEmpty("/api/ml/describe/$id")
    suspend fun descriptionsStatus(): DescriptionsStatus = get("/api/ml/descriptions-status")
    /**
     * A null limit posts the empty JSON object "{}".
     */
    suspend fun describeUnprocessed(limit: Int? = null): TaskAck =
        postJson("/api/ml/describe-unprocessed", if (limit != null) mapOf("limit" to limit) else emptyMap())

    // ---- GPS ----
    suspend fun gpsStats(): GpsStats = get("/api/gps/stats")
    /**
     * all is always sent, as "true" or "false".
     */
    suspend fun gpsExtract(all: Boolean = false): TaskAck =
        postEmpty("/api/gps/extract", mapOf("all" to all))
}

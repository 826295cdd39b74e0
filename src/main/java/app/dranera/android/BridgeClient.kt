/*
 * Talks HTTP to a paired Mac: it registers for a secret, reads the Mac's name and its list of
 * offered files, uploads a picked file once the Mac approves it, and downloads an offered file
 * into a chosen document. Each public call moves to the IO dispatcher and builds its requests
 * through connection(), which adds the pairing token and the encoded device name. Small JSON
 * replies go through request() and are capped by readLimited, while upload and download stream the
 * file bytes themselves. An upload must first post a request and poll until its status leaves
 * "pending"; the request and file ids it returns then go on the upload URL.
 */
package app.dranera.android

import android.content.ContentResolver
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every request uses the origin and token from this one Pairing; deviceName defaults to the device
 * model.
 */
internal class BridgeClient(private val pairing: Pairing, private val deviceName: String = Build.MODEL) {
  suspend fun register(): Pairing = withContext(Dispatchers.IO) {
    val secret = json("POST", "/api/register", "").getString("secret")
    // Only exactly 32 lowercase hex characters are accepted; the returned Pairing keeps the old
    // origin and uses the secret as its token.
    require(secret.matches(Regex("[0-9a-f]{32}"))) { "The Mac returned an invalid pairing response." }
    Pairing(pairing.origin, secret)
  }

  suspend fun hello(): String = withContext(Dispatchers.IO) { json("GET", "/api/hello").getString("macName") }

  suspend fun offers(): List<Offer> = withContext(Dispatchers.IO) {
    // This endpoint answers with a top-level JSON array, so it is parsed here instead of through
    // json(); an element missing id, name or size throws JSONException.
    val items = JSONArray(request("GET", "/api/offers"))
    (0 until items.length()).map { index ->
      items.getJSONObject(index).let { Offer(it.getString("id"), it.getString("name"), it.getLong("size")) }
    }
  }

  suspend fun upload(resolver: ContentResolver, uri: Uri, progress: (String) -> Unit) = withContext(Dispatchers.IO) {
    // Name and size come from an OpenableColumns query, so only content URIs can provide them.
    require(uri.scheme == "content") { "Choose a file through Android's file picker." }
    var name: String? = null
    var size: Long? = null
    // If the query returns null, the block is skipped, size stays null and the next check throws.
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
      require(cursor.moveToFirst()) { "Couldn't read this file." }
      val nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
      val sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE)
      // The size is required because it is both the size the Mac approves and the fixed streaming
      // length.
      require(nameColumn >= 0 && sizeColumn >= 0 && !cursor.isNull(sizeColumn)) { "This provider doesn't report a file size. Save a local copy and try again." }
      name = cursor.getString(nameColumn)
      size = cursor.getLong(sizeColumn)
    }
    val safeName = name
    val safeSize = size ?: throw IllegalArgumentException("Couldn't read this file.")
    // The range is 0 to 4,294,967,296 bytes inclusive.
    require(safeSize in 0..MAX_FILE_BYTES) { "The file must be no larger than 4 GB." }
    require(safeName != null && safeName.length <= 200 && safeName.none { it.isISOControl() }) { "Rename this file to a shorter name without control characters before sending." }

    // The body looks like {"files":[{"name":…,"size":…}]}.
    val request = JSONObject().put("files", JSONArray().put(JSONObject().put("name", safeName).put("size", safeSize)))
    progress("Waiting for approval on your Mac…")
    val requestBody = json("POST", "/api/requests", request.toString())
    val requestId = requestBody.getString("id")
    val files = requestBody.getJSONArray("files")
    require(files.length() == 1) { "The Mac returned an invalid file approval." }
    val approvedFile = files.getJSONObject(0)
    // The approval must repeat the exact name and size that were sent, so the file id belongs to
    // this file.
    require(approvedFile.getString("name") == safeName && approvedFile.getLong("size") == safeSize) { "The Mac returned an approval for a different file." }
    val fileId = approvedFile.getString("id")
    var requestStatus = requestBody.getString("status")
    val startedAt = SystemClock.elapsedRealtime()
    // Poll once a second until the Mac answers, giving up after 75 seconds.
    while (requestStatus == "pending") {
      // elapsedRealtime is monotonic, so changing the wall clock does not move this deadline; the
      // check runs before each one-second wait.
      if (SystemClock.elapsedRealtime() - startedAt >= 75_000) throw IllegalArgumentException("No answer from your Mac. Try again.")
      delay(1_000)
      requestStatus = json("GET", "/api/requests/${encode(requestId)}").getString("status")
    }
    // "denied" gets its own message, and any other final status besides "allowed" is reported as
    // expired.
    require(requestStatus == "allowed") { if (requestStatus == "denied") "Your Mac declined the file." else "The request expired. Try again." }

    val connection = connection("POST", "/api/upload?request=${encode(requestId)}&file=${encode(fileId)}")
    try {
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/octet-stream")
      // Header values go through encode(), so non-ASCII or spaced names travel as percent escapes.
      connection.setRequestProperty("X-File-Name", encode(safeName))
      // With fixed-length mode the body is streamed rather than buffered, and exactly safeSize
      // bytes must be written, which the checks below enforce.
      connection.setFixedLengthStreamingMode(safeSize)
      resolver.openInputStream(uri)?.use { input ->
        connection.outputStream.use { output ->
          val buffer = ByteArray(64 * 1024)
          var sent = 0L
          while (true) {
            // Cancellation is checked once per 64 KiB chunk; the CancellationException leaves
            // through finally, which disconnects.
            currentCoroutineContext().ensureActive()
            val count = input.read(buffer)
            if (count < 0) break
            sent += count
            if (sent > safeSize) throw IllegalArgumentException("The file changed while sending. Try again.")
            output.write(buffer, 0, count)
            // For example, 32,768 of 65,536 bytes shows 50%; the zero-size branch avoids dividing
            // by zero.
            progress("Sending ${if (safeSize == 0L) 100L else 100 * sent / safeSize}%")
          }
          require(sent == safeSize) { "The file changed while sending. Try again." }
        }
      } ?: throw IllegalArgumentException("Couldn't open this file.")
      checkResponse(connection)
      // The reply is only drained through readLimited, so its size stays bounded.
      connection.inputStream.use { readLimited(it) }
    } finally { connection.disconnect() }
    progress("Sent $safeName to your Mac")
  }

  /**
   * Writes the offer into destination only if the Mac's Content-Length matches the listed size,
   * and deletes the destination on any failure.
   */
  suspend fun download(resolver: ContentResolver, offer: Offer, destination: Uri, progress: (String) -> Unit) = withContext(Dispatchers.IO) {
    require(offer.size in 0..MAX_FILE_BYTES) { "This download exceeds the 4 GB limit." }
    val connection = connection("GET", "/api/offers/${encode(offer.id)}")
    try {
      checkResponse(connection)
      val length = connection.contentLengthLong
      // contentLengthLong is -1 when the header is missing, and offer.size is never negative, so a
      // reply with no length always fails here.
      require(length == offer.size) { "The file changed on your Mac. Refresh and try again." }
      connection.inputStream.use { input ->
        resolver.openOutputStream(destination, "wt")?.use { output ->
          val buffer = ByteArray(64 * 1024)
          var saved = 0L
          while (true) {
            currentCoroutineContext().ensureActive()
            val count = input.read(buffer)
            if (count < 0) break
            saved += count
            // Reading stops as soon as the Mac sends more bytes than it announced.
            if (saved > length) throw IllegalArgumentException("The Mac sent an unexpected file size.")
            output.write(buffer, 0, count)
            progress("Saving ${if (length == 0L) 100L else 100 * saved / length}%")
          }
          require(saved == length) { "The download was interrupted. Try again." }
        } ?: throw IllegalArgumentException("Couldn't save this file.")
      }
    } catch (error: Exception) {
      // Remove the partially written destination before reporting the failure.
      runCatching { DocumentsContract.deleteDocument(resolver, destination) }; throw error
    } finally { connection.disconnect() }
    progress("Saved ${offer.name}")
  }

  private fun json(method: String, path: String, body: String? = null): JSONObject = JSONObject(request(method, path, body))

  /**
   * A null body sends no request body; a non-null body is sent as UTF-8 JSON with its byte count
   * as the fixed length.
   */
  private fun request(method: String, path: String, body: String? = null): String {
    val connection = connection(method, path)
    try {
      if (body != null) {
        val data = body.toByteArray()
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setFixedLengthStreamingMode(data.size)
        connection.outputStream.use { it.write(data) }
      }
      checkResponse(connection)
      val bytes = connection.inputStream.use { readLimited(it) }
      return bytes.toString(Charsets.UTF_8)
    } finally { connection.disconnect() }
  }

  private fun connection(method: String, path: String): HttpURLConnection {
    // Callers pass a path that starts with "/" and encode every dynamic segment and query value
    // themselves.
    val connection = URL("${pairing.origin}$path").openConnection() as HttpURLConnection
    connection.requestMethod = method
    // A 3xx is not followed, so it reaches checkResponse and fails as a non-200 status.
    connection.instanceFollowRedirects = false
    connection.connectTimeout = 10_000
    // The read timeout limits each wait for data, not the whole transfer.
    connection.readTimeout = 30_000
    connection.setRequestProperty("Authorization", "Bearer ${pairing.token}")
    connection.setRequestProperty("X-Device-Name", encode(deviceName))
    return connection
  }

  private fun checkResponse(connection: HttpURLConnection) {
    // An expired pairing throws its own exception type instead of an IllegalArgumentException with
    // a message.
    if (connection.responseCode == 401) throw PairingExpired()
    if (connection.responseCode != 200) {
      throw IllegalArgumentException(
        when (connection.responseCode) { 403 -> "The Mac hasn't approved this file, or it was already sent."; 404 -> "This file or transfer is no longer available. Refresh and try again."; 413 -> "This file is too large."; else -> "The Mac couldn't complete this request (${connection.responseCode})." }
      )
    }
  }

  /**
   * Collects the whole stream but throws once it would exceed MAX_JSON_BYTES; exactly 262,144
   * bytes are still accepted, because the check comes before each write.
   */
  private fun readLimited(input: java.io.InputStream): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
      val count = input.read(buffer)
      if (count < 0) return output.toByteArray()
      if (output.size() + count > MAX_JSON_BYTES) throw IllegalArgumentException("The Mac returned too much data.")
      output.write(buffer, 0, count)
    }
  }
  /**
   * URLEncoder uses form encoding, which turns spaces into "+"; a literal "+" is already "%2B", so
   * only spaces change, e.g. "My File.pdf" becomes "My%20File.pdf".
   */
  private fun encode(value: String) = java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20")
  private companion object { const val MAX_FILE_BYTES = 4L * 1024 * 1024 * 1024
    const val MAX_JSON_BYTES = 256 * 1024 }
}

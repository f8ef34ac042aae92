/*
 * Fetches a release manifest over HTTP and downloads that release's APK into an "updates" folder
 * under the given cache directory. fetchLatest maps every thrown exception and every non-2xx
 * status to a DataError.Network value instead of throwing, except that cancellation is rethrown.
 * download streams the body to disk, emits progress, and emits Done only after the file's SHA-256
 * matches the release hash. cachedApk and download both build the target path through fileFor, so
 * a finished download is the file cachedApk later verifies. Emissions inside the HTTP block go
 * through send, which lets the outer catches tell collector failures apart from network or disk
 * failures.
 */
package cz.jalmevel.sort_hub.data

import cz.jalmevel.sort_hub.data.dto.AppReleaseDto
import cz.jalmevel.sort_hub.data.dto.toAppRelease
import cz.jalmevel.sort_hub.data.network.logDecodeFailure
import cz.jalmevel.sort_hub.data.network.logLocalFailure
import cz.jalmevel.sort_hub.data.network.logNetworkFailure
import cz.jalmevel.sort_hub.domain.AppRelease
import cz.jalmevel.sort_hub.domain.AppUpdateDataSource
import cz.jalmevel.sort_hub.domain.DataError
import cz.jalmevel.sort_hub.domain.DownloadStep
import cz.jalmevel.sort_hub.domain.Result

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.serialization.ContentConvertException
import io.ktor.utils.io.readAvailable

import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.security.MessageDigest
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.SerializationException

/**
 * [AppUpdateDataSource] backed by Ktor + kotlinx.serialization (through [HttpClient][client]). Fetches
 * the release manifest and downloads the APK to a cache file, which is only reported as done once its
 * SHA-256 matches the release.
 */
class KtorAppUpdateDataSource(
    private val client: HttpClient,
    private val manifestUrl: String,
    cacheDir: File,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AppUpdateDataSource {

    /**
     * Every file this class reads, writes or deletes lives here. The folder itself is created only
     * by download's mkdirs.
     */
    private val updatesDir = File(cacheDir, "updates")

    override suspend fun fetchLatest(): Result<AppRelease, DataError.Network> {
        // UnknownHostException and SocketTimeoutException are IOException subclasses, so their
        // catches must stay above the IOException catch, or they would be reported as the generic
        // NO_INTERNET branch's cases.
        val response: HttpResponse = try {
            client.get(manifestUrl)
        } catch (e: UnresolvedAddressException) {
            logNetworkFailure("request", DataError.Network.NO_INTERNET, e)
            return Result.Error(DataError.Network.NO_INTERNET)
        } catch (e: UnknownHostException) {
            logNetworkFailure("request", DataError.Network.NO_INTERNET, e)
            return Result.Error(DataError.Network.NO_INTERNET)
        } catch (e: HttpRequestTimeoutException) {
            logNetworkFailure("request", DataError.Network.REQUEST_TIMEOUT, e)
            return Result.Error(DataError.Network.REQUEST_TIMEOUT)
        } catch (e: ConnectTimeoutException) {
            logNetworkFailure("request", DataError.Network.REQUEST_TIMEOUT, e)
            return Result.Error(DataError.Network.REQUEST_TIMEOUT)
        } catch (e: SocketTimeoutException) {
            logNetworkFailure("request", DataError.Network.REQUEST_TIMEOUT, e)
            return Result.Error(DataError.Network.REQUEST_TIMEOUT)
        } catch (e: SerializationException) {
            logDecodeFailure("request", DataError.Network.SERIALIZATION, e)
            return Result.Error(DataError.Network.SERIALIZATION)
        } catch (e: ContentConvertException) {
            logDecodeFailure("request", DataError.Network.SERIALIZATION, e)
            return Result.Error(DataError.Network.SERIALIZATION)
        } catch (e: IOException) {
            logNetworkFailure("request", DataError.Network.NO_INTERNET, e)
            return Result.Error(DataError.Network.NO_INTERNET)
        } catch (e: Exception) {
            // On the JVM, coroutine cancellation uses this exception type, so it is rethrown
            // rather than being turned into an UNKNOWN error.
            if (e is CancellationException) throw e
            logNetworkFailure("request", DataError.Network.UNKNOWN, e)
            return Result.Error(DataError.Network.UNKNOWN)
        }
        val status = response.status.value
        // The status check comes before decoding, so an error page is never parsed as a manifest.
        // Because 503 is matched before the 500..599 range it maps to SERVICE_UNAVAILABLE. A 502
        // maps to SERVER_ERROR, and a 302 or 418 maps to UNKNOWN.
        if (status !in 200..299) {
            return Result.Error(
                when (status) {
                    400 -> DataError.Network.BAD_REQUEST
                    401 -> DataError.Network.UNAUTHORIZED
                    403 -> DataError.Network.FORBIDDEN
                    404 -> DataError.Network.NOT_FOUND
                    405 -> DataError.Network.METHOD_NOT_ALLOWED
                    408 -> DataError.Network.REQUEST_TIMEOUT
                    409 -> DataError.Network.CONFLICT
                    413 -> DataError.Network.PAYLOAD_TOO_LARGE
                    429 -> DataError.Network.TOO_MANY_REQUESTS
                    503 -> DataError.Network.SERVICE_UNAVAILABLE
                    in 500..599 -> DataError.Network.SERVER_ERROR
                    else -> DataError.Network.UNKNOWN
                }
            )
        }
        val dto: AppReleaseDto = try {
            response.body<AppReleaseDto>()
        } catch (e: SerializationException) {
            logDecodeFailure("response", DataError.Network.SERIALIZATION, e)
            return Result.Error(DataError.Network.SERIALIZATION)
        } catch (e: ContentConvertException) {
            logDecodeFailure("response", DataError.Network.SERIALIZATION, e)
            return Result.Error(DataError.Network.SERIALIZATION)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logNetworkFailure("response", DataError.Network.UNKNOWN, e)
            return Result.Error(DataError.Network.UNKNOWN)
        }
        return Result.Success(dto.toAppRelease())
    }

    /**
     * The verified APK for [release] if it is already cached, otherwise null. Never deletes any other
     * file in the cache directory.
     */
    override suspend fun cachedApk(release: AppRelease): File? = withContext(ioDispatcher) {
        val target = fileFor(release) ?: return@withContext null
        // sha256() yields lowercase hex, so the comparison ignores case in case the release hash
        // is uppercase. Hashing reads the whole file, which is why this runs on ioDispatcher.
        if (target.isFile && target.sha256().equals(release.sha256, ignoreCase = true)) {
            target
        } else {
            // A stale or partially-written copy for this release — discard it.
            target.delete()
            null
        }
    }

    /** Deletes everything in the updates cache directory. */
    override suspend fun discardCached() {
        withContext(ioDispatcher) {
            // listFiles returns null when the folder does not exist yet, making this a no-op.
            // deleteRecursively also clears any subfolders.
            updatesDir.listFiles()?.forEach { it.deleteRecursively() }
        }
    }

    /**
     * Emits zero or more Progress steps, then exactly one final Done or Error, except when a
     * failure is rethrown. The body and its file work run on ioDispatcher through flowOn.
     */
    override fun download(release: AppRelease): Flow<Result<DownloadStep, DataError>> = flow {
        val file = fileFor(release)
        // A URL with no usable file name yields one Local.UNKNOWN error without touching the
        // network or the disk.
        if (file == null) {
            emit(Result.Error(DataError.Local.UNKNOWN))
            return@flow
        }
        // Set just before Done is emitted. If the collector fails while handling Done, the
        // verified file is still kept.
        var completed = false
        try {
            // Clear out earlier downloads before fetching this release.
            updatesDir.listFiles()?.forEach { it.deleteRecursively() }
            // The folder may not exist on first use, and outputStream needs it to be there.
            updatesDir.mkdirs()
            // execute keeps the response open for the duration of the block, so the body is
            // streamed from the channel rather than buffered whole.
            client.prepareGet(release.apkUrl).execute { response ->
                if (response.status.value !in 200..299) {
                    // This uses a narrower mapping than fetchLatest, so for example a 403 here
                    // becomes UNKNOWN. No file is created in this case.
                    send(Result.Error(statusError(response.status.value)))
                } else {
                    // The release's declared size wins over Content-Length. Either may be missing,
                    // which leaves total null.
                    val total = release.size ?: response.contentLength()
                    val channel = response.bodyAsChannel()
                    var received = 0L
                    val buffer = ByteArray(BUFFER_SIZE)
                    file.outputStream().use { out ->
                        while (true) {
                            // Returns -1 at end of stream. A zero-byte read writes and emits
                            // nothing.
                            val read = channel.readAvailable(buffer, 0, buffer.size)
                            if (read == -1) break
                            if (read != 0) {
                                out.write(buffer, 0, read)
                                received += read
                                // With a total of 10,000,000 and 2,500,000 bytes received, the
                                // fraction is 0.25. Extra bytes beyond the total are capped at 1f.
                                // A null or zero total gives Progress(null). One step is sent per
                                // chunk of up to 64 KiB.
                                send(Result.Success(DownloadStep.Progress(total?.takeIf { it > 0 }
                                    ?.let { (received.toFloat() / it).coerceAtMost(1f) })))
                            }
                        }
                    }
                    // use has already closed the output stream here, so every written byte is on
                    // disk before hashing.
                    if (file.sha256().equals(release.sha256, ignoreCase = true)) {
                        completed = true
                        send(Result.Success(DownloadStep.Done(file)))
                    } else {
                        file.delete()
                        send(Result.Error(DataError.Local.HASH_MISMATCH))
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancelled: discard a partial file, but keep it once the verified APK has been emitted.
            if (!completed) file.delete()
            // Rethrowing lets cancellation reach the coroutine machinery instead of turning into
            // an emitted error.
            throw e
        } catch (e: DownstreamFailure) {
            // The flow's own collector failed, not the network or the disk: keep the file only if the
            // verified APK was already emitted, and rethrow the collector's failure.
            if (!completed) file.delete()
            // Rethrows the collector's original throwable, not the wrapper.
            throw e.cause
        } catch (e: IOException) {
            // An IOException can come from the socket or from writing the file, so the partial
            // file goes either way.
            file.delete()
            val message = e.message.orEmpty()
            // Disk-full is recognised only by the message text, for example one containing ENOSPC.
            // Anything else, such as a reset connection, is reported as NO_INTERNET.
            if (message.contains("ENOSPC") || message.contains("No space")) {
                logLocalFailure("download", DataError.Local.DISK_FULL, e)
                emit(Result.Error(DataError.Local.DISK_FULL))
            } else {
                logNetworkFailure("download", DataError.Network.NO_INTERNET, e)
                emit(Result.Error(DataError.Network.NO_INTERNET))
            }
        } catch (e: Exception) {
            // Cancellation and DownstreamFailure were already caught above, so neither is
            // swallowed here.
            file.delete()
            logLocalFailure("download", DataError.Local.UNKNOWN, e)
            emit(Result.Error(DataError.Local.UNKNOWN))
        }
    }.flowOn(ioDispatcher)

    /**
     * Emits [result], wrapping any failure in a [DownstreamFailure] so the outer catch can tell it came
     * from the downstream collector rather than from the network or the disk. A [CancellationException]
     * from the collector is rethrown as is.
     */
    private suspend fun FlowCollector<Result<DownloadStep, DataError>>.send(
        result: Result<DownloadStep, DataError>,
    ) {
        try {
            // Wrapping keeps a collector's exception from being caught by the IOException or
            // Exception branches in download and reported as a download error.
            emit(result)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            throw DownstreamFailure(e)
        }
    }

    // Thrown only by [send]; carries a non-cancellation failure raised by the flow's own downstream collector.
    private class DownstreamFailure(override val cause: Throwable) : Exception(cause)

    /** APK file name taken from the last path segment of the APK URL, stripped of any query/fragment. */
    private fun fileFor(release: AppRelease): File? {
        /**
         * For a URL ending in "/files/app.apk?x=1#top", the fragment is cut first, then the query,
         * leaving "app.apk". A URL ending in "/" gives a blank name and therefore null.
         */
        val name = release.apkUrl.substringBefore('#').substringBefore('?').substringAfterLast('/')
        if (name.isBlank()) return null
        return File(updatesDir, name)
    }

    /**
     * Only 404 and the 5xx range are told apart; every other code becomes UNKNOWN.
     */
    private fun statusError(code: Int): DataError.Network = when (code) {
        404 -> DataError.Network.NOT_FOUND
        in 500..599 -> DataError.Network.SERVER_ERROR
        else -> DataError.Network.UNKNOWN
    }

    // Streams the file through a fixed buffer so a large APK never has to fit on the heap.
    private fun File.sha256(): String {
        // Each call creates a new MessageDigest instance.
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().use { input ->
            val buffer = ByteArray(BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        // "%02x" treats each byte as unsigned, so -1 becomes "ff" and 10 becomes "0a". The 32-byte
        // digest becomes 64 lowercase hex characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private companion object {
        /**
         * 65,536 bytes, shared by the download chunk buffer and the hashing buffer.
         */
        const val BUFFER_SIZE = 64 * 1024
    }
}

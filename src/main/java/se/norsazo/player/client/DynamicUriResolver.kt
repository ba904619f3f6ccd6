/*
 * Wraps an OkHttp data source so that a media URI that is not a valid URL is turned into a real
 * location by the video reference service before it is opened. open first asks for a merged
 * manifest location. If opening that fails, it asks for a single resolved stream location and
 * tries once more. Reads, transfer listeners and close pass straight to the wrapped source. The
 * factory builds a new resolver around each new OkHttp source, all sharing one service and one
 * settings supplier.
 */
package se.norsazo.player.client

import android.net.Uri
import android.webkit.URLUtil
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.okhttp.OkHttpDataSource
import se.norsazo.player.common.model.state.CurrentItemSettings
import se.norsazo.player.common.util.debug
import se.norsazo.player.service.VideoReferenceService

class DynamicUriResolver(
    private val videoReferenceService: VideoReferenceService,
    private val realDataSource: OkHttpDataSource,
    private val currentItemSetting: () -> CurrentItemSettings,
) : DataSource {
    /**
     * Holds the spec that was actually opened, so getUri reports the resolved location rather than
     * the reference; it is null before open and after close.
     */
    private var updatedDataSpec: DataSpec? = null

    override fun open(dataSpec: DataSpec): Long {
        this.updatedDataSpec = dataSpec

        // Settings are read once per open and used for both lookups.
        val currentItemSettings = currentItemSetting()

        if (!URLUtil.isValidUrl(dataSpec.uri.toString())) {
            val resolvedLocation = videoReferenceService.fetchMergedManifest(dataSpec.uri.toString(), currentItemSettings)
            // The new spec carries only the resolved uri, so the original spec's position, length
            // and headers are dropped.
            updatedDataSpec = DataSpec(resolvedLocation)
        }

        return try {
            realDataSource.open(updatedDataSpec!!)
        } catch (e: Exception) {
            debug(DynamicUriResolver::class.java.simpleName, "Exception in open: $e")
            // Fall back to resolving the single stream uri when the merged manifest could not be opened
            if (!URLUtil.isValidUrl(dataSpec.uri.toString())) {
                val resolvedLocation = videoReferenceService.fetchResolvedUri(dataSpec.uri.toString(), currentItemSettings)
                updatedDataSpec = DataSpec(resolvedLocation)
            }
            // When the original uri is already a valid URL, the same spec is opened again. If this
            // second attempt throws, the exception reaches the caller.
            realDataSource.open(updatedDataSpec!!)
        }
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        return realDataSource.read(buffer, offset, readLength)
    }

    override fun addTransferListener(transferListener: TransferListener) {
        realDataSource.addTransferListener(transferListener)
    }

    override fun getUri(): Uri? {
        return updatedDataSpec?.uri
    }

    override fun close() {
        realDataSource.close()
        updatedDataSpec = null
    }

    class Factory(
            private val videoReferenceService: VideoReferenceService,
            private val realFactory: OkHttpDataSource.Factory,
            private val currentItemSetting: () -> CurrentItemSettings,
    ) : DataSource.Factory {
        override fun createDataSource(): DataSource {
            val realDataSource = realFactory.createDataSource()
            return DynamicUriResolver(videoReferenceService, realDataSource, currentItemSetting)
        }
    }
}

package se.norsazo.datacollector

import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import se.norsazo.datacollector.connector.BatchingAndPersistingConnector
import se.norsazo.datacollector.connector.EventsUploaderWorker
import se.norsazo.stubs.CollectorServer

@RunWith(RobolectricTestRunner::class)
class BatchingUploadTest {
    private val collector = CollectorServer(0)
    private val context = RuntimeEnvironment.getApplication()
    private val config = TrackerConfigBuilder(context).setServerBaseUrl(collector.baseUrl()).setProduct("ovrigt", "mello", "0.4").build()
    private val cache = File(context.cacheDir, BatchingAndPersistingConnector.FILES_ROOT_FOLDER_NAME)

    init {
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun stop() = collector.close()

    private fun upload() = WorkManager.getInstance(context).getWorkInfosForUniqueWork(EventsUploaderWorker.TAG).get().singleOrNull()

    private fun trackAndAwaitCache(vararg names: String) {
        Tracker(config).apply { names.forEach { trackClick(it, null, null) } }
        awaitUntil { cache.list()?.size == names.size && upload()?.state == WorkInfo.State.ENQUEUED }
    }

    private fun runUpload(): WorkInfo {
        val before = upload()!!
        WorkManagerTestInitHelper.getTestDriver(context)!!.apply {
            setAllConstraintsMet(before.id)
            setInitialDelayMet(before.id)
        }
        awaitUntil { upload()!!.let { it.state.isFinished || it.runAttemptCount > before.runAttemptCount } }
        return upload()!!
    }

    @Test
    fun batchedEventsStayPersistedUntilTheWorkerUploadsThem() {
        trackAndAwaitCache("a", "b")
        collector.answer(503)
        assertEquals(1, runUpload().runAttemptCount)
        assertEquals(WorkInfo.State.ENQUEUED, upload()?.state)
        assertEquals(2, cache.list()!!.size)

        collector.answer(200)
        assertEquals(WorkInfo.State.SUCCEEDED, runUpload().state)
        assertEquals(0, cache.list()!!.size)
        assertEquals(1, collector.uploads().size)
        assertEquals(listOf("a", "b"), collector.events().map { it.name }.sorted())
    }

    @Test
    fun aFileCutShortIsDroppedAndTheRestUploaded() {
        trackAndAwaitCache("a", "b")
        val cut = cache.listFiles()!!.first()
        cut.writeBytes(cut.readBytes().let { it.copyOf(it.size - 1) })
        collector.answer(200)
        assertEquals(WorkInfo.State.SUCCEEDED, runUpload().state)
        assertEquals(0, cache.list()!!.size)
        assertEquals(1, collector.events().size)
    }

    @Test
    fun aBatchTheCollectorRejectsIsDropped() {
        trackAndAwaitCache("a")
        collector.answer(400)
        assertEquals(WorkInfo.State.SUCCEEDED, runUpload().state)
        assertEquals(0, cache.list()!!.size)
        assertTrue(collector.uploads().isEmpty())
    }

    @Test
    fun aNewTrackerCancelsThePendingUploadButKeepsTheEvents() {
        trackAndAwaitCache("a")
        Tracker(config)
        assertEquals(WorkInfo.State.CANCELLED, upload()?.state)
        assertEquals(1, cache.list()!!.size)
    }
}

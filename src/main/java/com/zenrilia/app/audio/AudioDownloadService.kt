package com.zenrilia.app.audio

import android.app.Notification
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Scheduler
import com.zenrilia.app.R

/** Runs AudioCore's downloads in the foreground while any are queued. */
@OptIn(UnstableApi::class)
class AudioDownloadService : DownloadService(
    NOTIF_ID, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
    AudioCore.DOWNLOAD_CHANNEL, R.string.quran_downloads_channel, 0,
) {
    override fun getDownloadManager(): DownloadManager = AudioCore.downloads(this)

    override fun getScheduler(): Scheduler? = null

    override fun getForegroundNotification(downloads: MutableList<Download>, notMetRequirements: Int): Notification =
        DownloadNotificationHelper(this, AudioCore.DOWNLOAD_CHANNEL).buildProgressNotification(
            this, R.drawable.ic_stat_adhan, null,
            AudioCore.word("downloading", "Downloading Quran audio"), downloads, notMetRequirements,
        )

    private companion object {
        const val NOTIF_ID = 78
    }
}

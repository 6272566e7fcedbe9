/*
 * Top-level factories that each return a new Android media-metrics builder, a codec performance
 * point or a java.nio FileSystemException, passing their arguments through unchanged with no
 * shared state or required call order; the JvmName annotation fixes the Java class name that holds
 * them.
 */
@file:JvmName("LinkFollowingExternalSyntheticApiModelOutline0")

package kotlin.io.path

import android.media.MediaCodecInfo
import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.PlaybackMetrics
import android.media.metrics.PlaybackStateEvent
import android.media.metrics.TrackChangeEvent
import java.nio.file.FileSystemException

/**
 * Arguments go to the constructor in the same order, width, height, frameRate, with no checks
 * here.
 */
public /* synthetic */ fun newPerformancePoint(width: Int, height: Int, frameRate: Int): MediaCodecInfo.VideoCapabilities.PerformancePoint = 
    MediaCodecInfo.VideoCapabilities.PerformancePoint(
        width,
        height,
        frameRate
    )
public /* synthetic */ fun newNetworkEventBuilder(): NetworkEvent.Builder = NetworkEvent.Builder()
public /* synthetic */ fun newPlaybackErrorEventBuilder(): PlaybackErrorEvent.Builder = 
    PlaybackErrorEvent.Builder()
public /* synthetic */ fun newPlaybackMetricsBuilder(): PlaybackMetrics.Builder = 
    PlaybackMetrics.Builder()
public /* synthetic */ fun newPlaybackStateEventBuilder(): PlaybackStateEvent.Builder = 
    PlaybackStateEvent.Builder()
public /* synthetic */ fun newTrackChangeEventBuilder(trackType: Int): TrackChangeEvent.Builder = 
    TrackChangeEvent.Builder(
        trackType
    )
/**
 * A null file is forwarded as is to the single-argument constructor.
 */
public /* synthetic */ fun newFileSystemException(file: String?): FileSystemException = 
    FileSystemException(
        file
    )
/**
 * Empty body, so a call only returns Unit.
 */
public /* synthetic */ fun doNothing() {}
public /* synthetic */ fun noOp() {}

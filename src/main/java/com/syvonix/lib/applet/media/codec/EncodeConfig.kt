/*
 * Derives H.264 ("video/avc") encoding width, height and bitrate from a source video's metadata.
 * The builder reads the source size and bitrate once when it is constructed. Its scale methods set
 * the target values, and buildConfig clamps them to the device encoder's limits and then searches
 * for a width and height pair the encoder accepts. The scale calls must come before buildConfig;
 * otherwise the targets are 0 and, on Lollipop and later, are raised to the encoder minimums.
 * Before Lollipop, or when the encoder cannot be created, the scaled values are used as they are.
 */
package com.syvonix.lib.applet.media.codec

import android.media.MediaCodec
import android.media.MediaMetadataRetriever
import android.os.Build
import android.util.Range
import com.syvonix.lib.applet.media.camera.closeCompat
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class EncodeConfig private constructor(
    val width: Int,
    val height: Int,
    val bitrate: Int
) {

    companion object Factory {
        fun createBuilder(source: String?): ConfigBuilder {
            return ConfigBuilder(source)
        }

        fun create(source: String?): EncodeConfig {
            // Example: for a 1920-wide source, whScale is 176/1920 ≈ 0.092, so 0.1 wins and the
            // width is 192. For a 1280-wide source, 0.1375 wins and the width is 176. For an
            // 8,000,000 bps source, the bitrate is 800,000.
            return createBuilder(source)
                .scaleForFrameWidth(0.1f, 176)
                .scaleBitrate(0.1f)
                .buildConfig()
        }
    }

    class ConfigBuilder(source: String?) {
        private val sourceWidth: Int
        private val sourceHeight: Int
        private val sourceBitrate: Int

        private var width: Int = 0
        private var height: Int = 0
        private var bitrate: Int = 0

        init {
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(source)
            // Each value must be present and numeric; otherwise Integer.valueOf throws and
            // construction fails.
            sourceWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
            sourceHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
            sourceBitrate = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE))
            retriever.closeCompat()
        }

        fun scaleSize(scale: Float): ConfigBuilder {
            require(scale > 0f) { "scale must > 0.0" }
            // Scales above 1 are capped at 1, so the target never exceeds the source size.
            // Products are truncated and then made even; for example, 1366 × 0.5 = 683 becomes
            // 682.
            val real = min(1f, scale)
            width = (sourceWidth * real).toInt()
            height = (sourceHeight * real).toInt()
            if (width % 2 != 0) {
                width -= 1
            }
            if (height % 2 != 0) {
                height -= 1
            }
            return this
        }

        fun scaleBitrate(scale: Float): ConfigBuilder {
            require(scale > 0f) { "scale must > 0.0" }
            // The product is rounded, not truncated; for example, 2,500,000 × 0.1 gives 250,000.
            bitrate = ((sourceBitrate * min(1f, scale)).roundToInt())
            return this
        }

        fun scaleForFrameWidth(scale: Float, frameWidth: Int): ConfigBuilder {
            // whScale is the fraction that would make the width exactly frameWidth. Example: for a
            // 640×480 source with frameWidth 176 and scale 0.1, whScale is 0.275, which gives
            // 176×132. A zero source width makes whScale infinite or NaN, so the else branch uses
            // scale alone.
            val whScale = 1f * frameWidth / sourceWidth
            if (whScale <= 1) {
                scaleSize(max(scale, whScale))
            } else {
                scaleSize(scale)
            }
            return this
        }

        fun buildConfig(): EncodeConfig {
            // Encoder limits can only be queried from Lollipop on; earlier versions keep the
            // scaled values.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // Only IOException from creating the encoder is caught here; other exceptions
                    // propagate.
                    MediaCodec.createEncoderByType("video/avc").apply {
                        codecInfo.getCapabilitiesForType("video/avc").videoCapabilities.apply {
                            // 处理编码器视频最小码率和最大码率限制
                            bitrate = max(bitrateRange.lower, bitrate)
                            bitrate = min(bitrateRange.upper, bitrate)

                            // 处理编码器视频最小宽度和最大宽度限制
                            width = max(supportedWidths.lower, width)
                            width = min(supportedWidths.upper, width)

                            // 处理编码器视频最小高度和最大高度限制
                            height = max(supportedHeights.lower, height)
                            height = min(supportedHeights.upper, height)

                            // 调整宽高为编码器支持的范围内
                            var heightsForWidth: Range<Int>? = null
                            // The search direction depends on which half of the supported range
                            // width lies in. Example: with a 64..4096 range the midpoint is 2080,
                            // so a width of 192 steps up by 2 and wraps to the lower bound past
                            // the upper. Widths in the upper half step down and wrap to the upper
                            // bound.
                            val isPreferLowWidth = width < ((supportedWidths.lower + supportedWidths.upper) / 2)
                            // If width is already at least sourceWidth the loop never runs and
                            // heightsForWidth stays null; the encoder's whole height range is then
                            // used below.
                            while (heightsForWidth == null && width < sourceWidth) {
                                // Stepping up can reach sourceWidth and end the loop with
                                // heightsForWidth still null.
                                try {
                                    // 获取此width对应的高度范围，width不被支持时会抛出异常，此时调整width后重试
                                    heightsForWidth = getSupportedHeightsFor(width)
                                } catch (t: Throwable) {
                                    if (isPreferLowWidth) {
                                        width += 2
                                        if (width > supportedWidths.upper) {
                                            width = supportedWidths.lower
                                        }
                                    } else {
                                        width -= 2
                                        if (width < supportedWidths.lower) {
                                            width = supportedWidths.upper
                                        }
                                    }
                                }
                            }

                            // 在此width支持的高度范围内调整height
                            val heightRange = heightsForWidth ?: supportedHeights
                            // Height uses the same midpoint rule within heightRange. Growing stops
                            // at sourceHeight or at the range's upper bound, and shrinking stops
                            // at the lower bound. If no supported size is found before a stop, the
                            // last values are kept.
                            val isPreferLowHeight = height < ((heightRange.lower + heightRange.upper) / 2)
                            if (isPreferLowHeight) {
                                while (!isSizeSupported(width, height) && height < sourceHeight && height < heightRange.upper) {
                                    height += 2
                                }
                            } else {
                                while (!isSizeSupported(width, height) && height > heightRange.lower) {
                                    height -= 2
                                }
                            }
                        }
                        // The encoder was created only to read its capabilities, so it is released
                        // once they are applied.
                        release()
                    }
                } catch (error: IOException) {
                    error.printStackTrace()
                }
            }
            return EncodeConfig(width, height, bitrate)
        }
    }
}

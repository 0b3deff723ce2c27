/*
 * Holds the single image URL of a native ad. Moshi reads and writes it under the key imageUrl. The
 * static create factory lets Java callers build one.
 */
package com.criteo.publisher.advancednative

import androidx.annotation.Keep
import com.criteo.publisher.annotation.Internal
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.net.URL

/**
 * Media object holding the URL of the main image.
 */
@Keep
@JsonClass(generateAdapter = true)
data class CriteoMedia(
        @Json(name = "imageUrl")
        @field:Internal("AdMob Adapter")
        val imageUrl: URL
) {

    companion object {
        @JvmStatic
        fun create(imageUrl: URL): CriteoMedia {
            return CriteoMedia(imageUrl)
        }
    }

}

package com.jalrilor.mask

import android.net.Uri

/**
 * The one site configuration: its home page, which links belong to it, the download folder, the
 * user agent and the element that marks a finished page.
 */
object AppConfigHolder : SiteSettings {
    private const val DOMAIN = "xvideos.com"

    override fun getBaseUrl(): String = "https://www.$DOMAIN"

    // A URL with no host, or with a host that is neither the domain nor under it, is off the site.
    override fun isExcludedUrl(url: String?): Boolean {
        val host = Uri.parse(url ?: "").host ?: return true
        return !host.equals(DOMAIN, true) && !host.endsWith(".$DOMAIN", true)
    }

    override fun getDownloadFolder(): String = "us"

    // Video pages have two path segments, the first starting with "video".
    override fun isVideoUrl(url: String?): Boolean {
        val segments = Uri.parse(url ?: "").pathSegments
        return segments.size == 2 && segments[0].startsWith("video", true)
    }

    override fun getUserAgent(): String =
        "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) " +
                "Chrome/131.0.0.0 Mobile Safari/537.36"

    override fun getReadyElementSelector(url: String?): String = "#page"
}

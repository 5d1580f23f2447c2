package com.jalrilor.mask;

/**
 * Site configuration. XvideosPageHandler reads it from AppConfigHolder and calls only
 * isExcludedUrl.
 */
public interface SiteSettings {
    String getBaseUrl();

    boolean isExcludedUrl(String url);

    String getDownloadFolder();

    boolean isVideoUrl(String url);

    String getUserAgent();

    String getReadyElementSelector(String url);
}

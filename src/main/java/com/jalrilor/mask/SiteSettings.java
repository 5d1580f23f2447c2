package com.jalrilor.mask;

/**
 * Site configuration. XvideosPageHandler reads it from AppConfigHolder and calls only
 * isExcludedUrl.
 */
public interface SiteSettings {
    String getBaseUrl();

    boolean isExcludedUrl(String url);

    String getCountryCode();

    boolean isLanguageUrl(String url);

    String getLanguageCode();

    String resolveLocalizedUrl(String url);
}

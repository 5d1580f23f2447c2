package com.jalrilor.mask;

public interface AppBrowser {
    /**
     * XvideosPageHandler.onPageFinished passes script text here as well as URLs.
     */
    void openUrl(String url);

    void openUrl(String url, boolean newTab);
}

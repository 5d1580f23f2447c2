package com.jalrilor.mask;

public interface AppBrowser {
    /**
     * Runs JavaScript in the current page.
     */
    void runScript(String script);

    void openUrl(String url, boolean newTab);
}

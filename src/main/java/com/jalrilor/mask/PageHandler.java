/*
 * Site-specific hooks for a web view: cookies to preset, link routing, title cleanup, post-load
 * scripting and loading by key.
 */
package com.jalrilor.mask;

import java.util.List;

public interface PageHandler {
    List<String> getCookies(String baseUrl);

    boolean shouldOverrideUrl(String url, String sourceUrl);

    String filterTitle(String url, String title);

    void onPageFinished(String url);

    void loadWithKey(String key);
}

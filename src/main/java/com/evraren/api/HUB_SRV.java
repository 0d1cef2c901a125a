/*
 * Lists the selectable hub servers, each pairing a base URL with an HTTPS flag.
 * SelvasManager.setApiDomainName maps a domain name to one of these constants, and
 * Constants.setHubSrvType reads its URL through the package-private getSrvURL. The stored flag is
 * kept apart from Constants.isHttps, which derives the answer from the URL text instead.
 */
package com.evraren.api;

public enum HUB_SRV {
    KR_OBT("https://fr-api2.hub.example", true),
    HP_API("https://hp-api.partner.example", true),
    HP_IDS_TEST("http://ids-test.partner.example:4430", false),
    HP_DEV("http://donut.hub.example", false),
    HP_QA("http://eclair.hub.example", false),
    HP_PANHU_REVIEW("http://203.0.113.10:80", false),
    HP_APPLE_REVIEW("http://203.0.113.11:80", false),
    HP_INTER_CBT("http://inter-cbt.partner.example:80", false),
    HP_INTER_PUB("http://203.0.113.12:80", false),
    HP_KR_CBT("http://hub-web-kr-cbt.hub.example:80", false),
    FR_KR_CBT("https://fr-api.hub.example", true),
    TT_KR("https://tt-api.hub.example", true),
    DEV("https://donut.hub.example", true),
    PRODUCT_SELVAS("https://api.hub.example", true),
    PRODUCT_PLAY_SELVAS("https://api.play.hub.example:10443", true);


    private final String mUrl;
    private final boolean mIsHttps;

    HUB_SRV(String url, boolean isHttps) {
        mUrl = url;
        mIsHttps = isHttps;
    }

    String getSrvURL() {
        return  mUrl;
    }

    public boolean isHttps() {
        return  mIsHttps;
    }
}

/*
 * Stand-in for the WeChat SDK's request base type (com.tencent.mm.sdk.openapi.BaseReq): a request
 * sent through IWXAPI.sendReq, with its transaction id.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
    public String transaction;
}

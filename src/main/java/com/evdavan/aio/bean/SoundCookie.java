/*
 * Holds the three CloudFront signed-cookie values; Gson maps each field to its header-style JSON
 * key.
 */
package com.evdavan.aio.bean;

import com.google.gson.annotations.SerializedName;

public class SoundCookie {
    @SerializedName("CloudFront-Key-Pair-Id")
    private String CloudFrontKeyPairId;

    @SerializedName("CloudFront-Policy")
    private String CloudFrontPolicy;

    @SerializedName("CloudFront-Signature")
    private String CloudFrontSignature;
}

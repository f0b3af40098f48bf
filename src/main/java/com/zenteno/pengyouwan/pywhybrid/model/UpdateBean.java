/*
 * Update answer held in plain public fields, so absent values stay null or false.
 */
package com.zenteno.pengyouwan.pywhybrid.model;

/**
 * 服务器返回的更新信息
 */
public class UpdateBean {
    public String downurl;
    public String hash;
    public boolean has_update;
    public String source_version;
}

/*
 * Server response mapped by Gson, with each @Expose field taking the JSON key named in its
 * @SerializedName. Getters turn missing text into "" and a missing agent list into an empty array,
 * so callers need no null checks. getExpirationMillis converts the expiry duration from seconds to
 * milliseconds. The two channel maps carry no annotations and hold channel data alongside the
 * response fields.
 */
package com.pa.solvavia.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ServerConfig {
    @Expose
    @SerializedName("updateUrl")
    String updateUrl;
    @Expose
    @SerializedName("userAgent")
    private String userAgent;
    @Expose
    @SerializedName("userAgents")
    private String[] userAgents;
    @Expose
    @SerializedName("playlist")
    String[] playlistUrls;
    @Expose
    @SerializedName("shouldExpire")
    public boolean shouldExpire;
    @Expose
    @SerializedName("expDuration")
    private long expDurationSeconds;
    @Expose
    @SerializedName("expirationDate")
    public String expirationDate;
    @Expose
    @SerializedName("expirationMessage")
    private String expirationMessage;
    @Expose
    @SerializedName("invalidMessage")
    private String invalidMessage;
    @Expose
    @SerializedName("activationMessage")
    private String activationMessage;
    @Expose
    @SerializedName("updateMessage")
    private String updateMessage;
    @Expose
    @SerializedName("displayName")
    private String displayName;
    @Expose
    @SerializedName("epg_url")
    private String epgUrl;
    @Expose
    @SerializedName("result")
    int resultCode;
    @Expose
    @SerializedName("request_id")
    String requestId;
    /**
     * Not annotated like the fields above; they hold channels keyed by group name in insertion
     * order and by id.
     */
    public LinkedHashMap<String, ArrayList<Channel>> channelGroups;
    HashMap<Integer, Channel> channelsById;

    public ServerConfig() {
    }

    public final String getUpdateMessage()
    {
        return this.updateMessage == null ? "" : this.updateMessage;
    }

    public final String getUpdateUrl()
    {
        return this.updateUrl == null ? "" : this.updateUrl;
    }

    public final String getUserAgent() {
        return this.userAgent == null ? "" : this.userAgent;
    }

    public final String[] getUserAgents()
    {
        // The empty array is new on each call, but a non-null array is returned itself, so writes
        // to it change this config.
        return this.userAgents == null ? new String[0] : this.userAgents;
    }

    public final String getDisplayName() {
        return this.displayName == null ? "" : this.displayName;
    }

    public final String getEpgUrl()
    {
        return this.epgUrl == null ? "" : this.epgUrl;
    }

    public final String getExpirationMessage()
    {
        return this.expirationMessage == null ? "" : this.expirationMessage;
    }

    public final String getInvalidMessage()
    {
        return this.invalidMessage == null ? "" : this.invalidMessage;
    }

    public final String getActivationMessage()
    {
        return this.activationMessage == null ? "" : this.activationMessage;
    }

    public final long getExpirationMillis() {
        // Adds a fixed 5000 ms to the duration: 60 seconds gives 65000 ms, and an absent value of
        // 0 still gives 5000 ms.
        return this.expDurationSeconds * 1000L + 5000L;
    }
}

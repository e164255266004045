/*
 * Downloads playlists with OkHttp and merges every entry into group and id maps shared by all
 * requests. A response passes through ResponseHandler to a ParseTask on a background thread, where
 * PlaylistParser hands each entry to onChannel, and the outcome returns to onParsed. Both onParsed
 * and handleError then poll pendingRequests and enqueue the next request, so each finished request
 * releases one more. An empty queue ends in onResult over the shared maps, and failures reaching
 * totalRequests end in onError, so listener and totalRequests must be set before responses arrive.
 */
package com.pa.solvavia.data.reader.playlist;

import android.text.TextUtils;

import com.pa.solvavia.data.Channel;
import com.pa.solvavia.data.ChannelIndex;
import com.pa.solvavia.data.EpgRepository;
import com.pa.solvavia.data.ProviderErrorType;
import com.pa.solvavia.data.reader.ProviderException;
import com.pa.solvavia.data.reader.ResultListener;
import com.pa.solvavia.util.ConnectivityChecker;
import com.pa.solvavia.util.TaskResult;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;

public final class PlaylistLoader implements ParseCallback, ChannelCallback {
    /**
     * Starts empty; loadChannels sets it to All Channels, then onChannel sets it to each added
     * channel's group.
     */
    private String defaultGroup = "";
    /**
     * Input position of each Request, used to choose the ParseTask playlist index.
     */
    ConcurrentHashMap<Request, Integer> requestIndexes = new ConcurrentHashMap<>();
    public ArrayDeque<Request> pendingRequests = new ArrayDeque<>();
    /**
     * Kept across requests and handed to onResult too, so a success can still list errors.
     */
    public ArrayList<ProviderException> errors = new ArrayList<>();
    private int failedCount = 0;
    private int successCount = 0;
    /**
     * Only when failedCount equals this does handleError report onError instead of continuing.
     */
    public int totalRequests;
    ResponseBody responseBody = null;
    public boolean publish = true;
    public String[] userAgents = new String[0];
    /**
     * Set per parse; onChannel stamps it on channels and picks the default agent with it.
     */
    int playlistIndex = 0;
    AtomicInteger channelCounter = new AtomicInteger(0);
    private final LinkedHashMap<String, ArrayList<Channel>> channelsByGroup = new LinkedHashMap<>();
    public ResultListener listener;
    public final String[] urls;
    public final OkHttpClient httpClient;
    private final HashMap<Integer, Channel> channelsById;

    public PlaylistLoader(String[] urls) {
        this.urls = urls;
        this.channelsById = new LinkedHashMap<>();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10L, TimeUnit.SECONDS);
        builder.readTimeout(10L, TimeUnit.SECONDS);
        builder.writeTimeout(30L, TimeUnit.SECONDS);
        this.httpClient = builder.build();
    }

    /**
     * Uses a built-in agent when the array is null or empty or the chosen slot is null, and slot 0
     * when the index is past the end. Example: with {"A", null}, index 1 gives the built-in agent
     * and index 5 gives "A".
     */
    private String getUserAgent(int i) {
        String format = String.format(Locale.US, "NEXTIPTV CWB %s (%d)", "1.0.0", 2);
        return (this.userAgents == null || this.userAgents.length == 0) ? format : this.userAgents.length > i ? this.userAgents[i] != null ? this.userAgents[i] : format : this.userAgents[0] != null ? this.userAgents[0] : format;
    }

    /**
     * Callers increment failedCount first. Unless every request has now failed, it sends the next
     * queued request, or reports onResult with whatever succeeded once none remain; for example,
     * with totalRequests 3, a first failure makes failedCount 1, so the next request goes out.
     */
    public final void handleError(ProviderException providerException) {
        this.errors.add(providerException);
        if (this.totalRequests != this.failedCount) {
            Request poll = this.pendingRequests.poll();
            if (poll == null) {
                this.listener.onResult(new ChannelIndex(this.channelsByGroup, this.channelsById), this.successCount, this.failedCount, this.errors, this.publish, false);
                return;
            }
            this.httpClient.newCall(poll).enqueue(new ResponseHandler(poll));
        } else if (this.listener != null) {
            this.listener.onError(this.errors);
        }
    }

    /**
     * Runs on the main thread after a ParseTask; a null outcome or a wrapped exception counts as a
     * PARSE failure for the URL, anything else as a success that releases the next request.
     */
    @Override
    public final void onParsed(TaskResult<ChannelIndex> outcome, String url) {
        if (outcome == null) {
            ProviderException providerException = new ProviderException(ProviderErrorType.PARSE, url);
            this.errors.add(providerException);
            this.failedCount++;
            handleError(providerException);
        } else if (outcome.error != null) {
            ProviderException providerException = new ProviderException(outcome.error, ProviderErrorType.PARSE, url);
            this.failedCount++;
            handleError(providerException);
        } else {
            this.successCount++;
            Request poll = this.pendingRequests.poll();
            if (poll == null) {
                this.listener.onResult(new ChannelIndex(this.channelsByGroup, this.channelsById), this.successCount, this.failedCount, this.errors, this.publish, false);
                return;
            }
            this.httpClient.newCall(poll).enqueue(new ResponseHandler(poll));
        }
    }

    /**
     * Makes sure All Channels exists before parsing, since onChannel adds every channel to it.
     */
    private LinkedHashMap<String, ArrayList<Channel>> loadChannels(BufferedSource source) {
        if (this.channelsByGroup.size() == 0) {
            this.channelsByGroup.put("All Channels", new ArrayList<>());
            this.defaultGroup = "All Channels";
        }
        PlaylistParser.getInstance().parse(source, this);
        // Closing also releases the shared responseBody; errors from either close are ignored.
        if (source != null) {
            try {
                source.close();
                this.responseBody.close();
            } catch (Exception ignored) {
            }
        }
        return this.channelsByGroup;
    }

    /**
     * Called off the main thread by ParseTask; the returned ChannelIndex wraps the shared maps, so
     * it also holds channels from earlier playlists.
     */
    public final ChannelIndex parsePlaylists(BufferedSource[] sources, int i) {
        this.playlistIndex = i;
        for (BufferedSource source : sources) {
            loadChannels(source);
        }
        return new ChannelIndex(this.channelsByGroup, this.channelsById);
    }

    /**
     * Builds a request per string that toUrl turns into a URL; the index advances for every input
     * string, even rejected ones, so it matches the input position: if the first string yields no
     * URL, the second string's request still gets index 1 and agent slot 1.
     */
    public final Request[] createRequests(String[] urlStrings) {
        if (urlStrings == null) {
            return null;
        }
        ArrayList<Request> requests = new ArrayList<>();
        boolean created = false;
        int i = -1;
        for (String str : urlStrings) {
            URL url = ConnectivityChecker.toUrl(str);
            i++;
            if (url != null) {
                try {
                    Request request = new Request.Builder().url(url).header("User-Agent", getUserAgent(i)).build();
                    requests.add(request);
                    this.requestIndexes.put(request, Integer.valueOf(i));
                    created = true;
                } catch (Exception ignored) {
                }
            }
        }
        if (!created) {
            return null;
        }
        return requests.toArray(new Request[0]);
    }

    @Override
    public final void onChannel(RawChannel rawChannel) {
        // The lock guards the group map and defaultGroup, because entries arrive from the
        // ParseTask background thread.
        synchronized (this.channelsByGroup) {
            if (rawChannel.group == null || rawChannel.group.equals("")) {
                rawChannel.group = this.defaultGroup;
            }
            if (!this.channelsByGroup.containsKey(rawChannel.group)) {
                this.channelsByGroup.put(rawChannel.group, new ArrayList<>());
            }
            if (rawChannel.name == null) {
                rawChannel.name = "";
            }
            float f = 0.0f;
            // A missing or unreadable shift leaves f at 0, so no offset is recorded.
            try {
                f = Float.valueOf(rawChannel.tvgShift);
            } catch (Exception ignored) {
            }
            // A shift is recorded only when it is non-zero and a tvgId exists, keyed by the
            // lowercased tvgId.
            if (!(f == 0.0f || TextUtils.isEmpty(rawChannel.tvgId))) {
                String str = rawChannel.tvgId.toLowerCase();
                // The value is in hours and scaled by 60 to minutes; for example 1.5 gives 90
                // minutes, which is 5,400,000 ms.
                long millis = TimeUnit.MINUTES.toMillis(Math.round(f * 60.0f));
                EpgRepository.getChannelOffsets().put(str, Long.valueOf(millis));
            }
            Channel channel = new Channel(rawChannel.name, rawChannel.url, rawChannel.group, rawChannel.tvgId, "", rawChannel.name != null && rawChannel.name.indexOf('[') != -1);
            // An agent set on the entry wins over the playlist's agent.
            channel.userAgent = !TextUtils.isEmpty(rawChannel.userAgent) ? rawChannel.userAgent : getUserAgent(this.playlistIndex);
            channel.catchup = rawChannel.catchup;
            channel.logoUrl = rawChannel.logo;
            channel.playlistIndex = this.playlistIndex;
            channel.id = this.channelCounter.incrementAndGet();
            this.channelsByGroup.get(rawChannel.group).add(channel);
            // Entries already in All Channels are not added to it a second time.
            if (!rawChannel.group.equals("All Channels")) {
                this.channelsByGroup.get("All Channels").add(channel);
            }
            // An ungrouped entry that follows inherits this group; after a News entry, an entry
            // with an empty group also goes to News.
            this.defaultGroup = channel.group;
        }
    }

    public final class ResponseHandler implements Callback {
        Request request;

        public ResponseHandler(Request request) {
            this.request = request;
        }

        @Override
        public final void onFailure(Call call, IOException e) {
            ProviderException providerException;
            if (e instanceof SocketTimeoutException) {
                providerException = new ProviderException(e, ProviderErrorType.CONNECTION_TIMEOUT, this.request.url().toString());
            } else if (e instanceof UnknownHostException) {
                providerException = new ProviderException(e, ProviderErrorType.UNKNOWN_HOST, this.request.url().toString());
            } else {
                providerException = new ProviderException(e, ProviderErrorType.CONNECTION, this.request.url().toString());
            }
            PlaylistLoader.this.failedCount++;
            PlaylistLoader.this.handleError(providerException);
        }

        @Override
        public final void onResponse(Call call, Response response) {
            // A non-2xx status becomes an HTTP failure carrying the code, and the unparsed
            // response is closed.
            if (!response.isSuccessful()) {
                PlaylistLoader.this.failedCount++;
                PlaylistLoader.this.handleError(new ProviderException(ProviderErrorType.HTTP, this.request.url().toString(), response.code()));
                try {
                    response.close();
                } catch (Exception ignored) {
                }
            } else {
                PlaylistLoader.this.responseBody = response.body();
                // Anything not declared as a video type is parsed, including a body with no
                // content type; a video type is a FORMAT failure.
                if (response.body() == null || response.body().contentType() == null || !response.body().contentType().type().equals("video")) {
                    // The body's source is parsed on a ParseTask; a request absent from
                    // requestIndexes uses index 0.
                    new ParseTask(PlaylistLoader.this, PlaylistLoader.this, PlaylistLoader.this.requestIndexes.get(this.request) == null ? 0 : PlaylistLoader.this.requestIndexes.get(this.request).intValue(), this.request.url().toString()).execute(new BufferedSource[]{response.body().source()});
                    return;
                }
                PlaylistLoader.this.failedCount++;
                PlaylistLoader.this.handleError(new ProviderException(ProviderErrorType.FORMAT, this.request.url().toString()));
                try {
                    response.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}

/*
 * Activates the app against a remote server and then loads its channel playlists and guide.
 * registerDevice posts the encoded device details and credentials. The callback decodes the reply
 * into the static activation config and either reports an ActivationError or calls onActivated and
 * then loadPlaylists. A PlaylistLoader returns its results through onResult or onError, which
 * publish the channel groups into activation or send an error report. Each listener call is posted
 * to the activity's UI thread. The HTTP client is shared by the activation request and the
 * reports.
 */
package com.pa.solvavia.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.codecs.common.Builder;
import com.google.gson.Gson;
import com.pa.solvavia.R;
import com.pa.solvavia.data.reader.ProviderException;
import com.pa.solvavia.data.reader.ResultListener;
import com.pa.solvavia.data.reader.playlist.PlaylistLoader;
import com.pa.solvavia.support.AppVersion;
import com.pa.solvavia.support.Decryptor;
import com.pa.solvavia.support.DeviceInfo;
import com.pa.solvavia.support.DohDns;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActivationManager implements ResultListener {
    /**
     * Every request body is sent as raw bytes of this type, because the JSON is encoded before
     * sending.
     */
    private static final MediaType OCTET_STREAM_TYPE = MediaType.parse("application/octet-stream");
    /**
     * Shared by the whole app, so ChannelGroups and other readers see whatever the last activation
     * reply or published playlist put here.
     */
    public static ServerConfig activation;
    private String activationCode = "";
    private String tokenKey = "";
    private String codeKey = "";
    ActivationListener listener;
    private OkHttpClient httpClient;
    private Request request;
    private Dns dns = new DohDns();
    private Activity activity;
    private String token;
    /**
     * OkHttp runs these methods on its own thread, so each listener call is routed through
     * notifyError or runOnUiThread.
     */
    private Callback callback = new Callback() {
        @Override
        public final void onFailure(Call call, IOException e) {
            notifyError(ActivationError.UNABLE_TO_CONNECT);
        }

        @Override
        public final void onResponse(Call call, Response response) {
            if (!response.isSuccessful()) {
                // A code of -1 is mapped to its own error, separate from every other unsuccessful
                // status.
                if (response.code() == -1) {
                    notifyError(ActivationError.HTTP_NEGATIVE_RESPONSE_CODE);
                    return;
                } else {
                    notifyError(ActivationError.HTTP_ERROR);
                    return;
                }
            }
            // Saving an empty string when no DoH server is set clears any server a previous run
            // stored.
            if (!TextUtils.isEmpty(DohDns.server)) {
                PlaylistStorage.savePreference((Context) ActivationManager.this.activity, "doh", DohDns.server);
            } else {
                PlaylistStorage.savePreference((Context) ActivationManager.this.activity, "doh", "");
            }
            try {
                // The body is decoded by Builder before it is parsed, and a null body, a decoding
                // failure or bad JSON all end in the catch as UNKNOWN.
                String responseText = new String(new Builder().avCodecAlloc(response.body().bytes())).trim();
                ServerConfig activationResponse = (ServerConfig) new Gson().fromJson(responseText, ServerConfig.class);
                boolean requiredUpdate = false;
                // The reply replaces the global config before it is checked, so a rejected code
                // still overwrites activation.
                activation = activationResponse;
                if (!TextUtils.isEmpty(ActivationManager.activation.updateUrl)) {
                    requiredUpdate = true;
                }
                // The checks run in order: a non-empty updateUrl first, then resultCode 2 as
                // invalid and 0 as expired, and any other code is success. For example, resultCode
                // 1 with an empty updateUrl calls onActivated and then loads the playlists.
                if (requiredUpdate) {
                    notifyError(ActivationError.REQUIRED_UPDATE);
                } else if (ActivationManager.activation.resultCode == 2) {
                    notifyError(ActivationError.ACTIVATION_CODE_INVALID);
                } else if (ActivationManager.activation.resultCode == 0) {
                    notifyError(ActivationError.ACTIVATION_CODE_EXPIRED);
                } else {
                    ActivationManager.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            listener.onActivated();
                        }
                    });
                    // This runs on the OkHttp thread, not the UI thread.
                    loadPlaylists();
                }
            } catch (Exception e) {
                notifyError(ActivationError.UNKNOWN);
            }
        }
    };

    /**
     * Runs once the activation server has accepted the code: a cached playlist under the same key
     * is shown at once, then the response's playlists and guide are loaded.
     */
    public final void loadPlaylists() {
        boolean cached = false;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ActivationManager.this.activity.getApplicationContext());
        // The cache is keyed by the playlist URLs joined with commas, so a reply listing a and b
        // matches only a key saved as "a,b". The default "NA" makes a first run miss.
        if (preferences.getString("cache_playlist_key", "NA").equals(TextUtils.join(",", ActivationManager.activation.playlistUrls))) {
            PlaylistStorage.PlaylistCacheEntry playlistResponse = (PlaylistStorage.PlaylistCacheEntry) PlaylistStorage.loadObject(ActivationManager.this.activity, "playlist_cache_fst.zl");
            if (playlistResponse != null) {
                // Passing publish=true publishes the cached groups right away, and
                // fromCache=true stops the cache from being rewritten.
                onResult(playlistResponse.index, playlistResponse.channelCount, playlistResponse.groupCount, playlistResponse.errors, true, true);
                cached = true;
            }
        }
        PlaylistLoader reader = new PlaylistLoader(ActivationManager.activation.playlistUrls);
        String[] userAgents = null;
        try {
            userAgents = ActivationManager.activation.getUserAgents();
        } catch (Exception ignored) {
        }
        reader.listener = ActivationManager.this;
        reader.publish = !cached;  // true only if not from cache
        reader.userAgents = userAgents;
        // A null result means the URLs could not be turned into requests, and this manager, as the
        // loader's listener, then gets an INVALID_URL error.
        Request[] requests = reader.createRequests(reader.urls);
        if (requests == null) {
            if (reader.listener != null) {
                reader.errors.add(new ProviderException(ProviderErrorType.INVALID_URL, ""));
                reader.listener.onError(reader.errors);
            }
        } else {
            // The requests are queued and only the first is sent here; the rest are
            // taken from pendingRequests by ResponseHandler.
            reader.totalRequests = requests.length;
            for (Request req : requests) {
                reader.pendingRequests.offer(req);
            }
            // With zero requests the queue is empty, and the poll-queue error is raised instead of
            // sending anything.
            Request nextReq = reader.pendingRequests.poll();
            if (nextReq != null) {
                Call newCall = reader.httpClient.newCall(nextReq);
                newCall.enqueue(reader.new ResponseHandler(nextReq));
            } else {
                reader.handleError(new ProviderException(ProviderErrorType.INVALID_URL_ERROR_POLL_QUEUE, "invalid_url"));
            }
        }
        // The guide loads whether or not the playlists succeed, and any failure here is ignored.
        try {
            if (activation != null && !TextUtils.isEmpty(activation.getEpgUrl())) {
                EpgRepository.load(new URL[]{new URL(activation.getEpgUrl())}, ActivationManager.this.activity);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The keys are built before any request, because addCredentials uses them as JSON names.
     */
    public ActivationManager(Activity activity, String code, ActivationListener listener) {
        this.activationCode = code;
        this.listener = listener;
        this.activity = activity;
        // The client (with the DoH resolver) is built here, so reports can be sent by a manager
        // whose playlists are loaded without registerDevice.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.dns(this.dns);
        OkHttpClient.Builder clientBuilder = builder;
        clientBuilder.followRedirects(true);
        clientBuilder.followSslRedirects(true);
        this.httpClient = builder.build();
        initCodeKey();
        initTokenKey();
        // token has no initializer, so this branch runs on every construction. A failed decrypt
        // leaves token null and reports VERIFICATION_ERROR to the listener.
        if (TextUtils.isEmpty(this.token)) {
            try {
                Decryptor decoder = new Decryptor();
                this.token = new String(decoder.decrypt("7108d37ced6f42934c3e0e4ae7fc6baa452df260d15365d76055bb212410f6e67c24a784c1c91773c3d5152618ebdf8c"));
            } catch (Exception e) {
                notifyError(ActivationError.VERIFICATION_ERROR);
            }
        }
    }

    /**
     * Sends a NO_ACCESS report and then passes the first error's type to the listener, or UNKNOWN
     * when the list is null or empty.
     */
    private void reportErrors(ArrayList<ProviderException> errors) {
        sendReport(errors, AccessState.NO_ACCESS);
        ProviderErrorType errorType = ProviderErrorType.UNKNOWN;
        if ((errors != null) && !errors.isEmpty()) {
            errorType = errors.get(0).errorType;
        }
        final ProviderErrorType finalErrorType = errorType;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                listener.onProviderError(finalErrorType);
            }
        });
    }

    /**
     * Fire-and-forget: both callbacks ignore the result. An empty or null list sends nothing.
     */
    private void sendReport(ArrayList<ProviderException> errors, AccessState accessState) {
        if (errors == null || errors.isEmpty()) {
            return;
        }
        JSONArray jsonArray = new JSONArray();
        try {
            for (ProviderException error : errors) {
                JSONObject errorObj = new JSONObject();
                errorObj.put("type", error.errorType.name());
                errorObj.put("playlist", error.message == null ? "" : error.message);
                errorObj.put("statusCode", error.httpCode);
                jsonArray.put(errorObj);
            }
        } catch (Exception ignored) {
        }
        JSONObject mainJson = new JSONObject();
        addCredentials(mainJson);
        try {
            mainJson.put("accessState", accessState.name());
            mainJson.put("intent", "report");
            mainJson.put("errors", jsonArray);
            // The id is "n/a" when the reply had none, and it is left out entirely when no
            // activation reply exists.
            if (activation != null) {
                mainJson.put("id", activation.requestId == null ? "n/a" : activation.requestId);
            }
        } catch (Exception ignored) {
        }
        // Reports are encoded the same way as the activation request and posted to the same
        // endpoint.
        byte[] encodedData = new Builder().createAvCodecContext(this.activity, mainJson);
        RequestBody requestBody = RequestBody.create(OCTET_STREAM_TYPE, encodedData);
        Request.Builder requestBuilder = newRequestBuilder();
        requestBuilder.header(this.activity.getString(R.string.application_address), this.activity.getString(R.string.app_name));
        requestBuilder.method("POST", requestBody);
        Request reportRequest = requestBuilder.build();
        this.httpClient.newCall(reportRequest).enqueue(new Callback() {
            @Override
            public final void onFailure(Call call, IOException e) {
            }

            @Override
            public final void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    /**
     * Callers may be on any thread, so the failure is always delivered on the UI thread.
     */
    private void notifyError(final ActivationError error) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                listener.onActivationFailed(error);
            }
        });
    }

    /**
     * Sends the activation request with the client the constructor built; httpClient is reused
     * later for reports.
     */
    public final void registerDevice() {
        JSONObject credentialsJson = new JSONObject();
        try {
            // Failing to add these fields is ignored, so the request still goes out with the
            // credentials.
            credentialsJson.put("device", DeviceInfo.get(this.activity));
            credentialsJson.put("appVersion", AppVersion.get(this.activity));
        } catch (Exception ignored) {
        }
        addCredentials(credentialsJson);
        byte[] encodedJson = new Builder().createAvCodecContext(this.activity, credentialsJson);
        RequestBody body = RequestBody.create(OCTET_STREAM_TYPE, encodedJson);
        Request.Builder requestBuilder = newRequestBuilder();
        requestBuilder.header(this.activity.getString(R.string.application_address), this.activity.getString(R.string.app_name));
        requestBuilder.method("POST", body);
        this.request = requestBuilder.build();
        this.httpClient.newCall(this.request).enqueue(this.callback);
    }

    /**
     * Called by the loader and also directly from loadPlaylists with a cached entry. errors must
     * be non-null, since an empty result adds an EMPTY error to it.
     */
    @Override
    public final void onResult(final ChannelIndex playlist, final int successCount, final int failedCount, final ArrayList<ProviderException> errors, final boolean publish, final boolean fromCache) {
        // A result counts as empty when it has no groups, or when its only group is "All Channels"
        // and that group holds no channels.
        if (playlist.groupedChannels == null || playlist.groupedChannels.size() == 0 || (playlist.groupedChannels.size() == 1 && playlist.groupedChannels.get("All Channels").size() == 0)) {
            errors.add(new ProviderException(ProviderErrorType.EMPTY, "unknown"));
            reportErrors(errors);
            return;
        }
        // Only a fresh result with no failed playlist is cached, and the write runs in the background.
        if (!fromCache && failedCount == 0) {
            AsyncTask.execute(new Runnable() {
                @Override
                public final void run() {
                    // The cache key is written only when URLs exist, so loadPlaylists can match it
                    // against the next reply.
                    if (activation.playlistUrls != null) {
                        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                .edit()
                                .putString("cache_playlist_key", TextUtils.join(",", activation.playlistUrls))
                                .apply();
                    }
                    PlaylistStorage.saveObjectAtomically(ActivationManager.this.activity, new PlaylistStorage.PlaylistCacheEntry(playlist, successCount, failedCount, errors), "playlist_cache_fst.zl");
                }
            });
        }
        // When publish is false nothing is published and the listener is not called.
        if (publish) {
            // The groups and the id lookup are replaced together. The PARTIAL_ACCESS report is
            // sent only when some playlist failed, because sendReport skips an empty list.
            activation.channelGroups = playlist.groupedChannels;
            sendReport(errors, AccessState.PARTIAL_ACCESS);
            activation.channelsById = playlist.channelsById;
            ActivationManager.this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // The first argument passes successCount + failedCount as the total.
                    listener.onPlaylistLoaded(successCount + failedCount, failedCount, publish);
                }
            });
        }
    }

    /**
     * Called when the loader has no usable result, and handled like an empty playlist.
     */
    @Override
    public final void onError(ArrayList<ProviderException> errors) {
        reportErrors(errors);
    }

    private static Request.Builder newRequestBuilder() {
        String url = new String(new Builder().avCodecStream()).trim();
        Request.Builder requestBuilder = new Request.Builder();
        // One trailing slash is stripped, so an address ending in "/api/" becomes "/api".
        requestBuilder.url(url.replaceAll("/$", ""));
        return requestBuilder;
    }

    /**
     * The names come from initCodeKey and initTokenKey, and a put that fails is ignored.
     */
    private void addCredentials(JSONObject json) {
        try {
            json.put(codeKey, this.activationCode);
            json.put(tokenKey, this.token);
        } catch (Exception ignored) {
        }
    }

    // Builds the JSON key under which the token is sent.
    private void initTokenKey() {
        // Guarded so a second call does not append the key twice.
        if (TextUtils.isEmpty(this.tokenKey)) {
            int[] values = {47074, 4090, 4082, 12171, 1922, 26522, 22418, 8106};
            // Each int becomes one char after a fixed sequence of XOR, add and 16-bit rotate
            // steps, and the second step also subtracts the position i.
            for (int i = 0; i < values.length; ++i) {
                int encoded = values[i];
                int current = encoded;
                int mixed = (current + 1 ^ 0xa848) + 51273;
                int shifted = mixed << 13;
                int rotated = shifted | ((mixed & 0xFFFF) >> 3);
                int masked = rotated & 0xFFFF;
                int next = masked + 1;
                mixed = next - i;
                shifted = mixed << 7;
                rotated = shifted | ((mixed & 0xFFFF) >> 9);
                masked = rotated & 0xFFFF;
                next = masked + 1;
                next = next ^ 0xFFFF;
                shifted = next << 1;
                rotated = shifted | ((next & 0xFFFF) >> 15);
                masked = rotated & 0xFFFF;
                next = masked & 0xFFFF;
                this.tokenKey += (char) next;
            }
        }
    }

    // Builds the JSON key under which the activation code is sent.
    private void initCodeKey() {
        // Guarded so a second call does not append the key twice.
        if (TextUtils.isEmpty(this.codeKey)) {
            int[] values = {9466, 13562, 48377, 25849, 36089, 9466, 48377, 25849, 21753, 19705, 13563, 21753, 15610, 1273};
            // Each int becomes one char through XOR, add and two 16-bit rotates with increments,
            // and unlike initTokenKey the position is not mixed in.
            for (int i = 0; i < values.length; ++i) {
                int encoded = values[i];
                int current = encoded;
                int mixed = (current ^ 0x224f) + 55629;
                int shifted = mixed << 3;
                int rotated = shifted | ((mixed & 0xFFFF) >> 13);
                int masked = rotated & 0xFFFF;
                int next = masked + 1;
                mixed = next;
                shifted = mixed << 2;
                rotated = shifted | ((mixed & 0xFFFF) >> 14);
                masked = rotated & 0xFFFF;
                next = masked + 1;
                next = next & 0xFFFF;
                this.codeKey += (char) next;
            }
        }
    }

    /**
     * PARTIAL_ACCESS tags reports sent after playlists were published, and NO_ACCESS tags reports
     * sent after loading failed.
     */
    public enum AccessState {
        PARTIAL_ACCESS,
        NO_ACCESS
    }

    /**
     * ActivationManager calls every method here through runOnUiThread.
     */
    public interface ActivationListener {
        void onPlaylistLoaded(int total, int failed, boolean published);

        void onProviderError(ProviderErrorType errorType);

        void onActivationFailed(ActivationError errorType);

        void onActivated();
    }
}

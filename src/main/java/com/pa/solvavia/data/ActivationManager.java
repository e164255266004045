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
import com.pa.solvavia.data.reader.ReaderListener;
import com.pa.solvavia.data.reader.remote.PlaylistReader;
import com.pa.solvavia.support.AppVersion;
import com.pa.solvavia.support.Decryptor;
import com.pa.solvavia.support.DeviceInfo;
import com.pa.solvavia.support.DohDns;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import okhttp3.f;
import okhttp3.n;
import okhttp3.t;
import okhttp3.u;
import okhttp3.w;
import okhttp3.x;
import okhttp3.y;
import okhttp3.z;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers the device with the activation server, stores the response in the static activation
 * field, and then starts loading playlists.
 */
public final class ActivationManager implements ReaderListener {
    private static final t OCTET_STREAM_TYPE = t.a("application/octet-stream");
    public static ActivationResponse activation;
    private String activationCode = "";
    private String tokenKey = "";
    private String codeKey = "";
    ActivationListener listener;
    private u httpClient;
    private x request;
    private n dns = new DohDns();
    private Activity activity;
    private String token;
    private f callback = new f() {
        @Override
        public final void a(IOException e) {
            notifyError(ActivationError.UNABLE_TO_CONNECT);
        }

        // OkHttp response callback, run on a network thread; the listener is only reached through
        // runOnUiThread.
        @Override
        public final void a(z response) {
            if (!response.a()) {
                if (response.c == -1) {
                    notifyError(ActivationError.HTTP_NEGATIVE_RESPONSE_CODE);
                    return;
                } else {
                    notifyError(ActivationError.HTTP_ERROR);
                    return;
                }
            }
            // Saves the current DoH server, or "" when there is none, under the "doh" preference
            // after each successful HTTP reply.
            if (!TextUtils.isEmpty(DohDns.server)) {
                LocalStorage.putString((Context) ActivationManager.this.activity, "doh", DohDns.server);
            } else {
                LocalStorage.putString((Context) ActivationManager.this.activity, "doh", "");
            }
            try {
                String responseText = new String(new Builder().avCodecAlloc(response.g.e())).trim();
                ActivationResponse activationResponse = (ActivationResponse) new Gson().fromJson(responseText, ActivationResponse.class);
                boolean requiredUpdate = false;
                // Set before the status is checked, so activation holds the response even when
                // activation fails below.
                activation = activationResponse;
                if (!TextUtils.isEmpty(ActivationManager.activation.update)) {
                    requiredUpdate = true;
                }
                // A pending update takes precedence over the status. Status 2 is invalid and 0 is
                // expired; any other value counts as activated.
                if (requiredUpdate) {
                    notifyError(ActivationError.REQUIRED_UPDATE);
                } else if (ActivationManager.activation.status == 2) {
                    notifyError(ActivationError.ACTIVATION_CODE_INVALID);
                } else if (ActivationManager.activation.status == 0) {
                    notifyError(ActivationError.ACTIVATION_CODE_EXPIRED);
                } else {
                    ActivationManager.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            listener.onActivated();
                        }
                    });
                    boolean cached = false;
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ActivationManager.this.activity.getApplicationContext());
                    // The cache is used only when the stored key equals the current playlist list
                    // joined by commas; "NA" is the default when nothing is stored.
                    if (preferences.getString("cache_playlist_key", "NA").equals(TextUtils.join(",", ActivationManager.activation.playlists))) {
                        LocalStorage.CachedPlaylist playlistResponse = (LocalStorage.CachedPlaylist) LocalStorage.readObject(ActivationManager.this.activity, "playlist_cache_fst.zl");
                        if (playlistResponse != null) {
                            // Passing hasMoreData=true publishes the cached groups right away, and
                            // isCacheRequired=true stops the cache from being rewritten.
                            onPlaylistReceived(playlistResponse.playlist, playlistResponse.total, playlistResponse.skip, playlistResponse.errors, true, true);
                            cached = true;
                        }
                    }
                    PlaylistReader reader = new PlaylistReader(ActivationManager.activation.playlists);
                    String[] excludedCodes = null;
                    try {
                        excludedCodes = ActivationManager.activation.getExcludedCodes();
                    } catch (Exception ignored) {
                    }
                    reader.listener = ActivationManager.this;
                    // A reader that starts from cached data is marked as not fresh.
                    reader.fresh = !cached;  // true only if not from cache
                    reader.excludedCodes = excludedCodes;
                    x[] extendedUrls = reader.buildRequests(reader.playlistUrls);
                    if (extendedUrls == null) {
                        if (reader.listener != null) {
                            reader.errors.add(new ProviderException(ProviderErrorType.INVALID_URL, ""));
                            reader.listener.onErrors(reader.errors);
                        }
                    } else {
                        // The requests are queued and only the first is sent here; the rest are
                        // taken from requestQueue by RequestCallback.
                        reader.requestCount = extendedUrls.length;
                        for (x req : extendedUrls) {
                            reader.requestQueue.offer(req);
                        }
                        x nextReq = reader.requestQueue.poll();
                        if (nextReq != null) {
                            w newCall = w.a(reader.client, nextReq, false);
                            newCall.a(reader.new RequestCallback(nextReq));
                        } else {
                            reader.handleError(new ProviderException(ProviderErrorType.INVALID_URL_ERROR_POLL_QUEUE, "invalid_url"));
                        }
                    }
                    // EPG loading is best effort: a bad URL or a load failure is swallowed and
                    // does not affect activation.
                    try {
                        if (activation != null && !TextUtils.isEmpty(activation.getEpgUrl())) {
                            EpgRepository.load(new URL[]{new URL(activation.getEpgUrl())}, ActivationManager.this.activity);
                        }
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
                notifyError(ActivationError.UNKNOWN);
            }
        }
    };

    /**
     * Both JSON keys are built before addCredentials needs them. The token comes from decryption,
     * and a failure there is reported through the listener without stopping construction.
     */
    public ActivationManager(Activity activity, String code, ActivationListener listener) {
        this.activationCode = code;
        this.listener = listener;
        this.activity = activity;
        initCodeKey();
        initTokenKey();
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
     * Reports the errors to the server first, then shows the listener only the type of the first
     * error, or UNKNOWN when there are none.
     */
    private void reportErrors(ArrayList<ProviderException> errors) {
        sendReport(errors, AccessState.NO_ACCESS);
        ProviderErrorType errorType = ProviderErrorType.UNKNOWN;
        if ((errors != null) && !errors.isEmpty()) {
            errorType = errors.get(0).type;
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
     * Fire-and-forget: both callbacks ignore the result. Needs httpClient, so it only works after
     * registerDevice. An empty or null list sends nothing.
     */
    private void sendReport(ArrayList<ProviderException> errors, AccessState accessState) {
        if (errors == null || errors.isEmpty()) {
            return;
        }
        JSONArray jsonArray = new JSONArray();
        try {
            for (ProviderException error : errors) {
                JSONObject errorObj = new JSONObject();
                errorObj.put("type", error.type.name());
                errorObj.put("playlist", error.playlist == null ? "" : error.playlist);
                errorObj.put("statusCode", error.statusCode);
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
            if (activation != null) {
                mainJson.put("id", activation.id == null ? "n/a" : activation.id);
            }
        } catch (Exception ignored) {
        }
        byte[] encodedData = new Builder().createAvCodecContext(this.activity, mainJson);
        y requestBody = y.a(OCTET_STREAM_TYPE, encodedData);
        x.a_2 requestBuilder = newRequestBuilder();
        requestBuilder.a(this.activity.getString(R.string.application_address), this.activity.getString(R.string.app_name));
        requestBuilder.a("POST", requestBody);
        x reportRequest = requestBuilder.a();
        w.a(this.httpClient, reportRequest, false).a(new f() {
            @Override
            public final void a(IOException e) {
            }

            @Override
            public final void a(z response) {
            }
        });
    }

    private void notifyError(final ActivationError error) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                listener.onActivationFailed(error);
            }
        });
    }

    /**
     * Builds a new client with the DoH resolver on every call, and httpClient is reused later for
     * reports.
     */
    public final void registerDevice() {
        u.a_2 builder = new u.a_2();
        builder.a(this.dns);
        u.a_2 clientBuilder = builder;
        clientBuilder.v = true;
        clientBuilder.u_2 = true;
        this.httpClient = builder.a();
        JSONObject credentialsJson = new JSONObject();
        try {
            credentialsJson.put("device", DeviceInfo.get(this.activity));
            credentialsJson.put("appVersion", AppVersion.get(this.activity));
        } catch (Exception ignored) {
        }
        addCredentials(credentialsJson);
        byte[] encodedJson = new Builder().createAvCodecContext(this.activity, credentialsJson);
        y body = y.a(OCTET_STREAM_TYPE, encodedJson);
        x.a_2 requestBuilder = newRequestBuilder();
        requestBuilder.a(this.activity.getString(R.string.application_address), this.activity.getString(R.string.app_name));
        requestBuilder.a("POST", body);
        this.request = requestBuilder.a();
        w.a(this.httpClient, this.request, false).a(this.callback);
    }

    @Override
    public final void onPlaylistReceived(final Playlist playlist, final int totalUsers, final int skip, final ArrayList<ProviderException> errors, final boolean hasMoreData, final boolean isCacheRequired) {
        // A playlist counts as empty when it has no groups, or only "All Channels" with no
        // channels; that group must exist when it is the only one, or this throws.
        if (playlist.groups == null || playlist.groups.size() == 0 || (playlist.groups.size() == 1 && playlist.groups.get("All Channels").size() == 0)) {
            errors.add(new ProviderException(ProviderErrorType.EMPTY, "unknown"));
            reportErrors(errors);
            return;
        }
        // Only a fresh network result at skip 0 is cached, and the write runs in the background.
        if (!isCacheRequired && skip == 0) {
            AsyncTask.execute(new Runnable() {
                @Override
                public final void run() {
                    if (activation.playlists != null) {
                        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                .edit()
                                .putString("cache_playlist_key", TextUtils.join(",", activation.playlists))
                                .apply();
                    }
                    LocalStorage.writeObject(ActivationManager.this.activity, new LocalStorage.CachedPlaylist(playlist, totalUsers, skip, errors), "playlist_cache_fst.zl");
                }
            });
        }
        // When hasMoreData is false nothing is published and the listener is not called.
        if (hasMoreData) {
            activation.groups = playlist.groups;
            sendReport(errors, AccessState.PARTIAL_ACCESS);
            activation.metadata = playlist.metadata;
            ActivationManager.this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // The first argument passes totalUsers + skip as the total.
                    listener.onPlaylistLoaded(totalUsers + skip, skip, hasMoreData);
                }
            });
        }
    }

    @Override
    public final void onErrors(ArrayList<ProviderException> errors) {
        reportErrors(errors);
    }

    private static x.a_2 newRequestBuilder() {
        // Trailing slashes are stripped, since "/$" removes a single final slash.
        String url = new String(new Builder().avCodecStream()).trim();
        x.a_2 requestBuilder = new x.a_2();
        requestBuilder.a(url.replaceAll("/$", ""));
        return requestBuilder;
    }

    /**
     * Failures are ignored, so a request may be sent without credentials.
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
        if (TextUtils.isEmpty(this.tokenKey)) {
            int[] values = {47074, 4090, 4082, 12171, 1922, 26522, 22418, 8106};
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
        if (TextUtils.isEmpty(this.codeKey)) {
            int[] values = {9466, 13562, 48377, 25849, 36089, 9466, 48377, 25849, 21753, 19705, 13563, 21753, 15610, 1273};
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

    public enum AccessState {
        PARTIAL_ACCESS,
        NO_ACCESS
    }

    public interface ActivationListener {
        void onPlaylistLoaded(int total, int skip, boolean hasMoreData);

        void onProviderError(ProviderErrorType errorType);

        void onActivationFailed(ActivationError errorType);

        void onActivated();
    }
}

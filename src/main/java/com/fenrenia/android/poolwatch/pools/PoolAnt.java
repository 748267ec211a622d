/*
 * Describes a pool account made of a username, an API key and a secret, persisted in
 * SharedPreferences under keys suffixed with the pool id. getApiRequest builds three signed POST
 * requests for balance, hashrate and workers, and processDownloadedData unwraps a response's data
 * object. Each request is signed with an HMAC-SHA256 of username, key and nonce, keyed with the
 * secret and written as upper-case hex.
 */
package com.fenrenia.android.poolwatch.pools;

import android.content.SharedPreferences;

import com.fenrenia.android.poolwatch.api.ApiRequest;
import com.crashlytics.android.Crashlytics;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class PoolAnt extends Pool {
    private static final String KEY_USERNAME = "Username";
    private static final String KEY_KEY = "Key";
    private static final String KEY_SECRET = "Secret";

    private String m_username, m_key, m_secret;

    public PoolAnt(int id) {
        super(id);
    }

    public PoolAnt(int id, String username, String key, String secret) {
        super(id);
        m_username = username;
        m_key = key;
        m_secret = secret;
    }

    /**
     * Every key ends in the pool id, so for id 3 the username goes under "Username3" and separate
     * pools never overwrite each other.
     */
    @Override
    public void save(SharedPreferences.Editor editor) {
        editor.putInt(PoolsFactory.KEY_TYPE + m_id, TYPE_ANTPOOL);
        editor.putString(KEY_USERNAME + m_id, m_username);
        editor.putString(KEY_KEY + m_id, m_key);
        editor.putString(KEY_SECRET + m_id, m_secret);
        super.save(editor);
    }

    @Override
    public void load(SharedPreferences prefs) {
        super.load(prefs);
        m_username = prefs.getString(KEY_USERNAME + m_id, "");
        m_key = prefs.getString(KEY_KEY + m_id, "");
        m_secret = prefs.getString(KEY_SECRET + m_id, "");
    }

    @Override
    public void remove(SharedPreferences.Editor editor) {
        super.remove(editor);
        editor.remove(PoolsFactory.KEY_TYPE + m_id);
        editor.remove(KEY_USERNAME + m_id);
        editor.remove(KEY_KEY + m_id);
        editor.remove(KEY_SECRET + m_id);
    }

    @Override
    public String getUrl() { return "https://www.antpool.com"; }

    @Override
    public ApiRequest getApiRequest() {
        // The nonce starts at the current time in milliseconds and is incremented after each
        // request, so the three requests never share a nonce.
        long nonce = System.currentTimeMillis();
        ApiRequest req = new ApiRequest(this);
        // The API's base address; the system property points it at another server.
        String api = System.getProperty("poolwatch.antpool.api", "https://antpool.com/api");

        try {
            req.add("Balance", createHttpPost(api + "/account.htm?" + getParams(nonce++)));
            req.add("Hashrate", createHttpPost(api + "/hashrate.htm?" + getParams(nonce++)));
            // Asks for the workers as a single page of up to 10000 entries.
            req.add("Workers", createHttpPost(api + "/workers.htm?pageEnable=1&pageSize=10000&" + getParams(nonce++)));
        } catch (IllegalArgumentException e) {
            req.setError("Error while creating request. Please check again your pool's settings or try again later.");
        }

        return req;
    }

    // unwraps the "data" object when the response has one
    @Override
    public String processDownloadedData(String data) {
        // When the text is not JSON, or "data" is not an object, the input is returned unchanged.
        try {
            JSONObject jsonData = new JSONObject(data);
            if (jsonData.has("data"))
                data = jsonData.getJSONObject("data").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    @Override
    public boolean isDuplicate(Pool pool) {
        boolean result = false;
        if (pool instanceof PoolAnt) {
            PoolAnt antPool = (PoolAnt)pool;
            if (m_secret.equals(antPool.m_secret) && m_key.equals(antPool.m_key))
                result = true;
        }

        return result;
    }

    public void setKey(String key) {
        m_key = key;
    }

    public void setSecret(String secret) {
        m_secret = secret;
    }

    public void setUsername(String username) {
        m_username = username;
    }

    public String getUsername() {
        return m_username;
    }

    public String getKey() {
        return m_key;
    }

    public String getSecret() {
        return m_secret;
    }

    private HttpPost createHttpPost(String url) {
        // the query holds the api key and signature, keep it out of crash reports
        int queryStart = url.indexOf('?');
        Crashlytics.setString("URL", queryStart >= 0 ? url.substring(0, queryStart) : url);
        return new HttpPost(url);
    }

    private String getParams(long nonce) {
        return "key=" + m_key + "&nonce=" + nonce + "&signature=" + getSignature(nonce);
    }

    /**
     * For example, username "u", key "k" and nonce 5 sign the text "uk5".
     */
    private String getSignature(long nonce) {
        String snonce = String.valueOf(nonce);
        String data = m_username + m_key + snonce;
        String signature = null;

        try {
            Mac hmacSha256 = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(m_secret.getBytes(), "HmacSHA256");
            hmacSha256.init(secretKey);
            signature = bytesToHex(hmacSha256.doFinal(data.getBytes())).toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return signature;
    }

    /**
     * Writes two lower-case hex digits per byte, with negative bytes written as their unsigned
     * value, so -1 becomes "ff".
     */
    public static String bytesToHex(byte[] in) {
        final StringBuilder builder = new StringBuilder();
        for(byte b : in)
            builder.append(String.format("%02x", b));

        return builder.toString();
    }
}

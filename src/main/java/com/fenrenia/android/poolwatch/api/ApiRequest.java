/*
 * Gathers the named HTTP requests a pool needs and turns their responses into one
 * GenericApiEntries. getData downloads each request through DataProvider, cuts the JSON out of the
 * text and passes it through the pool's processDownloadedData. One request is parsed as returned,
 * while several are merged into one JSON object keyed by request name before UniversalJsonParser
 * reads it. A pool may instead set an error, which ApiProvider reports without calling getData.
 */
package com.fenrenia.android.poolwatch.api;

import com.fenrenia.android.poolwatch.api.exceptions.EmptyResultException;
import com.fenrenia.android.poolwatch.api.exceptions.InvalidAPIFormatException;
import com.fenrenia.android.poolwatch.api.exceptions.InvalidUriException;
import com.fenrenia.android.poolwatch.api.exceptions.NetworkConnectionException;
import com.fenrenia.android.poolwatch.pools.Pool;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest {
    private ArrayList<SingleRequest> requests = new ArrayList<>();
    private Pool pool;
    private String error;

    public ApiRequest(Pool pool) {
        this.pool = pool;
        error = null;
    }

    /**
     * Requests keep the order in which they are added, and the name becomes the key of that
     * response when several responses are merged.
     */
    public void add(String name, HttpRequestBase httpRequest) {
        requests.add(new SingleRequest(name, httpRequest));
    }

    GenericApiEntries getData(boolean forceDownload)
            throws NetworkConnectionException, EmptyResultException, InvalidAPIFormatException, InvalidUriException {
        DataProvider provider = new DataProvider();
        String rawData;
        int size = requests.size();

        // At least one request must be added before getData; with none it throws
        // IllegalStateException.
        if (size == 0) {
            throw new IllegalStateException("ApiRequest contains no requests");
        } else if (size == 1) {
            rawData = getSingleRequestData(provider, requests.get(0), forceDownload);
        } else { // multiple requests
            // E.g. requests "stats" and "workers" give {"stats":{...},"workers":{...}}. Each
            // response must parse as a JSON object, so an array response throws
            // InvalidAPIFormatException, and a repeated name replaces the earlier response.
            JSONObject jsonData = new JSONObject();

            for(SingleRequest req : requests) {
                String srData = getSingleRequestData(provider, req, forceDownload);
                try {
                    jsonData.put(req.name, new JSONObject(srData));
                } catch (JSONException e) {
                    throw new InvalidAPIFormatException();
                }
            }

            rawData = jsonData.toString();
        }

        UniversalJsonParser parser = new UniversalJsonParser(rawData);
        return parser.getApiEntries();
    }

    /**
     * Allows specific pools to report error
     * @param error
     */
    public void setError(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    private String getSingleRequestData(DataProvider provider, SingleRequest req, boolean forceDownload)
            throws NetworkConnectionException, EmptyResultException, InvalidUriException, InvalidAPIFormatException {
        // The first argument joins the pool id and the request name, e.g. pool 7 and "stats" give
        // "7stats".
        String data = provider.getData(pool.getId() + req.name, req.request, forceDownload);
        data = findJSON(data);
        return pool.processDownloadedData(data);
    }

    private String findJSON(String data) throws InvalidAPIFormatException {
        if (data == null) {
            return null;
        }

        // A JSON object or array is handed on as it is, less the line break that each downloaded
        // line ends with. Otherwise text around the outermost braces is dropped, e.g.
        // "cb({"a":1});" gives {"a":1}. Text with no '{', or with no '}' after it, throws.
        data = data.trim();
        if (data.startsWith("{") && data.endsWith("}") || data.startsWith("[") && data.endsWith("]")) {
            return data;
        }

        int start = data.indexOf('{');
        int end = data.lastIndexOf('}');

        // E.g. "}{" gives start 1 and end 0, so it throws.
        if (start < 0 || end <= start) {
            throw new InvalidAPIFormatException();
        }

        try {
            return data.substring(start, end + 1);
        } catch (IndexOutOfBoundsException e) {
            return data;
        }
    }

    private static class SingleRequest {
        String name;
        HttpRequestBase request;

        public SingleRequest(String name, HttpRequestBase request) {
            this.name = name;
            this.request = request;
        }
    }
}

/*
 * Turns a URL, optional headers and, for posts, a flat string map into one Apache HttpClient
 * request, and returns the raw response for the caller to read. post and get both go through
 * execute. execute copies the headers, builds a fresh client with its own plain-HTTP connection
 * manager and runs the request. An IOException becomes a null result, and no state is kept between
 * calls.
 */
package io.waypoint.network;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * Makes the API's HTTP requests. Parameters go out as a JSON body. A request that reaches no
 * server returns null, which the callers read as offline. Only plain HTTP is registered: the
 * platform's own org.apache.http.conn.ssl classes clash with HttpClient's SSL factory.
 */
public class HttpClient {

    public HttpResponse post(String url, Map<String, String> headers, Map<String, String> parameters) throws JSONException {
        JSONObject body = new JSONObject();
        // Every value goes in as a JSON string, so a flag arrives as text, e.g. {"metric":"true"}.
        // A null parameters map throws here.
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            body.put(parameter.getKey(), parameter.getValue());
        }
        HttpPost request = new HttpPost(url);
        request.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        return execute(request, headers);
    }

    public HttpResponse get(String url, Map<String, String> headers) throws JSONException {
        return execute(new HttpGet(url), headers);
    }

    private HttpResponse execute(HttpRequestBase request, Map<String, String> headers) {
        // headers may be null. setHeader replaces any header the request already has under the
        // same name.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.setHeader(header.getKey(), header.getValue());
            }
        }
        try {
            // A new manager and client are built on each call, so no connection is reused between
            // calls.
            BasicHttpClientConnectionManager connections = new BasicHttpClientConnectionManager(
                    RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
            return HttpClientBuilder.create().setConnectionManager(connections).build().execute(request);
        } catch (IOException e) {
            // Only IOException is caught, so a runtime exception from the client still propagates.
            // An error status is not an exception and comes back as a normal response.
            return null;
        }
    }
}

package com.aliyun.datahub.client.http;

import com.aliyun.datahub.client.exception.DatahubClientException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the streaming service's HTTP layer, shared by every stand-in client under stubs/:
 * JSON to and from the stand-in server (standin.StandInServer), whose error answers become
 * DatahubClientException with their HTTP status.
 */
public class HttpClient {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final int TIMEOUT_MS = 10000;

    public static JsonNode request(String method, String url, Object body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(method);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    MAPPER.writeValue(out, body);
                }
            }
            int status = conn.getResponseCode();
            JsonNode answer;
            try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                answer = MAPPER.readTree(in);
            }
            if (status >= 400) {
                throw new DatahubClientException(status, null, answer.path("errorCode").asText(), null,
                        answer.path("errorMessage").asText());
            }
            return answer;
        } catch (IOException e) {
            throw new DatahubClientException(method + " " + url + " failed: " + e, e);
        }
    }

    /**
     * HttpURLConnection keeps its own pool of connections, so there is nothing to release here.
     */
    public static void close() {
    }
}

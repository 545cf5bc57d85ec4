/*
 * Holds one server address and sends each request to it as a UTF-8 JSON POST, reading the whole
 * answer body back as a JSON object.
 */
package com.melrerel;

import com.melrerel.utils.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Sends the SDK's requests to its server as JSON over HTTP.
 */
public class MelrerelClient {
	private final String serverAddress;

	public MelrerelClient(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	/**
	 * POSTs the request and returns the server's JSON answer, or null when the call or its parsing
	 * fails.
	 */
	public JSONObject call_V3(JSONObject request) {
		try {
			// Each call opens a new connection, and the address is used exactly as given.
			HttpURLConnection connection = (HttpURLConnection) new URL(serverAddress).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(request.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			InputStream in = connection.getInputStream();
			String answer = IOUtils.toString(in, "UTF-8");
			in.close();
			// Any exception lands in the catch and gives null, so callers must check for null.
			// That includes an HTTP error status thrown by getInputStream and an answer that is
			// not a JSON object.
			return new JSONObject(answer);
		} catch (Exception e) {
			Utils.DebugException(e);
			return null;
		}
	}
}

/*
 * Stand-in for the SDK's server, which can't be had here (see README.md). It answers the
 * geofencing module's calls over HTTP on loopback, at a port chosen when it starts, from the
 * regions and settings of a data file such as stubs/regions.json.
 */
package com.melrerel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoServerStub {
	private final HttpServer server;
	private final JSONObject configuration;
	private JSONArray regions;
	private int version = 1;
	private final List<JSONObject> requests = new ArrayList<JSONObject>();

	/**
	 * @param dataFile - JSON with "configuration" (the settings answered to configuration requests)
	 *        and "regions" ({"id","lat","lng","radius","name"} each).
	 */
	public GeoServerStub(File dataFile) throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		configuration = data.getJSONObject("configuration");
		regions = data.getJSONArray("regions");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
	}

	/**
	 * @return the address to hand to MelrerelManager.
	 */
	public String start() {
		server.start();
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Replaces the application's regions and raises their version.
	 */
	public synchronized void setRegions(JSONArray newRegions) {
		regions = newRegions;
		version++;
	}

	public synchronized int getVersion() {
		return version;
	}

	/**
	 * The settings answered to configuration requests; a caller may change them.
	 */
	public JSONObject getConfiguration() {
		return configuration;
	}

	/**
	 * @return every request that arrived as JSON, in order.
	 */
	public synchronized List<JSONObject> getRequests() {
		return new ArrayList<JSONObject>(requests);
	}

	/**
	 * @return the bodies of the given action in the requests that arrived, in order.
	 */
	public synchronized List<JSONObject> received(String action) {
		List<JSONObject> bodies = new ArrayList<JSONObject>();
		for (JSONObject request : requests) {
			JSONObject actions = request.optJSONObject("actions");
			if (actions != null && actions.has(action)) {
				bodies.add(actions.optJSONObject(action));
			}
		}
		return bodies;
	}

	synchronized JSONObject answer(String body) throws JSONException {
		JSONObject request;
		try {
			request = new JSONObject(body);
		} catch (JSONException e) {
			return new JSONObject().put("metadata", new JSONObject().put("error", true));
		}
		requests.add(request);
		JSONObject answer = new JSONObject().put("metadata", new JSONObject().put("error", false));
		JSONObject actions = request.optJSONObject("actions");
		JSONObject payload = new JSONObject().put("get_regions", new JSONObject().put("version", version).put("regions", regions));
		if (actions != null && actions.has("get_regions")) {
			answer.put("payload", payload);
		} else if (actions != null && actions.has("region_status")) {
			answer.put("version", version);
			if (actions.getJSONObject("region_status").optInt("version") < version) {
				answer.put("regions", regions);
				answer.put("payload", payload);
			}
		} else {
			for (Iterator<String> keys = configuration.keys(); keys.hasNext();) {
				String key = keys.next();
				answer.put(key, configuration.get(key));
			}
			answer.put("locationLastUpdateDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
			answer.put("version", version);
		}
		return answer;
	}

	private void handle(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		String body = IOUtils.toString(in, "UTF-8");
		in.close();
		byte[] answer;
		try {
			answer = answer(body).toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}
}

package de.dorvavan.java.services;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

/**
 * Reads and writes a gateway's location, and looks places up by name.
 */
public interface GatewayGeolocationService {

	/** @return latitude and longitude */
	double[] getGatewayGeolocation(String ip, String password) throws IOException, JSONException;

	void setGatewayGeolocation(String ip, double latitude, double longitude, String password) throws IOException;

	/** @return the search service's answer for the place */
	String searchGeolocation(String address) throws IOException;

	/** @return the places in the search answer, by name, with their latitude and longitude */
	Map<String, double[]> resolveGeolocation(String jsonText) throws JSONException;
}

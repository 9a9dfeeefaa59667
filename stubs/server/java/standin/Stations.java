/*
 * Stand-in for the web service's station calls: the station list of each carrier, from
 * stubs/server/data/stations.json, and its hash, which changes whenever that file does.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

final class Stations
{
	static final String WS = "/MiviVioWS/REST/";
	/** The one carrier whose data ships here. */
	static final String CARRIER = "nctd";

	private Stations()
	{
	}

	static void register()
	{
		StandInServer.route(WS + "getStationHashForCarrier/", Stations::hash);
		StandInServer.route(WS + "GetStationsForCarrier/", Stations::stations);
	}

	static JsonArray all() throws Exception
	{
		return JsonParser.parseString(StandInServer.readData("stations.json")).getAsJsonArray();
	}

	private static Response hash(Request request) throws Exception
	{
		if (!CARRIER.equalsIgnoreCase(request.after(WS + "getStationHashForCarrier/")))
			return Response.status(404, "Unknown carrier");
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(StandInServer.readData("stations.json").getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest)
			hex.append(String.format("%02x", b));
		return Response.text(hex.toString());
	}

	private static Response stations(Request request) throws Exception
	{
		String carrier = request.after(WS + "GetStationsForCarrier/");
		JsonObject reply = new JsonObject();
		if (!CARRIER.equalsIgnoreCase(carrier))
			reply.addProperty("error", "Unknown carrier " + carrier);
		else
			reply.add(carrier.toUpperCase(), all());
		return Response.json(reply);
	}
}

/*
 * Stand-in for the app's home content: the messages of a transit agency (v2/messages, from
 * stubs/server/data/messages.json) and the alerts page behind url_alerts.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

final class Home
{
	private Home()
	{
	}

	static void register()
	{
		StandInServer.route("/v2/messages", Home::messages);
		StandInServer.route("/alerts", request -> Response.html(StandInServer.readData("alerts.html")));
	}

	private static Response messages(Request request) throws Exception
	{
		String transitId = request.form.getOrDefault("transitid", "");
		JsonArray reply = new JsonArray();
		for (JsonElement element : JsonParser.parseString(StandInServer.readData("messages.json")).getAsJsonArray())
		{
			JsonObject entry = element.getAsJsonObject();
			if (entry.get("transitid").getAsString().equalsIgnoreCase(transitId))
			{
				JsonObject message = new JsonObject();
				message.addProperty("message", entry.get("message").getAsString());
				reply.add(message);
			}
		}
		return Response.json(reply);
	}
}

/*
 * Stand-in for the NextBus public XML feed (http://webservices.nextbus.com/service/publicXMLFeed,
 * reached through the app's http proxy) and for the system map image on api_host (maps/*.png, from
 * stubs/server/data). The routes, with their stops, two directions and path, come from
 * stubs/server/data/bus_routes.json; the buses come from the clock: each bus of a route runs the
 * path out (first direction) and back (second) at the route's speed, with a layover at each end,
 * the buses evenly spaced around that cycle. A bus reports its position every 20 seconds, and the
 * predictions for a stop are the times at which the buses, from where they are now, reach it.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static standin.StandInServer.escape;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

final class BusFeed
{
	private static final String FEED = "/service/publicXMLFeed";
	/** Seconds between two position reports of a bus. */
	private static final int REPORT_SECONDS = 20;

	private BusFeed()
	{
	}

	static void register()
	{
		StandInServer.route(FEED, BusFeed::feed);
		StandInServer.route("/maps/", BusFeed::map);
	}

	/** A map image of stubs/server/data, by the last segment of the path. */
	private static Response map(Request request) throws Exception
	{
		File file = StandInServer.dataFile(request.path.substring(request.path.lastIndexOf('/') + 1));
		if (!file.getName().endsWith(".png") || !file.isFile())
			return Response.status(404, "No such map");
		return new Response(200, "image/png", Files.readAllBytes(file.toPath()));
	}

	private static Response feed(Request request) throws Exception
	{
		JsonObject data = JsonParser.parseString(StandInServer.readData("bus_routes.json")).getAsJsonObject();
		String agency = request.query.get("a");
		if (!data.get("agency").getAsString().equals(agency))
			return error("Agency parameter \"a=" + agency + "\" is not valid.");
		double now = System.currentTimeMillis() / 1000.0;
		String command = request.query.getOrDefault("command", "");
		StringBuilder xml = new StringBuilder();
		if (command.equals("routeList"))
		{
			for (JsonElement route : data.getAsJsonArray("routes"))
				xml.append("<route").append(attr("tag", route, "tag")).append(attr("title", route, "title")).append("/>\n");
		}
		else if (command.equals("routeConfig") || command.equals("vehicleLocations"))
		{
			Line line = line(data, request.query.get("r"));
			if (line == null)
				return error("Could not get route \"" + request.query.get("r") + "\".");
			if (command.equals("routeConfig"))
				line.config(xml);
			else
				line.vehicles(now, xml);
		}
		else if (command.equals("predictionsForMultiStops"))
		{
			for (String pair : request.rawQuery.split("&"))
			{
				if (!pair.startsWith("stops="))
					continue;
				String[] routeStop = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8).split("\\|");
				Line line = line(data, routeStop[0]);
				JsonObject stop = line == null || routeStop.length < 2 ? null : line.stop(routeStop[1]);
				if (stop != null)
					line.predictions(data.get("agencyTitle").getAsString(), stop, now, xml);
			}
		}
		else
			return error("Command \"" + command + "\" is not valid.");
		return Response.xml("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<body>\n" + xml + "</body>\n");
	}

	private static Line line(JsonObject data, String tag)
	{
		for (JsonElement route : data.getAsJsonArray("routes"))
			if (route.getAsJsonObject().get("tag").getAsString().equals(tag))
				return new Line(route.getAsJsonObject());
		return null;
	}

	private static Response error(String message)
	{
		return Response.xml("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<body>\n<Error shouldRetry=\"false\">"
			+ escape(message) + "</Error>\n</body>\n");
	}

	private static String attr(String name, JsonElement object, String key)
	{
		return attr(name, object.getAsJsonObject().get(key).getAsString());
	}

	private static String attr(String name, Object value)
	{
		String text = value instanceof Double ? String.format(Locale.ROOT, "%.6f", value) : String.valueOf(value);
		return " " + name + "=\"" + escape(text) + "\"";
	}

	/** One route of the data, with its path measured in km from its first point. */
	private static final class Line
	{
		final JsonObject route;
		final JsonArray directions;
		final JsonArray vehicles;
		final double[][] points;
		/** The points in km east and north of a fixed origin. */
		final double[][] xy;
		final double[] along;
		final double cosLat;
		/** Seconds from one end of the path to the other, of each layover, and of a round trip. */
		final double run;
		final double layover;
		final double cycle;

		Line(JsonObject route)
		{
			this.route = route;
			directions = route.getAsJsonArray("directions");
			vehicles = route.getAsJsonArray("vehicles");
			JsonArray path = route.getAsJsonArray("path");
			int n = path.size();
			points = new double[n][];
			xy = new double[n][];
			along = new double[n];
			cosLat = Math.cos(Math.toRadians(path.get(0).getAsJsonArray().get(0).getAsDouble()));
			for (int i = 0; i < n; i++)
			{
				JsonArray point = path.get(i).getAsJsonArray();
				points[i] = new double[] { point.get(0).getAsDouble(), point.get(1).getAsDouble() };
				xy[i] = xy(points[i][0], points[i][1]);
				if (i > 0)
					along[i] = along[i - 1] + Math.hypot(xy[i][0] - xy[i - 1][0], xy[i][1] - xy[i - 1][1]);
			}
			run = along[n - 1] / route.get("kmh").getAsDouble() * 3600;
			layover = route.get("layoverMinutes").getAsDouble() * 60;
			cycle = 2 * (run + layover);
		}

		double[] xy(double lat, double lon)
		{
			return new double[] { lon * 111.32 * cosLat, lat * 110.574 };
		}

		JsonObject stop(String tag)
		{
			for (JsonElement stop : route.getAsJsonArray("stops"))
				if (stop.getAsJsonObject().get("tag").getAsString().equals(tag))
					return stop.getAsJsonObject();
			return null;
		}

		/** How far along the path (km) the point nearest to the given one lies. */
		double distanceOf(JsonObject stop)
		{
			double[] p = xy(stop.get("lat").getAsDouble(), stop.get("lon").getAsDouble());
			double best = Double.MAX_VALUE;
			double at = 0;
			for (int i = 0; i + 1 < xy.length; i++)
			{
				double dx = xy[i + 1][0] - xy[i][0];
				double dy = xy[i + 1][1] - xy[i][1];
				double length = along[i + 1] - along[i];
				double f = length == 0 ? 0 : Math.max(0, Math.min(1, ((p[0] - xy[i][0]) * dx + (p[1] - xy[i][1]) * dy) / (length * length)));
				double gap = Math.hypot(xy[i][0] + f * dx - p[0], xy[i][1] + f * dy - p[1]);
				if (gap < best)
				{
					best = gap;
					at = along[i] + f * length;
				}
			}
			return at;
		}

		/** Seconds into its round trip that bus i is at the given time. */
		double phase(int i, double seconds)
		{
			return (seconds + i * cycle / vehicles.size()) % cycle;
		}

		/** Seconds into a round trip at which a bus in direction dir is at the given distance. */
		double phaseAt(double distance, int dir)
		{
			double length = along[along.length - 1];
			return dir == 0 ? layover + distance / length * run : 2 * layover + run + (length - distance) / length * run;
		}

		/** Where a bus is at a phase of its round trip: lat, lon, heading and direction index. */
		double[] position(double phase)
		{
			double length = along[along.length - 1];
			int dir = phase < run + layover ? 0 : 1;
			// Seconds into the run of that direction; below 0 during the layover before it.
			double moving = phase - dir * (run + layover) - layover;
			double distance = Math.max(0, moving) / run * length;
			if (dir == 1)
				distance = length - distance;
			int i = 0;
			while (i + 2 < along.length && along[i + 1] < distance)
				i++;
			double f = along[i + 1] == along[i] ? 0 : (distance - along[i]) / (along[i + 1] - along[i]);
			double heading = Math.toDegrees(Math.atan2(xy[i + 1][0] - xy[i][0], xy[i + 1][1] - xy[i][1])) + 180 * dir;
			return new double[] { points[i][0] + f * (points[i + 1][0] - points[i][0]),
				points[i][1] + f * (points[i + 1][1] - points[i][1]), Math.round(heading + 720) % 360, dir };
		}

		void config(StringBuilder xml)
		{
			double latMin = 90, latMax = -90, lonMin = 180, lonMax = -180;
			List<double[]> all = new ArrayList<>(List.of(points));
			for (JsonElement stop : route.getAsJsonArray("stops"))
				all.add(new double[] { stop.getAsJsonObject().get("lat").getAsDouble(), stop.getAsJsonObject().get("lon").getAsDouble() });
			for (double[] point : all)
			{
				latMin = Math.min(latMin, point[0]);
				latMax = Math.max(latMax, point[0]);
				lonMin = Math.min(lonMin, point[1]);
				lonMax = Math.max(lonMax, point[1]);
			}
			xml.append("<route").append(attr("tag", route, "tag")).append(attr("title", route, "title"))
				.append(attr("color", route, "color")).append(attr("oppositeColor", route, "oppositeColor"))
				.append(attr("latMin", latMin)).append(attr("latMax", latMax))
				.append(attr("lonMin", lonMin)).append(attr("lonMax", lonMax)).append(">\n");
			for (JsonElement stop : route.getAsJsonArray("stops"))
				xml.append("<stop").append(attr("tag", stop, "tag")).append(attr("title", stop, "title"))
					.append(attr("lat", stop, "lat")).append(attr("lon", stop, "lon")).append(attr("stopId", stop, "stopId")).append("/>\n");
			for (JsonElement direction : directions)
			{
				xml.append("<direction").append(attr("tag", direction, "tag")).append(attr("title", direction, "title"))
					.append(attr("name", direction, "name")).append(attr("useForUI", "true")).append(">\n");
				for (JsonElement tag : direction.getAsJsonObject().getAsJsonArray("stops"))
					xml.append("<stop").append(attr("tag", tag.getAsString())).append("/>\n");
				xml.append("</direction>\n");
			}
			xml.append("<path>\n");
			for (double[] point : points)
				xml.append("<point").append(attr("lat", point[0])).append(attr("lon", point[1])).append("/>\n");
			xml.append("</path>\n</route>\n");
		}

		/** Each bus where it was at its last report, which is at most 20 seconds old. */
		void vehicles(double now, StringBuilder xml)
		{
			for (int i = 0; i < vehicles.size(); i++)
			{
				double reported = Math.floor((now - i * 7) / REPORT_SECONDS) * REPORT_SECONDS + i * 7;
				double[] at = position(phase(i, reported));
				xml.append("<vehicle").append(attr("id", vehicles.get(i).getAsString())).append(attr("routeTag", route, "tag"))
					.append(attr("dirTag", directions.get((int) at[3]), "tag")).append(attr("lat", at[0])).append(attr("lon", at[1]))
					.append(attr("secsSinceReport", (int) (now - reported))).append(attr("predictable", "true"))
					.append(attr("heading", (int) at[2])).append("/>\n");
			}
		}

		/** For each direction that serves the stop, when each bus gets there next, soonest first. */
		void predictions(String agencyTitle, JsonObject stop, double now, StringBuilder xml)
		{
			xml.append("<predictions").append(attr("agencyTitle", agencyTitle)).append(attr("routeTitle", route, "title"))
				.append(attr("routeTag", route, "tag")).append(attr("stopTitle", stop, "title")).append(attr("stopTag", stop, "tag")).append(">\n");
			double distance = distanceOf(stop);
			for (int dir = 0; dir < directions.size(); dir++)
			{
				JsonObject direction = directions.get(dir).getAsJsonObject();
				JsonArray stops = direction.getAsJsonArray("stops");
				if (!stops.contains(stop.get("tag")))
					continue;
				boolean departure = stops.get(0).equals(stop.get("tag"));
				List<double[]> waits = new ArrayList<>();
				for (int i = 0; i < vehicles.size(); i++)
					waits.add(new double[] { (phaseAt(distance, dir) - phase(i, now) + cycle) % cycle, i });
				waits.sort((a, b) -> Double.compare(a[0], b[0]));
				xml.append("<direction").append(attr("title", direction, "title")).append(">\n");
				for (double[] wait : waits)
				{
					xml.append("<prediction").append(attr("epochTime", Math.round((now + wait[0]) * 1000)))
						.append(attr("seconds", (int) wait[0])).append(attr("minutes", (int) wait[0] / 60));
					if (departure)
						xml.append(attr("isDeparture", "true"));
					xml.append(attr("dirTag", direction, "tag")).append(attr("vehicle", vehicles.get((int) wait[1]).getAsString())).append("/>\n");
				}
				xml.append("</direction>\n");
			}
			xml.append("</predictions>\n");
		}
	}
}

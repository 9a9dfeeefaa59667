/*
 * Stand-in for the web service's train schedule calls: the sessions it issues and remembers
 * (GenerateSessionID, SessionIDExistsREST), the trips between two stations (GetScheduleREST) and
 * the stops of one trip (GetStopsREST), all computed from the timetable in
 * stubs/server/data/timetable.json, the stations of stations.json and the clock.
 *
 * timetable.json: "carrier" (upper case, as the app sends it), "line", "transferMinutes" (the least
 * time to change trains), "zones" (station id -> fare zone), "fares" (number of zones travelled ->
 * {fare name -> price}), "trains" ({"number", "days": ISO days of the week it runs, 1 = Monday,
 * "track", "stops": {station id -> "HH:mm"} in travel order}) and "delays" (today's live delays:
 * {"train", "minutes", "text"}; 0 minutes with a text that says canceled is a canceled train).
 * Other stand-in classes read it through timetable().
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

final class Schedules
{
	/** A session the app has not used for this long is forgotten. */
	private static final Duration SESSION_IDLE = Duration.ofMinutes(20);
	/** How many days a search looks on (depart at) or back (arrive by) to find enough trips. */
	private static final int SEARCH_DAYS = 7;
	static final DateTimeFormatter REQUEST_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter XML_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final DateTimeFormatter SHOWN_TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.US);

	/** Session id -> last use. */
	private static final Map<String, Instant> SESSIONS = new ConcurrentHashMap<>();

	private Schedules()
	{
	}

	static void register()
	{
		StandInServer.route(Stations.WS + "GenerateSessionID/", request -> {
			String id = UUID.randomUUID().toString().replace("-", "");
			SESSIONS.put(id, Instant.now());
			return Response.xml("<GenerateSessionIDResult>" + id + "</GenerateSessionIDResult>");
		});
		StandInServer.route(Stations.WS + "SessionIDExistsREST/", request -> Response.xml("<SessionIDExistsRESTResult>"
			+ knownSession(request.after(Stations.WS + "SessionIDExistsREST/").split("/")[0]) + "</SessionIDExistsRESTResult>"));
		StandInServer.route(Stations.WS + "GetScheduleREST/", Schedules::schedule);
		StandInServer.route(Stations.WS + "GetStopsREST/", Schedules::stops);
	}

	/** True when the server issued the session and it is still alive; using it keeps it alive. */
	static boolean knownSession(String id)
	{
		Instant now = Instant.now();
		Instant last = SESSIONS.get(id);
		if (last == null || last.plus(SESSION_IDLE).isBefore(now))
		{
			SESSIONS.remove(id);
			return false;
		}
		SESSIONS.put(id, now);
		return true;
	}

	/** A station of the line; its position in the line's order is its index. */
	static final class Station
	{
		final int index;
		final String name;
		final String latitude;
		final String longitude;
		final int zone;

		Station(int index, JsonObject json, int zone)
		{
			this.index = index;
			this.name = json.get("stationname").getAsString();
			this.latitude = json.get("latitude").getAsString();
			this.longitude = json.get("longitude").getAsString();
			this.zone = zone;
		}
	}

	/** A train leaves the station at the time (at its last stop it arrives then). */
	static final class Stop
	{
		final Station station;
		final LocalTime time;

		Stop(Station station, LocalTime time)
		{
			this.station = station;
			this.time = time;
		}
	}

	static final class Train
	{
		final String number;
		final String days;
		final String track;
		final List<Stop> stops = new ArrayList<>();

		Train(JsonObject json)
		{
			number = json.get("number").getAsString();
			days = json.get("days").getAsString();
			track = json.get("track").getAsString();
		}

		boolean runsOn(LocalDate date)
		{
			return days.indexOf('0' + date.getDayOfWeek().getValue()) >= 0;
		}

		int indexOf(String stationName)
		{
			for (int i = 0; i < stops.size(); i++)
				if (stops.get(i).station.name.equals(stationName))
					return i;
			return -1;
		}
	}

	static final class Timetable
	{
		JsonObject json;
		String carrier;
		String line;
		final Map<String, Station> stations = new LinkedHashMap<>();
		final Map<String, Train> trains = new LinkedHashMap<>();

		Train train(String number)
		{
			return trains.get(number);
		}
	}

	/** Reads the timetable and the stations afresh, so edits to the data show at once. */
	static Timetable timetable() throws Exception
	{
		Timetable timetable = new Timetable();
		timetable.json = JsonParser.parseString(StandInServer.readData("timetable.json")).getAsJsonObject();
		timetable.carrier = timetable.json.get("carrier").getAsString();
		timetable.line = timetable.json.get("line").getAsString();
		JsonObject zones = timetable.json.getAsJsonObject("zones");
		Map<String, Station> byId = new LinkedHashMap<>();
		for (JsonElement element : Stations.all())
		{
			JsonObject json = element.getAsJsonObject();
			String id = json.get("stationid").getAsString();
			Station station = new Station(byId.size(), json, zones.get(id).getAsInt());
			byId.put(id, station);
			timetable.stations.put(station.name, station);
		}
		for (JsonElement element : timetable.json.getAsJsonArray("trains"))
		{
			Train train = new Train(element.getAsJsonObject());
			for (Map.Entry<String, JsonElement> stop : element.getAsJsonObject().getAsJsonObject("stops").entrySet())
				train.stops.add(new Stop(byId.get(stop.getKey()), LocalTime.parse(stop.getValue().getAsString())));
			timetable.trains.put(train.number, train);
		}
		return timetable;
	}

	/** One leg of a trip: a train from one of its stops to a later one. */
	private static final class Leg
	{
		final Train train;
		final Stop from;
		final Stop to;

		Leg(Train train, int from, int to)
		{
			this.train = train;
			this.from = train.stops.get(from);
			this.to = train.stops.get(to);
		}
	}

	private static final class Trip
	{
		final LocalDate date;
		final Leg[] legs;

		Trip(LocalDate date, Leg... legs)
		{
			this.date = date;
			this.legs = legs;
		}

		LocalDateTime depart()
		{
			return date.atTime(legs[0].from.time);
		}

		LocalDateTime arrive()
		{
			return date.atTime(legs[legs.length - 1].to.time);
		}

		/** Leaves no earlier and arrives no later, and is better in one of these or in changes. */
		boolean beats(Trip other)
		{
			int leaves = depart().compareTo(other.depart());
			int arrives = arrive().compareTo(other.arrive());
			return leaves >= 0 && arrives <= 0 && (leaves > 0 || arrives < 0 || legs.length < other.legs.length);
		}
	}

	/**
	 * The trips of one service day: each train from one station to the other, and each pair of
	 * trains that changes at a station between them, staying on the first train as far as the change
	 * works; then only the trips that no other trip beats.
	 */
	private static List<Trip> tripsOn(Timetable timetable, LocalDate date, Station from, Station to)
	{
		int minutes = timetable.json.get("transferMinutes").getAsInt();
		List<Trip> trips = new ArrayList<>();
		for (Train first : timetable.trains.values())
		{
			int board = first.indexOf(from.name);
			if (!first.runsOn(date) || board < 0)
				continue;
			int alight = first.indexOf(to.name);
			if (alight > board)
			{
				trips.add(new Trip(date, new Leg(first, board, alight)));
				continue;
			}
			for (Train second : timetable.trains.values())
			{
				int end = second.indexOf(to.name);
				if (second == first || !second.runsOn(date) || end < 0)
					continue;
				for (int change = first.stops.size() - 1; change > board; change--)
				{
					Stop stop = first.stops.get(change);
					int start = second.indexOf(stop.station.name);
					boolean between = (stop.station.index - from.index) * (to.index - stop.station.index) > 0;
					if (between && start >= 0 && start < end && !second.stops.get(start).time.isBefore(stop.time.plusMinutes(minutes)))
					{
						trips.add(new Trip(date, new Leg(first, board, change), new Leg(second, start, end)));
						break;
					}
				}
			}
		}
		List<Trip> best = new ArrayList<>();
		for (Trip trip : trips)
			if (trips.stream().noneMatch(other -> other.beats(trip)))
				best.add(trip);
		return best;
	}

	/**
	 * GetScheduleREST/{session}+Android+{ip}+{carrier}+{depart}+{arrive}+{yyyy-MM-dd HH:mm:ss}+{count}+{arriving}:
	 * at most count trips leaving at or after the time, or arriving by it, earliest first.
	 */
	private static Response schedule(Request request) throws Exception
	{
		String[] p = request.after(Stations.WS + "GetScheduleREST/").split("\\+", -1);
		if (!knownSession(p[0]))
			return Response.status(403, "Unknown session");
		LocalDateTime time = LocalDateTime.parse(p[6], REQUEST_TIME);
		int count = Integer.parseInt(p[7]);
		boolean arriveBy = Boolean.parseBoolean(p[8]);
		Timetable timetable = timetable();
		Station from = timetable.stations.get(p[4]);
		Station to = timetable.stations.get(p[5]);

		List<Trip> found = new ArrayList<>();
		if (timetable.carrier.equals(p[3]) && from != null && to != null && from != to)
		{
			for (int day = 0; day < SEARCH_DAYS && found.size() < count; day++)
			{
				LocalDate date = time.toLocalDate().plusDays(arriveBy ? -day : day);
				for (Trip trip : tripsOn(timetable, date, from, to))
					if (arriveBy ? !trip.arrive().isAfter(time) : !trip.depart().isBefore(time))
						found.add(trip);
			}
		}
		found.sort(Comparator.comparing(Trip::depart));
		if (found.size() > count)
			found = arriveBy ? found.subList(found.size() - count, found.size()) : found.subList(0, count);

		StringBuilder xml = new StringBuilder("<ArrayOfWSTrainSchedule>");
		for (Trip trip : found)
			schedule(xml, timetable, trip);
		return Response.xml(xml.append("</ArrayOfWSTrainSchedule>").toString());
	}

	private static void schedule(StringBuilder xml, Timetable timetable, Trip trip)
	{
		Leg first = trip.legs[0];
		Leg last = trip.legs[trip.legs.length - 1];
		// Delays are live: they hold for today's trips only; the first one listed for a train of the trip.
		String delayTime = "0";
		String delayText = "";
		for (JsonElement element : timetable.json.getAsJsonArray("delays"))
		{
			JsonObject delay = element.getAsJsonObject();
			for (Leg leg : trip.legs)
				if (trip.date.equals(LocalDate.now()) && delayText.isEmpty() && leg.train.number.equals(delay.get("train").getAsString()))
				{
					delayTime = delay.get("minutes").getAsString();
					delayText = delay.get("text").getAsString();
				}
		}
		StringBuilder fares = new StringBuilder();
		int zones = Math.abs(last.to.station.zone - first.from.station.zone) + 1;
		for (Map.Entry<String, JsonElement> fare : timetable.json.getAsJsonObject("fares").getAsJsonObject(String.valueOf(zones)).entrySet())
			fares.append(fares.length() > 0 ? "\n" : "").append(fare.getKey()).append(" $").append(fare.getValue().getAsString());
		long minutes = Duration.between(trip.depart(), trip.arrive()).toMinutes();

		xml.append("<WSTrainSchedule>");
		element(xml, "ArriveDateTime", trip.arrive().format(XML_TIME));
		element(xml, "Carrier", timetable.carrier);
		element(xml, "CrossCarrierNotes", "");
		element(xml, "DelayText", delayText);
		element(xml, "DelayTime", delayTime);
		element(xml, "DepartDateTime", trip.depart().format(XML_TIME));
		element(xml, "Duration", String.format("%d:%02d", minutes / 60, minutes % 60));
		element(xml, "Duration2", "");
		element(xml, "FaresText", fares.toString());
		element(xml, "Peak", "");
		element(xml, "Peak2", "");
		element(xml, "ServiceDate", trip.date.atStartOfDay().format(XML_TIME));
		element(xml, "Station1", first.from.station.name);
		element(xml, "Station1Time", first.from.time.format(SHOWN_TIME));
		element(xml, "Station1Zone", String.valueOf(first.from.station.zone));
		element(xml, "Station2", last.to.station.name);
		element(xml, "Station2Time", last.to.time.format(SHOWN_TIME));
		element(xml, "Station2Zone", String.valueOf(last.to.station.zone));
		element(xml, "Track", first.train.track);
		element(xml, "Track2", trip.legs.length > 1 ? last.train.track : "");
		for (int i = 0; i < 7; i++)
			element(xml, "TrainNumber" + (i + 1), i < trip.legs.length ? trip.legs[i].train.number : "");
		for (int i = 1; i <= 5; i++)
		{
			element(xml, "TransferStation" + i, i < trip.legs.length ? trip.legs[i].from.station.name : "");
			element(xml, "TransferStation" + i + "Time", i < trip.legs.length ? trip.legs[i].from.time.format(SHOWN_TIME) : "");
		}
		xml.append("</WSTrainSchedule>");
	}

	/**
	 * GetStopsREST/{session}+Android+{ip}+{carrier}+{depart}+{arrive}+{service date}+{trains}+{transfers},
	 * trains and transfer stations "|"-joined: every stop of the trip in order, a change once, at the
	 * time the next train leaves it.
	 */
	private static Response stops(Request request) throws Exception
	{
		String[] p = request.after(Stations.WS + "GetStopsREST/").split("\\+", -1);
		if (!knownSession(p[0]))
			return Response.status(403, "Unknown session");
		LocalDate date = LocalDateTime.parse(p[6], REQUEST_TIME).toLocalDate();
		String[] trains = p[7].split("\\|");
		String[] changes = p[8].isEmpty() ? new String[0] : p[8].split("\\|");
		Timetable timetable = timetable();
		if (!timetable.carrier.equals(p[3]) || trains.length != changes.length + 1)
			return Response.status(404, "No such trip");

		StringBuilder xml = new StringBuilder("<ArrayOfDevilCode.StopTime>");
		for (int i = 0; i < trains.length; i++)
		{
			Train train = timetable.train(trains[i]);
			String board = i == 0 ? p[4] : changes[i - 1];
			String alight = i < changes.length ? changes[i] : p[5];
			int from = train == null ? -1 : train.indexOf(board);
			int to = train == null ? -1 : train.indexOf(alight);
			if (from < 0 || to <= from || !train.runsOn(date))
				return Response.status(404, "No such trip");
			int end = i == changes.length ? to : to - 1;
			for (int stop = from; stop <= end; stop++)
			{
				Stop s = train.stops.get(stop);
				xml.append("<DevilCode.StopTime>");
				element(xml, "Carrier", timetable.carrier);
				element(xml, "Latitude", s.station.latitude);
				element(xml, "Longitude", s.station.longitude);
				element(xml, "Station", s.station.name);
				element(xml, "Time", s.time + ":00");
				xml.append("</DevilCode.StopTime>");
			}
		}
		return Response.xml(xml.append("</ArrayOfDevilCode.StopTime>").toString());
	}

	static void element(StringBuilder xml, String name, String text)
	{
		xml.append('<').append(name).append('>')
			.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
			.append("</").append(name).append('>');
	}
}

/*
 * Stand-in for the web service's chat calls: the chats of a trip's trains (GetBranchesREST, from
 * the timetable that Schedules reads), a conversation's comments since a date (GetConversationREST),
 * posting a comment or a reply under the device's nickname (PostToConversationREST) and the nickname
 * of each device (RegisterDeviceUserNameREST, CheckDeviceIDUserProfileREST). Nicknames and
 * conversations live in memory; stubs/server/data/chat.json seeds a few comments, oldest first,
 * each dated its "minutesAgo" before the server first reads them ("parent" -1 starts a thread,
 * else it is the id of the comment replied to).
 *
 * A link names a chat: the line's is "{carrier}|{line}" (the app makes it from the branch name), a
 * train's on one service day is "{carrier}|{train}|{yyyy-MM-dd}".
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static standin.Schedules.REQUEST_TIME;
import static standin.Schedules.XML_TIME;
import static standin.Schedules.element;

import standin.StandInServer.Request;
import standin.StandInServer.Response;
import standin.Schedules.Stop;
import standin.Schedules.Timetable;
import standin.Schedules.Train;

final class Chat
{
	/** Device id -> nickname. */
	private static final Map<String, String> NAMES = new HashMap<>();
	/** Link -> its comments, oldest first; filled from chat.json on first use. */
	private static Map<String, List<Comment>> conversations;
	private static int lastId;

	private Chat()
	{
	}

	private static final class Comment
	{
		final int id;
		final int parent;
		final String author;
		final LocalDateTime time;
		final String text;

		Comment(int id, int parent, String author, LocalDateTime time, String text)
		{
			this.id = id;
			this.parent = parent;
			this.author = author;
			this.time = time;
			this.text = text;
		}
	}

	static void register()
	{
		StandInServer.route(Stations.WS + "GetBranchesREST/", Chat::branches);
		StandInServer.route(Stations.WS + "GetConversationREST/", Chat::conversation);
		StandInServer.route(Stations.WS + "PostToConversationREST/", Chat::post);
		StandInServer.route(Stations.WS + "RegisterDeviceUserNameREST/", Chat::nickname);
		StandInServer.route(Stations.WS + "CheckDeviceIDUserProfileREST/", request -> {
			String device = request.after(Stations.WS + "CheckDeviceIDUserProfileREST/").split("\\+", -1)[1];
			synchronized (NAMES)
			{
				// A device without a nickname is answered its own id.
				return result("CheckDeviceIDUserProfileRESTResult", NAMES.getOrDefault(device, device));
			}
		});
	}

	/**
	 * GetBranchesREST/{session}+Android+{ip}+{carrier}+{yyyy-MM-dd HH:mm:ss}+{trains "|"-joined}, keyed
	 * by train: its branch (the line), its own chat on that day, and where it runs from and to.
	 */
	private static Response branches(Request request) throws Exception
	{
		String[] p = request.after(Stations.WS + "GetBranchesREST/").split("\\+", -1);
		if (!Schedules.knownSession(p[0]))
			return Response.status(403, "Unknown session");
		LocalDate date = LocalDateTime.parse(p[4], REQUEST_TIME).toLocalDate();
		Timetable timetable = Schedules.timetable();
		StringBuilder xml = new StringBuilder("<ArrayOfKeyValueOfstringDevilCode.TrainInfoNnVtlx9T>");
		for (String number : p[5].split("\\|"))
		{
			Train train = timetable.train(number);
			if (!timetable.carrier.equals(p[3]) || train == null || !train.runsOn(date))
				return Response.status(404, "No such train");
			Stop first = train.stops.get(0);
			Stop last = train.stops.get(train.stops.size() - 1);
			xml.append("<KeyValueOfstringDevilCode.TrainInfoNnVtlx9T>");
			element(xml, "Key", number);
			xml.append("<Value>");
			element(xml, "BranchName", timetable.line);
			element(xml, "Description", "Train " + number + " " + first.station.name + " to " + last.station.name);
			element(xml, "SocialConversationLink", timetable.carrier + "|" + number + "|" + date);
			element(xml, "Station1", first.station.name);
			element(xml, "Station1Time", date.atTime(first.time).format(XML_TIME));
			element(xml, "Station2", last.station.name);
			element(xml, "Station2Time", date.atTime(last.time).format(XML_TIME));
			element(xml, "TrainNumber", number);
			xml.append("</Value></KeyValueOfstringDevilCode.TrainInfoNnVtlx9T>");
		}
		return Response.xml(xml.append("</ArrayOfKeyValueOfstringDevilCode.TrainInfoNnVtlx9T>").toString());
	}

	/**
	 * GetConversationREST/{session}+Android+{ip}+{link}+{yyyy-MM-dd HH:mm:ss}: the comments posted
	 * after the time, newest first, those that start a thread apart from the replies.
	 */
	private static Response conversation(Request request) throws Exception
	{
		String[] p = request.after(Stations.WS + "GetConversationREST/").split("\\+", -1);
		if (!Schedules.knownSession(p[0]))
			return Response.status(403, "Unknown session");
		Timetable timetable = Schedules.timetable();
		String train = train(timetable, p[3]);
		if (train == null)
			return Response.status(404, "No such chat");
		LocalDateTime since = LocalDateTime.parse(p[4], REQUEST_TIME);

		StringBuilder entries = new StringBuilder();
		StringBuilder replies = new StringBuilder();
		Set<String> users = new LinkedHashSet<>();
		synchronized (Chat.class)
		{
			List<Comment> comments = comments(p[3]);
			for (int i = comments.size() - 1; i >= 0; i--)
			{
				Comment comment = comments.get(i);
				if (!comment.time.isAfter(since))
					continue;
				StringBuilder xml = comment.parent == -1 ? entries : replies;
				xml.append("<DevilCode.ConversationChat.Comment>");
				element(xml, "CommentContent", comment.text);
				element(xml, "CommentDateTime", comment.time.format(XML_TIME));
				element(xml, "CommentID", String.valueOf(comment.id));
				element(xml, "CommentTitle", comment.author);
				element(xml, "CommentType", comment.parent == -1 ? "Comment" : "Reply");
				element(xml, "ParentID", String.valueOf(comment.parent));
				element(xml, "UserName", comment.author);
				xml.append("</DevilCode.ConversationChat.Comment>");
				users.add(comment.author);
			}
		}
		StringBuilder xml = new StringBuilder("<GetConversationRESTResult>");
		element(xml, "Branch", timetable.line);
		element(xml, "Carrier", timetable.carrier);
		xml.append("<ConversationEntries>").append(entries).append("</ConversationEntries>");
		xml.append("<ConversationSubEntries>").append(replies).append("</ConversationSubEntries>");
		element(xml, "LastUpdated", LocalDateTime.now().format(XML_TIME));
		element(xml, "Title", train.isEmpty() ? timetable.line : "Train " + train);
		element(xml, "TrainNumber", train);
		xml.append("<Users>");
		for (String user : users)
			element(xml, "string", user);
		return Response.xml(xml.append("</Users></GetConversationRESTResult>").toString());
	}

	/**
	 * PostToConversationREST/Android+{device}+{link}+{parent id, 0 for a new comment}+{text}: true when
	 * stored. The app writes a space in the text as "%20", "?" as "^" and "." as "_", then URL-encodes
	 * it, so each part is decoded on its own before the text is turned back.
	 */
	private static Response post(Request request) throws Exception
	{
		String[] p = request.path.substring((Stations.WS + "PostToConversationREST/").length()).split("\\+", -1);
		String link = decode(p[2]);
		int parent = Integer.parseInt(p[3]);
		String text = decode(p[4]).replace("%20", " ").replace("^", "?").replace("_", ".");
		boolean stored = false;
		String author;
		synchronized (NAMES)
		{
			author = NAMES.get(decode(p[1]));
		}
		if (author != null && train(Schedules.timetable(), link) != null)
		{
			synchronized (Chat.class)
			{
				List<Comment> comments = comments(link);
				// A reply answers a comment that starts a thread.
				if (parent == 0 || comments.stream().anyMatch(c -> c.id == parent && c.parent == -1))
				{
					comments.add(new Comment(++lastId, parent == 0 ? -1 : parent, author, LocalDateTime.now().withNano(0), text));
					stored = true;
				}
			}
		}
		return result("PostToConversationRESTResult", String.valueOf(stored));
	}

	/**
	 * RegisterDeviceUserNameREST/Android+{device}+{nickname}: the nickname, now the device's (none when
	 * empty), or "false" when another device holds it.
	 */
	private static Response nickname(Request request)
	{
		String[] p = request.after(Stations.WS + "RegisterDeviceUserNameREST/").split("\\+", -1);
		String device = p[1];
		String name = p[2];
		synchronized (NAMES)
		{
			for (Map.Entry<String, String> entry : NAMES.entrySet())
				if (!entry.getKey().equals(device) && entry.getValue().equalsIgnoreCase(name))
					return result("RegisterDeviceUserNameRESTResult", "false");
			if (name.isEmpty())
				NAMES.remove(device);
			else
				NAMES.put(device, name);
		}
		return result("RegisterDeviceUserNameRESTResult", name);
	}

	/** The train a link's chat belongs to, "" for the line's chat, null when there is no such chat. */
	private static String train(Timetable timetable, String link)
	{
		String[] part = link.split("\\|", -1);
		if (part.length == 2 && part[0].equals(timetable.carrier) && part[1].equals(timetable.line))
			return "";
		Train train = part.length == 3 && part[0].equals(timetable.carrier) ? timetable.train(part[1]) : null;
		return train != null && part[2].matches("\\d{4}-\\d\\d-\\d\\d") && train.runsOn(LocalDate.parse(part[2])) ? train.number : null;
	}

	/** The comments of a link, called while holding Chat.class. */
	private static List<Comment> comments(String link) throws Exception
	{
		if (conversations == null)
		{
			conversations = new HashMap<>();
			LocalDateTime now = LocalDateTime.now().withNano(0);
			for (JsonElement element : JsonParser.parseString(StandInServer.readData("chat.json")).getAsJsonArray())
			{
				JsonObject seed = element.getAsJsonObject();
				Comment comment = new Comment(seed.get("id").getAsInt(), seed.get("parent").getAsInt(), seed.get("author").getAsString(),
					now.minusMinutes(seed.get("minutesAgo").getAsLong()), seed.get("text").getAsString());
				conversations.computeIfAbsent(seed.get("link").getAsString(), key -> new ArrayList<>()).add(comment);
				lastId = Math.max(lastId, comment.id);
			}
		}
		return conversations.computeIfAbsent(link, key -> new ArrayList<>());
	}

	private static String decode(String part)
	{
		return URLDecoder.decode(part, StandardCharsets.UTF_8);
	}

	private static Response result(String name, String text)
	{
		StringBuilder xml = new StringBuilder();
		element(xml, name, text);
		return Response.xml(xml.toString());
	}
}

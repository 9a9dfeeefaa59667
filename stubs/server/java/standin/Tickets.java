/*
 * Stand-in for the ticketing service: the purchase page (ticketpurchase/) and its checkout, which
 * charges through Billing (unpaid unless a test installs a paying processor) and issues the
 * tickets to the buying device; the tickets of a device (v2/tickets/list) with their transactions
 * and type images; the daily security token images (securitytokens); the ticket events the app
 * sends (activations and clock flags), from which each ticket's activation state follows; customer
 * service requests and app error reports. Ticket types, rider types and fares come from
 * stubs/server/data/tickettypes.json; the rest is kept in memory.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static standin.StandInServer.escape;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

final class Tickets
{
	private static final String HOST = "https://localhost/";
	/** The activation time (2000-01-01, in seconds) of a ticket that was never activated. */
	private static final long NEVER = 946684800L;
	/** Security tokens are handed out for today and the days after it. */
	private static final int TOKEN_DAYS = 7;

	/** One ticket issued by a paid checkout. */
	private static final class Ticket
	{
		JsonObject type;
		JsonObject rider;
		String sellerId, transitId, deviceId, groupId, memberId, invoiceId, departId, arriveId, firstName, lastName, cardLast4;
		long purchased, validStart, validEnd;
		final List<Long> activations = new ArrayList<>();
		final List<Long> flags = new ArrayList<>();

		int type(String key)
		{
			return type.get(key).getAsInt();
		}

		long lastActivation()
		{
			return activations.isEmpty() ? NEVER : activations.get(activations.size() - 1);
		}

		/** A ticket whose rides are all used expires when the last ride ends. */
		long expiration()
		{
			if (activations.size() >= type("activationcountmax"))
				return Math.min(validEnd, lastActivation() + type("activationtime") * 60L);
			return validEnd;
		}

		/** The state at the given time in milliseconds, which the app compares its clock with. */
		String state(long now)
		{
			if (now > expiration() * 1000)
				return "history";
			return !activations.isEmpty() && now < (lastActivation() + type("activationtime") * 60L) * 1000 ? "active" : "inactive";
		}
	}

	private static final List<Ticket> TICKETS = new ArrayList<>();
	private static final List<String> SERVICE_REQUESTS = new ArrayList<>();
	private static final List<JsonObject> APP_ERRORS = new ArrayList<>();
	private static int groups, invoices;

	private Tickets()
	{
	}

	static void register()
	{
		StandInServer.route("/ticketpurchase/", Tickets::purchasePage);
		StandInServer.route("/ticketpurchase/checkout", Tickets::checkout);
		StandInServer.route("/finished", request -> page("Purchase complete", "<p>Thank you. Your tickets are ready.</p>"
			+ "<p><a href=\"mivivio://ticketshome/show=tickets\">My Tickets</a></p>"));
		StandInServer.route("/v2/tickets/list", Tickets::list);
		StandInServer.route("/ticketimages/", request -> new Response(200, "image/png",
			Files.readAllBytes(StandInServer.dataFile("ticketimages/" + new java.io.File(request.after("/ticketimages/")).getName()).toPath())));
		StandInServer.route("/securitytokens", Tickets::securityTokens);
		StandInServer.route("/securitytokens/", Tickets::tokenImage);
		StandInServer.route("/v2/ticketevents/sendgroupjson", Tickets::events);
		StandInServer.route("/v2/customerservice", Tickets::serviceRequest);
		StandInServer.route("/v2/apperror/sendgroup", Tickets::appErrors);
	}

	private static JsonObject data() throws Exception
	{
		return JsonParser.parseString(StandInServer.readData("tickettypes.json")).getAsJsonObject();
	}

	private static JsonObject find(JsonArray entries, String key, String value)
	{
		for (JsonElement entry : entries)
			if (entry.getAsJsonObject().get(key).getAsString().equals(value))
				return entry.getAsJsonObject();
		return null;
	}

	private static String amount(JsonObject type, JsonObject rider, int quantity)
	{
		long cents = type.get("fare").getAsLong() * rider.get("percent").getAsLong() / 100 * quantity;
		return String.format("%d.%02d", cents / 100, cents % 100);
	}

	/** The purchase page: its checkout form, with the trip's stations chosen when the app gave them. */
	private static Response purchasePage(Request request) throws Exception
	{
		JsonObject data = data();
		String email = Accounts.emailForToken(request.query.get("authtoken"));
		StringBuilder form = new StringBuilder(email == null ? "<p>Buying as a guest.</p>" : "<p>Signed in as " + escape(email) + "</p>");
		form.append("<form method=\"post\" action=\"/ticketpurchase/checkout\">");
		for (String hidden : new String[] { "deviceid", "transitid" })
			form.append("<input type=\"hidden\" name=\"").append(hidden).append("\" value=\"").append(escape(request.query.getOrDefault(hidden, ""))).append("\">");
		form.append("<p>Ticket <select name=\"product\">");
		for (JsonElement type : data.getAsJsonArray("types"))
			for (JsonElement rider : data.getAsJsonArray("riders"))
			{
				JsonObject t = type.getAsJsonObject(), r = rider.getAsJsonObject();
				form.append("<option value=\"").append(t.get("tickettypecode").getAsString()).append('-').append(r.get("ridertypecode").getAsString()).append("\">")
					.append(escape(t.get("tickettypedesc").getAsString() + " - " + r.get("ridertypedesc").getAsString() + " - $" + amount(t, r, 1))).append("</option>");
			}
		form.append("</select></p>");
		for (String station : new String[] { "station1", "station2" })
		{
			form.append("<p>").append(station.equals("station1") ? "From" : "To").append(" <select name=\"").append(station).append("\">");
			for (JsonElement s : Stations.all())
			{
				String name = s.getAsJsonObject().get("stationname").getAsString();
				form.append("<option").append(name.equals(request.query.get(station)) ? " selected" : "").append(">").append(escape(name)).append("</option>");
			}
			form.append("</select></p>");
		}
		form.append("<p>Travel date <input type=\"date\" name=\"traveldate\" value=\"").append(LocalDate.now()).append("\"></p>")
			.append("<p>Quantity <input name=\"quantity\" value=\"1\"></p>")
			.append("<p>First name <input name=\"firstname\"> Last name <input name=\"lastname\"></p>")
			.append("<p>Card number <input name=\"cardnumber\"></p><p><button>Pay</button></p></form>");
		return page("Purchase Tickets", form.toString());
	}

	/**
	 * The checkout: checks the form, charges the card through Billing and, once paid, issues the
	 * tickets to the device. Its reply page takes the app on to /finished, or shows an alert.
	 */
	private static Response checkout(Request request) throws Exception
	{
		JsonObject data = data();
		String[] product = field(request, "product").split("-");
		JsonObject type = find(data.getAsJsonArray("types"), "tickettypecode", product[0]);
		JsonObject rider = product.length < 2 ? null : find(data.getAsJsonArray("riders"), "ridertypecode", product[1]);
		JsonObject depart = find(Stations.all(), "stationname", field(request, "station1"));
		JsonObject arrive = find(Stations.all(), "stationname", field(request, "station2"));
		String card = field(request, "cardnumber").replace(" ", "");
		LocalDate travel;
		int quantity;
		try
		{
			travel = LocalDate.parse(field(request, "traveldate"));
			quantity = Integer.parseInt(field(request, "quantity"));
		}
		catch (RuntimeException e)
		{
			return alert("Check your order", "Enter a travel date and a quantity.");
		}
		if (field(request, "deviceid").isEmpty() || type == null || rider == null)
			return alert("Check your order", "Choose a ticket.");
		if (depart == null || arrive == null || depart.get("stationid").equals(arrive.get("stationid")))
			return alert("Check your order", "Choose two different stations.");
		if (travel.isBefore(LocalDate.now()) || quantity < 1 || quantity > 9)
			return alert("Check your order", "Choose a travel date from today on and 1 to 9 tickets.");
		if (field(request, "firstname").isEmpty() || field(request, "lastname").isEmpty() || !card.matches("[0-9]{13,19}"))
			return alert("Check your order", "Enter your name and a card number.");

		String amount = amount(type, rider, quantity);
		if (!Billing.processor.charge(card, amount))
			return alert("Payment declined", "Your card was not charged and no ticket was issued.");

		synchronized (Tickets.class)
		{
			String groupId = String.valueOf(3000000000L + ++groups);
			String invoiceId = String.format("%06d", ++invoices);
			for (int member = 1; member <= quantity; member++)
			{
				Ticket ticket = new Ticket();
				ticket.type = type;
				ticket.rider = rider;
				ticket.sellerId = data.get("sellerid").getAsString();
				ticket.transitId = field(request, "transitid");
				ticket.deviceId = field(request, "deviceid");
				ticket.groupId = groupId;
				ticket.memberId = String.format("%02d", member);
				ticket.invoiceId = invoiceId;
				ticket.departId = depart.get("stationid").getAsString();
				ticket.arriveId = arrive.get("stationid").getAsString();
				ticket.firstName = field(request, "firstname");
				ticket.lastName = field(request, "lastname");
				ticket.cardLast4 = card.substring(card.length() - 4);
				ticket.purchased = System.currentTimeMillis() / 1000;
				ZoneId zone = ZoneId.systemDefault();
				ticket.validStart = travel.atStartOfDay(zone).toEpochSecond();
				ticket.validEnd = travel.plusDays(ticket.type("validdays")).atStartOfDay(zone).toEpochSecond() - 1;
				TICKETS.add(ticket);
			}
		}
		return navigate(HOST + "finished", "Paid. Your tickets are issued.");
	}

	/** A field of the form the page posts, decoded and trimmed. */
	private static String field(Request request, String name)
	{
		return request.field(name).trim();
	}

	/** The tickets issued to a device, sorted into the requested types: active, inactive, history. */
	private static synchronized Response list(Request request) throws Exception
	{
		String deviceId = request.form.getOrDefault("deviceid", "");
		List<String> types = Arrays.asList(request.form.getOrDefault("types", "").split(","));
		if (deviceId.isEmpty())
			return error("No device id.");
		long now = System.currentTimeMillis();
		JsonObject reply = new JsonObject();
		for (String type : types)
			reply.add(type, new JsonArray());
		JsonArray transactions = new JsonArray();
		JsonObject images = new JsonObject();
		for (Ticket ticket : TICKETS)
		{
			String state = ticket.state(now);
			if (!ticket.deviceId.equals(deviceId) || !types.contains(state))
				continue;
			reply.getAsJsonArray(state).add(json(ticket));
			if (find(transactions, "ticketgroupid", ticket.groupId) == null)
			{
				JsonObject transaction = new JsonObject();
				transaction.addProperty("ticketgroupid", ticket.groupId);
				transaction.addProperty("firstname", ticket.firstName);
				transaction.addProperty("lastname", ticket.lastName);
				transaction.addProperty("cclast4", ticket.cardLast4);
				transactions.add(transaction);
			}
			String code = ticket.type.get("tickettypecode").getAsString();
			images.addProperty(code, HOST + "ticketimages/" + code + ".png");
		}
		reply.add("transactions", transactions);
		reply.add("ticketimages", images);
		return Response.json(reply);
	}

	private static JsonObject json(Ticket ticket)
	{
		JsonObject json = new JsonObject();
		for (String key : new String[] { "tickettypecode", "tickettypedesc", "tickettypenote", "farecode", "sztype", "servicecode", "activationcountmax",
			"activationtime", "activationresettime", "activationtransitiontime" })
			json.add(key, ticket.type.get(key));
		json.add("ridertypecode", ticket.rider.get("ridertypecode"));
		json.add("ridertypedesc", ticket.rider.get("ridertypedesc"));
		json.addProperty("ticketamount", amount(ticket.type, ticket.rider, 1));
		json.addProperty("transitid", ticket.transitId);
		json.addProperty("ticketgroupid", ticket.groupId);
		json.addProperty("memberid", ticket.memberId);
		json.addProperty("invoiceid", ticket.invoiceId);
		json.addProperty("deviceid", ticket.deviceId);
		json.addProperty("sellerid", ticket.sellerId);
		json.addProperty("departid", ticket.departId);
		json.addProperty("arriveid", ticket.arriveId);
		json.addProperty("departstationid", ticket.departId);
		json.addProperty("arrivestationid", ticket.arriveId);
		json.addProperty("purchasedatetime", ticket.purchased);
		json.addProperty("validstartdatetime", ticket.validStart);
		json.addProperty("expirationdatetime", ticket.expiration());
		json.addProperty("activationcount", ticket.activations.size());
		json.addProperty("activationdatetime", ticket.lastActivation());
		json.addProperty("activationtype", ticket.activations.isEmpty() ? "" : "App");
		json.addProperty("status", ticket.activations.isEmpty() ? "Purchased" : "Activated");
		json.addProperty("statuscode", ticket.activations.isEmpty() ? 1 : 2);
		json.addProperty("inspections", 0);
		long updated = Math.max(ticket.purchased, ticket.activations.isEmpty() ? 0 : ticket.lastActivation());
		json.addProperty("lastupdated", ticket.flags.isEmpty() ? updated : Math.max(updated, ticket.flags.get(ticket.flags.size() - 1)));
		return json;
	}

	/** The token image URL of today and each coming day. */
	private static Response securityTokens(Request request)
	{
		if (request.form.getOrDefault("transitid", "").isEmpty())
			return error("No transit id.");
		JsonObject reply = new JsonObject();
		for (int day = 0; day < TOKEN_DAYS; day++)
		{
			String date = LocalDate.now().plusDays(day).toString();
			reply.addProperty(date, HOST + "securitytokens/" + date + ".png");
		}
		return Response.json(reply);
	}

	/** A day's token: a white disc on a colour that changes from day to day. */
	private static Response tokenImage(Request request) throws Exception
	{
		LocalDate day = LocalDate.parse(request.after("/securitytokens/").replace(".png", ""));
		BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor(day.getDayOfYear() * 47 % 360 / 360f, 0.8f, 0.8f));
		g.fillRect(0, 0, 120, 120);
		g.setColor(Color.WHITE);
		g.fillOval(30, 30, 60, 60);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return new Response(200, "image/png", png.toByteArray());
	}

	/** Records the activations and clock flags of the device's tickets; the app sends the JSON unencoded. */
	private static synchronized Response events(Request request)
	{
		JsonObject data;
		try
		{
			data = JsonParser.parseString(request.form.getOrDefault("data", "")).getAsJsonObject();
			for (JsonElement element : data.getAsJsonArray("events"))
			{
				JsonObject event = element.getAsJsonObject();
				for (Ticket ticket : TICKETS)
				{
					if (!ticket.deviceId.equals(data.get("deviceid").getAsString()) || !ticket.groupId.equals(event.get("ticketgroupid").getAsString())
						|| !ticket.memberId.equals(event.get("memberid").getAsString()))
						continue;
					long time = event.get("eventdatetime").getAsLong();
					if (event.get("eventtype").getAsString().equals("flag_time"))
						ticket.flags.add(time);
					else if (event.get("eventtype").getAsString().equals("activate") && !ticket.activations.contains(time)
						&& ticket.activations.size() < ticket.type("activationcountmax"))
						ticket.activations.add(time);
				}
			}
		}
		catch (RuntimeException e)
		{
			return result("error");
		}
		return result("JSON Success");
	}

	private static synchronized Response serviceRequest(Request request)
	{
		String groupId = request.form.getOrDefault("ticketgroupid", "");
		String comment = request.field("comment");
		boolean known = TICKETS.stream().anyMatch(ticket -> ticket.groupId.equals(groupId));
		if (!known || comment.isEmpty())
			return result("error");
		SERVICE_REQUESTS.add(groupId + ": " + comment);
		return result("success");
	}

	private static synchronized Response appErrors(Request request)
	{
		try
		{
			JsonObject data = JsonParser.parseString(request.field("data")).getAsJsonObject();
			if (data.getAsJsonArray("errors").size() == 0)
				return result("error");
			APP_ERRORS.add(data);
		}
		catch (RuntimeException e)
		{
			return result("error");
		}
		return result("Error recorded successfully");
	}

	private static Response result(String result)
	{
		JsonObject reply = new JsonObject();
		reply.addProperty("result", result);
		return Response.json(reply);
	}

	private static Response error(String message)
	{
		JsonObject reply = new JsonObject();
		reply.addProperty("error", message);
		return Response.json(reply);
	}

	private static Response alert(String title, String message)
	{
		return navigate("mivivio://alert/title=" + title.replace(" ", "%20") + "&message=" + message.replace(" ", "%20"), message);
	}

	/** A page that takes the browser on to the URL at once, as the app's pages talk to it. */
	private static Response navigate(String url, String text)
	{
		return page("Purchase Tickets", "<p>" + escape(text) + "</p><script>location.href = \"" + url + "\";</script>");
	}

	private static Response page(String title, String body)
	{
		return Response.html("<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
	}
}

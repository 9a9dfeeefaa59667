/*
 * Stand-in for the sign-in service (users/*) and its two web pages: an in-memory account store that
 * registers accounts, checks passwords, and issues and checks tokens. It forgets everything when the
 * server stops.
 */
package standin;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

final class Accounts
{
	private static final class Account
	{
		String id;
		String email;
		String password;
		String firstName;
		String lastName;
		String token;
	}

	private static final Map<String, Account> BY_EMAIL = new HashMap<>();
	private static final Map<String, Account> BY_TOKEN = new HashMap<>();

	private Accounts()
	{
	}

	static void register()
	{
		StandInServer.route("/users/register", Accounts::registerAccount);
		StandInServer.route("/users/login", Accounts::login);
		StandInServer.route("/users/authorize", Accounts::authorize);
		StandInServer.route("/users/updateemail", Accounts::updateEmail);
		StandInServer.route("/users/changepassword", Accounts::changePassword);
		StandInServer.route("/users/passwordreset", Accounts::passwordResetPage);
		StandInServer.route("/wallet/manage", Accounts::walletPage);
	}

	/** The account a token was issued to, or null. */
	static synchronized String emailForToken(String token)
	{
		Account account = token == null ? null : BY_TOKEN.get(token);
		return account == null ? null : account.email;
	}

	private static synchronized Response registerAccount(Request request)
	{
		String email = request.field("email");
		String password = request.field("password");
		if (!email.contains("@") || password.isEmpty())
			return failure("Enter an email address and a password.");
		if (BY_EMAIL.containsKey(email.toLowerCase()))
			return failure("An account with this email address already exists.");
		Account account = new Account();
		account.id = String.valueOf(1000 + BY_EMAIL.size());
		account.email = email;
		account.password = password;
		account.firstName = request.field("firstname");
		account.lastName = request.field("lastname");
		BY_EMAIL.put(email.toLowerCase(), account);
		return success(issueToken(account));
	}

	private static synchronized Response login(Request request)
	{
		Account account = check(request.field("email"), request.field("password"));
		if (account == null)
			return failure("The email address or password is incorrect.");
		return success(issueToken(account));
	}

	private static synchronized Response authorize(Request request)
	{
		Account account = BY_TOKEN.get(request.field("token"));
		if (account == null)
			return failure("Your session has expired. Please log in again.");
		return success(account);
	}

	private static synchronized Response updateEmail(Request request)
	{
		Account account = check(request.field("email"), request.field("password"));
		if (account == null)
			return failure("The password is incorrect.");
		String newEmail = request.field("newemail");
		if (!newEmail.contains("@"))
			return failure("Enter a valid email address.");
		Account other = BY_EMAIL.get(newEmail.toLowerCase());
		if (other != null && other != account)
			return failure("An account with this email address already exists.");
		BY_EMAIL.remove(account.email.toLowerCase());
		account.email = newEmail;
		BY_EMAIL.put(newEmail.toLowerCase(), account);
		return success(account);
	}

	private static synchronized Response changePassword(Request request)
	{
		Account account = check(request.field("email"), request.field("password"));
		if (account == null)
			return failure("The current password is incorrect.");
		String newPassword = request.field("password_new");
		if (newPassword.isEmpty())
			return failure("Enter a new password.");
		account.password = newPassword;
		JsonObject reply = new JsonObject();
		reply.addProperty("status", "success");
		return Response.json(reply);
	}

	/** The page the app opens in the browser. The stand-in sends no mail, so it only names the account. */
	private static synchronized Response passwordResetPage(Request request)
	{
		String email = request.query.getOrDefault("emailaddress", "");
		String state = BY_EMAIL.containsKey(email.toLowerCase()) ? "No mail is sent from this stand-in." : "No account has this address.";
		return Response.html("<html><body><h1>Reset your password</h1><p>" + email.replace("<", "&lt;") + "</p><p>" + state + "</p></body></html>");
	}

	private static synchronized Response walletPage(Request request)
	{
		Account account = BY_TOKEN.get(request.query.getOrDefault("authtoken", ""));
		if (account == null)
			return Response.status(401, "Log in to manage your wallet.");
		return Response.html("<html><body><h1>Wallet</h1><p>" + account.email.replace("<", "&lt;")
			+ "</p><p>No saved cards.</p></body></html>");
	}

	private static Account check(String email, String password)
	{
		Account account = email == null ? null : BY_EMAIL.get(email.toLowerCase());
		return account != null && account.password.equals(password) ? account : null;
	}

	private static Account issueToken(Account account)
	{
		if (account.token != null)
			BY_TOKEN.remove(account.token);
		account.token = UUID.randomUUID().toString().replace("-", "");
		BY_TOKEN.put(account.token, account);
		return account;
	}

	private static Response success(Account account)
	{
		JsonObject data = new JsonObject();
		data.addProperty("authtoken", account.token);
		data.addProperty("accountid", account.id);
		data.addProperty("emailaddress", account.email);
		data.addProperty("firstname", account.firstName);
		data.addProperty("lastname", account.lastName);
		// No mail goes out from here, so no address is ever confirmed.
		data.addProperty("emailverified", "no");
		JsonObject reply = new JsonObject();
		reply.addProperty("status", "success");
		reply.add("data", data);
		return Response.json(reply);
	}

	private static Response failure(String message)
	{
		JsonObject reply = new JsonObject();
		reply.addProperty("status", "error");
		reply.addProperty("message", message);
		return Response.json(reply);
	}
}

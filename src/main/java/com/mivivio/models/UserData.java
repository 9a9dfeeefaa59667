/*
 * Holds the account as plain fields behind getters and setters, with no checks on what they are
 * given. Gson builds it through the implicit no-argument constructor, so a field missing from the
 * saved JSON keeps the starting value given below.
 */
package com.mivivio.models;

/**
 * The signed-in account, saved with Gson by StoredData. A new instance means logged out: every
 * flag is false and every text is empty.
 */
public class UserData {
	/**
	 * Text fields start at "" rather than null, but a setter given null still stores null.
	 */
	private String authToken = "";
	private String accountId = "";
	private String email = "";
	private String firstName = "";
	private String lastName = "";
	/**
	 * The flags are independent: nothing here clears the provider flags or the email flag when
	 * loggedIn is set to false.
	 */
	private boolean loggedIn;
	private boolean loggedInFacebook;
	private boolean loggedInGoogle;
	private boolean emailVerified;

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public boolean isLoggedInFacebook() {
		return loggedInFacebook;
	}

	public void setLoggedInFacebook(boolean loggedInFacebook) {
		this.loggedInFacebook = loggedInFacebook;
	}

	public boolean isLoggedInGoogle() {
		return loggedInGoogle;
	}

	public void setLoggedInGoogle(boolean loggedInGoogle) {
		this.loggedInGoogle = loggedInGoogle;
	}

	public boolean isEmailVerified() {
		return emailVerified;
	}

	public void setEmailVerified(boolean emailVerified) {
		this.emailVerified = emailVerified;
	}
}

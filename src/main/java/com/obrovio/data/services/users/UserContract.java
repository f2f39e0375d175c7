/*
 * Pairs a login with its compound user name, as DatabaseManager.getUser builds it from the users
 * table.
 */
package com.obrovio.data.services.users;

public class UserContract {
	private String login;
	private String compoundUser;

	public UserContract(String login, String compoundUser) {
		this.login = login;
		this.compoundUser = compoundUser;
	}

	public String getLogin() {
		return login;
	}

	public String getCompoundUser() {
		return compoundUser;
	}
}

/*
 * Pairs a person's display name with their email, both set once by the constructor.
 */
package com.elnerix.askapp.model;

public class PersonModel {

	private String name;
	private String email;

	public PersonModel(String name, String email) {
		this.name = name;
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}
}

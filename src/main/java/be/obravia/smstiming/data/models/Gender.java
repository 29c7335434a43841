/*
 * Converts genders to and from integer codes equal to their declaration order.
 */
package be.obravia.smstiming.data.models;

public enum Gender {
	Unknown, Male, Female;

	public static int parse(Gender gender) {
		return gender.ordinal();
	}

	public static Gender parse(int genderNumber) {
		// Codes outside 0..2, such as 3 or -1, yield Unknown.
		return genderNumber >= 0 && genderNumber < Gender.values().length ? Gender.values()[genderNumber] : Unknown;
	}
}

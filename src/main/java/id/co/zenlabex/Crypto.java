/*
 * Builds a full name by joining the first and last name with one space.
 */
package id.co.zenlabex;

public class Crypto {
	public static String getFullname(String firstname,String lastname,String[] fullname) {
		String s = firstname + " " + lastname;
		firstname = "dodol";
		lastname = "duren";
		return s;
	}

}

/*
 * Holds two-letter codes for four languages as shared static strings.
 */
package pack.LarDico.database;

public class LanguageConstants {
	public static String ENGLISH = "en";
	public static String SPAIN = "es";
	public static String DEUTCH = "de";
	public static String FRANCE = "fr";
}

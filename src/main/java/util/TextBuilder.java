package util;

public class TextBuilder
{
	/** A builder that starts with the text, for chained appends. */
	public static StringBuilder start(String text) { return new StringBuilder(text); }
}

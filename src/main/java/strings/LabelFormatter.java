package strings;

public class LabelFormatter
{
	/** The label with the suffix appended, e.g. a file name with its extension. */
	public static String concat(String label, String suffix) { return label + suffix; }
}

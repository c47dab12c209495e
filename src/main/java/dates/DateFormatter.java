package dates;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter
{
	/** The date in a SimpleDateFormat pattern, e.g. "yyyy-MM-dd" gives "2024-05-01". */
	public static String format(String pattern, Date date)
	{
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}
}

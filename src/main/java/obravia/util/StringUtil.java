package obravia.util;

import java.util.Collection;

/**
 * A collection of helpful String-functions
 */
public class StringUtil {
	
	/**
	 * Returns the given string with its first character converted to upper case
	 * 
	 * @param input 	the string to modify
	 * @return			the modified string (or the input itself if it is null or empty)
	 */
	public static String ucfirst(String input)
	{
		if ((input != null) && input.length() >= 1)
		{
			return input.substring(0, 1).toUpperCase() + input.substring(1);
		}
		else
		{
			return input;
		}
	}
	
	/**
	 * Finds the first space-character between position minPosition and maxPosition inside the {@code source}-String,
	 * searching from left to right, an cuts the {@code source}-String right before this position.
	 * When no space is found, the {@code source}-String is cut right at {@code maxPosition}.
	 * 
	 * This method is useful for ellipsizing Strings on the first WORD-break, instead on the first CHARACTER-break.
	 * 
	 * 
	 * @param source		String to ellipsize
	 * @param minPosition	The minimal allowed String-length of the return-value
	 * @param maxPosition	The maximum allowed String-length of the return-value
	 * @return				The ellipsized String
	 */
	public static String ellipsizeOnSpace(String source, int minPosition, int maxPosition)
	{
		if (source.length() > maxPosition)
		{
			for (int i = minPosition; i < maxPosition; i++)
			{
				if (source.charAt(i) == ' ')
				{
					return source.substring(0, i) + "...";
				}
			}
			
			return source.substring(0, maxPosition) + "...";	
		}
		else
		{
			return source;
		}	
	}
	
	/**
	 * joins a String-list, i.e. converts a list of strings to a single string with a given delimiter
	 * 
	 * @param stringList	the list of strings
	 * @param seperator 	the delimiter to use
	 * @param prefix		text put before each string (may be null)
	 * @param suffix		text put after each string (may be null)
	 * @return				the joined string
	 */
	public static String implode(Collection<String> stringList, String seperator, String prefix, String suffix)
	{
		String val = "";
		for (String string : stringList)
		{
			val += ((prefix != null) ? prefix : "") + string + ((suffix != null) ? suffix : "") + seperator;
		}

		if (val.length() != 0) val = val.substring(0, val.length() - seperator.length());

		return val;
	}
	
	/**
	 * joins a String-list, i.e. converts a list of strings to a single string with a given delimiter
	 * 
	 * @param stringList	the list of strings
	 * @param seperator 	the delimiter to use
	 * @param prefix		text put before each string (may be null)
	 * @param suffix		text put after each string (may be null)
	 * @return				the joined string
	 */
	public static String implode(String[] stringList, String seperator, String prefix, String suffix)
	{
		String val = "";
		for (String string : stringList)
		{
			val += ((prefix != null) ? prefix : "") + string + ((suffix != null) ? suffix : "") + seperator;
		}

		if (val.length() != 0) val = val.substring(0, val.length() - seperator.length());

		return val;
	}
}

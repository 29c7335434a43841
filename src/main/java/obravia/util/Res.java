package obravia.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * This class provides shorthand access to Android resources:
 * - on init, store the Applications context (using the application context, so we don't leak Activities) AND its package name
 * - on any function call, look up AND return an identifier.
 * 
 * Use before asking for any resource:
 * E.g. R.id.list becomes Res.id("list")
 * And R.layout.main becomes Res.layout("main")
 * 
 */
public class Res
{
	/**
	 * reference to the Android context
	 */
	private static Context sApplicationContext;
	
	/**
	 * holds the package name
	 */
	private static String sPackageName = "";
	
	/**
	 * initialize the Shortcuts.<br><b>NOTE: Always call this method, on application startup, in your main Application class: Res.init(this);</b>
	 * 
	 * @param context	an Android context
	 */
	public static void init(Context context)
	{
		sApplicationContext = context.getApplicationContext();
		sPackageName = sApplicationContext.getPackageName();
	}

	/**
	 * selects the resource from the layout identifier, e.g. Res.layout('example')
	 * 
	 * @param name 	the resource name to select
	 * @return 		layout-identifier
	 */
	public static int layout(String name)
	{
		return resource("layout", name);
	}
	
	/**
	 * selects the resource from the drawable identifier, e.g. Res.drawable('example')
	 * 
	 * @param name 	the resource name to select
	 * @return 		drawable-identifier
	 */
	public static int drawable(String name)
	{
		return resource("drawable", name);
	}
	
	/**
	 * selects the resource from the identifier, e.g. Res.id('example')
	 * 
	 * @param name 	the resource name to select
	 * @return 		id-identifier
	 */
	public static int id(String name)
	{
		return resource("id", name);
	}
	
	/**
	 * selects the resource from the string identifier, e.g. Res.string('example')
	 * 
	 * @param name 	the resource name to select
	 * @return 		string-identifier
	 */
	public static int string(String name)
	{
		return resource("string", name);
	}
	
	/**
	 * selects the resource from the raw identifier, e.g. Res.raw('example')
	 * 
	 * @param name 	the resource name to select
	 * @return 		raw-identifier
	 */
	public static int raw(String name)
	{
		return resource("raw", name);
	}
	
	/**
	 * selects the resource from the style identifier, e.g. Res.style('example')
	 * 
	 * @param name 	the resource name to select
	 * @return 		style-identifier
	 */
	public static int style(String name)
	{
		return resource("style", name);
	}
	
	/**
	 * selects the resource from the array identifier, e.g. Res.array('example')
	 * 
	 * @param name 	the resource name to select
	 * @return 		array-identifier
	 */
	public static int array(String name)
	{
		return resource("array", name);
	}
	
	/**
	 * selects the resource from the boolan identifier, e.g. Res.bool('example')
	 * 
	 * @param name 	the resource name to select
	 * @return 		bool-identifier
	 */
	public static int bool(String name)
	{
		return resource("bool", name);
	}

	/**
	 * selects the resource from the color identifier, e.g. Res.color('example')
	 * 
	 * @param name 	the resource name to select
	 * @return 		color-identifier
	 */
	public static int color(String name)
	{
		return resource("color", name);
	}
	
	/**
	 * selects the resource from the menu identifier, e.g. Res.menu('example')
	 * 
	 * @param name 	the resource name to select
	 * @return 		menu-identifier
	 */
	public static int menu(String name)
	{
		return resource("menu", name);
	}
	
	/**
	 * fetches a resource from Android context to return its integer identifier
	 * 
	 * @param type	the resource type
	 * @param name 	the resource name
	 * @return 		the identifier
	 */
	public static int resource(String type, String name)
	{
		Resources resources = sApplicationContext.getResources();
		return resources.getIdentifier(name, type, sPackageName);
	}
}

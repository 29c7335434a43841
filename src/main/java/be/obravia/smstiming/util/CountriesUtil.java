/*
 * Loads country rows from a two-column CSV asset into static lists that the getters hand out
 * directly; load must run first, or both getters return null.
 */
package be.obravia.smstiming.util;

import android.content.Context;

import au.com.bytecode.opencsv.CSVReader;

import java.io.InputStreamReader;
import java.util.ArrayList;

public class CountriesUtil {
	private static ArrayList<String> sCountryNames;
	private static ArrayList<String[]> sCountries;
	
	public static void load(Context context){
		sCountryNames = new ArrayList<String>();
		sCountries = new ArrayList<String[]>();
		try {
			CSVReader reader = new CSVReader(new InputStreamReader(context.getAssets().open("countries.csv")));
			String[] nextLine;
			while ((nextLine = reader.readNext()) != null) {
			    // Reading stops at the first row without exactly two fields, so every row after it
			    // is dropped; rows read before it, or before an exception, are kept.
			    if (nextLine.length !=2){
			    	//invalid line
			    	break;
			    }
			    sCountries.add(nextLine);
			    // Both lists grow in step, so index i of the name list matches row i of the
			    // country list.
			    sCountryNames.add(nextLine[1]);
			}
			reader.close();
		} catch (Exception e){
			//can't load countries
		}
	}
	public static ArrayList<String> getCountryNames(){
		return sCountryNames;

	}
	public static ArrayList<String[]> getCountries(){
		return sCountries;
	}
}

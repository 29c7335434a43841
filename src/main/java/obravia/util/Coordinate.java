/*
 * Holds a latitude, longitude and optional altitude, parsed from a delimited string and written
 * back by toString with the same separator.
 */
package obravia.util;

public class Coordinate {

  private double latitude = 0.0;
  private double longitude = 0.0;
  private double altitude = 0.0;
  private String separator;

  public Coordinate() {
  }

  public Coordinate(String coordinate, String separator) throws Exception {
    this.separator = separator;
    // split treats the separator as a regular expression. Fewer than two parts throws
    // ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException;
    // "52.5,13.4,34" gives 52.5, 13.4 and 34.0.
    String[] coordinateArray = coordinate.split(separator);
    latitude = Double.parseDouble(coordinateArray[0]);
    longitude = Double.parseDouble(coordinateArray[1]);

    if (coordinateArray.length > 2) {
      altitude = Double.parseDouble(coordinateArray[2]);
    }
  }

  public Coordinate(String coordinate) throws Exception {
    this(coordinate, ",");
  }

  @Override
  public String toString() {
    String result = latitude + separator + longitude;
    // A zero altitude is left out, so "1,2,0" is written back as "1.0,2.0".
    if (altitude != 0.0) {
      result += separator + altitude;
    }
    return result;
  }

  public double getLatitude() {
    return latitude;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public double getAltitude() {
    return altitude;
  }

  public void setAltitude(double altitude) {
    this.altitude = altitude;
  }
}

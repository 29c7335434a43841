/*
 * Orders DriverController objects by building a Driver inner SortByAverage comparator on each call
 * and comparing the two controllers' drivers with it.
 */
package be.obravia.smstiming.ui.race.util.sort;

import be.obravia.smstiming.data.models.race.Driver;
import be.obravia.smstiming.ui.race.util.DriverController;

import java.util.Comparator;

public class SortByAverage implements Comparator<DriverController> {

	@Override
	public int compare(DriverController o1, DriverController o2) {
		return new Driver().new SortByAverage().compare(o1.getDriver(), o2.getDriver());
	}
}

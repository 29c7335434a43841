/*
 * Holds one driver's data within a heat: ids, nickname, kart, position, lap count, lap times, gap
 * text and record type, each behind a plain getter and setter. Three inner comparators sort lists
 * of drivers by best time, by position or by average. The best-time and average comparators put
 * drivers with a zero time last.
 */
package be.obravia.smstiming.data.models.race;

import obravia.data.modelbased.IModel;

import java.util.Comparator;
import java.util.HashMap;

public class Driver implements IModel {
	
	private String id;
	private String heatId;
	private String userId;
	private String nickName;
	private int kart;
	private int position;
	private int laps;
	private long lastTime;
	private long low;
	private long average;
	private String gap;
	private boolean lastPassing;
	private int recordType;
	
	public HashMap<String , String> otherData;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getHeatId() {
		return heatId;
	}

	public void setHeatId(String heatId) {
		this.heatId = heatId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public int getKart() {
		return kart;
	}

	public void setKart(int kart) {
		this.kart = kart;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getLaps() {
		return laps;
	}

	public void setLaps(int laps) {
		this.laps = laps;
	}
	
	public long getLastTime() {
		return lastTime;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	public long getLow() {
		return low;
	}

	public void setLow(long low) {
		this.low = low;
	}

	public long getAverage() {
		return average;
	}

	public void setAverage(long average) {
		this.average = average;
	}

	public String getGap() {
		return gap;
	}

	public void setGap(String gap) {
		this.gap = gap;
	}

	public boolean isLastPassing() {
		return lastPassing;
	}

	public void setLastPassing(boolean lastPassing) {
		this.lastPassing = lastPassing;
	}

	public int getRecordType() {
		return recordType;
	}

	public void setRecordType(int recordType) {
		this.recordType = recordType;
	}
	
	/**
	 * This is a non-static inner class, so creating it needs an enclosing Driver instance, for
	 * example driver.new SortByBestTime(). SortByPosition and SortByAverage work the same way.
	 */
	public class SortByBestTime implements Comparator<Driver> {
		public int compare(Driver d1, Driver d2) {
			long l1 = d1.getLow();
			long l2 = d2.getLow();
			
			// a best time of 0 means no time yet; those drivers go last
			if(l1 == 0 || l2 == 0) {
				// Two drivers without a time are equal. For l1=0 and l2=45000 the result is 1, so
				// d1 sorts after d2.
				if(l1 == 0 && l2 ==0){
					return 0;
				} else if(l1 == 0) {
					return 1;
				} else {
					return -1;
				}
			}
			
			// Longs are compared here instead of subtracted, because compare must return an int.
			if(l1 < l2) {
				return -1;
			} else if(l1 > l2) {
				return 1;
			} else {
				return 0;
			}
		}
	}
	
	public class SortByPosition implements Comparator<Driver> {
		public int compare(Driver d1, Driver d2) {
			// Sorts by ascending position. For positions 3 and 1 the result is 2, so the driver in
			// position 1 comes first.
			return d1.getPosition() - d2.getPosition();
		}
	}
	
	public class SortByAverage implements Comparator<Driver> {
		public int compare(Driver d1, Driver d2) {
			// A zero average becomes Long.MAX_VALUE, so drivers without an average sort last and
			// two such drivers compare equal.
			long l1 = d1.getAverage() == 0 ? Long.MAX_VALUE : d1.getAverage();
			long l2 = d2.getAverage() == 0 ? Long.MAX_VALUE : d2.getAverage();
			
			if(l1 < l2) {
				return -1;
			} else if(l1 > l2) {
				return 1;
			} else {
				return 0;
			}
		}
	}

}

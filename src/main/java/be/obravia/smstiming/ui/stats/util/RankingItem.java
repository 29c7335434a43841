/*
 * One row of a best-time ranking: customer id, nickname, full name, a flag for showing private
 * details, best time in ms and position. All values are stored and returned as given.
 */
package be.obravia.smstiming.ui.stats.util;

public class RankingItem {
	
	// empty when the driver is no customer
	private String customerId;
	private String nickname;
	private String fullname;
	/**
	 * Only stored here; nothing in this class hides the full name when the flag is false.
	 */
	private boolean showPrivateInfo;
	// ms
	private long bestTime;
	/**
	 * Set independently of bestTime, so the caller must keep position and time consistent.
	 */
	private int position;

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public boolean isShowPrivateInfo() {
		return showPrivateInfo;
	}

	public void setShowPrivateInfo(boolean showPrivateInfo) {
		this.showPrivateInfo = showPrivateInfo;
	}

	public long getBestTime() {
		return bestTime;
	}

	public void setBestTime(long bestTime) {
		this.bestTime = bestTime;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

}

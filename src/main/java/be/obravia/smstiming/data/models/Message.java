/*
 * Plain model of one message to the user: id, title, HTML content, image, creation time and read
 * flag. Each field has its own unchecked getter and setter.
 */
package be.obravia.smstiming.data.models;

import obravia.data.modelbased.IModel;

public class Message implements IModel {
	
	private String id;
	private String title;
	// HTML
	private String content;
	private String image;
	// epoch ms
	private long created;
	/**
	 * MessageParser sets this to true only when the news item has a non-null Read value.
	 */
	private boolean read;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

}

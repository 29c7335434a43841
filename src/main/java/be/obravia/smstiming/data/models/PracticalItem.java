/*
 * Plain model of one entry in a tree of practical information. An item points to its parent
 * through parentId and is ranked by order, and its content is read as HTML or as a URL depending
 * on its type. Getters and setters check nothing.
 */
package be.obravia.smstiming.data.models;

import obravia.data.modelbased.IModel;

public class PracticalItem implements IModel {
	
	private String id;
	/**
	 * Reads as MenuItem until setType is called.
	 */
	private PracticalType type = PracticalType.MenuItem;
	// 0 = root
	private int parentId;
	/**
	 * Stored as given, with no range or uniqueness check among siblings.
	 */
	private int order;
	private String title;
	// HTML or URL, depending on the type
	private String content;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public PracticalType getType() {
		return type;
	}

	public void setType(PracticalType type) {
		this.type = type;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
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

}

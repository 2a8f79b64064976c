/*
 * Plain mutable bean with a setter for each field and no validation. The int and boolean fields
 * default to 0 and false, so a new label is unselected and not marked as coming from the server.
 */
package com.syviria.dreambook.model;

/**
 * An interest label of the first-run guide (GET_NAVIGATION_LABELS: id, name, icon); selected is 1 while chosen.
 */
public class NavigationLabel {

	private int id;
	private String name;
	private String icon;
	private int selected;
	/**
	 * False until setFromServer(true) is called; the class never sets it itself.
	 */
	private boolean fromServer;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getSelected() {
		return selected;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	public boolean isFromServer() {
		return fromServer;
	}

	public void setFromServer(boolean fromServer) {
		this.fromServer = fromServer;
	}
}

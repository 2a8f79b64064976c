package com.syviria.dreambook.model;

/**
 * A link inside a letter's text: the shown text, its type ("web" or "book"), what it opens and
 * where the text starts in the shown string.
 */
public class MyLink {

	private String text;

	private String type;

	private String content;

	private int startPosition;

	public MyLink(String text, String type, String content, int startPosition) {
		this.text = text;
		this.type = type;
		this.content = content;
		this.startPosition = startPosition;
	}

	public String getText() {
		return text;
	}

	public String getType() {
		return type;
	}

	public String getContent() {
		return content;
	}

	public int getStartPosition() {
		return startPosition;
	}
}

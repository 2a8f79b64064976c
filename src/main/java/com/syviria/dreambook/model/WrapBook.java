package com.syviria.dreambook.model;

/**
 * Carries a book out of a callback.
 */
public class WrapBook {

	private Book book;

	public Book getBook() {
		return book;
	}

	public void setBook(Book book) {
		this.book = book;
	}
}

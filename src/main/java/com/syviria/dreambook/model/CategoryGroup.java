package com.syviria.dreambook.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One row (up to three) of book categories in the category grid.
 */
public class CategoryGroup {

	private List<BookCategory> bookCategoryList = new ArrayList<BookCategory>();

	public List<BookCategory> getBookCategoryList() {
		return bookCategoryList;
	}

	public void addBookCategories(List<BookCategory> categories) {
		bookCategoryList.addAll(categories);
	}
}

/*
 * Holds one book category and moves it between Android components through a Parcel: writeToParcel
 * flattens the five fields, and CREATOR rebuilds them through the protected Parcel constructor.
 * The no-argument constructor and the setters let a JSON reader fill an instance field by field.
 */
package com.syviria.dreambook.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A book category of a store tag (GET_BOOK_CATEGORY: id, name, description, icon, bookCount),
 * read by fastjson and handed between screens as a Parcelable.
 */
public class BookCategory implements Parcelable {

	private int id;
	private String name;
	private String description;
	private String icon;
	private int bookCount;

	public BookCategory() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them (int, three strings, int); a
	 * change to one side must be mirrored in the other, or values shift into the wrong fields.
	 */
	protected BookCategory(Parcel in) {
		id = in.readInt();
		name = in.readString();
		description = in.readString();
		icon = in.readString();
		bookCount = in.readInt();
	}

	public static final Creator<BookCategory> CREATOR = new Creator<BookCategory>() {
		@Override
		public BookCategory createFromParcel(Parcel in) {
			return new BookCategory(in);
		}

		@Override
		public BookCategory[] newArray(int size) {
			return new BookCategory[size];
		}
	};

	@Override
	public int describeContents() {
		// Zero, because the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(icon);
		dest.writeInt(bookCount);
	}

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getBookCount() {
		return bookCount;
	}

	public void setBookCount(int bookCount) {
		this.bookCount = bookCount;
	}
}

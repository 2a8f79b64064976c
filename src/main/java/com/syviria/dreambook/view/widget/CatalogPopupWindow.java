/*
 * Shows the book's courses in a list popup and reports the one the user taps. The constructor
 * builds an adapter over the private courses list, attaches it and a click listener to the
 * layout's list view, then loads the list with refresh. refresh copies the courses from the
 * BookResourceParser singleton into that same list and redraws. selectCourse stores the mark and
 * redraws, so each row's colour is decided at draw time from that stored value.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.CardCourse;
import com.syviria.dreambook.util.BookResourceParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The book's table of contents: its courses, the one being read marked; choosing one tells the
 * listener.
 */
public class CatalogPopupWindow extends PopupWindow {

	public interface OnCardSelectedListener {
		void onCardSelected(CardCourse course);
	}

	private final Context context;
	/**
	 * Shared by the adapter and the click listener, so a clicked position always indexes the list
	 * being shown; only its contents change.
	 */
	private final List<CardCourse> courses = new ArrayList<CardCourse>();
	private final BaseAdapter adapter;
	private OnCardSelectedListener listener;
	private String selectedCourseID;

	public CatalogPopupWindow(Context context) {
		super(LayoutInflater.from(context).inflate(R.layout.catalog_popup_layout, null),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.context = context;
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new BitmapDrawable());

		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return courses.size();
			}

			@Override
			public Object getItem(int position) {
				return courses.get(position);
			}

			@Override
			public long getItemId(int position) {
				// Ids are just list positions.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when it is a TextView; otherwise a new one is inflated
				// with the parent for layout params, passing false so the ListView attaches it
				// itself.
				TextView item = convertView instanceof TextView ? (TextView) convertView
						: (TextView) LayoutInflater.from(CatalogPopupWindow.this.context)
								.inflate(R.layout.catalog_popup_item, parent, false);
				CardCourse course = courses.get(position);
				item.setText(course.getCardName());
				// Matches by card name: a row is blue only when its non-null card name equals the
				// stored value; with nothing selected every row is dark grey.
				item.setTextColor(course.getCardName() != null
						&& course.getCardName().equals(selectedCourseID) ? Color.BLUE : Color.DKGRAY);
				return item;
			}
		};
		ListView listView = (ListView) getContentView().findViewById(R.id.lv_catalog);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					// With no listener set, a tap does nothing.
					listener.onCardSelected(courses.get(position));
				}
			}
		});
		// Must run after the adapter is created, because refresh calls notifyDataSetChanged on it.
		refresh();
	}

	public void setListener(OnCardSelectedListener listener) {
		this.listener = listener;
	}

	/** Marks the course being read (its card name). */
	public void selectCourse(String courseID) {
		selectedCourseID = courseID;
		adapter.notifyDataSetChanged();
	}

	/** Reloads the book's courses. */
	public void refresh() {
		// Cleared first so a reload never duplicates rows; if the parser returns null the list
		// stays empty.
		courses.clear();
		ArrayList<CardCourse> cardCourses = BookResourceParser.getInstance().getCardCourses();
		if (cardCourses != null) {
			courses.addAll(cardCourses);
		}
		adapter.notifyDataSetChanged();
	}
}

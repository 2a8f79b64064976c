/*
 * Shows a list of books in a three-column grid through a ShelfBookAdapter set up with the mode as
 * its page and with the two stored listeners. The adapter is built only when books is non-null at
 * view creation; otherwise the grid is left without an adapter.
 */
package com.syviria.dreambook.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.BookShelfAdapter;
import com.syviria.dreambook.adapter.ShelfBookAdapter;
import com.syviria.dreambook.model.Book;

import java.util.List;

public class ShelfHeaderPageFragment extends Fragment {
    private int mode = 0;
    private List<Book> books;
    private RecyclerView recyclerView;
    private ShelfBookAdapter adapter;
    private ShelfBookAdapter.BookDeleteListener itemListener;
    private BookShelfAdapter.BookShelfListener bookListener;

    /**
     * Needs recyclerView, so it runs only from onViewCreated after the view lookup.
     */
    private void initAdapter() {
        adapter = new ShelfBookAdapter(getActivity(), books);
        adapter.setPage(mode);
        adapter.setClickListener(itemListener);
        adapter.setShelfListener(bookListener);
        recyclerView.setAdapter(adapter);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shelf_header_page,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView =(RecyclerView)view.findViewById(R.id.shelf_head_recycler);
        // With no books there is nothing to bind, so no adapter or layout manager is attached.
        if(books!=null) initAdapter();
    }
}

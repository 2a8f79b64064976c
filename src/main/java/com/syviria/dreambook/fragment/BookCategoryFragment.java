/*
 * Shows a fixed list of book categories as a vertical list whose rows hold up to three categories
 * each. When the view is created, initRecyclerView reads the "book_categories" parcelable list
 * from the fragment arguments. buildGroups splits that list into CategoryGroup rows, and
 * BookCategoryAdapter2 renders those groups. All data comes from the arguments, so pull-to-refresh
 * and load-more are both switched off.
 */
package com.syviria.dreambook.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.BookCategoryAdapter2;
import com.syviria.dreambook.model.BookCategory;
import com.syviria.dreambook.model.CategoryGroup;

import java.util.ArrayList;
import java.util.List;

public class BookCategoryFragment extends Fragment {


    private XRecyclerView recyclerView;
    private BookCategoryAdapter2 adapter;
    private List<CategoryGroup> groups;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_books_page, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initRecyclerView(view);
    }

    private void initRecyclerView(View view) {


        // getArguments() must be non-null here. If the key is missing, the list is null,
        // buildGroups returns early, and groups stays null when it is handed to the adapter.
        List<BookCategory> list = getArguments().getParcelableArrayList("book_categories");
        buildGroups(list);

        recyclerView = (XRecyclerView) view.findViewById(R.id.xrv_books);
        // Clearing the footer text and disabling both gestures leaves a static list, because
        // nothing more can be fetched.
        recyclerView.setLoadingMoreFooterText("");
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setLoadingMoreEnabled(false);
        LinearLayoutManager m = new LinearLayoutManager(getActivity());
        m.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(m);

        adapter = new BookCategoryAdapter2(getActivity(), groups);
        recyclerView.setAdapter(adapter);
    }

    private void buildGroups(List<BookCategory> list) {

        if (list == null) {
            return;
        }
        groups = new ArrayList<CategoryGroup>();
        int size = list.size();
        // The group count rounds up. For example, 7 categories give remainder 1 and 3 groups
        // covering [0,3), [3,6) and [6,7), while 6 categories give 2 full groups, and an empty
        // list gives no groups.
        int remainder = size % 3;
        int groupCount = remainder == 0 ? size / 3 : size / 3 + 1;

        for (int i = 0; i < groupCount; i++) {
            CategoryGroup group = new CategoryGroup();
            List<BookCategory> sublist = null;
            if (remainder == 0) {
                // subList returns views backed by the argument list rather than copies, so each
                // group reads from that list.
                sublist = list.subList(3 * i, (i + 1) * 3);
            } else {
                if (i == groupCount - 1) {
                    sublist = list.subList(3 * i, size);
                } else {
                    sublist = list.subList(3 * i, (i + 1) * 3);
                }
            }
            group.addBookCategories(sublist);
            groups.add(group);
        }
    }


}

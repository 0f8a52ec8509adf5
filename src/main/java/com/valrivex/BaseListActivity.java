/*
 * Base screen for lists built from a JSON array: a subclass supplies the adapter through
 * createAdapter and the data through loadItems. onCreate inserts the bar layout, wires the logo
 * button to scroll to the top and the back button to finish, binds the adapter, then loads on a
 * worker thread using the EXTRA_ID intent extra. addItems filters the result and wraps each
 * element in an adapter Item appended to items. refreshList then hands the adapter a copy of items
 * on the UI thread.
 */
package com.valrivex;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valrivex.BaseItemAdapter.Item;
import com.valrivex.api.CrashReporter;
import com.valrivex.core.BaseActivity;
import com.valrivex.logging.Logger;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseListActivity extends BaseActivity {
    private TextView emptyView;
    protected ListView listView;
    protected Vector<Item> items = new Vector<>();

    protected BaseItemAdapter adapter;

    View footerView;

    private LinearLayout baseLayout;
    private ImageButton backButton;

    public static String EXTRA_ID = "ID";

    public abstract BaseItemAdapter createAdapter(Context context, Vector<Item> items, BaseListActivity activity);
    /**
     * Called on the worker thread started by onCreate, not on the UI thread; returning null leads
     * to the empty message.
     */
    public abstract JSONArray loadItems(String id);

    /**
     * A null array after filtering shows getEmptyMessage and returns without touching items, while
     * an empty array hides the empty view and still refreshes. Indices continue from the current
     * size: with 3 items held and 2 new elements, the new Items get 3 and 4, and an element whose
     * Item constructor throws is skipped without using up an index.
     */
    public void addItems(JSONArray jsonArray) {
        // allow subclasses to filter
        jsonArray = filterItems(jsonArray);

        // If nothing was loaded, show appropriate message
        if (jsonArray == null) {
            if (emptyView != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // remove footer view
                        listView.removeFooterView(footerView);
                        // show empty message
                        emptyView.setVisibility(View.VISIBLE);
                        emptyView.setText(getEmptyMessage());
                    }
                });
            }
            return;
        }

        if (emptyView != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    emptyView.setVisibility(View.GONE);
                }
            });
        }

        int index = items.size();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                final JSONObject jobj = jsonArray.optJSONObject(i);
                final Item item = adapter.new Item(index, jobj);
                items.add(item);
                index++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        refreshList();

    }

    public int getLogoResource() {
        return R.drawable.bar_logo;
    }

    public String getLogoText() {
        return null;
    }

    /**
     * Hook run first in addItems; returning null makes the list show the empty message.
     */
    public JSONArray filterItems(JSONArray items) {
        return items;
    }

    public String getEmptyMessage() {
        return "";
    }

    public void refreshList() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    listView.removeFooterView(footerView);
                    // Vector.clone gives the adapter a shallow copy, so later appends to items
                    // from the loader thread do not change its list until the next refreshList.
                    adapter.setItems((Vector<Item>) items.clone());
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Logger.getInstance().log("IVRList::refresh " + e.getMessage());
                    CrashReporter.logException(e);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is already in place while the base class's onCreate
        // runs.
        mHasTitle = false;
        super.onCreate(savedInstanceState);

        // initialize menubar
        baseLayout = (LinearLayout) mActivity.findViewById(R.id.baseLayout);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout barLayout = (FrameLayout) inflater.inflate(R.layout.bar, baseLayout, false);
        baseLayout.addView(barLayout, 0);

        // get empty message textview
        emptyView = (TextView) findViewById(R.id.txtNoItems);

        Button topBtn = (Button) mActivity.findViewById(R.id.logoBtn);
        topBtn.setBackgroundResource(getLogoResource());
        topBtn.setText(getLogoText());
        topBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // scroll to top on click
                listView.setSelection(0);
            }
        });


        backButton = (ImageButton) mActivity.findViewById(R.id.leftBtn);
        backButton.setVisibility(View.VISIBLE);
        backButton.setImageResource(R.drawable.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // create list adapter
        listView = (ListView) findViewById(R.id.listView);

        // add footer view
        LayoutInflater inflater1 = (LayoutInflater) mActivity.getSystemService("layout_inflater");
        footerView = inflater1.inflate(R.layout.loading_footer, null, false);
        // The footer is added before setAdapter, since older ListView versions accept footers only
        // before an adapter is set.
        listView.addFooterView(footerView);

        adapter = createAdapter(mContext, items, this);

        listView.setAdapter(adapter);
        listView.removeFooterView(footerView);
        final String id = getIntent().getStringExtra(EXTRA_ID);
        new Thread(new Runnable() {

            @Override
            public void run() {
                showWait();
                addItems(loadItems(id));
                hideWait();
            }
        }).start();

        // Posted before the loader finishes, so the adapter starts with whatever items holds at
        // that moment, normally nothing.
        refreshList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

/*
 * Turns a list of tabs into one button view per item inside a ListView and reports taps by item
 * index to onSelectFunc. setListView must be called before notifyDataSetChanged, which clears the
 * list view and rebuilds every button from items.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplicationTab;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

public class TasksAdapter<T extends TabbedBaseApplicationTab>
    {
    static final int itemResourceId = R.layout.item_task;
    Context context;
    protected ArrayList<T> items;

    protected OnSelectListener onSelectFunc;
    ListView<View> listView;

    public TasksAdapter(Context context, ArrayList<T> items, OnSelectListener onSelectFunc)
        {
        this.context = context;
        this.items = items;
        this.onSelectFunc = onSelectFunc;
        }

    /**
     * Each button shows its item's name and icon and reports the position it was built for. After
     * items change, notifyDataSetChanged must run again to keep those indexes matching.
     */
    private View newItemView(int position)
        {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(itemResourceId, null, false);

        T item = items.get(position);

        MaterialButton button = view.findViewById(R.id.labelButton);
        button.setText(items.get(position).name);
        button.setIconResource(item.iconResId);
        button.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View view)
                {
                onSelectFunc.onSelect(position);
                }
            });
        return view;
        }

    public void notifyDataSetChanged()
        {
        listView.removeAllItems();
        // Rebuilding every view in order keeps each row's index equal to its position in items.
        for (int i = 0; i < items.size(); i++)
            listView.addItem(newItemView(i));
        }

    public void setListView(ListView<View> listView)
        {
        this.listView = listView;
        }

    public interface OnSelectListener
        {
        void onSelect(int position);
        }
    }

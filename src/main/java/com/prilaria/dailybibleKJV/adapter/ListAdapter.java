/*
 * Binds stored daily texts to list rows, each list_item row showing one Content's title and text.
 * refreshAdapter swaps the whole backing list, and getView fills either a recycled row or a newly
 * inflated one.
 */
package com.prilaria.dailybibleKJV.adapter;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prilaria.dailybibleKJV.R;
import com.prilaria.dailybibleKJV.model.Content;

import java.util.List;

public class ListAdapter extends ArrayAdapter<Content> {

    public ListAdapter(Context context, List<Content> contents, Location location) {
        super(context, R.layout.list_item, contents);
    }

    /**
     * Replaces every item rather than merging, so rows absent from the new list disappear from the
     * view.
     */
    public void refreshAdapter(List<Content> contents) {
        clear();
        addAll(contents);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Inflates only when the list hands over no recycled row; a recycled row still holds the
        // old item's text until the two setText calls overwrite it.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.list_item, parent, false);
        }
        Content content = getItem(position);
        ((TextView) row.findViewById(R.id.item_title)).setText(content.getTitle());
        ((TextView) row.findViewById(R.id.item_text)).setText(content.getText());
        return row;
    }
}

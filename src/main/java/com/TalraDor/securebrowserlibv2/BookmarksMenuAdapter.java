package com.TalraDor.securebrowserlibv2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row per BookmarksMenuData, using a custom row layout; the 0 layout id is unused because
 * getView inflates its own.
 */
public class BookmarksMenuAdapter extends ArrayAdapter<BookmarksMenuData>
{
    public BookmarksMenuAdapter(Context context, ArrayList<BookmarksMenuData> items)
    {
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Get the data item for this position
        BookmarksMenuData item = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null)
        {
            // Rows are inflated only when there is no recycled view, so each bound field must be
            // set on every call.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.bookmarks_menu_listview_item, parent, false);
        }
        // Lookup view for data population
        ImageView imageView = (ImageView) convertView.findViewById(R.id.bookmarks_menu_item_imageView);
        TextView mainTextView = (TextView) convertView.findViewById(R.id.bookmarks_menu_item_mainTextView);

        // Visibility is set only when icons are shown. A recycled row keeps whatever image and
        // visibility it had before, so the hidden state must come from the row layout.
        if (true == item.showIcons)
        {
            // Populate the data into the template view using the data object
            imageView.setImageResource(item.image_resource);
            imageView.setVisibility(View.VISIBLE);
        }
        mainTextView.setText(item.mainText);

        // Return the completed view to render on screen
        return convertView;
    }
}

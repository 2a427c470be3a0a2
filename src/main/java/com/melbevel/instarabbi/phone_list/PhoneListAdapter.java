/*
 * Binds country-code entries to list rows. The row at selectedIndex is drawn with the theme's
 * highlight colour and a check mark, and every other row with the base colour. PhoneListActivity
 * sets selectedIndex before the adapter is attached. A row tap moves it, redraws the old and new
 * rows and reports the position to the activity.
 */
package com.melbevel.instarabbi.phone_list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melbevel.instarabbi.MyApplication;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.data.ThemeUtil;

import java.util.List;

public class PhoneListAdapter extends RecyclerView.Adapter<PhoneListAdapter.ViewHolder> {

    private final List<CountryCode> mItems;
    private final PhoneListActivity mActivity;
    int selectedIndex;

    PhoneListAdapter(List<CountryCode> items, PhoneListActivity activity) {
        mItems = items;
        mActivity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_phone_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        int pos = holder.getBindingAdapterPosition();

        // A null list or a position at or beyond the list size clears the recycled row's text and
        // click handler, so it shows nothing stale.
        if (mItems == null || pos >= mItems.size())
        {
            holder.mContentView.setText("");
            holder.mView.setOnClickListener(null);
            return;
        }

        CountryCode cc = mItems.get(pos);
        holder.mItem = cc;

        String format = holder.itemView.getResources().getString(R.string.phoneCCText2);
        // The phoneCCText2 format receives name, ISO and dial code in that order.
        String text = String.format(format, cc.name, cc.ISO, cc.code);

        holder.mContentView.setText(text);

        MyApplication app = (MyApplication)mActivity.getApplication();
        int color;
        ThemeUtil theme = app.mThemeUtil;
        if (pos == selectedIndex) {
            color = theme.highlightBaseBackgroundColor(true);
            holder.mCheckMarkIV.setVisibility(View.VISIBLE);
        } else {
            color = theme.baseBackgroundColor(true);
            holder.mCheckMarkIV.setVisibility(View.INVISIBLE);
        }

        holder.mView.setBackgroundColor(color);

        holder.mView.setOnClickListener(view ->  {
            int oldIndex = selectedIndex;
            selectedIndex = pos;
            // Both the previously and newly selected rows are rebound, so only one row shows the
            // highlight; the activity is told last.
            notifyItemChanged(oldIndex);
            notifyItemChanged(selectedIndex);
            mActivity.onItemSelected(selectedIndex);
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mContentView;
        final ImageView mCheckMarkIV;

        CountryCode mItem;

        /**
         * Looks up the text and check-mark views once per row view, so binding does not search the
         * layout again.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            mContentView = view.findViewById(R.id.content);
            mCheckMarkIV = view.findViewById(R.id.checkMark);
        }
    }
}

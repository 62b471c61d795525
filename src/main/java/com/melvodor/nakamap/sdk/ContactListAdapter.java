/*
 * Feeds a list view with contact rows. Each RowItem's data must be a ContactRow, whose contact
 * fills the avatar and two text lines, and whose state, when Boolean.TRUE, checks the row's box. A
 * row view is inflated once and reused through the ViewHolder kept as its tag. When the list moves
 * a row to its scrap heap, the avatar's image loader is released. setItems swaps the list without
 * calling notifyDataSetChanged.
 */
package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.melvodor.libnakamap.components.CustomCheckbox;
import com.melvodor.libnakamap.components.FramedImageLoader;
import com.melvodor.libnakamap.components.ListRow;
import com.melvodor.libnakamap.value.UserContactValue;

import java.util.ArrayList;
import java.util.List;

/** Contact rows (RowItem of ContactRow): avatar, name, description and, when checkable, a check box. */
public class ContactListAdapter extends BaseAdapter implements AbsListView.RecyclerListener {

    public static final class ViewHolder {
        public final FramedImageLoader avatar;
        public final ListRow.TwoLine text;
        public final CustomCheckbox checkBox;

        ViewHolder(ListRow row) {
            // The inflated ListRow must hold the avatar, the two-line text and the check box in
            // content slots 0, 1 and 2; any other type there fails these casts.
            avatar = (FramedImageLoader) row.getContent(0);
            text = (ListRow.TwoLine) row.getContent(1);
            checkBox = (CustomCheckbox) row.getContent(2);
        }
    }

    private final Context context;
    private final boolean checkable;
    private List<RowItem> items = new ArrayList<RowItem>();

    public ContactListAdapter(Context context, boolean checkable) {
        this.context = context;
        this.checkable = checkable;
    }

    public void setItems(List<RowItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes whenever setItems reorders the rows.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(ResourceLookup.getId("layout", "lobi_contact_list_item"), null);
            // The holder is made only for a new view; recycled views keep theirs, and both getView
            // and onMovedToScrapHeap rely on every row view carrying one.
            view.setTag(new ViewHolder((ListRow) view));
        }
        final ViewHolder holder = (ViewHolder) view.getTag();
        final RowItem item = items.get(position);
        // A RowItem whose data is not a ContactRow fails this cast.
        final UserContactValue contact = ((ContactRow) item.data).contact;
        holder.avatar.loadImage(contact.getIcon());
        holder.text.setText(0, TextFormatter.format(context, contact.getName()));
        holder.text.setText(1, TextFormatter.format(context, contact.getDescription()));
        holder.checkBox.setVisibility(checkable ? View.VISIBLE : View.GONE);
        // A null or non-Boolean state leaves the box unchecked; every field is set on each call
        // because a recycled view still shows the previous row's values.
        holder.checkBox.setChecked(Boolean.TRUE.equals(item.state));
        return view;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        ((ViewHolder) view.getTag()).avatar.getImageLoaderView().release();
    }
}

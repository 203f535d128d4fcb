package com.netease.gameforums.third.dynamicgrid;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.gameforums.R;

import java.util.List;

// Extend from the BaseDynamicGridAdapter provided by this library
public class CheeseDynamicAdapter extends BaseDynamicGridAdapter {
	/**
	 * When true, every item except position 0 shows its delete button.
	 */
	private boolean mEditing;

	// Your custom ViewHolder
	private class CheeseViewHolder {
		// Of course, this ViewHolder is optional...

		// Just one TextView to show our Cheese String...
		private TextView titleText;

		private ImageView image;

		// Constructor taking the inflated layout as parameter
		private CheeseViewHolder(View view) {
			titleText = (TextView) view.findViewById(R.id.item_title);
			image = (ImageView) view.findViewById(R.id.item_delete);
		}

		// Build the content of the layout by parsing the parameter used for our adapter
		void build(final String title) {
			titleText.setText(title);
		}

	}

	/**
	 * The same list object given to the superclass; delete removes from it and then hands it back
	 * through set.
	 */
	private List<?> mList;

	private String mHighLightTitle;

	private CheeseDynamicAdapter.OnDeleteInterface mDeleteInterface;

	/**
	 * items must be a mutable list, because delete calls remove on it.
	 */
	public CheeseDynamicAdapter(Context context, List<?> items, int columnCount, OnDeleteInterface deleteInterface) {
		super(context, items, columnCount);
		mList = items;
		mDeleteInterface = deleteInterface;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// This is how we often write our own adapters...
		// 1st step - Optimize the ViewHolder pattern

		CheeseViewHolder holder;
		// 2nd Optimization
		if (convertView == null) {
			// Inflated with a null parent, so the layout params of the item layout's root are not
			// applied.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.forum_edit_item_dynamic,
					null);
			holder = new CheeseViewHolder(convertView);
			convertView.setTag(holder);
		}
		// 3rd step: reuse the holder instance
		else {
			holder = (CheeseViewHolder) convertView.getTag();
		}

		if (mEditing && position != 0)// 在编辑状态下显示删除按钮，并且第一个无法删除
			holder.image.setVisibility(View.VISIBLE);
		else {
			holder.image.setVisibility(View.GONE);
		}

		// 4th step: build our layout!
		holder.build(getItem(position).toString());
		// Matching is exact on the item's toString. Both branches set the background and the color
		// because a recycled view keeps the previous item's style.
		if (getItem(position).toString().equals(mHighLightTitle)) {
			holder.titleText.setBackgroundResource(R.drawable.forum_edit_item_red_selector);
			holder.titleText.setTextColor(Color.WHITE);
		} else {
			holder.titleText.setBackgroundResource(R.drawable.forum_edit_item_selector);
			holder.titleText.setTextColor(getContext().getResources().getColor(R.color.forum_edti_item_text_color));
		}
		// Rebound on every call so that a recycled view deletes the position it now shows.
		// onDelete runs before the removal, so the item is still in the list.
		holder.image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mDeleteInterface.onDelete(position);
				delete(position);
			}

		});
		return convertView;
	}

	public void setEditing(boolean editing) {
		mEditing = editing;
	}

	/**
	 * Removes by index, then refreshes the grid with the shortened list.
	 */
	private void delete(int position) {
		mList.remove(position);
		set(mList);
	}

	/**
	 * Passing null turns highlighting off, since no item text equals null. Views already shown
	 * keep their style until the next getView.
	 */
	public void setHighLight(String string) {
		mHighLightTitle = string;
	}

	public interface OnDeleteInterface {
		void onDelete(final int position);
	}
}

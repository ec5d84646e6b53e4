/*
 * Shows a modal drop-down menu anchored to a view, with rows built from an in-memory list of items
 * that callers add by title. A private adapter reads that same list to inflate one row per item,
 * each with a title and an optional icon. On every show() the adapter is reinstalled and each row
 * is measured, so the popup is as wide as its widest row, up to a cap taken from the screen. The
 * stored scroll-bar flag is then applied to the list view that the window has just created.
 */
package org.quasavel.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.iabdullah.allahakbarlite.R;

import java.util.ArrayList;
import java.util.List;

public class PopupMenu extends IcsListPopupWindow {

	/**
	 * Backing store that the adapter reads directly; its order is the display order, and addItem
	 * only appends to it.
	 */
	private List<PopupMenuItem> items;

	private Context mContext;
	private View mAnchorView;

	private ListAdapter mAdapter;

	/**
	 * A FrameLayout that is created lazily and never attached to the screen; it is passed as the
	 * parent when rows are inflated for measuring, so inflation can resolve their layout
	 * parameters.
	 */
	private ViewGroup mMeasureParent;
	private boolean mScrollBarEnabled = true;

	public PopupMenu(Context mContext, View anchorView) {
		super(mContext);
		this.mContext = mContext;
		this.mAnchorView = anchorView;
		init();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(mAdapter);

		final Resources res = mContext.getResources();
		// The cap is the larger of half the screen width and the preference-dialog width. For
		// example, a 720 px screen gives 360; with a 320 px dimen the cap stays 360, and a 400 px
		// row is cut to 360.
		int mPopupMaxWidth = Math.max(res.getDisplayMetrics().widthPixels / 2,
				res.getDimensionPixelSize(R.dimen.abs__config_prefDialogWidth));
		setContentWidth(Math
				.min(measureContentWidth(mAdapter), mPopupMaxWidth));
	}

	@Override
	public void show() {
		// Measuring again on each show picks up items added since the last time.
		setAdapter(mAdapter);
		super.show();
		// This must come after super.show(), because the list view exists only once the window is
		// shown.
		getListView().setVerticalScrollBarEnabled(mScrollBarEnabled);
	}

	/**
	 * The list popup of the served library has no such setting, so it is kept here and applied to
	 * the list that show() builds.
	 */
	public void setScrollBarEnabled(boolean enabled) {
		mScrollBarEnabled = enabled;
	}

	private void init() {
		TypedArray background = mContext
				.obtainStyledAttributes(
						com.actionbarsherlock.R.style.Sherlock___Widget_Holo_Spinner,
						new int[] { android.R.attr.popupBackground });
		setBackgroundDrawable(background.getDrawable(0));
		// The drawable has already been read, so the array can go back to the pool.
		background.recycle();
		setScrollBarEnabled(false);
		setModal(true);
		setAnchorView(mAnchorView);
		items = new ArrayList<PopupMenuItem>();
		mAdapter = new PopupMenuAdapter();
	}

	/**
	 * Measures each row with unspecified specs so that it reports its natural width, and returns
	 * the largest width, or 0 when the adapter is empty. One row view is reused while rows share a
	 * view type and is dropped when the type changes.
	 */
	private int measureContentWidth(ListAdapter adapter) {
		int width = 0;

		View itemView = null;
		int itemType = 0;

		final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		final int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			final int positionType = adapter.getItemViewType(i);
			if (positionType != itemType) {
				itemType = positionType;
				itemView = null;
			}

			if (mMeasureParent == null) {
				mMeasureParent = new FrameLayout(mContext);
			}

			itemView = adapter.getView(i, itemView, mMeasureParent);
			itemView.measure(widthMeasureSpec, heightMeasureSpec);

			width = Math.max(width, itemView.getMeasuredWidth());
		}

		return width;
	}

	public PopupMenuItem addItem(final int titleResId) {
		final PopupMenuItem item = new PopupMenuItem(titleResId);
		// findIndex returns the current size, so the item is appended at the end and the new
		// object is returned.
		final int index = this.findIndex();
		this.items.add(index, item);
		return this.items.get(index);
	}

	public PopupMenuItem addItem(final CharSequence title) {
		final PopupMenuItem item = new PopupMenuItem(title);
		final int index = this.findIndex();
		this.items.add(index, item);
		return this.items.get(index);
	}

	public PopupMenuItem getItem(final int location) {
		// Throws IndexOutOfBoundsException when location is outside 0 to size minus one.
		return this.items.get(location);
	}

	private int findIndex() {
		return this.items.size();
	}

	public static class PopupMenuItem {
		private CharSequence mTitle = "";
		/**
		 * A value of -1 means "no resource" for both ids, and getView checks for it.
		 */
		private int mTitleResId = -1;
		private Drawable mIcon = null;
		private int mIconResId = -1;

		public PopupMenuItem() {

		}

		public PopupMenuItem(final int titleResId) {
			mTitleResId = titleResId;
		}

		public PopupMenuItem(final int iconResId, final int textResId) {
			mIconResId = iconResId;
			mTitleResId = textResId;
		}

		public PopupMenuItem(final Drawable icon, final CharSequence title) {
			mIcon = icon;
			mTitle = title;
		}

		public PopupMenuItem(final CharSequence title) {
			mTitle = title;
		}

		public void setIcon(final Drawable icon) {
			mIcon = icon;
		}

		public void setIcon(final int iconResId) {
			mIconResId = iconResId;
		}

		public CharSequence getTitle() {
			return mTitle;
		}

		public int getTitleResId() {
			return mTitleResId;
		}

		public Drawable getIcon() {
			return mIcon;
		}

		public int getIconResId() {
			return mIconResId;
		}
	}

	private class PopupMenuAdapter extends ArrayAdapter<PopupMenuItem> {
		static final int layoutResourceId = R.layout.list_popup_menu_item;

		public PopupMenuAdapter() {
			super(PopupMenu.this.mContext, R.layout.list_popup_menu_item);
		}

		@Override
		public int getCount() {
			// The count and the items come from the outer list, not from ArrayAdapter's own
			// storage.
			return PopupMenu.this.items.size();
		}

		@Override
		public PopupMenuItem getItem(final int position) {
			return PopupMenu.this.items.get(position);
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {

			View view = convertView;
			if (view == null) {
				// The context must be an Activity, or this cast throws ClassCastException.
				final LayoutInflater inflater = ((Activity) PopupMenu.this.mContext)
						.getLayoutInflater();
				view = inflater.inflate(R.layout.list_popup_menu_item, parent,
						false);
			}

			final PopupMenuItem pItem = PopupMenu.this.items.get(position);

			final TextView text = (TextView) view
					.findViewById(R.id.item_label);
			final ImageView imageView = (ImageView) view
					.findViewById(R.id.item_icon);

			// a title resource, when set, takes precedence over the default empty title
			if (pItem.getTitle() != null && pItem.getTitleResId() == -1) {
				text.setText(pItem.getTitle());
			} else {
				text.setText(pItem.getTitleResId());
			}

			// A drawable takes precedence over an icon resource id. Setting GONE when neither is
			// present also hides an icon left over on a recycled row.
			if (pItem.getIcon() != null) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageDrawable(pItem.getIcon());
			} else if (pItem.getIconResId() != -1) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageResource(pItem.getIconResId());
			} else {
				imageView.setVisibility(View.GONE);
			}

			return view;
		}
	}
}

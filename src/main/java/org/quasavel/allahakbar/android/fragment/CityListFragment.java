/*
 * Shows all stored cities in a drag-sortable list. Tapping a row, each row's edit icon and the add
 * button are forwarded to the host activity through CityListener. The cities list is loaded from
 * DatabaseManager in onCreate and reload, and the Adapter reads it directly. A drop removes the
 * row from memory, passes the new position to the database, reloads the list and refreshes the
 * adapter through a Handler. A drag starts only from a row's sort handle in the left third of the
 * list's width.
 */
package org.quasavel.allahakbar.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.iabdullah.allahakbarlite.R;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;

import org.quasavel.allahakbar.android.app.ActivityHelper;
import org.quasavel.allahakbar.db.DatabaseManager;
import org.quasavel.allahakbar.model.City;

public class CityListFragment extends SherlockFragment implements AdapterView.OnItemClickListener {
	
	private DragSortListView listView;

	/**
	 * Backing data for Adapter. loadData replaces this list object, while insert refills the same
	 * object in place.
	 */
	private List<City> cities;
	private Adapter adapter;

	private CityListener mListener;
	/**
	 * The last tapped position, checked again in onViewCreated whenever the view is recreated.
	 */
	private int mSelectedPosition = 0; 

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The adapter exists before any view is created, so onCreateView can attach it
		// immediately.
		loadData();
		adapter = new Adapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_cities, container, false);

		if (v.findViewById(R.id.drawer_header) != null) {
			v.findViewById(R.id.drawer_header).setBackgroundResource(ActivityHelper.getActionBarBackground(getActivity()));
		}
		
		listView = (DragSortListView)v.findViewById(android.R.id.list);
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		// Overriding the DragSortController creator implementation
		MyDSController controller = new MyDSController(listView);
		// One controller serves both as the float view manager and as the touch listener, so it
		// decides when a drag starts and what is drawn while dragging.
		listView.setFloatViewManager(controller);
		listView.setOnTouchListener(controller);
		
		listView.setDragEnabled(true);
		listView.setDropListener(onDrop);

		// Add City Button
		if (v.findViewById(R.id.button_city_add) != null)  {
			ImageView addButton = (ImageView)v.findViewById(R.id.button_city_add);
			addButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mListener.onAddCity(v);
				}
				
			});
		}
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Apply single selection on the list view
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Select the stored position
		setSelectedPosition(mSelectedPosition);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity always becomes the listener; it must implement CityListener or
			// attaching fails.
			mListener = (CityListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnCitySelectedListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		listView.setSelection(position);
		mListener.onCitySelected(adapter.getItem(position));
		// Only the position is remembered, not the city, so a reorder or reload can leave it
		// pointing at a different row.
		mSelectedPosition = position; 
	}

	// Fill here your list values
	private void loadData() {
		DatabaseManager.init(getActivity());
		cities = DatabaseManager.getInstance().getAllCities();
	}
	
	public void reload() {
		loadData();
		// Fetches a fresh list from the database and redraws the rows.
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * onDrop called when DragSortListView has been dropped
	 */
	
	private DragSortListView.DropListener onDrop =
			new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// A drop onto the same row changes nothing and skips the database.
			if (from != to) {
				City item = adapter.getItem(from);
				// remove only edits the in-memory list, while insert persists the new position and
				// rebuilds the list from the database. The order shown afterwards is therefore the
				// database's order.
				adapter.remove(item);
				adapter.insert(item, to);
				
				// Notify the listener when the first city is moved away or replaced.
				if (from == 0 || to == 0) {
					// For example, dragging row 3 to row 0, or row 0 to row 2, notifies the host;
					// a move from 2 to 4 does not.
					mListener.onListChanged();
				}
			}
		}
	};

	/**
	 * Adapter for cities
	 *
	 */
	private class Adapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return cities.size();
		}

		@Override
		public City getItem(int position) {
			return cities.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are the database ids of the cities.
			return cities.get(position).getId();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView == null){
                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Rows are inflated only when no recycled view is passed in. Text and the edit
                // listener are reset on every call, so recycled rows never show stale data.
                convertView = inflater.inflate(R.layout.list_city_item, null, true);
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

			City mCity = getItem(position);
			
			((TextView)convertView.findViewById(R.id.text_city_name)).setText(mCity.getName());
			((TextView)convertView.findViewById(R.id.text_city_time_zone)).setText(mCity.getTimeZone());
			
			((ImageView)convertView.findViewById(R.id.button_city_edit)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The city is looked up at click time from the captured position.
					mListener.onEditCity(getItem(position));				
				}
			});
			
			return convertView;
		}


		public void insert(City city, int position) {
			// The new position is handed to sortCity, and the whole list is then reloaded,
			// replacing the contents remove left behind.
			DatabaseManager.getInstance().sortCity(city, position);
			cities.clear();
			cities.addAll(DatabaseManager.getInstance().getAllCities());
			// The redraw is queued on the handler's thread instead of running inside the drop
			// callback.
			adapterHandler.sendEmptyMessage(0);
		}

		public void remove(City city) {
			cities.remove(city);
		}
		
	}
	
	@SuppressLint("HandlerLeak")
	private Handler adapterHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Overriding the DragSortController creator in MyDSController class
	 */
	private class MyDSController extends DragSortController {
		DragSortListView mDslv;
		
		public MyDSController(DragSortListView dslv) {
			super(dslv);
			// Drags can begin only from the view with id button_city_sort inside a row.
			setDragHandleId(R.id.button_city_sort);
			mDslv = dslv;
		}

		@Override
		public View onCreateFloatView(int position) {
			// The floating copy is a fresh row view for the dragged position, built with no view
			// to recycle.
			View v = adapter.getView(position, null, mDslv);
			if (v.getBackground() != null) {
				// The dragged copy's background drawable is set to the top level, 10000.
				v.getBackground().setLevel(10000);
			}
			return v;
		}

		@Override
		public void onDestroyFloatView(View floatView) {
			// do nothing
		}

		@Override
		public int startDragPosition(MotionEvent ev) {
			// This is the row under the drag handle, or MISS when the touch is not on a handle.
			int res = super.dragHandleHitPosition(ev);
			int width = mDslv.getWidth();

			// Only start a drag from the left third of the row
			if (((int) ev.getX()) >= (width / 3)) {
				res = DragSortController.MISS;
			}
			
			return res;     
		}
	}
	
	private void setSelectedPosition(int position) {
        // -1 clears the check on the stored position; any other value checks that row.
        if (position == -1) {
            listView.setItemChecked(mSelectedPosition, false);
        } else {
        	listView.setItemChecked(position, true);
        }
	}
	
	public interface CityListener {
        /**
         * Receives the city of the tapped row.
         */
        public void onCitySelected(City city);
        public void onEditCity(City city);
        public void onAddCity(View v);
        /**
         * Called only when a drop moves a city to or from the first row.
         */
        public void onListChanged();
	}
	
}

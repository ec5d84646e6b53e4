/*
 * Draws PreferenceActivity headers as rows of three kinds. A category row is used when a header
 * has neither fragment nor intent; a switch row is used for the notifications, silent mode and
 * times-adjust headers; every other header is a normal row with icon, title and optional summary.
 * Each switch row binds its CompoundButton and preference key to one of three SwitchEnabler
 * objects, and resume and pause forward to all three. As click listener it calls the wrapped
 * listener first, then records the clicked position and redraws, so the highlight moves to that
 * row.
 */
package org.quasavel.allahakbar.android.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.iabdullah.allahakbarlite.R;

import java.util.List;

import org.quasavel.allahakbar.android.app.ActivityHelper;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HeaderAdapter extends ArrayAdapter<PreferenceActivity.Header> implements AdapterView.OnItemClickListener {


    /** Header type that is a category */
    static final int HEADER_TYPE_CATEGORY = 0;

    /** Header type that has a switch */
    static final int HEADER_TYPE_SWITCH = 2;

    /** Header type that has a normal entry */
    static final int HEADER_TYPE_NORMAL = 1;

    /**
     * Source of the inflater, strings and the highlight colour.
     */
    private Context mContext;

    private SwitchEnabler notificationsEnabler;
    private SwitchEnabler silentModeEnabler;
    private SwitchEnabler timesAdjustEnabler;
    
    /**
     * Receives every click before the highlight moves.
     */
    private AdapterView.OnItemClickListener mClickListener;
    
    /**
     * Starts at 0, so the first row is highlighted until something is clicked.
     */
    int selected_position = 0;

    public HeaderAdapter(Context context, List<PreferenceActivity.Header> objects, AdapterView.OnItemClickListener listener) {
        super(context, 0, objects);

        mContext = context;
        
        mClickListener = listener;

        // The enablers start with no button and no key; getView supplies both each time it draws
        // the matching switch row.
        notificationsEnabler = new SwitchEnabler(context, null, null);
        silentModeEnabler = new SwitchEnabler(context, null, null);
        timesAdjustEnabler = new SwitchEnabler(context, null, null);
      
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
    	
    	
        LayoutInflater mInflater = (LayoutInflater)
        mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


    	// Header for this position
        PreferenceActivity.Header header = getItem(position);
        
        // Decide which layout to use
        int headerType = getHeaderType(header);
        

        // The given view is replaced in every branch, so a recycled row of one layout is never
        // reused for a header of another. getHeaderType returns only these three values, so view
        // is always set.
        switch (headerType) {
            case HEADER_TYPE_CATEGORY:
                view = mInflater.inflate(android.R.layout.preference_category, parent, false);
                final TextView title = (TextView) view.findViewById(android.R.id.title);
                title.setText(header.getTitle(getContext().getResources()));
                break;
            case HEADER_TYPE_NORMAL:
                view = mInflater.inflate(R.layout.preference_header_item, parent, false);
                ((ImageView)view.findViewById(android.R.id.icon)).setImageResource(header.iconRes);
                ((TextView)view.findViewById(android.R.id.title)).setText(header.getTitle(getContext().getResources()));
                ((TextView)view.findViewById(android.R.id.summary)).setText(header.getSummary(getContext().getResources()));
                
                //Hide if no summary
                if (header.getSummary(getContext().getResources()) == null) view.findViewById(android.R.id.summary).setVisibility(View.GONE);
                
                break;
            case HEADER_TYPE_SWITCH:
                view = mInflater.inflate(R.layout.preference_header_switch_item, parent, false);
                ((ImageView)view.findViewById(android.R.id.icon)).setImageResource(header.iconRes);
                ((TextView)view.findViewById(android.R.id.title)).setText(header.getTitle(getContext().getResources()));
                ((TextView)view.findViewById(android.R.id.summary)).setText(header.getSummary(getContext().getResources()));

                //Hide if no summary
                if (header.getSummary(getContext().getResources()) == null) view.findViewById(android.R.id.summary).setVisibility(View.GONE);
                
                // Configure enablers
                if (header.id == R.id.pref_header_notifications) {
                    // Each redraw inflates a new switch, so the enabler is bound again to the
                    // current widget.
                    notificationsEnabler.setButton((CompoundButton)view.findViewById(R.id.switchWidget), getHeaderKey(header));
                } else if (header.id == R.id.pref_header_silent_mode) {
                    silentModeEnabler.setButton((CompoundButton)view.findViewById(R.id.switchWidget), getHeaderKey(header));
                } else if (header.id == R.id.pref_header_times_adjust) {
                    timesAdjustEnabler.setButton((CompoundButton)view.findViewById(R.id.switchWidget), getHeaderKey(header));
                }
                break;
        }
        
        // Selection
        if (selected_position == position) {
        	// Only the row at selected_position is tinted. Every other row is transparent.
        	view.setBackgroundColor(mContext.getResources().getColor(ActivityHelper.getSelectedColor(mContext)));

        } else {
        	view.setBackgroundColor(Color.TRANSPARENT);
        }
        
        // Return View
        return view;
    }
    
    
    /**
     * For example, a header with a fragment and the silent mode id gives SWITCH, while a header
     * with neither fragment nor intent gives CATEGORY even if its id is one of the switch ids.
     */
    private int getHeaderType(PreferenceActivity.Header header) {
        if (header.fragment == null && header.intent == null) {
            return HEADER_TYPE_CATEGORY;
        } else {
        	if (header.id == R.id.pref_header_notifications || header.id == R.id.pref_header_silent_mode || header.id == R.id.pref_header_times_adjust) {
        		return HEADER_TYPE_SWITCH;
        	} else {
        		return HEADER_TYPE_NORMAL;
        	}
        }
    }
    
    /**
     * Any other id gives null. Only switch rows call this, and their ids are exactly the three
     * cases handled.
     */
    private String getHeaderKey(PreferenceActivity.Header header) {
    	
    	String headerKey = null;
    	switch ((int)header.id) {
        	case R.id.pref_header_notifications:
        		headerKey = getContext().getText(R.string.key_pref_notifications).toString();
        		break;
        	case R.id.pref_header_silent_mode:
        		headerKey = getContext().getText(R.string.key_pref_silent_mode).toString();
        		break;
        	case R.id.pref_header_times_adjust:
        		headerKey = getContext().getText(R.string.key_pref_times_adjust).toString();
        		break;
    	}
    	return headerKey;
    	
    }

    /**
     * Forwards to all three enablers.
     */
    public void resume() {
        notificationsEnabler.resume();
        silentModeEnabler.resume();
        timesAdjustEnabler.resume();
    }

    /**
     * Forwards to all three enablers.
     */
    public void pause(){
        notificationsEnabler.pause();
        silentModeEnabler.pause();
        timesAdjustEnabler.pause();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		

		// The wrapped listener runs first; after that, the full redraw moves the highlight to the
		// clicked row.
		mClickListener.onItemClick(parent,  view, position, id);
		
		selected_position = position;
		this.notifyDataSetChanged();
		
	}
    
    
    
}

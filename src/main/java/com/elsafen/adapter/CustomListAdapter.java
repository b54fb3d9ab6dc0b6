/*
 * Binds one call-log row per position from parallel string lists of number, name, group, date,
 * time, call type and a duration-like value. getView reads index position from each list, and the
 * base ArrayAdapter counts rows from numbers, so every list that has entries must be at least as
 * long as numbers. An empty groups, duration or callTypes list switches that part off in every
 * row. setGroupShown only changes a flag that getView reads, so the caller must refresh the list
 * afterwards.
 */
package com.elsafen.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsafen.mcube.R;

import java.util.List;

/**
 * Rows are built from the lists passed in, so changes made to those lists show after the next
 * refresh.
 */
public class CustomListAdapter extends ArrayAdapter<String> {
	
	private final Activity activity;
	private final List<String> numbers;
	private final List<String> groups;
	private final List<String> names;
	private final List<String> dates;
	private final List<String> times;
	private final List<String> callTypes;
	private final List<String> duration;
	/**
	 * Call types are compared with equals; any value that is neither of these two is drawn with
	 * the dialed icon.
	 */
	private final String MISSED_CALL = "Missed";
	private final String RECEIVED_CALL = "Received";
	/**
	 * Starts false, so group text stays hidden until setGroupShown(true) is called.
	 */
	private boolean isGroupShown;
	private final boolean isIndividualUser;
	private final String  durationTitle;

	public CustomListAdapter(Activity activity, int resource,List<String> numbers,List<String> names,List<String> groups,List<String> dates,List<String> times,List<String> callTypes,List<String> duration,boolean isIndividualUser,String durationTitle) {
		// The base adapter gets numbers, so getCount is numbers.size().
		super(activity, resource, numbers);
		this.activity = activity;
		this.numbers = numbers;
		this.groups = groups;
		this.names = names;
		this.dates = dates;
		this.times = times;
		this.callTypes = callTypes;
		this.duration = duration;
		this.isIndividualUser = isIndividualUser;
		this.durationTitle = durationTitle;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		// A new row is inflated on every call with no parent; the view passed in is not reused.
		view = inflater.inflate(R.layout.listrow, null);

		ImageView callType = (ImageView) view.findViewById(R.id.call_type_image);
		TextView numberTitle = (TextView) view.findViewById(R.id.number_view);
		numberTitle.setText(numbers.get(position));

		TextView nameTitle = (TextView) view.findViewById(R.id.name_view);
		nameTitle.setText(names.get(position));

		TextView groupText = (TextView) view.findViewById(R.id.group);
		// An empty groups list hides the group text; a null entry leaves the layout's own text.
		// The check further down may hide it anyway.
		if(groups.isEmpty()){
			groupText.setVisibility(View.GONE);
		}else{
			if(groups.get(position)!=null)
			groupText.setText(groups.get(position));
		}

		TextView dateView = (TextView) view.findViewById(R.id.date_view);
		dateView.setText(dates.get(position));

		TextView timeText = (TextView) view.findViewById(R.id.time_view);
		timeText.setText(times.get(position));
		
		TextView durationText = (TextView) view.findViewById(R.id.duration);
		
		// Text is set only when the list and this entry are both non-empty. Example: title
		// "Module: " and entry "Leads" show "Module: Leads".
		if(!duration.isEmpty() && !duration.get(position).isEmpty()){
			if(callTypes.isEmpty()){
				durationText.setText(durationTitle + duration.get(position));
			}else{
				durationText.setText(durationTitle + duration.get(position));
			}
		}
		
		if(callTypes.isEmpty()){
			callType.setVisibility(View.GONE);	
		}else{

			// Missed and received calls also recolour the number; dialed calls keep the layout
			// colour.
			if(callTypes.get(position).equals(MISSED_CALL)){
				numberTitle.setTextColor(activity.getResources().getColor(R.color.missed_call_color));
				callType.setBackgroundResource(R.drawable.missed);
			} else if (callTypes.get(position).equals(RECEIVED_CALL)) {
				numberTitle.setTextColor(activity.getResources().getColor(R.color.received_call_color));
				callType.setBackgroundResource(R.drawable.received);
			}else{
				callType.setBackgroundResource(R.drawable.dialed);
			}
		}
		// Group text stays visible only when the flag is on and the user is not individual;
		// otherwise it is hidden, overriding the earlier group step.
		if(isGroupShown && !isIndividualUser){
			
		}else{
			groupText.setVisibility(View.GONE);
		}
		
		return view;
	}
	public void setGroupShown(boolean isShown){
		this.isGroupShown = isShown;
	}
}

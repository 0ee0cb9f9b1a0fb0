/*
 * Backs the disclaimer screen's expandable list: each group label comes from the given list, and
 * each group has exactly one child whose layout is chosen by its position. Both license texts are
 * read from raw resources once, in the constructor, and reused whenever the license group is
 * expanded. The constructor casts the context to an Activity, so it must be given one.
 */
package org.solsafen.argusfree;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class DisclaimerExpandableListAdapter extends BaseExpandableListAdapter{
	
	private final LayoutInflater _inflater;
	private ArrayList<String> _groupList;
	private ArrayList<String> _childList;
	private Activity _context; //Used to read the license resources
	private String _license1 = "";
	private String _license2 = "";

	
	public DisclaimerExpandableListAdapter(Context context, ArrayList<String> grList, ArrayList<String> childItem){
		    _inflater = LayoutInflater.from(context);
			_groupList = grList;
			_childList = childItem;
			// This cast throws ClassCastException if the context is not an Activity.
			_context = (Activity) context;
			
			_license1 = getTextFromResource(R.raw.libxml2_license);
			_license2 = getTextFromResource(R.raw.lgpl_license);
			
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		                //Supposing each group has only one child      
        return (groupPosition << 1) + childPosition;      
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
	    View resultView = convertView;
		// A new layout is inflated on every call for positions 0 to 5; any other position returns
		// convertView unchanged, which may be null.
		switch (groupPosition){
			case 0:{//CONTACT & INFO
				resultView = _inflater.inflate(R.layout.expandable_child_info, null);
				TextView tv = (TextView)resultView.findViewById(R.id.info_text); 
				tv.setText("http://www.projectargus.eu");
			}break;
			case 1:{//Consortium - hardcoded prase
				resultView = _inflater.inflate(R.layout.expandable_child_consortium, null);
			}break;
			case 2:{//European Comission - Hardcode CHILD
				resultView = _inflater.inflate(R.layout.expandable_child_commision, null);
			}break;
			case 3:{//LICENSES
				resultView = _inflater.inflate(R.layout.expandable_child_licenses, null);
				TextView tv = (TextView)resultView.findViewById(R.id.libxml_license);
				tv.setText(_license1);
				tv.setBackgroundColor(Color.WHITE);
				tv.setTextColor(Color.BLACK);
				
				TextView tv2 = (TextView)resultView.findViewById(R.id.lgpl_license);
				tv2.setText(_license2);
				tv2.setBackgroundColor(Color.WHITE);
				tv2.setTextColor(Color.BLACK);
			}break;
			case 4:{//SECURITY ADVISE
				 //Hardcoded
				resultView = _inflater.inflate(R.layout.expandable_child_security, null);
			}break;
			case 5:{//DATA PROTECTION POLICY
				resultView = _inflater.inflate(R.layout.expandable_child_dataprotection, null);
			}break;
		}
	    return resultView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every group reports one child, whatever its position, which matches the switch in
		// getChildView.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		  return _groupList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return _groupList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View resultView = convertView;
	    // Header views are reused when the list passes one back, so only the label text is set on
	    // each call.
	    if (resultView == null) resultView = _inflater.inflate(R.layout.expandable_header_info, null);
	    
		TextView text = (TextView) resultView.findViewById(R.id.lblListHeader);
		text.setText(_groupList.get(groupPosition));
		return resultView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
	
	/**
	 * Reads the text of a raw resource and returns it as a string, joining
	 * wrapped lines and keeping paragraph breaks
	 */
	private String getTextFromResource(int resourceId){
		//de acuerdo al id (resourceId) extrae el texto
		Resources res = _context.getResources();
		InputStream inputStream = res.openRawResource(resourceId);
		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader);
		StringBuilder text = new StringBuilder();
		String s = "";
		try {
			String line=null;
			// Each source line is appended with a separator after it: an empty line adds two
			// newlines to keep a paragraph break, a line ending in a colon adds one newline, and
			// any other line adds a space so wrapped lines join. For example, the lines "Terms:",
			// "a b" and "" give "Terms:\na b \n\n".
			while (( line = buffreader.readLine()) != null) {
				text.append(line);
				if(line.length() == 0) 
					 text.append('\n').append('\n');
				else{
					if(line.charAt(line.length()-1) == ':')
					 text.append('\n');
					else text.append(' ');
				}
			}
			// If readLine throws, s keeps its initial value, so the caller gets no text rather
			// than a partial one.
			s = text.toString();
			buffreader.close();
		} catch (IOException e) {
		}
		return s;
	}
	
	private void setTextViewFromResource(TextView tv, int resourceId){
		tv.setBackgroundColor(Color.WHITE);
		tv.setTextColor(Color.BLACK);
		String text = getTextFromResource(resourceId);
		tv.setText(text);
	}

}

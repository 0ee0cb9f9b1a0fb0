/*
 * Shows a fixed list of six information headings in an expandable list; the adapter supplies each
 * heading's single child view, so the children list passed here stays empty.
 */
package org.solsafen.argusfree;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ExpandableListView;

import java.util.ArrayList;

public class DisclaimerActivity extends Activity {
		private DisclaimerExpandableListAdapter _adapter;	
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclaimer);
		
		//Adapter creation
		ArrayList<String> parents = new ArrayList<String>();
		// The order of these headings must match the group positions 0 to 5 that the adapter's
		// child-view switch uses.
		parents.add("   CONTACT & INFO");
		parents.add("   CONSORTIUM");
		parents.add("   EUROPEAN COMMISION");
		parents.add("   LICENSES");
		parents.add("   SECURITY ADVISE");
		parents.add("   DATA PROTECTION POLICY");
		
		ArrayList<String> children = new ArrayList<String>();
		_adapter = new DisclaimerExpandableListAdapter(this, parents, children);
		
		//Setting the adapter
		ExpandableListView expList = (ExpandableListView) findViewById(R.id.expandableListViewContact);
		expList.setAdapter(_adapter);	
	}     
}

/*
 * A dialog that collects audio options: a time, a range, a ring choice and a resolution choice.
 * Callers read its public fields after it closes, and _ok is true only when OK passed every check.
 * Cancel clears _ok.
 */
package org.solsafen.argusfree;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

public class OptionsDialog extends Dialog {

	public boolean _ok  = false;
	public int _time = -1;
	public double _range = -1;
	public int _selectedRing = -1;
	public int _resolution = -1;
	
	public OptionsDialog(Context c)
	{
		super(c);
		setTitle("Audio Options");
		setContentView(R.layout.options_dlg);
		
		Button bOk = (Button)findViewById(R.id.button_ok);
		Button bCancel = (Button)findViewById(R.id.button_cancel);
		
		bOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If the range fails to parse, the dialog stays open but _time may already hold
				// the new value.
				try{
					
					EditText et = (EditText)findViewById(R.id.edit_freq);
					_time = Integer.parseInt(et.getText().toString());
					
					EditText rd = (EditText)findViewById(R.id.edit_range);
					_range = Double.parseDouble(rd.getText().toString());
				}catch(Exception ex)
				{
					// invalid input: keep the dialog open
					return;
				}
					
				RadioGroup rg = (RadioGroup)findViewById(R.id.radio_grp_ring);
				_selectedRing = rg.getCheckedRadioButtonId();
				// With no ring checked, the dialog stays open and _selectedRing stays at -1.
				if(_selectedRing == -1)
					return;
				// Turns the checked button id into an offset from radio_one's id, so checking
				// radio_one gives 0; this relies on the ids following radio_one in order.
				_selectedRing -= R.id.radio_one;
				
				RadioGroup rg2 = (RadioGroup)findViewById(R.id.radio_grp_resolution);
				_resolution = rg2.getCheckedRadioButtonId();
				if(_resolution == -1)
					return;
				// Same offset scheme as the ring, counted from radio_fine's id.
				_resolution -= R.id.radio_fine;
				
				_ok = true;					
				dismiss();
			}
		});

		bCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_ok = false;
				cancel();
			}
		});
	}
}

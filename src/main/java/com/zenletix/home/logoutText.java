/*
 * Wraps the logged-in layout in a LinearLayout and exposes its logout button so a caller can
 * attach the logout action.
 */
package com.zenletix.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenletix.srun3k.R;
import com.zenletix.utils.LinkTextView;

public class logoutText extends LinearLayout {

	private Button logout_ac;
	private TextView online_account;
	private LinkTextView m_LinkTextView;

	
	public Button getLogoutbtn() {
		return logout_ac;
	}

	public logoutText(Context context) {
		super(context);
		
	}

	public logoutText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Skips inflation in the layout editor preview, leaving the button null.
		if (this.isInEditMode())
			return;
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates with this as root and attach set to true, so the button can be found on this
		// view.
		inflater.inflate(R.layout.activity_home_logout, this, true);
		logout_ac = (Button) this.findViewById(R.id.logout_action_2);
	}
	
	public TextView getOnlineAccountText()
	{
		return online_account;
	}

	public LinkTextView getLink() {
		return m_LinkTextView;
	}

}

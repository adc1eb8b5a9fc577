/*
 * Wraps the login form layout in a LinearLayout and hands out its server, account and password
 * fields, login button and three checkboxes through getters. The two-argument constructor, used
 * when the view is declared in XML, inflates the layout and caches each child view. Callers then
 * read the getters to wire up listeners and values.
 */
package com.zenletix.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenletix.srun3k.R;

public class loginText extends LinearLayout {

	private EditText et_account;
	private EditText et_passworld;
	private EditText et_server;
	private Button login_ac;
	private CheckBox cb_save;
	private CheckBox cb_auto_login;
	private CheckBox cb_wifi_recover_auto_login;
	/**
	 * Returns the same button as getLogin_ac.
	 */
	public Button getLoginbtn() {
		return login_ac;
	}

	public loginText(Context context) {
		super(context);
	}

	public loginText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor preview the constructor stops here, so nothing is inflated and
		// every field stays null.
		if (this.isInEditMode()) {
			return;
		}
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this with true attaches the inflated children to this view, which is why
		// findViewById on this finds them below.
		inflater.inflate(R.layout.activity_home_login, this, true);
		et_server=(EditText)findViewById(R.id.et_server);
		et_account = (EditText) findViewById(R.id.et_account);
		et_passworld = (EditText) findViewById(R.id.et_password);
		login_ac = (Button) findViewById(R.id.login_action);
		cb_save = (CheckBox) findViewById(R.id.cb_save);
		cb_auto_login = (CheckBox) findViewById(R.id.cb_auth_login);
		cb_wifi_recover_auto_login = (CheckBox) findViewById(R.id.cb_wifi_recover_auto_login);
	}

	public EditText getEt_account() {
		return et_account;
	}
	public EditText getEt_server() {
		return et_server;
	}

	/**
	 * Setters only replace the cached reference; the view inside the inflated layout stays where
	 * it is.
	 */
	public void setEt_account(EditText et_account) {
		this.et_account = et_account;
	}

	public EditText getEt_passworld() {
		return et_passworld;
	}

	public void setEt_passworld(EditText et_passworld) {
		this.et_passworld = et_passworld;
	}

	public Button getLogin_ac() {
		return login_ac;
	}

	public void setLogin_ac(Button login_ac) {
		this.login_ac = login_ac;
	}

	public CheckBox getCb_save() {
		return cb_save;
	}

	public void setCb_save(CheckBox cb_save) {
		this.cb_save = cb_save;
	}

	public CheckBox getCb_auto_login() {
		return cb_auto_login;
	}

	public void setCb_auto_login(CheckBox cb_auto_login) {
		this.cb_auto_login = cb_auto_login;
	}

	public CheckBox getCb_wifi_recover_auto_login() {
		return cb_wifi_recover_auto_login;
	}

	public void setCb_wifi_recover_auto_login(CheckBox cb_wifi_recover_auto_login) {
		this.cb_wifi_recover_auto_login = cb_wifi_recover_auto_login;
	}

}

/*
 * A two-column row built from a layout. The constructor inflates it, then copies the leftText,
 * rightText and bgImage XML attributes into the two text views and the row background.
 * setLeftString and setRightString keep the stored string and the shown text in step.
 */
package com.zenletix.home;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenletix.srun3k.R;

public class logoutTextView extends LinearLayout {
	TextView tv1;
	TextView tv2;
	LinearLayout li;
	String leftString;
	String rightString;
	Drawable bgImageDrawable;

	public TextView getTv1() {
		return tv1;
	}

	public void setTv1(TextView tv1) {
		this.tv1 = tv1;
	}

	public TextView getTv2() {
		return tv2;
	}

	public void setTv2(TextView tv2) {
		this.tv2 = tv2;
	}

	public logoutTextView(Context context) {
		super(context);

	}

	public logoutTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The two-argument inflate with a root attaches the children to this view.
		LayoutInflater.from(context).inflate(R.layout.logout_textview, this);
		tv2 = (TextView) findViewById(R.id.tv2);
		tv1 = (TextView) findViewById(R.id.tv1);
		li = (LinearLayout) findViewById(R.id.logoutTextView_layout);

		// An attribute absent from the XML comes back as null, which leaves that text empty and
		// clears the background.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.logoutTextView);
		leftString = a.getString(R.styleable.logoutTextView_leftText);
		rightString = a.getString(R.styleable.logoutTextView_rightText);
		bgImageDrawable = a.getDrawable(R.styleable.logoutTextView_bgImage);

		tv1.setText(leftString);
		tv2.setText(rightString);
		li.setBackgroundDrawable(bgImageDrawable);
		// The typed array goes back to its pool only after every value has been read from it.
		a.recycle();

	}

	public String getLeftString() {
		return leftString;
	}

	public void setLeftString(String leftString) {
		this.leftString = leftString;
		tv1.setText(leftString);
	}

	public String getRightString() {
		return rightString;
	}

	public void setRightString(String rightString) {
		this.rightString = rightString;
		tv2.setText(rightString);
	}

}

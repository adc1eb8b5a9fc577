/*
 * Draws a centred, underlined link label and opens its URL in a viewing activity when tapped.
 * setUrl must be called before any click, because onClick starts the intent through the stored
 * activity.
 */
package com.zenletix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

public class LinkTextView extends View implements View.OnClickListener {

	private String UrlName = "";
	private String UrlText = "";
	Paint paint = new Paint();
	private int color = 0XFF0000FF;
	private Activity ParentActivity;
	private float m_nTextSize;

	public LinkTextView(Context context) {
		super(context);
		setClickable(true);
		setOnClickListener(this);
	}

	public LinkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setOnClickListener(this);
	}

	public LinkTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true);
		setOnClickListener(this);
	}

	public void setTextSize(float size) {
		// The given size is scaled by 24, so setTextSize(1) draws 24-pixel text. Before any call
		// the size is 0.
		m_nTextSize = 24 * size;
		refreshDrawableState();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		paint.setAntiAlias(true);
		paint.setStrokeWidth(1);
		paint.setColor(color);

		paint.setTextSize(m_nTextSize);

		int width = this.getWidth();
		int height = this.getHeight();
		int textwidth = getTextWidth();
		// Centres the text: a 300-pixel view with 100-pixel text starts at x 100. The baseline
		// sits at two thirds of the height, so a 60-pixel view draws at 40.
		int x_pos = (width - textwidth) / 2;
		height = (int) (height * 0.67);
		canvas.drawText(UrlName, x_pos, height, paint);
		paint.setStrokeWidth(1);
		// The underline is always drawn in blue, even after a click turns the text black.
		paint.setColor(0xFF0000FF);
		canvas.drawLine(x_pos, height, textwidth + x_pos, height, paint);
	}

	public void onClick(View v) {
		Uri uri = Uri.parse(UrlText);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		ParentActivity.startActivity(it);
		// From the first click on, the label is redrawn in black.
		color = 0XFF000000;
		invalidate();
	}

	public void setUrl(Activity ParentActivity, String name, String url) {
		UrlText = url;
		UrlName = name;
		this.ParentActivity = ParentActivity;
	}

	private int getTextWidth() {
		int len = UrlName.length();
		return (int) paint.measureText(UrlName, 0, len);
	}

}

package com.fenvarix.herndonnail.header;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvarix.herndonnail.R;

/**
 * The title bar the layouts hold as @id/header: a back button that finishes its activity and the
 * screen's title in @id/header_title.
 */
public class Header extends LinearLayout {

	public Header(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The constructor taking an AttributeSet is the one used when the view is inflated from
		// layout XML.
		setBackgroundResource(R.color.brand);
		LayoutInflater.from(context).inflate(R.layout.header, this);
	}

	/**
	 * Until this is called, the back button does nothing.
	 */
	public void setActivityAndTitle(final Activity activity, String title) {
		((TextView) findViewById(R.id.header_title)).setText(title);
		findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}
}

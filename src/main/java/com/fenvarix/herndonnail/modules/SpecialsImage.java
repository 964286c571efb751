package com.fenvarix.herndonnail.modules;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.fenvarix.herndonnail.R;

/**
 * A notification's special with a picture: SpecialsDesc's title and text, and the "image" extra's
 * picture above them.
 */
public class SpecialsImage extends SpecialsDesc {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout and its title and text come from SpecialsDesc.onCreate, which must run first.
		super.onCreate(savedInstanceState);
		ImageView image = (ImageView) findViewById(R.id.image);
		image.setVisibility(View.VISIBLE);
		// Picasso fills the view once the picture has loaded.
		Picasso.with(this).load(getIntent().getStringExtra("image")).into(image);
	}
}

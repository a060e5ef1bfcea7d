/*
 * A Button that applies a typeface loaded from the app's assets in each of its three constructors,
 * and otherwise keeps the standard Button click behaviour.
 */
package com.dorriren.mobile.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class KuikPaymentButton extends Button {

	public KuikPaymentButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}

	public KuikPaymentButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public KuikPaymentButton(Context context) {
		super(context);
		this.init();
	}

	/**
	 * Initialize common thing for this view.
	 */
	private void init() {
		// Each instance loads its own copy of the font from assets when it is constructed.
		Typeface tf = Typeface.createFromAsset(this.getContext().getAssets(),
				"fonts/mavenproregular.ttf");
		this.setTypeface(tf);
	}

	/**
	 * Only calls the Button implementation, so clicks behave as in a plain Button.
	 */
	@Override
	public boolean performClick() {
		return super.performClick();
	}

}

package com.dorriren.mobile.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.dorriren.mobile.R;

public class KuikPayFragmentButton extends Button {

	public KuikPayFragmentButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}

	public KuikPayFragmentButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public KuikPayFragmentButton(Context context) {
		super(context);
		this.init();
	}

    /**
     * Initialize common thing for this view.
     */
	private void init() {
		Typeface tf = Typeface.createFromAsset(this.getContext().getAssets(),
				"fonts/mavenproregular.ttf");
		this.setTypeface(tf);
        this.setOnTouchListener(this.onTouchListener);
	}

    /**
     * This default implementation will call click() on the parent.
     */
	@Override
	public boolean performClick() {
		return super.performClick();
	}
	
    /**
     * OnTouchListener that clicks the button and then toggles its state (selected/not selected)
     * when the touch is released.
     */
	private OnTouchListener onTouchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every touch event is consumed because the method always returns true. That means the
			// Button's own press and click handling never runs. Only ACTION_UP acts, firing the
			// click itself.
			switch (event.getAction()) {
				
			// CLICK
			case MotionEvent.ACTION_UP:
				// The click fires before the toggle, so a click listener still sees the selected
				// state from before this touch.
				v.performClick();
				Button button = (Button)v;
				// The text colour follows the new state: white when selected, end_color otherwise.
				button.setSelected(!button.isSelected()); // inverse the current state
				
				if (button.isSelected()) { 
					button.setTextColor(KuikPayFragmentButton.this.getContext().getResources().getColor(R.color.white));
				} else {
					button.setTextColor(KuikPayFragmentButton.this.getContext().getResources().getColor(R.color.end_color));
				}
				break;
			}
			return true;
		}
	};
}

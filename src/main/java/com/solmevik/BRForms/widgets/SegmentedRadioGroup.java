package com.solmevik.BRForms.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import com.solmevik.BRForms.R;

public class SegmentedRadioGroup extends RadioGroup
{
	public SegmentedRadioGroup(Context context) {
		super(context);
	}
	
    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
		super.onFinishInflate();

		// Skip restyling in the layout editor preview; the frames are applied only at runtime.
		if(isInEditMode())
			return;
		
		// change the background of each RadioButton 
		changeButtonsImages(Color.WHITE);
	}

    /**
     * The first child gets a left-rounded frame, the last a right-rounded one, and the ones in
     * between a plain one. A lone child gets the plain frame, and an empty group is left as is.
     */
    private void changeButtonsImages(int nBkcolor) {
    	
		int count = super.getChildCount();

		// change layout of the leftmost and rightmost images
		if(count > 1)
		{
			super.getChildAt(0).setBackgroundResource(R.drawable.frame_rounded_left_transparent);
			
			// the buttons in between get the plain rounded frame
			for(int i=1;i<count-1;i++) 
			{
				super.getChildAt(i).setBackgroundResource(R.drawable.frame_rounded_transparent);
			}
			
			super.getChildAt(count - 1).setBackgroundResource(R.drawable.frame_rounded_right_transparent);
		} else if(count == 1)
		{
			super.getChildAt(0).setBackgroundResource(R.drawable.frame_rounded_transparent);
		}
	}

	/**
	 * reapply the background images of the buttons in this group
	 * @param nBkcolor
	 */
	public void setChangedColor(int nBkcolor) {
		changeButtonsImages(nBkcolor);
	}
}

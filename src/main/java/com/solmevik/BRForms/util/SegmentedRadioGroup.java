/*
 * A radio group that styles its child buttons as joined segments once it is inflated. The first
 * child is rounded on the left, the last on the right and any middle ones are plain, while a lone
 * child is rounded on both sides.
 */
package com.solmevik.BRForms.util;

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
		
        // In the layout editor preview the backgrounds are left as they are.
        if (isInEditMode())
            return;

        changeButtonsImages(Color.WHITE);
	}
	
	private void changeButtonsImages(int color) {
		
        int count = super.getChildCount();
        // With three children: child 0 gets the left frame, child 1 the middle frame and child 2
        // the right frame. With two, the middle loop runs zero times.
        if (count > 1) {
        	super.getChildAt(0).setBackgroundResource(R.drawable.frame_rounded_left_transparent);
        	for (int i = 1; i < count - 1; i++) {
                super.getChildAt(i).setBackgroundResource(R.drawable.frame_rounded_transparent);
            }
        	super.getChildAt(count - 1).setBackgroundResource(R.drawable.frame_rounded_right_transparent);
        } else if (count == 1) {
        	super.getChildAt(0).setBackgroundResource(R.drawable.frame_rounded_transparent);
        }
	}
    
    /**
     * Reapplies the segment backgrounds to the current children, so buttons added after inflation
     * are styled as well.
     */
    public void setChangedColor(int color) {
    	changeButtonsImages(color);
    }
	
}

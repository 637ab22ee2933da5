/*
 * Holds one status choice: an icon resource id and its title text.
 */
package com.solmevik.BRForms.widgets;

public class StatusFlag
{
    public int icon;
    public String title=null;
    
	public StatusFlag()
	{
		super();
	}
	
	public StatusFlag(int resId, String title)
	{
		super();
        icon= resId;
        this.title= title;
	}

}

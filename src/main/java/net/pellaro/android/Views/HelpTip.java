/*
 * Holds one tutorial tip: resource ids for its title, text and optional image, the panel gravity,
 * the arrow gravity and rotation in degrees, and the arrow's dp offsets.
 */
package net.pellaro.android.Views;

public class HelpTip 
{
	public int title;
	protected int text;
	protected int grav;
	protected int degree;
	protected int x;
	protected int y;
	protected int arrowGrav;
	/**
	 * The value -1 means the tip has no image, and HelpOverlay then hides its image view.
	 */
	protected int image = -1;
	public boolean waitChange = false;
	
	public HelpTip(int title, int text, int degree, int grav, int arrowGrav, int x, int y)
	{
		this.title = title;
		this.text = text;
		this.grav = grav;
		this.degree = degree;
		this.x = x;
		this.y = y;
		this.arrowGrav = arrowGrav;
	}
	
	public int getText()
	{
		return this.text;
	}
	
	public int getGravity()
	{
		return this.grav;
	}
	
	public int getRotation()
	{
		return this.degree;
	}
	
	public int getX()
	{
		return this.x;
	}
	
	public int getY()
	{
		return this.y;
	}

	public int getArrowGrav()
	{
		return this.arrowGrav;
	}
	
	public void setImage(int image)
	{
		this.image = image;		
	}
	
	/**
	 * Returns this so the call can be chained while building tips; these tips hide the Next button
	 * and advance only through makeChange.
	 */
	public HelpTip setWaitChange()
	{
		this.waitChange = true;
		return this;
	}
	
	public int getImage()
	{
		return this.image;		
	}
}

/*
 * A view that outlines its bounds with one rectangle, dark grey and 1 pixel wide by default.
 * setFrameStyle stores a new colour and width and requests a redraw, so onDraw paints with them.
 */
package com.drarovio.p2pcamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class FrameBox extends View 
{
	private int     color;
	private float   strokeWidth;
	
	public FrameBox( Context context, AttributeSet attrs ) 
	{
		super( context, attrs );
		this.color = Color.DKGRAY;
		this.strokeWidth = 1f;
	}

	//-------------------------------------------------------------------------------
	public void setFrameStyle( int color, float stroke_width )
	{
		this.color = color;
		this.strokeWidth = stroke_width;
		
		// Without this the new style would show only at the next unrelated redraw.
		invalidate();
	}
	
	//-------------------------------------------------------------------------------
    @Override  
    protected void onDraw( Canvas canvas )
    {
    	Paint pen = new Paint();
    	pen.setColor( color );
    	pen.setStyle( Style.STROKE );
    	pen.setStrokeWidth( strokeWidth );
    	// The rectangle is inset one pixel on each side, so a 100×50 view gets (1,1)–(99,49).
    	canvas.drawRect( new Rect( 1, 1, this.getWidth()-1, this.getHeight()-1 ), pen );
    }
}

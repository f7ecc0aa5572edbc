/*
 * Underlines a TextView's text by adding the underline flag to its paint while keeping the paint's
 * existing flags.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.graphics.Paint;
import android.widget.TextView;

public class TextStyles {

	public static void underline(TextView textView)
	{
		Paint textPaint = textView.getPaint();
		
		// OR-ing the flag keeps flags such as anti-aliasing that are already set.
		textPaint.setFlags(textPaint.getFlags() | Paint.UNDERLINE_TEXT_FLAG);				
	}	
}

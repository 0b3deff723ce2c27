/*
 * Turns emoticon text codes into inline images. A static table maps each code to a drawable, and
 * replaceSmiles searches the plain text for every code and covers each match with an ImageSpan
 * holding a half-size bitmap of that drawable. The spans are set on a SpannableStringBuilder copy
 * of the text, so positions found in the String match the positions in the Spannable.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.util.HashMap;
import java.util.Map;

public class SmilesHandler {
	/**
	 * Several codes share one drawable, so each id is stored once in a local variable and put
	 * under every code that uses it; lookups are exact and case-sensitive, which is why ":P" and
	 * ":p" are both listed.
	 */
	private static final Map<String, Integer> smileTable = new HashMap<String, Integer>();
	static {
		Integer id;
		
		id = R.drawable.ng_smile_1;
		smileTable.put(":)",id);
		smileTable.put(":-)",id);
		smileTable.put("=)",id);
		smileTable.put("=-)",id);
		
		id = R.drawable.ng_smile_3;
		smileTable.put(":D",id);
		smileTable.put(":-D",id);
		
		id = R.drawable.ng_smile_2;
		smileTable.put(":(",id);
		smileTable.put(":-(",id);
		
		id = R.drawable.ng_smile_5;
		smileTable.put(";)",id);
		smileTable.put(";-)",id);
		
		id = R.drawable.ng_smile_6;
		smileTable.put(":'(",id);
		
		id = R.drawable.ng_smile_7;
		smileTable.put(":*",id);
		smileTable.put(":-*",id);
		
		id = R.drawable.ng_smile_10;
		smileTable.put(":P",id);
		smileTable.put(":p",id);
		smileTable.put(":-P",id);
		smileTable.put(":-p",id);

		id = R.drawable.ng_smile_4;
		smileTable.put(":O",id);
		smileTable.put(":-o",id);
		smileTable.put(":-O",id);
		smileTable.put(":-0",id);
		
		id = R.drawable.ng_smile_13;
		smileTable.put("]:->",id);
		
		id = R.drawable.ng_smile_9;
		smileTable.put(":$",id);
		
		id = R.drawable.ng_smile_14;
		smileTable.put("<3",id);
		
		id = R.drawable.ng_smile_8;
		smileTable.put(":]",id);
		smileTable.put(":-]",id);
		smileTable.put("(inlove)",id);
		
		id = R.drawable.ng_smile_11;
		smileTable.put(":&",id);
		smileTable.put("(puke)",id);
		
		id = R.drawable.ng_smile_12;
		smileTable.put(":x",id);
		
		id = R.drawable.ng_smile_15;
		smileTable.put("(facepalm)",id);
	}
	
	private static final BitmapFactory.Options OPTS = new BitmapFactory.Options();
	static {
		// A sample size of 2 decodes each image at half its width and height, a quarter of the
		// pixels.
		OPTS.inSampleSize = 2;
	}
	
	public static Spannable replaceSmiles(String text, Context context) {
		Spannable spannable = new SpannableStringBuilder(text);
		// HashMap iteration order is not defined, so the order in which codes are processed is not
		// fixed.
		for (Map.Entry<String, Integer> entry : smileTable.entrySet()) {
			String key = entry.getKey();
			Integer resId = entry.getValue();
			
			
			int begin, end;
			int startIndex = text.indexOf(key);
			while (startIndex > -1) {
				begin = startIndex;
				end = startIndex + key.length();
				
				// A new bitmap is decoded for every match, so a code that occurs several times is
				// decoded that many times.
				Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, OPTS);
				ImageSpan span = new ImageSpan(context, bitmap, ImageSpan.ALIGN_BOTTOM);
				// Exclusive at both ends, so text typed next to a span does not become part of the
				// image.
				spannable.setSpan(span, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				// The search resumes at the end of the last match, so matches of one code never
				// overlap; "<3<3" gets spans over 0–2 and 2–4.
				startIndex = text.indexOf(key, end);
			}
		}
		
		return spannable;
	}
}

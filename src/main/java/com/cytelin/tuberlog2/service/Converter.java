package com.cytelin.tuberlog2.service;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Converter {

	private Context mContext;
	
	public Converter(Context c){
		mContext = c;
	}
	
	/**
	 * Appends end after every title=value pair, not once at the end of the line; a missing or null
	 * value is written as "null".
	 */
	protected String createLine(String first, String[] titles, String[] values, String end) {
        StringBuilder csvLine = new StringBuilder(first).append(' ');
        for (int y = 0; y < titles.length; y++) {
            String value = (values != null && y < values.length) ? values[y] : null;
            csvLine.append(titles[y]).append('=').append('"').append(value).append('"').append(' ').append(end);
        }
        return csvLine.toString();
    }
	
	private String formatTime(String s){
		SimpleDateFormat d = new SimpleDateFormat("dd_MM_yy_HH_mm_ss");
    	Date parseDate = new Date();
    	try {
            // If parsing fails, the current time is used instead.
            parseDate = d.parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	// For example "05_03_21_14_30_00" becomes "2021-03-05T14:30:00".
    	return d.format(parseDate).replace(' ', 'T');
	}
	
	// Returns the index of the n-th occurrence of ch, or the number of occurrences found if there are fewer than n.
	public int getNthIndexOf(int ch, int n, char field[]) {
        int count = 0;
        for (int i = 0; i < field.length; i++) {
            if (field[i] == ch) {
                if (++count == n) {
                    return i;
                }
            }
        }
        return count;
    }
	
	protected String[] getTableNameSplit(String tableName){
		// firstTag is everything before the second underscore. For example
		// "Tuber_07_4__05_03_21_14_30_07" gives firstTag "Tuber_07".
		int split = getNthIndexOf('_', 2, tableName.toCharArray());
    	String firstTag = tableName.substring(0, split);
    	String time = tableName.substring(split+1);
    	int index = getNthIndexOf('_', 2, time.toCharArray())+1;
    	// Skips the measurement number and the empty part after it, which leaves
    	// "05_03_21_14_30_07" in the example above.
    	String secondTag = time.substring(index);
    	String formattedTime = formatTime(secondTag);
    	return new String[]{firstTag, formattedTime};
    }
	
	public String makeCloseTag(String tag){
		StringBuffer sb = new StringBuffer(tag);
		// Expects a tag without its closing '>', so "<data" becomes "</data>".
		return sb.insert(1, '/').append('>').toString();
	}
}

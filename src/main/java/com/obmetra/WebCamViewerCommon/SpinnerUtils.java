/*
 * Builds label/value pairs from two parallel Android string-array resources, then sets or reads a
 * Spinner's selection through those pairs. Option equality and hashing use only the value, so an
 * Option matches another Option, or a bare value, holding an equal value. The select helpers scan
 * items in order, select the first match with animation, and return its index or -1. Spinner items
 * must be Option instances, or the casts fail.
 */
package com.obmetra.WebCamViewerCommon;

import android.content.Context;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class SpinnerUtils {
	public static class Option<Value> {
		public String label;
		public Value value;
		
		public Option(String label, Value value) {
			this.label = label;
			this.value = value;
		}
		
		/**
		 * Labels are ignored, e.g. Option("Five", 5) equals Option("5", 5) and also Integer 5.
		 */
		@Override
		public boolean equals(Object other) {
			if (other instanceof Option) {
				return value.equals(((Option<?>) other).value);
			}
			return value.equals(other);
		}
		
		@Override
		public int hashCode() {
			return value.hashCode();
		}
		
		@Override
		public String toString() {
			return label;
		}
	}
	
	public static <Value> List<Option<Value>> loadSpinnerOptions(Context context, int iResLabels, int iResValues, Class<Value> clzValue) {
		List<Option<Value>> output = new ArrayList<Option<Value>>();
		String[] entries = context.getResources().getStringArray(iResLabels);   
		String[] values = context.getResources().getStringArray(iResValues);

		// The label array sets the count, so the value array must be at least as long or indexing
		// throws.
		for (int i=0; i < entries.length; i++) {
			String label = entries[i];
			Object o = null;
			// Integer and Float are parsed from the string, throwing NumberFormatException on
			// non-numeric text; any other class receives the raw String.
			if (clzValue.equals(Integer.class)) {
				o = Integer.valueOf(values[i]);
			}
			else if (clzValue.equals(Float.class)) {
				o = Float.valueOf(values[i]);
			}
			else {
				o = values[i];
			}
			@SuppressWarnings("unchecked")
			Value v = (Value) o;
			output.add(new Option<Value>(label, v));
		}
		return output;
	}

	public static int selectSpinnerOption(Spinner spinner, Option option) {
		int iRet = -1;
		
		int iCount = spinner.getCount();
		for (int i=0; i < iCount; i++) {
			@SuppressWarnings("unchecked")
			Option<Object> so = (Option<Object>) spinner.getItemAtPosition(i);
			// Compares by value through Option.equals, so a differently labelled option still
			// matches.
			if (so.equals(option)) {
				spinner.setSelection(i,true);
				iRet = i;
				break;
			}
		}
		return iRet;
	}
	public static <Value> int selectSpinnerLabel(Spinner spinner, String label) {
		int iRet = -1;
		
		int iCount = spinner.getCount();
		for (int i=0; i < iCount; i++) {
			@SuppressWarnings("unchecked")
			Option<Value> so = (Option<Value>) spinner.getItemAtPosition(i);
			// Label match is exact and case-sensitive; the first matching position wins.
			if (so.label.equals(label)) {
				spinner.setSelection(i,true);
				iRet = i;
				break;
			}
		}
		return iRet;
	}
	public static <Value> int selectSpinnerValue(Spinner spinner, Value value) {
		int iRet = -1;
		
		int iCount = spinner.getCount();
		for (int i=0; i < iCount; i++) {
			@SuppressWarnings("unchecked")
			Option<Value> so = (Option<Value>) spinner.getItemAtPosition(i);
			if (so.value.equals(value)) {
				spinner.setSelection(i,true);
				iRet = i;
				break;
			}
		}
		return iRet;
	}
	public static String getSpinnerLabel(Spinner spinner) {
		String strRet = null;
		@SuppressWarnings("unchecked")
		Option<Object> option = (Option<Object>)spinner.getSelectedItem();
		// Returns null when the spinner has no selection.
		if (option != null) {
			strRet = option.label;
		}
		return strRet;
	}
	@SuppressWarnings("unchecked")
	public static <Value> Value getSpinnerValue(Spinner spinner) {
		Value vRet = null;
		Option<Value> option = (Option<Value>)spinner.getSelectedItem();
		if (option != null) {
			vRet = option.value;
		}
		return vRet;
	}
	public static <Value> Value getValue(List<Option<Value>> list, String label) {
		Value output = null;
		for (Option<Value> so : list) {
			// Returns the first option's value with this label, or null if none matches.
			if (so.label.equals(label)) {
				output = so.value;
				break;
			}
		}
		return output;
	}
}

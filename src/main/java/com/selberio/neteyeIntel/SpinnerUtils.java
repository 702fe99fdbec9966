package com.selberio.neteyeIntel;

import android.content.Context;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Routines that simplify utilization of Spinner controls.
 */
public class SpinnerUtils
{
    /**
     * Spinner option: a label shown to the user and its assigned internal value.
     */
    public static class Option<Value>
    {
        /**
         * String shown as the option's label in the spinner.
         */
        public String label;

        /**
         * Value assigned to this option.
         */
        public Value value;

        /**
         * Create an option for a spinner.
         * 
         * @param label - String shown as the option's label in the spinner.
         * @param value - Value assigned to this option.
         */
        public Option(String label, Value value)
        {
            this.label = label;
            this.value = value;
        }

        /**
         * Test if this object is internally equal to another. Note that the other object could also be unrelated to this
         * class.. it could be any object that is equal to the option's value.
         */
        public boolean equals(Object other)
        {
            // Compares the value with the other object itself, not with another Option's value.
            // Two Options are equal only if this value equals the other Option, and a null value
            // throws.
            return value.equals(other);
        }

        /**
         * Provide an internal value that is based on this option's value.
         */
        public int hashCode()
        {
            // Matches equals, which hashes on the value alone.
            return value.hashCode();
        }

        public String toString()
        {
            return label;
        }

    }

    /**
     * Load parallel label and values arrays as a list of Option objects.
     * 
     * @param context - Valid context, such that the configuration arrays can be loaded by resource IDs.
     * @param iResLabels - Resource ID for the array of labels.
     * @param iResValues - Resource ID for the array of values.
     * @param clzValue - The class corresponding to the values.
     * @return The constructed list of Option objects.
     */
    public static <Value> List<Option<Value>> loadSpinnerOptions(Context context, int iResLabels, int iResValues,
            Class<Value> clzValue)
    {
        List<Option<Value>> output = new ArrayList<Option<Value>>();
        String sTmp;
        String[] arrLabels = context.getResources().getStringArray(iResLabels);
        String[] arrValues = context.getResources().getStringArray(iResValues);
        // Driven by the label count, so the values array needs at least as many entries or
        // indexing throws.
        for (int i = 0; i < arrLabels.length; ++i)
        {
            sTmp = arrLabels[i];
            // Only Integer is parsed; any other class gets the raw String. Value must therefore be
            // Integer or String, and non-numeric text throws NumberFormatException.
            Object oValue = (clzValue.equals(Integer.class)) ? Integer.valueOf(arrValues[i]) : arrValues[i];
            @SuppressWarnings("unchecked")
            Value value = (Value) oValue;
            Option<Value> item = new Option<Value>(sTmp, value);
            output.add(item);
        }

        return output;
    }

    /**
     * Select the first spinner option that the equals method reports as equal to the given option.
     * 
     * @param spinner - Spinner control to set the selection.
     * @param option - Option to compare with.
     * @return Position in the spinner that matched, or -1 if there was no match.
     */
    public static int selectSpinnerOption(Spinner spinner, Option option)
    {
        Option<?> so = null;
        int output = -1;
        int iCount = spinner.getCount();
        for (int i = 0; i < iCount; ++i)
        {
            // Every spinner item must be an Option or the cast throws.
            so = (Option<?>) spinner.getItemAtPosition(i);
            // Passing option.value makes this a value-to-value comparison through Option.equals.
            if (so.equals(option.value))
            {
                // The first match wins; later equal values are never selected.
                spinner.setSelection(i, true);
                output = i;
                break;
            }
        }

        return output;
    }

    /**
     * Select a specific spinner value, using the equals method for comparison.
     * 
     * @param spinner - Spinner control to set the selection.
     * @param value - Value type to compare with the values associated with the options.
     * @return Position in the spinner that matched, or -1 if there was no match.
     */
    public static <Value> int selectSpinnerValue(Spinner spinner, Value value)
    {
        Option<Value> so = null;
        int output = -1;
        int iCount = spinner.getCount();
        for (int i = 0; i < iCount; ++i)
        {
            // Raise ClassCastException
            @SuppressWarnings("unchecked")
            Option<Value> option = (Option<Value>) spinner.getItemAtPosition(i);
            so = option;
            // An option with a null value throws here.
            if (so.value.equals(value))
            {
                spinner.setSelection(i, true);
                output = i;
                break;
            }
        }

        return output;
    }

    /**
     * Return the label for the currently selected option in spinner.
     * 
     * @param spinner - Spinner control from which to get the selection.
     * @return The currently selected spinner option's label.
     */
    public static String getSpinnerLabel(Spinner spinner)
    {
        String output = null;
        Option<?> option = (Option<?>) spinner.getSelectedItem();

        // With no selection, null is returned.
        if (option != null)
            output = option.label;

        return output;
    }

    /**
     * Return the value of the currently selected option in spinner.
     * 
     * @param spinner - Spinner control from which to get the selection.
     * @return The currently selected spinner option's value, or null if nothing is selected.
     */
    public static <Value> Value getSpinnerValue(Spinner spinner)
    {
        Value output = null;
        // Raise ClassCastException
        @SuppressWarnings("unchecked")
        Option<Value> option = (Option<Value>) spinner.getSelectedItem();
        if (option != null)
        {
            output = option.value;
        }

        return output;
    }

}

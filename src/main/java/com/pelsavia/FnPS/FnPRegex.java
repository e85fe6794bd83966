/*
 * Compiles a regex once at construction and matches whole strings against it, returning all
 * capture groups, or null on no match; a failed compile leaves thePattern null and the exception
 * text in error, so matches then returns null.
 */
package com.pelsavia.FnPS;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FnPRegex {

    public ByteBuffer c_data;

    /*
	 * Returns an instance of this class.
	 */
    public static FnPRegex create(ByteBuffer c_data, String theMatchPattern) {
        return new FnPRegex(c_data, theMatchPattern);
    }

    /*
     * Compiles the pattern; on failure the pattern stays null and the error is kept.
     */
    public FnPRegex(ByteBuffer c_data, String theMatchPattern)
    {
        try {
            this.c_data = c_data;
            thePattern = Pattern.compile(theMatchPattern);
        } catch (Exception e) {
            thePattern = null;
            error = e.toString();
        }
    }

    public String[] matches(String s)
    {
        String [] result = null;
        if (thePattern != null) {
            Matcher m = thePattern.matcher(s);
            // The entire string must match, not just a substring.
            boolean match = m.matches();
            if (match) {
                // Slot 0 holds the whole match, so two groups give three entries.
                result = new String[m.groupCount() + 1];
                for (int i = 0; i <= m.groupCount(); ++i)
                    result[i] = m.group(i);
            }
        }
        return result;
    }

    /**
     * This initializer runs before the constructor body, so it never overwrites the compiled
     * pattern.
     */
    public Pattern thePattern = null;

    public String error = null;
}

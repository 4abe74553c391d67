/*
 * Static argument checks that hand back the checked value unchanged, so a call can wrap an
 * argument inline, as in a field assignment. Null arguments and null array elements raise
 * NullPointerException, and every other failed check raises IllegalArgumentException. All but
 * isTrue come in pairs: one form gives a generic message, and the other prefixes the message with
 * a caller-supplied parameter name. Range checks work on any Comparable through compareTo, so
 * primitive arguments are autoboxed.
 */
package com.taldanix.winch.services;

import com.taldanix.util.StringUtilities;

/**
 * Validate object parameters.
 */
public class Val
{
	//----------------------------------------------------------------------------
	// Limits

	public static <T extends Comparable<T>> T atLeast(T lowLimit, T value) throws IllegalArgumentException
	{
		// The value is checked before the limit, so a null value is reported even when the limit
		// is also null.
		Val.notNull(value, "value");
		// Equality with the limit passes: atLeast(0, 0) returns 0, while atLeast(0, -1) throws.
		if (value.compareTo(Val.notNull(lowLimit, "atLeast lowLimit")) < 0) throw new IllegalArgumentException("value " + value + " falls below limit of " + lowLimit);
		return value;
	}

	public static <T extends Comparable<T>> T atLeast(T lowLimit, T value, String parameterName) throws IllegalArgumentException
	{
		Val.notNull(value, "value");
		if (value.compareTo(Val.notNull(lowLimit, "atLeast lowLimit")) < 0) throw new IllegalArgumentException(parameterName + " value " + value + " falls below limit of " + lowLimit);
		return value;
	}

	/**
	 * Only a value comparing greater than highLimit fails, so atMost(10, 10) returns 10 and
	 * atMost(10, 11) throws.
	 */
	public static <T extends Comparable<T>> T atMost(T highLimit, T value) throws IllegalArgumentException
	{
		Val.notNull(value, "value");
		if (value.compareTo(Val.notNull(highLimit, "atLeast highLimit")) > 0) throw new IllegalArgumentException("value " + value + " exceeds limit of " + highLimit);
		return value;
	}

	public static <T extends Comparable<T>> T atMost(T highLimit, T value, String parameterName) throws IllegalArgumentException
	{
		Val.notNull(value, "value");
		if (value.compareTo(Val.notNull(highLimit, "atMost highLimit")) > 0) throw new IllegalArgumentException(parameterName + " value " + value + " exeeds limit of  " + highLimit);
		return value;
	}

	public static <T extends Comparable<T>> T inclusiveBetween(T lowLimit, T highLimit, T value) throws IllegalArgumentException
	{
		Val.notNull(value, "value");
		// The limits are checked against each other first, so a reversed pair such as (5, 1)
		// throws here whatever the value. Otherwise it would look as if every value were out of
		// range.
		if (Val.notNull(lowLimit, "inclusiveBetween lowLimit").compareTo(Val.notNull(highLimit, "inclusiveBetween highLimit")) > 0)
			throw new IllegalArgumentException("inclusiveBetween test configured with lowLimit (" + lowLimit + ") > highLimit(" + highLimit + ")!");

		// Both ends are inclusive: with limits 1 and 16, the values 1 and 16 pass, while 0 and 17
		// fall through to the exception below.
		if ((value.compareTo(Val.notNull(lowLimit)) >= 0) && (value.compareTo(Val.notNull(highLimit)) <= 0))
			return value;

		throw new IllegalArgumentException("value " + value + " does not fall within the expected range (" + lowLimit + "..." + highLimit + ")");
	}

	public static <T extends Comparable<T>> T inclusiveBetween(T lowLimit, T highLimit, T value, String parameterName) throws IllegalArgumentException
	{
		// Unlike the unnamed form, a null value is reported under the parameter name itself.
		Val.notNull(value, parameterName);
		if (Val.notNull(lowLimit, "inclusiveBetween " + parameterName + ":" + "lowLimit").compareTo(Val.notNull(highLimit, "inclusiveBetween " + parameterName + ":" + "highLimit")) > 0)
			throw new IllegalArgumentException("inclusiveBetween test for " + parameterName + " configured with lowLimit (" + lowLimit + ") > highLimit(" + highLimit + ")!");

		if ((value.compareTo(Val.notNull(lowLimit)) >= 0) && (value.compareTo(Val.notNull(highLimit)) <= 0))
			return value;

		throw new IllegalArgumentException(parameterName + " value " + value + " does not fall within the expected range (" + lowLimit + "..." + highLimit + ")");
	}

	//---------------------------------------------------------------------------
	// Strings

	/**
	 * Validate that a string is not null, and not isBlank (empty or whitespace only).
	 * 
	 * @param s the string to test.
	 * @return the string.
	 * @throws NullPointerException if s is null.
	 * @throws IllegalArgumentException if s isBlank (empty of whitespace only). 
	 */

	public static String notNullOrBlank(String s) throws NullPointerException, IllegalArgumentException
	{
		if (s == null) throw new NullPointerException("Parameter cannot be null");
		// Blank means empty or whitespace only, as decided by StringUtilities.isBlank, so both ""
		// and "  " fail here.
		if (StringUtilities.isBlank(s)) throw new IllegalArgumentException("Parameter cannot be blank");
		return s;
	}

	public static String notNullOrBlank(String s, String parameterName) throws NullPointerException, IllegalArgumentException
	{
		if (s == null) throw new NullPointerException(parameterName + " cannot be null");
		if (StringUtilities.isBlank(s)) throw new IllegalArgumentException(parameterName + " cannot be blank");
		return s;
	}
	
	public static String notNullOrEmpty(String s) throws NullPointerException, IllegalArgumentException
	{
		if (s == null) throw new NullPointerException("Parameter cannot be null");
		// Only zero length fails, so a whitespace-only string such as " " passes; that is the
		// difference from notNullOrBlank.
		if (s.isEmpty()) throw new IllegalArgumentException("Parameter cannot be empty");
		return s;
	}

	public static String notNullOrEmpty(String s, String parameterName) throws NullPointerException, IllegalArgumentException
	{
		if (s == null) throw new NullPointerException(parameterName + " cannot be null");
		if (s.isEmpty()) throw new IllegalArgumentException(parameterName + " cannot be empty");
		return s;
	}

	//---------------------------------------------------------------------------
	// Objects
	
	public static <T> T notNull(T s) throws NullPointerException
	{
		// Being generic, it returns the value with its own static type, which lets checks nest
		// inside other expressions as the range checks above do.
		if (s == null) throw new NullPointerException("Parameter cannot be null");
		return s;
	}

	public static <T> T notNull(T s, String parameterName) throws NullPointerException
	{
		if (s == null) throw new NullPointerException(parameterName + " cannot be null");
		return s;
	}

	//---------------------------------------------------------------------------
	// Arrays
	
	public static <T> T[] noNullElements(T[] array) throws NullPointerException
	{
		Val.notNull(array);
		// An empty array passes, and the scan stops at the first null element it meets.
		for (T t : array) if (t == null) throw new NullPointerException("Parameter has null elements");
		return array;
	}

	public static <T> T[] noNullElements(T[] array, String parameterName) throws NullPointerException
	{
		Val.notNull(array, parameterName);
		for (T t : array) if (t == null) throw new NullPointerException(parameterName + " has null elements");
		return array;
	}

	//---------------------------------------------------------------------------
	// Assertions
	/**
	 * {@code isTrue} - test that the parameter is true.
	 * 
	 * @param condition the parameter to test.
	 * @param failMessage the message to thrown in the exception if the test fails.
	 * @return condition.
	 * @throws IllegalArgumentException if the test fails.
	 */
	public static boolean isTrue(boolean condition, String failMessage) throws IllegalArgumentException
	{
		// This returns only when condition is true, so the result is always true; the boolean
		// return lets the check sit inside an expression.
		if (!condition) throw new IllegalArgumentException(failMessage);
		return condition;
	}

}

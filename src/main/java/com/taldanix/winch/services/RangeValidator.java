package com.taldanix.winch.services;

import com.taldanix.regulus.services.Service;
import com.taldanix.util.ObservableObject;

/**
 * Replaces unusable or out-of-range values instead of rejecting them, logging each replacement as
 * severe.
 */
public class RangeValidator<T extends Comparable<T>> implements ObservableObject.Validator<T>
{
    private final String tag;
    private final T defaultValue;
    private final T minValue;
    private final T maxValue;
    private final Service parent;
    
    /**
     * 
     * @param tag
     * @param defaultValue default value if new value is unusable
     * @param minValue
     * @param maxValue
     * @param parent parent service for logging
     */
    public RangeValidator(final String tag,
                          final T defaultValue,
                          final T minValue,
                          final T maxValue,
                          final Service parent)
    {
        this.tag = Val.notNullOrBlank(tag, "tag");
        
        this.defaultValue = Val.notNull(defaultValue, "defaultValue");
        this.minValue = Val.notNull(minValue, "minValue");
        this.maxValue = Val.notNull(maxValue, "maxValue");
        
        this.parent = Val.notNull(parent, "parent");
    }
    
    /**
     * A new value of the wrong type is a programming error, with only a slight
     * chance of being best guess. For that reason the new value is reverted to
     * default in that case.
     * 
     * @param currentValue previous value for smart defaults
     * @param proposedValue proposed new value
     * @return replacement value if proposed is unusable, or proposedValue
     */
    @SuppressWarnings("unchecked")
    @Override
    public T validateAndRewrite(final T currentValue, final Object proposedValue)
    {
    	T returnedValue;
        
        parent.note("RangeValidator tag=" + tag + " currentValue=" + currentValue + " proposedValue=" + proposedValue);

        // A value is accepted only if it is an instance of the default's class, or a number where
        // the default is a Double or Float, which compatibleNumber converts. Null and any other
        // class revert to the default.
        if (proposedValue == null ||
            !(defaultValue.getClass().isInstance(proposedValue) ||
              (proposedValue instanceof Number && (defaultValue instanceof Double || defaultValue instanceof Float))))
        {
            returnedValue = defaultValue;
            
            parent.severe(tag + " proposedValue is null or not a " + defaultValue.getClass() + ": reverting to default value (" + proposedValue + ")");
        }
        else if (null == (returnedValue = (T) compatibleNumber((T)proposedValue)))   // casting because we are sure
        {
        	String message = tag + " cannot be null or proposed value ("  + proposedValue + ") is not compatible";
        	
        	if (null != (returnedValue = (T) compatibleNumber(currentValue)))
        	{
                message += ": reverting to " + returnedValue;
        	}
        	else
        	{
            	returnedValue = defaultValue;

                message += ": reverting to default " + returnedValue;
        	}

            parent.severe(message);
        }

        // Clamping runs last, so a default or current value outside the range is also pulled to
        // the nearest limit.
        if (returnedValue.compareTo(minValue) < 0)
        {
            parent.severe(tag + " using minimum value " + minValue + " instead of " + returnedValue);
            
            returnedValue = minValue;
        }
        else if (returnedValue.compareTo(maxValue) > 0)
        {
            parent.severe(tag + " using maximum value " + maxValue + " instead of " + returnedValue);
            
            returnedValue = maxValue;
        }

        return returnedValue;
    }
    
    /**
     * Numeric values are sometimes set as their own subclass, like Integer, and
     * do not implicitly cast. This converts finite Numbers so casts work. All
     * other types are returned as is
     *
     * @param value
     * @return value converted to an appropriate floating point object, or null
     * if it is not a finite Number. Only Double and Float are converted.
     */
    private Object compatibleNumber(final T value)
    {
        Object result = null;
        
        if (defaultValue.getClass() == Double.class)
        {
            if (value instanceof Number)
            {
                final Number num = (Number) value;

                final double n = num.doubleValue();

                // NaN and infinities are treated like a non-number, so the caller falls back.
                if (Double.isInfinite(n) || Double.isNaN(n))
                {
                    result = null;
                }
                else
                {
                    result = n;
                }
            }
        }
        else if (defaultValue.getClass() == Float.class)
        {
            if (value instanceof Number)
            {
                final Number num = (Number) value;

                final float n = num.floatValue();

                if (Float.isInfinite(n) || Float.isNaN(n))
                {
                    result = null;
                }
                else
                {
                    result = n;
                }
            }
        }
        else
        {
        	// Values of other types pass through unchanged and are never null here.
        	result = value;
        }
        
        return result;
    }
}

/*
 * Keeps the latest Reading per WinchPortField in a HashMap guarded by the instance's monitor;
 * every accessor is synchronized, and the toString methods copy values under the lock and sort
 * outside it. Readings are immutable, so copies and merges share the same objects. put treats a
 * reading as new whenever value or timestamp differs, while the unrestricted mergeFields copies a
 * reading only when its value differs.
 */
package com.taldanix.winch.services;

import com.taldanix.util.TimeInterval;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Cache of the most recent reading for each winch port field.
 */
public class RegCache
{
    /**
     * Orders by field, then value, then reading time; equals and hashCode use the same three
     * fields, so two readings of one value at different times are distinct.
     */
    public static class Reading implements Comparable<Reading>
    {
        public final WinchPortField field;
        public final int value;
        public final long readingTime;

        public Reading(final WinchPortField field, final int value)
        {
            // Defaults the time to System.nanoTime, which is meaningful only as a difference
            // against other nanoTime values in the same JVM.
            this(field, value, System.nanoTime());
        }
        
        public Reading(final WinchPortField field, final Number value)
        {
            // A Number is truncated by intValue, e.g. 3.7 becomes 3; null is rejected.
            this(field, Val.notNull(value, "value").intValue(), System.nanoTime());
        }
        
        public Reading(final WinchPortField field, final Number value, final long readingTime)
        {
            this(field, Val.notNull(value, "value").intValue(), readingTime);
        }
        
        public Reading(final WinchPortField field, final int value, final long readingTime)
        {
            this.field = Val.notNull(field, "field");
            this.value = value;
            this.readingTime = readingTime;
        }
        
        @Override
        public int compareTo(final Reading other)
        {
            Integer result;

            if (other == null)
            {
                // A null other sorts before this reading.
                result = 1;
            }
            else if ((result = field.compareTo(other.field)) == 0)
            {
                if ((result = Integer.compare(value, other.value)) == 0)
                {
                    result = Long.compare(readingTime, other.readingTime);
                }
            }

            return result;
        }
        
        @Override
        public boolean equals(final Object other)
        {
        	// Requires the exact Reading class, so an instance of a subclass is never equal to a
        	// Reading.
        	return other != null 
        			&& other.getClass() == Reading.class
        			&& 0 == compareTo((Reading) other);
        }

        @Override
        public int hashCode()
        {
            int hash = 5;
            hash = 59 * hash + Objects.hashCode(this.field);
            hash = 59 * hash + this.value;
            hash = 59 * hash + (int) (this.readingTime ^ (this.readingTime >>> 32));
            return hash;
        }
        
        @Override
        public String toString()
        {
            return toString(true);
        }
        
        public String toString(final boolean withTime)
        {
            final StringBuilder sb = new StringBuilder().append(field)
                                                        .append(":")
                                                        .append(value);
            
            if (withTime)
            {
                // Negative for past readings: one taken 1500 ms ago gives -1500, printed as a
                // positive interval followed by "ago"; a difference under 1 ms prints no time.
                final long relativeTime = TimeUnit.NANOSECONDS.toMillis(readingTime - System.nanoTime());
                if (relativeTime!= 0)
                {
                    sb.append(" ")
                      .append(new TimeInterval(Math.abs(relativeTime)))
                      .append(relativeTime < 0 ? " ago" : " from now");
                }
            }

            return sb.toString();
        }
        
        /**
         * Produces "[ a, b ]", or "[]" for an empty array.
         */
        public static String toString(final Reading[] readings, final boolean withTime)
        {
            final StringBuilder sb = new StringBuilder().append("[");
            
            boolean first = true;

            for (Reading reading : readings)
            {
                if (first)
                {
                    sb.append(" ");
                    first = false;
                }
                else
                {
                    sb.append(", ");
                }
                
                sb.append(reading.toString(withTime));
            }

            sb.append(first ? "]" : " ]");
            
            return sb.toString();
        }
    }
    
    private final Map<WinchPortField, Reading> cache = new HashMap<>();
    
    public RegCache()
    {}
    
    public RegCache(final RegCache rhs)
    {
    	// Only the map is copied, under rhs's lock. The Reading objects are shared, and their fields
    	// are final.
    	synchronized (rhs)
    	{
    		this.cache.putAll(rhs.cache);
    	}
    }
    
    public synchronized void clear()
    {
    	cache.clear();
    }
    
    public synchronized Reading clear(final WinchPortField field)
    {
    	return cache.remove(Val.notNull(field, "field"));
    }
    
    public synchronized Reading get(final WinchPortField field)
    {
        return cache.get(Val.notNull(field, "field"));
    }
    
    public synchronized Reading[] getAll()
    {
        return cache.values().toArray(new Reading[0]);
    }
    
    public synchronized boolean hasMatch(final WinchPortField field, final Number value)
    {
        final Reading reading = cache.get(Val.notNull(field, "field"));
        
        return reading != null && reading.value == Val.notNull(value, "value").intValue();
    }
    
    public synchronized boolean hasReading(final WinchPortField field)
    {
        return cache.containsKey(Val.notNull(field, "field")) &&
               cache.get(field) != null;
    }
    
    public synchronized boolean isEmpty()
    {
        return cache.isEmpty();
    }
    
    /**
     * 
     * @param reading
     * @return true if the reading was stored, false if an equal reading was
     * already cached
     */
    public synchronized boolean put(final Reading reading)
    {
        // Null is rejected before the lookup.
        Val.notNull(reading, "reading cannot be null");
        
        final Reading cached = cache.get(reading.field);
        
        // Only an identical reading, same value and same time, is refused; a newer reading with
        // the same value replaces the old one and returns true.
        if (cached != null &&
            cached.equals(reading))
        {
            return false;
        }
        else
        {
            cache.put(reading.field, reading);
            
            return true;
        }
    }
    
    /**
     * Takes the source's lock inside getAll while holding this one; get and put re-enter this
     * lock. Only missing fields or changed values are copied, so a same-value reading with a newer
     * time is not.
     */
    public synchronized boolean mergeFields(final RegCache cache)
    {
    	boolean result = false;
    	
    	for (Reading reading : cache.getAll())
    	{
    		final Reading inTarget = get(reading.field);
    		
    		if (inTarget == null ||
    			inTarget.value != reading.value)
    		{
    			put(reading);
    			
    			result = true;
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Copies only the listed fields and leaves fields absent from the source as they are; since
     * put accepts timestamp-only changes, the result can be true with no value changed.
     */
    public synchronized boolean mergeFields(final RegCache cache,
    		                                final WinchPortField... fields)
    {
    	boolean result = false;
    	
    	for (WinchPortField field : fields)
    	{
    		// One read of the source, which another thread may clear meanwhile.
    		final Reading reading = cache.get(field);
    		if (reading != null)
    		{
    			result |= put(reading);
    		}
    	}
    	
    	return result;
    }
    
    @Override
    public String toString()
    {
        Reading[] reading;
        
        synchronized (this)
        {
            reading = cache.values().toArray(new Reading[0]);
        }
        
        // Sorting uses Reading.compareTo, so output follows field order rather than map order.
        Arrays.sort(reading);
        
        return Arrays.toString(reading);
    }
    
    public String toString(final boolean withTime)
    {
        Reading[] readings;
        
        synchronized (this)
        {
            readings = cache.values().toArray(new Reading[0]);
        }
        
        Arrays.sort(readings);
        
        return Reading.toString(readings, withTime);
    }
    
    /**
     * Maps each field's string form to its value only, dropping times; the TreeMap keeps keys in
     * string order.
     */
    public Map<String, Object> getStatusRecord()
    {
        final Map<String, Object> result = new TreeMap<>();
        
        synchronized (this)
        {
            for (Map.Entry<WinchPortField, Reading> ent : cache.entrySet())
            {
                result.put(ent.getKey().toString(), ent.getValue().value);
            }
        }
        
        return result;
    }
}

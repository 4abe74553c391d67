/*
 * Holds one depth reading stamped with System.nanoTime() and a staleness window in nanoseconds,
 * and reports its age and whether it is stale. Ordering, equality and hashing all use the same
 * three fields (depth, then timestamp, then stale time), so two readings of equal depth taken at
 * different moments are not equal.
 */
package com.taldanix.winch.services;

import com.taldanix.util.TimeInterval;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class DepthUpdate implements Comparable<DepthUpdate>
{
    private final double depth;
    /** System.nanoTime() of when this update was created */
    private final long nanos;
    /** nanosecond stale time, if time elapsed reaches this, then isStale() will return true */
    private final long staleTime;

    /**
     * The default reading carries NaN depth, so isStale() reports it stale at once whatever its
     * age.
     */
    public DepthUpdate()
    {
        this(Double.NaN);
    }

    public DepthUpdate( DepthUpdate other )
    {
        this.depth = Val.notNull(other,"other").depth;
        this.nanos = other.nanos;
        this.staleTime = other.staleTime;
    }

    public DepthUpdate( double depth )
    {
        // A plain depth gets a ten-second staleness window counted from the moment of
        // construction.
        this(depth,System.nanoTime(),TimeUnit.SECONDS.toNanos(10));
    }

    public DepthUpdate( double depth, long nanos, long staleTime )
    {
        this.depth = depth;
        this.nanos = nanos;
        this.staleTime = staleTime;
    }

    public DepthUpdate( double depth, long nanos, TimeInterval staleTime )
    {
        // The interval is read in milliseconds and widened to nanoseconds, e.g. 2500 ms becomes
        // 2,500,000,000 ns; a null interval is rejected.
        this(depth,nanos, TimeUnit.MILLISECONDS.toNanos(Val.notNull(staleTime,"staleTime").getMilliseconds()));
    }
    
    public double getDepth()
    {
        return depth;
    }

    /** get the elapsed time in milliseconds since update was created, i.e. how old the data point is */
    public long getElapsedMS()
    {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime()-nanos);
    }

    public TimeInterval getElapsed()
    {
        return new TimeInterval(getElapsedMS());
    }
            
    private long getNanos()
    {
        return nanos;
    }

    private long getStaleTime()
    {
        return staleTime;
    }

    public long getStaleTimeMS()
    {
        long result = TimeUnit.NANOSECONDS.toMillis(staleTime);
        return result;
    }
    

    public boolean isStale()
    {
        // Stale once the age reaches the window (reaching it exactly counts), or whenever the
        // depth is NaN or infinite, whatever the age.
        return System.nanoTime()-nanos >= staleTime || Double.isNaN(depth) || Double.isFinite(depth) == false;
    }

    @Override public String toString()
    {
        StringBuilder sb = new StringBuilder().append(depth).append(" ").append(getElapsed()).append(" ago");
        if ( isStale() )
        {
            sb.append(" (stale)");
        }
        return sb.toString();
    }
    
    @Override public int compareTo( DepthUpdate other )
    {
        return compare(this, other);
    }

    public static int compare( DepthUpdate first, DepthUpdate second )
    {
        int result;
        // Identical references compare equal without reading fields, and a null argument sorts
        // before any reading.
        if ( first == second )
        {
            result = 0;
        }
        else if ( first == null )
        {
            result = -1;
        }
        else if ( second == null )
        {
            result = 1;
        }
        else
        {
            // Depth is compared as a boxed Double, so NaN equals NaN and sorts above every other
            // value, and -0.0 sorts below 0.0.
            result = Comparator.comparing(DepthUpdate::getDepth)
                    .thenComparing(DepthUpdate::getNanos)
                    .thenComparing(DepthUpdate::getStaleTime)
                    .compare(first, second);
        }
        return result;
    }

    @Override public boolean equals( Object other ) throws IllegalArgumentException
    {
        // Any non-null object that is not a DepthUpdate is unequal; null compares unequal.
        if ( other != null && (other instanceof DepthUpdate) == false )
        {
            return false;
        }
        return compare(this,(DepthUpdate)other) == 0;
    }

    @Override
    public int hashCode()
    {
        int hash = 3;
        // Folds each 64-bit field to 32 bits by XOR of its halves, using the same three fields as
        // compare so equal readings hash alike.
        hash = 13 * hash + (int) (Double.doubleToLongBits(this.depth) ^ (Double.doubleToLongBits(this.depth) >>> 32));
        hash = 13 * hash + (int) (this.nanos ^ (this.nanos >>> 32));
        hash = 13 * hash + (int) (this.staleTime ^ (this.staleTime >>> 32));
        return hash;
    }
    
    public Map<String,Object> getStatusRecord()
    {
        Map<String,Object> map = new TreeMap<>();
        map.put("depth",depth);
        
        /* report elapsed time so the client does not have to compute it */
        map.put("elapsed",new TimeInterval(TimeUnit.NANOSECONDS.toMillis(System.nanoTime()-nanos)));
        
        // The stale timeout is reported in raw nanoseconds, unlike elapsed, which is a millisecond
        // interval.
        map.put("staleTimeout",staleTime);
        return map;
    }
}

package com.taldanix.winch.services;

/**
 * Converts raw driver pressure values to kPa, decibars and depth.
 * 
 * 1 decibar = 10 kPa
 * 
 * ... most available references use units of decibars.
 */
public class PressureToDepth
{
    /**
     * kPa per raw driver unit; also the factor from kPa to decibars
     */
    public static final double kPaToDecibar = 0.1;

    PressureToDepth()
    {
    }

    /**
     * Determine depth below surface in meters (m) that corresponds to the input
     * hydraulic pressure. One atmosphere (10.1325 decibar) is subtracted to
     * account for the air pressure at the surface.
     * 
     * @param psDrv raw driver pressure value
     * @param lat degrees latitude, within -90 to +90
     * @return depth in meters
     */
    public static double pressureToDepth(final int psDrv, final double lat)
    {
        if (lat > 90 || lat < -90)
        {
            throw new IllegalArgumentException("Latitude (" + String.format("%2.6f", lat) + ") must be within -90 to +90 degrees");
        }

        //  N.B.  subtract atmospheric pressure at the surface
        final double oneatm_decibars = 10.1325;
        // The raw value is in units of 0.1 kPa, so 100000 raw units are 10000 kPa, or 1000 dbar,
        // before one atmosphere is removed.
        final double p = pressureToDecibars(psDrv) - oneatm_decibars;

        // The sine of latitude, converted from degrees to radians, squared. Gravity depends on
        // latitude and pressure.
        final double x = Math.pow(Math.sin(lat / 57.29578), 2);

        // global earth gravity
        final double g = 9.780318 * (1.0 + (5.2788 * Math.pow(10, -3) +
                2.36 * Math.pow(10, -5) * x) * x) +
                (1.092 * Math.pow(10, -6) * p);

        // A polynomial in pressure, divided by gravity, gives the depth.
        double depth = ((-1.82 * Math.pow(10, -15) * p +
                Math.pow(10, -10) * 2.279) * p +
                (-2.2512 * Math.pow(10, -5))) * p + 9.72659;
        depth = depth * p / g;

        return depth;
    }

    public static String stringOfPressureDepth(final double depth)
    {
        return String.format("%.1f", depth);
    }

    /**
     * Convert raw driver pressure value to decibars.
     * 
     * @param psDrv driver unit to convert
     * @return decibars
     */
    public static double pressureToDecibars(final int psDrv)
    {
        // Two factors of 0.1: raw units to kPa, then kPa to decibars, so raw value 1234 is 12.34
        // dbar.
        return psDrv * kPaToDecibar * kPaToDecibar;
    }

    /**
     * Convert raw driver pressure value to kPa.
     * 
     * @param psDrv driver unit to convert
     * @return kPa
     */
    public static double pressureTokPa(final int psDrv)
    {
        return psDrv * kPaToDecibar;
    }


}

/*
 * Shared DecimalFormat that prints lengths with one decimal and an m, e.g. "12.3m".
 */
package com.taldanix.winch.services;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class StdNumberFormat {
    public static final NumberFormat metersFmt = new DecimalFormat("#.#m");
}

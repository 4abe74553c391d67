/*
 * Maps numeric control-field command fault codes to named constants and offers a lookup from a
 * code back to its constant.
 */
package com.taldanix.winch.services;

public enum ControlFieldCommandFault
{
    NO_ERROR( 0 ),
    NOP( 1 ),
    PORT_INACTIVE( 2 ),
    INTERLOCK_NOT_SET( 3 ),
    TSMC_ADDRESS_UNAVAILABLE( 4 ),
    TSMC_POWERED_OFF( 5 ),
    MOVEMENT_TARGET_OUT_OF_BOUNDS( 6 ),
    VARIABLE_OUT_OF_RANGE( 7 ),
    FUNCTION_TX_ERROR( 8 ),
    MUTEX_LOCKED( 9 ),
    TSMC_READ_ERROR( 10 ),
    TSMC_WRITE_ERROR( 11 ),
    SHORT_MEMORY_ADDRESS_OUT_OF_RANGE( 12 ),
    INVALID_MANUAL_TSMC_COMMAND_NOT_SENT( 13 ),
    TSMC_CODE_LOAD_ERROR( 14 ),
    TSMC_FAULT_CONDITION_COMMAND_NOT_SET( 15 );

    public final int code;
    
    ControlFieldCommandFault( int code )
    {
        this.code = code;
    }
    
    /**
     * Scans every constant in declaration order; a code with no match, such as 16 or -1, yields
     * null rather than an exception, so callers must check.
     */
    public static ControlFieldCommandFault fromCode( int code )
    {
        for(ControlFieldCommandFault v: values())
        {
            if ( v.code == code )
            {
                return v;
            }
        }
        return null;
    }
}

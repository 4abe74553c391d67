/*
 * An IOException, and so a checked exception, that carries a Subtype naming the kind of winch
 * failure, letting handlers branch on subtype instead of parsing the message. rethrow builds a new
 * exception with the same subtype and message and with this exception as its cause. It returns
 * that exception rather than throwing it, so it is used as throw e.rethrow().
 */
package com.taldanix.winch.services;

import java.io.IOException;

public class WinchException extends IOException
{
	//---------------------------------------------------------------------------
	// Constants
	
	public static enum Subtype 
	{
		ABORTED_BY_USER,
		BAD_CONFIGURATION_PARAMETER,
		COMMAND_QUEUE_NOT_IDLE,
		COMMAND_QUEUE_OVERFLOW,
		COMMAND_STILL_ACTIVE,
		DOMAIN_NOT_AVAILABLE,
		DOMAIN_NOT_ENUMERATED,
		EXECUTION_ERROR,
		FAULT_OR_ERROR_REPORT,
		MISSING_CONFIG_VALUE,
		INTERNAL_BAD_PARAMETER,
		IN_WATER_THIS_COMMAND_IS_FORBIDDEN,
		MODULE_IS_NULL,
		MODULE_NOT_AVAILABLE,
		MOVE_ERROR,
		NO_POLLING_DATA,
		READBACK_ERROR,
		RETHROWN_EXCEPTION,
		TIMEOUT,
		UNEXPECTED_FORMAT,
		UNEXPECTED_STATE,
		WINCH_MODEL_CHANGED,
		WINCH_MODEL_NULL_OR_BROKEN,
		AUTO_CAST_FAILED_WITH_UNKNOWN_STATUS,
		STALE_POLLING_DATA,
		MODULE_FOUND_BUT_PDC_WINCH_NOT_FOUND,
		MODULE_FOUND_BUT_PDC_SINKER_NOT_FOUND,
		MODULE_FOUND_BUT_THIN_LINE_POWER_COMMS_NOT_FOUND,
		ALARMS_NOT_AVAILALBE_IN_WINCH_LOGGER,
		PORT_IS_NULL,
		PORT_NOT_AVAILABLE,

	}
	
	//---------------------------------------------------------------------------
	// Initialization
	
	public final Subtype subtype;
	
	
	public WinchException(Subtype subtype, String message)
	{
		super(message);
		this.subtype = subtype;
	}
	
	/**
	 * The cause is kept in the exception chain; rethrow relies on this form to link back to the
	 * exception it wraps.
	 */
	public WinchException(Subtype subtype, String message, Throwable cause)
	{
		super(message, cause);
		this.subtype = subtype;
	}
	
	//---------------------------------------------------------------------------
	// Public API
	
	public WinchException rethrow() { return new WinchException(subtype, getMessage(), this); }
}

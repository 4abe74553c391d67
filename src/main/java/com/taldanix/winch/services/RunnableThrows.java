/*
 * Callback handed a WinchStatus; its run may throw any exception.
 */
package com.taldanix.winch.services;

public interface RunnableThrows
{
    public void run(WinchStatus winchStatus) throws Exception;
}

package com.melnovan.bluetooth.le;

/**
 * Callback interface for asynchronous communication between android program
 * and ble peripheral 
 */
public interface LeAsyncCallback {
	
	/**
	 * Receive the result of async event
	 * 
	 * @param event operate event which has some argument
	 * @param complete whether the operation completed
	 */
	public void onLeAsyncResult(LeAsyncEvent event, boolean complete);
	
}

/*
 * Read-only view of transfer progress; OADUpdater sets the package-private fields from its
 * transfer thread and resets them on each send.
 */
package com.melnovan.bluetooth.le.oad;

public class ProgressInfo {
	
	short blocksDone = 0;
	int bytesDone = 0;
	short blocksTotal = 0;
	int bytesTotal = 0;
	
	public short getBlocksDone() {
		return blocksDone;
	}
	
	public int getBytesDone() {
		return bytesDone;
	}
	
	public short getBlocksTotal() {
		return blocksTotal;
	}
	
	public int getBytesTotal() {
		return bytesTotal;
	}
}

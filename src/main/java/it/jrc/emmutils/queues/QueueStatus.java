/*
 * Status a queue reports: its name, size and oldest value.
 */
package it.jrc.emmutils.queues;

public interface QueueStatus {

	public int getSize() ;
	
	public String getName() ;
	
	public long getOldest();
	
}

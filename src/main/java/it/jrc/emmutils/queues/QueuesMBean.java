/*
 * Management view of Queues: sizes and oldest values by name, plus the status list.
 */
package it.jrc.emmutils.queues;

import java.util.ArrayList;
import java.util.Map;

public interface QueuesMBean {

	public Map<String,Integer> getQueues() ;

	public Map<String,Long> getTimes();
	
	public ArrayList<QueueStatus> getStatuses();
	

}

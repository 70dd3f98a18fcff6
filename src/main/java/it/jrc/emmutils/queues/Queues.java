/*
 * Keeps one process-wide list of QueueStatus objects and exposes it as a platform MBean under a
 * fixed ObjectName. addQueue registers a Queues instance on first use, or otherwise reaches the
 * registered one through a JMX proxy, and appends the status to its list. removeQueue reaches the
 * list through a proxy and takes the status off again. getQueues and getTimes call each status's
 * getters by reflection and rebuild name-keyed maps, writing an error entry mapped to -1 for any
 * status that fails.
 */
package it.jrc.emmutils.queues;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Queues implements QueuesMBean, Serializable {

	private static final long serialVersionUID = 20011977L;
	/**
	 * Name-to-size map that getQueues rebuilds and returns itself, so callers hold the live map.
	 */
	HashMap<String,Integer> qs = new HashMap<String,Integer>();
	HashMap<String,Long> times = new HashMap<String,Long>();


	/**
	 * Shared status list; adding, removing and snapshotting it all lock on the list itself.
	 */
	ArrayList<QueueStatus> statuses = new ArrayList<QueueStatus>();
	Logger log = LogManager.getLogger(Queues.class);

	/**
	 * Starts at -1, which is below any current time minus ten seconds, so the refresh test passes.
	 */
	long lastTime = -1l;
	private static final long TEN_SEC= 1000l*10;
	
	/**
	 * A private or anonymous status class keeps its public methods from reflection until they are
	 * made accessible.
	 */
	private static Object call(Class<? extends Object> c, String getter, Object status) throws Exception {
		// getMethod finds only public methods and throws NoSuchMethodException when the getter is
		// absent, which the callers turn into an error entry.
		Method m = c.getMethod(getter);
		m.setAccessible(true);
		return m.invoke(status);
	}

	@Override
	public Map<String,Integer> getQueues() {
		
		if (lastTime < System.currentTimeMillis()-TEN_SEC) {
			qs.clear();
			
			// Statuses with the same name overwrite each other; the last one in the list wins.
			// The list is copied under its lock, since queues are added and removed from other threads.
			Object[] current;
			synchronized (statuses) { current = statuses.toArray(); }
			for (Object status:current) {

				Class<? extends Object> c = status.getClass();

				try {
					
					String name = (String)call(c, "getName", status);
					// invoke boxes the primitive int, so a getSize returning 10 comes back as
					// Integer 10 and the cast holds.
					Integer size = (Integer)call(c, "getSize", status);
					
					this.qs.put(name, size);
					
				}
				catch (Exception e) {
					// The key carries the exception message, so two statuses failing with
					// different messages give two separate -1 entries.
					this.qs.put("Problem!! "+e.getMessage(),-1);
				}
			}
		} 
		
		return qs;
	}
	
	@Override
	public Map<String, Long> getTimes() {

		if (lastTime < System.currentTimeMillis()- TEN_SEC) {
			times.clear();
			
			Object[] current;
			synchronized (statuses) { current = statuses.toArray(); }
			for (Object status:current) {

				Class<? extends Object> c = status.getClass();

				try {
					
					String name = (String)call(c, "getName", status);
					// A long from getOldest is boxed to Long by invoke, matching the cast.
					Long oldest = (Long)call(c, "getOldest", status);
					
					this.times.put(name, oldest);
					
					
				}
				catch (Exception e) {
					// Like getQueues it stores -1, but this path also logs the stack trace.
					this.times.put("Problem!! "+e.getMessage(),-1l);
					log.error("Problem!! ", e);

				}
			}
		} 
		
		return times;
		
	}

	/**
	 * The class lock keeps two threads from both finding no domain and both calling registerMBean
	 * on the same name.
	 */
	public static synchronized void addQueue(QueueStatus status) throws Exception  {

		    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		    ObjectName name = new ObjectName("it.jrc.emmutils.queues:type=Queues");

		    QueuesMBean q = null;

		    // the domain list is not sorted, so search it linearly
		    if (Arrays.asList(mbs.getDomains()).contains("it.jrc.emmutils.queues")) {
		    	 q = JMX.newMBeanProxy(mbs, name, QueuesMBean.class, true);
		    	 LogManager.getLogger(Queues.class).error("Another instance already there!! ");
		    } else {
		    	q =new Queues();
		    	LogManager.getLogger(Queues.class).error("Registered the first instance!!");
		    	mbs.registerMBean(q, name);
		    }

		    ArrayList<QueueStatus> statuses = q.getStatuses();
		    // ArrayList allows duplicates, so adding one status three times, as main does, leaves
		    // three entries.
		    synchronized (statuses) { statuses.add(status); }
				
	}

	
	
	/**
	 * Returns false when the status is not in the list or when any step throws, such as a proxy
	 * call with no MBean registered.
	 */
	public static boolean removeQueue(QueueStatus status) { 
		
		    try {
		    	
		    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		    ObjectName name = new ObjectName("it.jrc.emmutils.queues:type=Queues");

		    QueuesMBean q = JMX.newMBeanProxy(mbs, name, QueuesMBean.class, true);

		    ArrayList<QueueStatus> statuses = q.getStatuses();
		    // remove matches by equals and drops only the first matching entry.
		    synchronized (statuses) { return statuses.remove(status); }
			    
		    } catch (Exception e) {
		    	
		    	LogManager.getLogger(Queues.class).error("Problem removing "+status);
		    	return false;
		    }
	
	}

	@Override
	public ArrayList<QueueStatus> getStatuses() {
		// Hands out the list itself, so callers lock on it as the static methods here do.
		return statuses;
	}
	
	
	
	/**
	 * Adds one anonymous status three times to run both the first-registration path and the proxy
	 * path.
	 */
	public static void main (String args[]) {
		
		QueueStatus q = new QueueStatus() {
			
			@Override
			public int getSize() {
				return 10;
			}
			
			@Override
			public String getName() {
				return "Test!";
			}

			@Override
			public long getOldest() {
				return 0;
			}
		};
		
			try {
				addQueue(q);
				addQueue(q);
				addQueue(q);

			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	
}

/*
 * Checks that statuses registered with Queues are published as one MBean in the platform MBean
 * server, whose Queues and Times attributes map each queue name to its size and oldest value, that
 * removal updates these maps, and that Queues.main adds a queue "Test!" of size 10.
 */
package it.jrc.emmutils;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

import it.jrc.emmutils.queues.QueueStatus;
import it.jrc.emmutils.queues.Queues;

public class QueuesTest {

	/** Private and in another package than Queues, as a user's own status class often is. */
	private record Status(String getName, int getSize, long getOldest) implements QueueStatus {}

	@Test
	public void queuesAreReportedOverJmx() throws Exception {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("it.jrc.emmutils.queues:type=Queues");
		Status a = new Status("qa", 3, 100L);
		Queues.addQueue(a);
		Queues.addQueue(new Status("qb", 5, 200L));
		// Two added queues still yield exactly one MBean under the domain.
		assertEquals(1, mbs.queryNames(new ObjectName("it.jrc.emmutils.queues:*"), null).size());
		assertEquals(Map.of("qa", 3, "qb", 5), mbs.getAttribute(name, "Queues"));
		assertEquals(Map.of("qa", 100L, "qb", 200L), mbs.getAttribute(name, "Times"));

		assertTrue(Queues.removeQueue(a));
		// Removing a status that was never added returns false.
		assertFalse(Queues.removeQueue(new Status("never", 0, 0L)));
		assertEquals(Map.of("qb", 5), mbs.getAttribute(name, "Queues"));

		Queues.main(new String[0]);
		assertEquals(Map.of("qb", 5, "Test!", 10), mbs.getAttribute(name, "Queues"));
	}
}

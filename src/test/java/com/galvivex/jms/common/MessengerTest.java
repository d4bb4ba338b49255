/*
 * Tests Messenger against an in-process ActiveMQ broker that is started once for the class on a
 * free loopback port. Each test creates its own Messenger instances on that shared broker and
 * collects deliveries in an Inbox, whose blocking queue lets the test thread wait with a timeout
 * and get null when nothing came. The tests check four things: event objects and message
 * properties survive a round trip, construction fails when no broker listens, destroying a
 * destination empties another messenger's destinations map, and unsubscribing stops delivery. Each
 * test uses its own destination names, so messages from one test never reach another.
 */
package com.galvivex.jms.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.galvivex.jms.events.DeviceImportEvent;
import com.galvivex.jms.events.DiscoveryEvent;
import com.galvivex.jms.events.JobFlowExecutedEvent;
import com.galvivex.jms.events.PerDeviceImportStatus;
import com.galvivex.jms.events.PerDeviceJobStatus;
import com.galvivex.jms.events.PerDeviceDiscoveryStatus;
import com.galvivex.jms.events.SWIMThresholdEvent;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MessengerTest {

	static BrokerService broker;
	/**
	 * Chosen in startBroker by binding a ServerSocket to port 0 and closing it, so the broker gets
	 * a port that was free a moment earlier.
	 */
	static int port;

	/**
	 * onMessage is called on the JMS delivery thread, so the thread-safe unbounded queue hands
	 * each message over to the test thread.
	 */
	static class Inbox implements MessageListener {
		LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();

		public void onMessage(Message msg) {
			messages.add(msg);
		}

		/**
		 * Returns null once millis pass with nothing queued; the tests use that null to show that
		 * no message was delivered.
		 */
		Message next(long millis) throws InterruptedException {
			return messages.poll(millis, TimeUnit.MILLISECONDS);
		}
	}

	@BeforeClass
	public static void startBroker() throws Exception {
		// ActiveMQ rebuilds ObjectMessage payloads only from packages on this list. java.lang and
		// java.util cover the String payloads and the maps inside the events. It must be set
		// before any message is read.
		System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES", "java.lang,java.util,com.galvivex");
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		broker = new BrokerService();
		// A non-persistent broker keeps messages only in memory, so nothing survives from a
		// previous run, and turning off JMX avoids registering management beans.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://127.0.0.1:" + port);
		broker.start();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	@Test
	public void eventsArriveWholeOnTopicsAndQueues() throws Exception {
		Messenger sub = new Messenger("127.0.0.1", port);
		Messenger pub = new Messenger("127.0.0.1", port);
		Inbox topic = new Inbox(), queue = new Inbox();
		sub.subscribeTopic("t.events", topic);
		// Subscribing comes first because a topic message published before a non-durable
		// subscriber exists is not delivered to it.
		sub.subscribeQueue("q.jobs", queue);

		DiscoveryEvent d = new DiscoveryEvent();
		d.setCustomerName("Acme");
		d.setCount(3);
		PerDeviceDiscoveryStatus st = new PerDeviceDiscoveryStatus();
		st.setDeviceFamily("Routers");
		// Stored under the integer key 7, which the check after delivery reads back through
		// getDiscoveredDeviceStatus().get(7).
		d.setPerDeviceDiscoveryStatus(7, st);
		HashMap<String, String> props = new HashMap<String, String>();
		props.put("customer", "Acme");
		// The entry in props is expected to arrive as a string property of the message, as the
		// getStringProperty("customer") check shows.
		pub.publishToTopic("t.events", d, props);
		SWIMThresholdEvent s = new SWIMThresholdEvent(true);
		s.setThreshold(80);
		// Three objects go to the same queue from one messenger. The reads below assume they come
		// out in send order: the threshold event, then the import event, then the job flow event.
		pub.publishToQueue("q.jobs", s);
		DeviceImportEvent imp = new DeviceImportEvent();
		imp.setPerDeviceImportStatus("10.0.0.1", new PerDeviceImportStatus());
		pub.publishToQueue("q.jobs", imp);
		JobFlowExecutedEvent flow = new JobFlowExecutedEvent();
		flow.setPerDeviceJobStatus(7, new PerDeviceJobStatus());
		pub.publishToQueue("q.jobs", flow);

		Message m = topic.next(5000);
		assertNotNull(m);
		assertEquals("Acme", m.getStringProperty("customer"));
		// The payload arrives as an ObjectMessage, and getObject deserializes it, which depends on
		// the package list set in startBroker.
		DiscoveryEvent got = (DiscoveryEvent) ((javax.jms.ObjectMessage) m).getObject();
		assertEquals("Acme", got.getCustomerName());
		assertEquals(3, got.getCount());
		assertEquals("Routers", got.getDiscoveredDeviceStatus().get(7).getDeviceFamily());
		m = queue.next(5000);
		SWIMThresholdEvent gotSwim = (SWIMThresholdEvent) ((javax.jms.ObjectMessage) m).getObject();
		assertEquals(80, gotSwim.getThreshold());
		// The summary, remediation and detection time are never set by the test, so whatever the
		// constructor filled in must survive serialization unchanged.
		assertEquals(s.getSummary(), gotSwim.getSummary());
		assertEquals(s.getRemediation(), gotSwim.getRemediation());
		assertEquals(s.getDetectionDateTime(), gotSwim.getDetectionDateTime());
		// statuses are found by the key they were stored under
		assertNotNull(((DeviceImportEvent) ((javax.jms.ObjectMessage) queue.next(5000)).getObject()).getPerDeviceImportStatus("10.0.0.1"));
		assertNotNull(((JobFlowExecutedEvent) ((javax.jms.ObjectMessage) queue.next(5000)).getObject()).getPerDeviceJobStatus(7));
	}

	@Test
	public void noMessengerWithoutABroker() throws Exception {
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		try {
			// Construction must throw a RuntimeException. If no exception is thrown, fail() raises
			// an AssertionError, which this catch does not swallow.
			new Messenger("127.0.0.1", closed);
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void destroyReachesTheOtherMessengers() throws Exception {
		Messenger sub = new Messenger("127.0.0.1", port);
		Messenger pub = new Messenger("127.0.0.1", port);
		Inbox topic = new Inbox(), queue = new Inbox();
		sub.subscribeTopic("t.gone", topic);
		sub.subscribeQueue("q.gone", queue);
		pub.publishToTopic("t.gone", "before");
		// Delivery is confirmed before the destroy, so the nulls at the end can only come from the
		// destroy and not from a broken subscription.
		assertNotNull(topic.next(5000));

		pub.destroyTopic("t.gone");
		pub.destroyQueue("q.gone");
		// The other messenger removes destroyed names asynchronously. The loop polls at most 50
		// times at 100 ms, about 5 seconds, reading the package-visible destinations map directly.
		for (int i = 0; i < 50 && (sub.destinations.containsKey("t.gone") || sub.destinations.containsKey("q.gone")); i++) {
			Thread.sleep(100);
		}
		assertNull(sub.destinations.get("t.gone"));
		assertNull(sub.destinations.get("q.gone"));
		pub.publishToTopic("t.gone", "after");
		pub.publishToQueue("q.gone", "after");
		// The topic gets a full second. The queue needs only 200 ms more because the first wait
		// has already let time pass for both sends.
		assertNull(topic.next(1000));
		assertNull(queue.next(200));
	}

	@Test
	public void nothingArrivesAfterUnsubscribe() throws Exception {
		Messenger sub = new Messenger("127.0.0.1", port);
		Inbox inbox = new Inbox();
		sub.subscribeTopic("t.unsub", inbox);
		sub.publishToTopic("t.unsub", "one");
		assertNotNull(inbox.next(5000));
		// The same listener instance that was subscribed is passed, and the one-second wait below
		// must then come back empty.
		sub.unsubscribeTopic("t.unsub", inbox);
		sub.publishToTopic("t.unsub", "two");
		assertNull(inbox.next(1000));
	}
}

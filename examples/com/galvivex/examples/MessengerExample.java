/*
 * The main method starts the broker before creating two Messengers on the same host and port. One
 * anonymous listener serves both the topic and the queue subscriptions, and those subscriptions
 * are made before anything is published. The publisher then sends one event to each destination,
 * reusing a single property map whose severity value is overwritten between the sends. Fixed
 * sleeps give the asynchronous listener time to print before the topic is destroyed, before a
 * final publish to the destroyed topic, and before the broker is stopped.
 */
package com.galvivex.examples;

import com.galvivex.jms.common.Messenger;
import com.galvivex.jms.events.DiscoveryEvent;
import com.galvivex.jms.events.IEvent;
import com.galvivex.jms.events.SWIMThresholdEvent;

import java.util.HashMap;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.apache.activemq.broker.BrokerService;

/**
 * NCCM events through an ActiveMQ broker: starts an embedded, non-persistent broker on this
 * machine, subscribes one Messenger to a topic and a queue, publishes from another and prints
 * what arrives, then destroys the topic.
 *
 * Usage: MessengerExample [port]   (61616)
 */
public class MessengerExample {

	public static void main(String[] args) throws Exception {
		// ActiveMQ hands ObjectMessages of these packages only to trusted consumers
		System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES", "java.lang,java.util,com.galvivex");
		// A non-numeric argument throws NumberFormatException before any broker exists.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 61616;
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://127.0.0.1:" + port);
		broker.start();

		Messenger subscriber = new Messenger("127.0.0.1", port);
		Messenger publisher = new Messenger("127.0.0.1", port);
		MessageListener printer = new MessageListener() {
			public void onMessage(Message msg) {
				try {
					// Assumes an ObjectMessage carrying an IEvent; any other message type throws
					// ClassCastException, which the catch below prints.
					IEvent event = (IEvent) ((ObjectMessage) msg).getObject();
					System.out.println("Received on " + msg.getJMSDestination() + ": " + event.getClass().getSimpleName()
							+ (event.getType() == null ? "" : " (" + event.getType().getEnumString() + ")") + ", severity="
							+ msg.getStringProperty("severity"));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		// The subscriptions are made before publishing because a non-durable topic subscriber
		// receives only messages sent after it subscribes.
		subscriber.subscribeTopic("nccm.events", printer);
		subscriber.subscribeQueue("nccm.jobs", printer);

		DiscoveryEvent discovery = new DiscoveryEvent();
		discovery.setCustomerName("Acme");
		discovery.setCount(12);
		HashMap<String, String> props = new HashMap<String, String>();
		props.put("severity", "info");
		publisher.publishToTopic("nccm.events", discovery, props);
		SWIMThresholdEvent swim = new SWIMThresholdEvent(true);
		swim.setThreshold(80);
		// The same map is reused, so the queue message carries severity warning instead of info.
		props.put("severity", "warning");
		publisher.publishToQueue("nccm.jobs", swim, props);
		// Delivery is asynchronous; the pause lets both messages print before the topic is
		// destroyed.
		Thread.sleep(2000);

		publisher.destroyTopic("nccm.events");
		Thread.sleep(1000);
		publisher.publishToTopic("nccm.events", new DiscoveryEvent(), props);
		Thread.sleep(1000);
		System.out.println("Topic nccm.events destroyed; nothing more arrives on it");
		broker.stop();
		// Ends the JVM even if the Messengers still have threads running.
		System.exit(0);
	}
}

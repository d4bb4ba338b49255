/*
 * Publishes and subscribes on named topics and queues of an ActiveMQ broker through two
 * connections, one for producers and one for consumers, each with its own pool of sessions.
 * Consumer-side destinations and consumers are cached by name. Producers and their destinations
 * are cached by name and then by pooled producer session. Each instance subscribes itself to two
 * control topics. Destroying a name locally closes its cached objects and publishes the name
 * tagged with this instance's id, and every other instance that receives the notice tears down its
 * own copies without sending it on.
 */
package com.galvivex.jms.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.log4j.Logger;

/**
 * Serves as exception listener on both connections and as message listener for the two destroy
 * topics.
 */
public class Messenger implements ExceptionListener, MessageListener {
	private static final Logger logger = Logger.getLogger(Messenger.class);

	/**
	 * Set once in the constructor. It is appended after "_" to outgoing destroy notices, so
	 * onMessage can skip the notices this instance sent.
	 */
	String messengerId = null;
	/**
	 * Topics and queues share this map, so a name keeps whichever kind of destination was cached
	 * for it first.
	 */
	ConcurrentHashMap<String, Destination> destinations = new ConcurrentHashMap<String, Destination>();
	/**
	 * Keyed by name and then by the producer session that created the destination.
	 */
	ConcurrentHashMap<String, ConcurrentHashMap<Session, Destination>> producerDestinations = new ConcurrentHashMap<String, ConcurrentHashMap<Session, Destination>>();

	/**
	 * Holds consumers for queues as well as topics, keyed by name and then by listener. A listener
	 * has at most one consumer per name.
	 */
	private ConcurrentHashMap<String, ConcurrentHashMap<MessageListener, MessageConsumer>> topicSubscribers = new ConcurrentHashMap<String, ConcurrentHashMap<MessageListener, MessageConsumer>>();
	// session -> producer
	private ConcurrentHashMap<String, ConcurrentHashMap<Session, MessageProducer>> topicProducers = new ConcurrentHashMap<String, ConcurrentHashMap<Session, MessageProducer>>();

	private transient Connection consumerConnection;
	/**
	 * Holds at most five sessions. The create and subscribe methods borrow one and return it,
	 * while the consumers made from it stay cached in topicSubscribers.
	 */
	private transient GenericObjectPool<Session> consumerSessionPool;
	private transient ActiveMQConnectionFactory factory;

	MessageProducer producer;

	private transient Connection producerConnection;
	/**
	 * A producer cached for a name is found again only when the pool hands out the same session
	 * that created it.
	 */
	private transient GenericObjectPool<Session> producerSessionPool;

	/**
	 * Builds the broker URL from host and port, then opens and starts both connections with this
	 * object as exception listener and gives each a session pool. It then subscribes to the two
	 * destroy topics. Failures up to that point are logged and rethrown as RuntimeException.
	 * subscribeTopic logs its own failures and does not throw.
	 */
	public Messenger(String host, long port) {

		try {
			// The decimal text of the nanosecond clock contains no "_", so onMessage can split the
			// id off a notice at the last underscore.
			messengerId = System.nanoTime() + "";
			// The URL options are ActiveMQ settings: TCP keep-alive, a 50000 ms socket timeout,
			// asynchronous sends, no copy of a message on send, and inactivity checking disabled
			// with 0.
			factory = new ActiveMQConnectionFactory("tcp://" + host + ":" + port
					+ "?keepAlive=true&soTimeout=50000&jms.useAsyncSend=true&jms.copyMessageOnSend=false&wireFormat.maxInactivityDuration=0");

			producerConnection = factory.createTopicConnection();

			producerConnection.setExceptionListener(this);
			producerConnection.start();

			JMSSessionPool sessionPool = new JMSSessionPool(producerConnection);
			producerSessionPool = new GenericObjectPool<Session>(sessionPool);
			// With the Commons Pool defaults, borrowObject blocks and waits when all five sessions
			// are out.
			producerSessionPool.setMaxTotal(5);
			producerSessionPool.setMaxIdle(5);

			consumerConnection = factory.createTopicConnection();

			consumerConnection.setExceptionListener(this);
			// Once the consumer connection is started, each consumer delivers to its listener as
			// soon as subscribeTopic or subscribeQueue sets that listener.
			consumerConnection.start();

			sessionPool = new JMSSessionPool(consumerConnection);
			consumerSessionPool = new GenericObjectPool<Session>(sessionPool);
			consumerSessionPool.setMaxTotal(5);
			consumerSessionPool.setMaxIdle(5);

			// Both control channels are subscribed as topics, including the one named for queues,
			// so every Messenger instance receives every destroy notice.
			subscribeTopic("nccm.destroy.topic", this);

			subscribeTopic("nccm.destroy.queue", this);

		} catch (Exception ex) {
			logger.warn("Exception while creating messenger", ex);
			throw new RuntimeException("Unable to create the messenger: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Borrows a consumer session and creates and caches the topic only when no destination of that
	 * name is cached. Otherwise it does nothing and borrows nothing. The session goes back to the
	 * pool in finally, and errors on return are only logged.
	 */
	public void createTopic(String topicName) throws Exception {
		Destination dest = destinations.get(topicName);

		Session sess = null;
		try {
			if(dest == null) {
				sess = consumerSessionPool.borrowObject();
				Topic topic = sess.createTopic(topicName);
				destinations.put(topicName, topic);
			}
		} finally {
			if(sess != null) {
				// returning session to pool
				try {
					consumerSessionPool.returnObject(sess);
				} catch (IllegalStateException ex) {
					logger.error("Illegal State Exception when trying to add the object : " + sess.toString(), ex);
				} catch (Exception ex) {
					logger.error("Exception while return the object to consumerSession Pool", ex);
				}
			}
		}
	}

	/**
	 * Works like createTopic but makes a Queue. Because both methods share destinations, a name
	 * already cached as a topic stays a topic.
	 */
	public void createQueue(String queueName) throws Exception {
		Destination dest = destinations.get(queueName);

		Session sess = null;
		try {
			if(dest == null) {
				sess = consumerSessionPool.borrowObject();
				Queue queue = sess.createQueue(queueName);
				destinations.put(queueName, queue);
			}
		} finally {
			if(sess != null) {
				// returning session to pool
				try {
					consumerSessionPool.returnObject(sess);
				} catch (IllegalStateException ex) {
					logger.error("ISException when trying to add the object : " + sess.toString(), ex);
				} catch (Exception ex) {
					logger.error("Exception while return the object to pool consumerSessionPool", ex);
				}
			}
		}
	}

	/**
	 * Tears the topic down locally and also broadcasts the destroy notice to other instances.
	 */
	public void destroyTopic(String topicName) throws Exception {
		destroyTopic(topicName, true);
	}

	/**
	 * Removes the name's consumer map first, then closes each consumer, drops the consumer-side
	 * destination, and removes and closes the producers cached under the name. A close that throws
	 * ends the method there and skips the later steps, including the notice.
	 */
	void destroyTopic(final String topicName, final boolean publishMsg) throws Exception {
		System.err.println("Destroying Topic:" + topicName);
		ConcurrentHashMap<MessageListener, MessageConsumer> consumers = topicSubscribers.remove(topicName);

		if(consumers != null) {
			Iterator<MessageListener> it = consumers.keySet().iterator();
			while(it.hasNext()) {
				MessageListener listener = it.next();
				MessageConsumer consumer = consumers.get(listener);

				// Closing the consumer stops delivery to that listener.
				consumer.close();
			}
		}

		destinations.remove(topicName);

		ConcurrentHashMap<Session, MessageProducer> producers = topicProducers.remove(topicName);

		if(producers != null && producers.size() > 0) {
			Iterator<MessageProducer> it = producers.values().iterator();

			while(it.hasNext()) {
				MessageProducer producer = it.next();

				producer.close();
			}
		}

		// onMessage passes false, so a notice it receives is not sent again. The payload for topic
		// "orders" from messenger id "123" is "orders_123".
		if(publishMsg) {
			publishToTopic("nccm.destroy.topic", topicName + "_" + messengerId);
		}
	}

	public void destroyQueue(String queueName) throws Exception {
		destroyQueue(queueName, true);
	}

	/**
	 * Closes each consumer and removes it from the still-registered map, then drops the map and
	 * the destination. Producers cached under the name stay in topicProducers, so a later
	 * publishToQueue on the same session reuses them.
	 */
	void destroyQueue(final String queueName, final boolean publishMsg) throws Exception {
		System.err.println("Destroying Queue:" + queueName);
		ConcurrentHashMap<MessageListener, MessageConsumer> consumers = topicSubscribers.get(queueName);

		if(consumers != null) {
			Iterator<MessageListener> it = consumers.keySet().iterator();
			while(it.hasNext()) {
				MessageListener listener = it.next();
				MessageConsumer consumer = consumers.get(listener);

				consumer.close();
				// Removing entries while iterating is allowed here because ConcurrentHashMap
				// iterators are weakly consistent and never throw ConcurrentModificationException.
				consumers.remove(listener);
			}
		}

		topicSubscribers.remove(queueName);
		destinations.remove(queueName);

		if(publishMsg) {
			// Uses the same format as topic notices, the name plus "_" plus the messenger id, sent
			// on the queue control topic.
			publishToTopic("nccm.destroy.queue", queueName + "_" + messengerId);
		}
	}

	/**
	 * Makes sure the topic destination is cached, then creates one consumer for this listener on a
	 * borrowed consumer session. A listener already subscribed to the name returns early without a
	 * second consumer. Exceptions are logged and not rethrown, so the caller gets no failure
	 * signal.
	 */
	public void subscribeTopic(String topicName, MessageListener listener) {
		boolean createConsumer = false;

		try {
			Destination dest = destinations.get(topicName);

			if(dest == null) {
				createTopic(topicName);
				// The cache is read again because createTopic returns nothing.
				dest = destinations.get(topicName);
			}

			ConcurrentHashMap<MessageListener, MessageConsumer> consumers = topicSubscribers.get(topicName);

			if(consumers != null) {
				MessageConsumer consumer = consumers.get(listener);
				if(consumer != null) {
					return; // already subscribed
				}

				createConsumer = true;
			} else {
				consumers = new ConcurrentHashMap<MessageListener, MessageConsumer>();
				// The new map is registered before the consumer exists. If consumer creation then
				// fails, the map stays in place and the next call retries for this listener.
				topicSubscribers.put(topicName, consumers);
				createConsumer = true;
			}

			if(createConsumer) {
				Session sess = null;
				try {
					sess = consumerSessionPool.borrowObject();
					MessageConsumer consumer = sess.createConsumer(dest); // pick from pool and return to pool
					// The consumer is stored before setMessageListener. If that call throws, the
					// consumer stays cached and a later subscribe for the same listener returns
					// early as already subscribed.
					consumers.put(listener, consumer);

					consumer.setMessageListener(listener);
				} finally {
					if(sess != null) {
						// returning session to pool
						try {
							consumerSessionPool.returnObject(sess);
						} catch (IllegalStateException ex) {
							logger.error("Illegal StateException when trying to add the object : " + sess.toString(), ex);
						} catch (Exception ex) {
							logger.error("Exception while return the object to pool : consumerSessionPool", ex);
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.warn("Exception while subscribing to the topic" + topicName, ex);
		}
	}

	/**
	 * Mirrors subscribeTopic for queues and shares topicSubscribers with it, so unsubscribeTopic
	 * also removes a listener from a queue name.
	 */
	public void subscribeQueue(String queueName, MessageListener listener) {
		boolean createConsumer = false;

		try {
			Destination dest = destinations.get(queueName);

			if(dest == null) {
				createQueue(queueName);
				dest = destinations.get(queueName);
			}
			ConcurrentHashMap<MessageListener, MessageConsumer> consumers = topicSubscribers.get(queueName);

			if(consumers != null) {
				MessageConsumer consumer = consumers.get(listener);
				if(consumer != null) {
					return; // already subscribed
				}

				createConsumer = true;
			} else {
				consumers = new ConcurrentHashMap<MessageListener, MessageConsumer>();
				topicSubscribers.put(queueName, consumers);
				createConsumer = true;
			}

			if(createConsumer) {
				Session sess = null;
				try {
					sess = consumerSessionPool.borrowObject();
					MessageConsumer consumer = sess.createConsumer(dest); // pick from pool and return to pool
					consumers.put(listener, consumer);
					consumer.setMessageListener(listener);
				} finally {
					if(sess != null) {
						// returning session to pool
						try {
							consumerSessionPool.returnObject(sess);
						} catch (IllegalStateException ex) {
							logger.error("IllegalState Exception when trying to add the object : " + sess.toString(), ex);
						} catch (Exception ex) {
							logger.error("Exception while return the object to : consumerSessionPool", ex);
						}
					}
				}
			}

		} catch (Exception ex) {
			logger.warn("Exception while subscribing to the queue: " + queueName, ex);
		}
	}

	/**
	 * Removes and closes only this listener's consumer. The name's map, its destination and any
	 * other listeners stay. An unknown name or listener does nothing, and close errors are only
	 * logged.
	 */
	public void unsubscribeTopic(String topicName, MessageListener listener) {
		ConcurrentHashMap<MessageListener, MessageConsumer> consumers = topicSubscribers.get(topicName);

		if(consumers != null) {
			MessageConsumer consumer = consumers.remove(listener);
			if(consumer != null) {
				try {
					consumer.close();
				} catch (Exception ex) {
					logger.warn("Exception while unsubscribing to the topic: " + topicName, ex);
				}
			}
		}
	}

	/**
	 * Sends the message with no extra string properties.
	 */
	public void publishToTopic(String topicName, Object obj) {
		publishToTopic(topicName, obj, new HashMap<String, String>());
	}

	/**
	 * Publishes the object to the topic with the given string properties set on the message.
	 * 
	 * @param topicName
	 * @param obj
	 * @param msgStringProperties
	 */
	public void publishToTopic(String topicName, Object obj, HashMap<String, String> msgStringProperties) {
		Session sess = null;
		try {
			// A producer belongs to the session that created it, so the producer and destination
			// caches are looked up by the borrowed session.
			sess = producerSessionPool.borrowObject();

			ConcurrentHashMap<Session, MessageProducer> producerMap = topicProducers.get(topicName);

			if(producerMap == null) {
				producerMap = new ConcurrentHashMap<Session, MessageProducer>();
				topicProducers.put(topicName, producerMap);

			}
			MessageProducer topicProducer = producerMap.get(sess);
			ConcurrentHashMap<Session, Destination> destination = producerDestinations.get(topicName);

			if(destination == null) {
				destination = new ConcurrentHashMap<Session, Destination>();

				producerDestinations.put(topicName, destination);
			}

			Destination dest = destination.get(sess);

			// The first publish of this name on this session creates the topic on that session and
			// caches it under the session.
			if(dest == null) {

				logger.debug("Creating Destination Object for :" + topicName + ". Session:(" + sess.hashCode() + ") :" + sess.toString());
				dest = sess.createTopic(topicName);
				destination.put(sess, dest);

				if(topicProducer != null) {
					logger.debug("Clearing Topic Produler for :" + topicName + ". Session:(" + sess.hashCode() + ") :" + sess.toString());
					topicProducers.remove(topicName);
					topicProducer = null;
				}
			}

			// With two pooled sessions, alternating publishes to "orders" leave two cached
			// producers and two destinations under that name, one for each session.
			if(topicProducer == null) {
				logger.debug("Creating Topic Produler for :" + topicName + ". Session:(" + sess.hashCode() + ") :" + sess.toString());
				topicProducer = sess.createProducer(dest);

				producerMap.put(sess, topicProducer);
			}

			// obj must be Serializable, or the cast throws ClassCastException, which is caught and
			// logged like any send failure.
			ObjectMessage msg = sess.createObjectMessage((Serializable) obj);

			// Each map entry becomes a string property on the message. A null map sends none.
			if(msgStringProperties != null) {
				Iterator<String> keys = msgStringProperties.keySet().iterator();
				while(keys.hasNext()) {
					String key = keys.next();
					String val = msgStringProperties.get(key);

					msg.setStringProperty(key, val);
				}
			}

			topicProducer.send(dest, msg);
		} catch (Exception ex) {
			// Failures are only logged, so callers cannot tell whether the message was sent. The
			// session still returns to the pool in finally.
			logger.warn("Exception while publishing to the topic: " + topicName, ex);
		} finally {

			if(sess != null) {
				// returning session to pool
				try {
					producerSessionPool.returnObject(sess);
				} catch (IllegalStateException ex) {
					logger.error("IllegalException when trying to add the object : " + sess.toString(), ex);
				} catch (Exception ex) {
					logger.error("Exception while return the object to pool : producerSessionPool", ex);
				}
			}

		}
	}

	/**
	 * Sends the message with no extra string properties.
	 */
	public void publishToQueue(String queueName, Object obj) {
		publishToQueue(queueName, obj, new HashMap<String, String>());
	}

	/**
	 * Mirrors publishToTopic with a Queue destination. It shares topicProducers and
	 * producerDestinations, so on a given session, a name already used for a topic reuses the
	 * topic destination cached for it.
	 */
	public void publishToQueue(String queueName, Object obj, HashMap<String, String> msgStringProperties) {
		Session sess = null;

		try {
			sess = producerSessionPool.borrowObject();

			ConcurrentHashMap<Session, MessageProducer> producerMap = topicProducers.get(queueName);

			if(producerMap == null) {
				producerMap = new ConcurrentHashMap<Session, MessageProducer>();

				topicProducers.put(queueName, producerMap);
			}

			MessageProducer topicProducer = producerMap.get(sess);

			ConcurrentHashMap<Session, Destination> destination = producerDestinations.get(queueName);

			if(destination == null) {
				destination = new ConcurrentHashMap<Session, Destination>();

				producerDestinations.put(queueName, destination);
			}

			Destination dest = destination.get(sess);

			if(dest == null) {
				dest = sess.createQueue(queueName);
				destination.put(sess, dest);

				if(topicProducer != null) {
					topicProducers.remove(queueName);

					topicProducer = null;
				}
			}

			if(topicProducer == null) {
				topicProducer = sess.createProducer(dest);

				producerMap.put(sess, topicProducer);
			}

			ObjectMessage msg = sess.createObjectMessage((Serializable) obj);

			if(msgStringProperties != null) {
				Iterator<String> keys = msgStringProperties.keySet().iterator();
				while(keys.hasNext()) {
					String key = keys.next();
					String val = msgStringProperties.get(key);

					msg.setStringProperty(key, val);
				}
			}

			topicProducer.send(dest, msg);

		} catch (Exception ex) {
			logger.warn("Exception while publishing to the queue: " + queueName, ex);
		} finally {
			if(sess != null) {
				// returning session to pool
				try {
					producerSessionPool.returnObject(sess);
				} catch (IllegalStateException ex) {
					logger.error("IllegalSException when trying to add the object : " + sess.toString(), ex);
				} catch (Exception ex) {
					logger.error("Exception while return the object to : producerSessionPool", ex);
				}
			}
		}
	}

	@Override
	public void onException(JMSException exp) {
		logger.warn("JMS Exception: ", exp);
	}

	@Override
	public void onMessage(Message msg) {
		try {
			// This class registers itself only on the two control topics. A message from a queue
			// would fail this cast and be logged by the catch below.
			Topic topic = (Topic) msg.getJMSDestination();
			String topicName = topic.getTopicName();

			if(topicName.equals("nccm.destroy.topic")) {
				String topicToBeDestroyed = (String) ((ObjectMessage) msg).getObject();

				String mId = topicToBeDestroyed.substring(topicToBeDestroyed.lastIndexOf("_") + 1);

				if(mId.equals(messengerId)) {
					return;
				}

				topicToBeDestroyed = topicToBeDestroyed.substring(0, topicToBeDestroyed.lastIndexOf("_"));
				destroyTopic(topicToBeDestroyed, false);
			} else if(topicName.equals("nccm.destroy.queue")) {
				String queueToBeDestroyed = (String) ((ObjectMessage) msg).getObject();
				String mId = queueToBeDestroyed.substring(queueToBeDestroyed.lastIndexOf("_") + 1);

				if(!mId.equals(messengerId)) {
					queueToBeDestroyed = queueToBeDestroyed.substring(0, queueToBeDestroyed.lastIndexOf("_"));
					destroyQueue(queueToBeDestroyed, false);
				}
			}
		} catch (Exception ex) {
			logger.warn("EXception while handling topic destroy", ex);
		}
	}
}

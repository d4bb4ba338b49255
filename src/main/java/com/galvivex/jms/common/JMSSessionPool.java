/*
 * Acts as the Commons Pool factory for JMS sessions on the one connection fixed at construction.
 * create opens a non-transacted, auto-acknowledge session, and destroyObject closes the session
 * when the pool discards its entry. Messenger builds one factory per connection and hands it to a
 * GenericObjectPool.
 */
package com.galvivex.jms.common;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.log4j.Logger;

class JMSSessionPool extends BasePooledObjectFactory<Session> {

	Connection connection = null;

	public JMSSessionPool(Connection conn) {
		connection = conn;
	}

	@Override
	public Session create() throws Exception {
		return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@Override
	public PooledObject<Session> wrap(Session session) {
		return new DefaultPooledObject<Session>(session);
	}

	@Override
	public void destroyObject(PooledObject<Session> p) throws Exception {

		logger.debug("Destroying session");
		try {
			Session session = p.getObject();
			if(session != null) {
				session.close();
			}
		} catch (Exception e) {
			// Close failures are logged at debug level and swallowed, so a failed close does not
			// reach the pool.
			logger.debug("Error while closing the session " + e.getMessage());
		}

	}

	private static final Logger logger = Logger.getLogger(JMSSessionPool.class);
}

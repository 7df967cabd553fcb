/*
 * Gives each thread its own StatelessSession, opened on the first getSession call and reused until
 * closeSession closes it and clears the slot. destroy closes the calling thread's session but
 * leaves it in the ThreadLocal.
 */
package com.bravevex.rmsis.hibernate;

import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;

public class StatelessSessionFactory {

  private final SessionFactory sessionFactory;
  private ThreadLocal<StatelessSession> sessionThreadLocal = new ThreadLocal<StatelessSession>();

  public StatelessSessionFactory(SessionFactory sessionFactory) {
      this.sessionFactory = sessionFactory;
  }

  public StatelessSession getSession() {
      StatelessSession session = sessionThreadLocal.get();
      if (null == session) {
          session = sessionFactory.openStatelessSession();
          sessionThreadLocal.set(session);
      }
      return session;
  }

  public void closeSession() {
      StatelessSession session = sessionThreadLocal.get();
      if (null != session) {
          session.close();
          // Clearing the slot makes the next getSession on this thread open a fresh session.
          sessionThreadLocal.set(null);
      }
  }

  public void destroy() {
      StatelessSession session = sessionThreadLocal.get();
      if (null != session) {
          session.close();
      }
  }
}

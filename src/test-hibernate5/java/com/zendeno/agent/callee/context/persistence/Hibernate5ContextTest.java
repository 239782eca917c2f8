/*
 * Runs Hibernate4ContextImpl.INSTANCE against objects that a real Hibernate 5 SessionFactory
 * builds on in-memory H2, checking criteria text, loader entity names, batch statement lookup and
 * legacy HQL strings. One factory is built before all tests and closed after them. Each test opens
 * its own session in try-with-resources, so nothing from one test remains open in the next.
 */
package com.zendeno.agent.callee.context.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.PreparedStatement;
import org.hibernate.Criteria;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.engine.jdbc.batch.internal.BasicBatchKey;
import org.hibernate.engine.jdbc.batch.internal.BatchingBatch;
import org.hibernate.engine.jdbc.batch.spi.Batch;
import org.hibernate.engine.jdbc.spi.JdbcCoordinator;
import org.hibernate.engine.spi.LoadQueryInfluencers;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.jdbc.Expectations;
import org.hibernate.loader.entity.EntityLoader;
import org.hibernate.persister.entity.OuterJoinLoadable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Hibernate4ContextImpl on objects of a real Hibernate 5 SessionFactory on H2.
 */
class Hibernate5ContextTest {
  private static final Hibernate4ContextImpl CONTEXT = Hibernate4ContextImpl.INSTANCE;
  private static final String PERSON = Person.class.getName();

  private static SessionFactory factory;

  @BeforeAll
  static void createFactory() {
    // create-drop builds the Person tables when the factory starts and drops them on close. A
    // batch size above one is what lets givesBatchStatement expect a BatchingBatch from the
    // coordinator.
    factory =
        new Configuration()
            .addAnnotatedClass(Person.class)
            .setProperty("hibernate.connection.url", "jdbc:h2:mem:hibernate5")
            .setProperty("hibernate.hbm2ddl.auto", "create-drop")
            .setProperty("hibernate.jdbc.batch_size", "10")
            .buildSessionFactory();
  }

  @AfterAll
  static void closeFactory() {
    factory.close();
  }

  @Test
  void describesCriteria() {
    try (Session session = factory.openSession()) {
      Criteria criteria = session.createCriteria(Person.class);
      // The alias t on the tags subcriteria is part of the expected text.
      criteria.createCriteria("tags", "t");
      criteria.add(Restrictions.eq("name", "Ann")).setProjection(Projections.rowCount());
      // The expected text is the entity name, the root alias "this", the subcriteria in their own
      // brackets, then the criterion entries, then the projection. The subcriteria come first even
      // though the restriction holds the only criterion entry.
      assertEquals(
          PERSON + ":this[Subcriteria(tags:t)][name=Ann]count(*)",
          CONTEXT.describeCriteriaImpl(criteria));
      // A String is not a CriteriaImpl, so null is expected; with that, toCriteriaString falls
      // back to String.valueOf.
      assertNull(CONTEXT.describeCriteriaEntries(PERSON));
    }
  }

  @Test
  void namesEntityLoaders() {
    SessionFactoryImplementor implementor = factory.unwrap(SessionFactoryImplementor.class);
    // Both loader constructors below need the persister as an OuterJoinLoadable.
    OuterJoinLoadable persister =
        (OuterJoinLoadable) implementor.getMetamodel().entityPersister(Person.class);
    // A load-plan loader and a legacy EntityLoader for the same persister must both give the fully
    // qualified entity class name.
    assertEquals(
        PERSON,
        CONTEXT.getLoadPlanEntityName(
            org.hibernate.loader.entity.plan.EntityLoader.forEntity(persister).byPrimaryKey()));
    assertEquals(
        PERSON,
        CONTEXT.getEntityLoaderName(
            new EntityLoader(persister, LockMode.NONE, implementor, LoadQueryInfluencers.NONE)));
  }

  @Test
  void givesBatchStatement() {
    try (Session session = factory.openSession()) {
      JdbcCoordinator coordinator = session.unwrap(SessionImplementor.class).getJdbcCoordinator();
      Batch batch = coordinator.getBatch(new BasicBatchKey("Person#insert", Expectations.NONE));
      assertSame(BatchingBatch.class, batch.getClass());
      // The callable flag is false, so the batch prepares a plain statement and keeps it. The
      // context must return that same object.
      PreparedStatement statement =
          batch.getBatchStatement("insert into Person (name, id) values (?, ?)", false);
      assertNotNull(statement);
      assertSame(statement, CONTEXT.getBatchStatement(batch));
      // The coordinator is not a batch, so null is expected instead of an exception.
      assertNull(CONTEXT.getBatchStatement(coordinator));
      // Releasing the batch frees the statement before the session closes.
      batch.release();
    }
  }

  @Test
  void givesLegacyQueryString() {
    try (Session session = factory.openSession()) {
      // The legacy org.hibernate.Query type is used here, and its HQL must come back unchanged.
      org.hibernate.Query<?> query = session.createQuery("from Person");
      assertEquals("from Person", CONTEXT.getHqlQueryString(query));
    }
  }
}

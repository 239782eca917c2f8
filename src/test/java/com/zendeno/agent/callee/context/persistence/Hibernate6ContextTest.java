/*
 * Runs Hibernate4ContextImpl.INSTANCE against objects of a real Hibernate 6 SessionFactory on
 * in-memory H2. It covers query descriptions, entity names, collection roles, actions, events,
 * execution-context wrappers and initializer targets. Setup persists one Person, Ann, with one
 * tag, and keeps its generated id so tests can load that row in their own sessions. The factory is
 * closed after all tests.
 */
package com.zendeno.agent.callee.context.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.agent.probe.payload.BasePayloadInfo;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.action.internal.CollectionUpdateAction;
import org.hibernate.action.internal.EntityInsertAction;
import org.hibernate.cfg.Configuration;
import org.hibernate.collection.spi.PersistentCollection;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.event.internal.DefaultSaveOrUpdateEventListener;
import org.hibernate.event.spi.EventSource;
import org.hibernate.event.spi.FlushEntityEvent;
import org.hibernate.event.spi.SaveOrUpdateEvent;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.query.Query;
import org.hibernate.sql.exec.internal.BaseExecutionContext;
import org.hibernate.sql.exec.spi.ExecutionContext;
import org.hibernate.sql.exec.spi.JdbcOperationQuerySelect;
import org.hibernate.sql.exec.spi.JdbcParameterBindings;
import org.hibernate.sql.results.graph.entity.EntityInitializer;
import org.hibernate.sql.results.jdbc.internal.DeferredResultSetAccess;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Hibernate4ContextImpl on objects of a real Hibernate 6 SessionFactory on H2.
 */
class Hibernate6ContextTest {
  private static final Hibernate4ContextImpl CONTEXT = Hibernate4ContextImpl.INSTANCE;
  private static final String PERSON = Person.class.getName();

  private static SessionFactory factory;
  private static Long id;

  @BeforeAll
  static void createFactory() {
    factory =
        new Configuration()
            .addAnnotatedClass(Person.class)
            .setProperty("hibernate.connection.url", "jdbc:h2:mem:hibernate6")
            .setProperty("hibernate.hbm2ddl.auto", "create-drop")
            .buildSessionFactory();
    Person ann = new Person();
    ann.name = "Ann";
    ann.tags.add("admin");
    // Persisting inside inTransaction commits the row and assigns the generated id, so the id is
    // read only afterwards.
    factory.inTransaction(session -> session.persist(ann));
    id = ann.id;
  }

  @AfterAll
  static void closeFactory() {
    factory.close();
  }

  @Test
  void describesQueries() {
    try (Session session = factory.openSession()) {
      String hql = "from Person where name = :name";
      // With sqm true, a query made from HQL is described by its own string, unchanged.
      assertEquals(hql, CONTEXT.describeQuery(session.createQuery(hql, Person.class), false, true));

      // A criteria query has no HQL source, so its text is rendered with generated aliases. With
      // sqm true, that text contains alias_1.
      String sqm = CONTEXT.describeQuery(session.createQuery(criteria(session)), false, true);
      assertTrue(sqm.contains("alias_1"), sqm);
      // A second, separately built criteria query must give identical text when sqm is true.
      assertEquals(sqm, CONTEXT.describeQuery(session.createQuery(criteria(session)), false, true));
      String raw = CONTEXT.describeQuery(session.createQuery(criteria(session)), false, false);
      // With sqm false, the aliases keep their running numbers, for example two or more digits
      // such as alias_12. Two builds then differ.
      assertTrue(raw.matches(".*alias_\\d{2,}.*"), raw);
      assertNotEquals(raw, CONTEXT.describeQuery(session.createQuery(criteria(session)), false, false));
    }
  }

  private static CriteriaQuery<Person> criteria(Session session) {
    CriteriaBuilder builder = session.getCriteriaBuilder();
    CriteriaQuery<Person> criteria = builder.createQuery(Person.class);
    Root<Person> person = criteria.from(Person.class);
    return criteria.where(builder.equal(person.get("name"), "Ann"));
  }

  @Test
  void givesLegacyQueryString() {
    try (Session session = factory.openSession()) {
      Query<Person> query = session.createQuery("from Person", Person.class);
      assertEquals("from Person", CONTEXT.getHqlQueryString(query));
    }
  }

  @Test
  void resolvesEntityNames() {
    Person person = new Person();
    // A given entity name wins. Without one, the object's class name is used, and with no object
    // either, "<unknown>" is returned.
    assertEquals("Given", CONTEXT.resolveEntityName(null, "Given", person));
    assertEquals(PERSON, CONTEXT.resolveEntityName(null, null, person));
    assertEquals("<unknown>", CONTEXT.resolveEntityName(null, null, null));
    try (Session session = factory.openSession();
        StatelessSession stateless = factory.openStatelessSession()) {
      // An entity loaded in a normal session, passed along with a stateless session, still
      // resolves to the Person class name.
      assertEquals(PERSON, CONTEXT.resolveEntityName(stateless, null, session.get(Person.class, id)));
    }

    AbstractEntityPersister persister = persister();
    assertEquals(PERSON, CONTEXT.getLoadableEntityName(persister.getSingleIdLoader()));
    // An object that is not a loader gives "<unknown>".
    assertEquals("<unknown>", CONTEXT.getLoadableEntityName(person));
  }

  private static AbstractEntityPersister persister() {
    return (AbstractEntityPersister)
        factory.unwrap(SessionFactoryImplementor.class).getMappingMetamodel().getEntityDescriptor(Person.class);
  }

  @Test
  void readsCollectionsActionsAndEvents() {
    try (Session session = factory.openSession()) {
      EventSource source = session.unwrap(EventSource.class);
      Person person = session.get(Person.class, id);
      // After loading, the tags field holds a PersistentCollection, whose role is the entity name
      // plus ".tags".
      PersistentCollection<?> tags = (PersistentCollection<?>) person.tags;
      assertEquals(PERSON + ".tags", CONTEXT.getCollectionRole(tags));

      // The insert action is built directly, with a null id and an empty state, around the loaded
      // person.
      EntityInsertAction insert =
          new EntityInsertAction(null, new Object[0], person, null, persister(), false, source);
      assertEquals(PERSON, CONTEXT.getActionRole(insert));
      assertSame(person, CONTEXT.getEntityInstance(insert));

      // The update action takes the collection persister that is looked up by the collection's
      // role.
      CollectionUpdateAction update =
          new CollectionUpdateAction(
              tags,
              source.getFactory().getMappingMetamodel().getCollectionDescriptor(tags.getRole()),
              id,
              false,
              source);
      assertEquals(PERSON + ".tags", CONTEXT.getActionRole(update));
      // With the message "CollectionUpdateAction", the action's collection itself comes back.
      assertSame(tags, CONTEXT.getCollectionAction("CollectionUpdateAction", update));

      SaveOrUpdateEvent saveOrUpdate = new SaveOrUpdateEvent(PERSON, person, source);
      // The entity is read only after the default listener has handled the event.
      new DefaultSaveOrUpdateEventListener().onSaveOrUpdate(saveOrUpdate);
      assertSame(person, CONTEXT.getSaveOrUpdateEntity(saveOrUpdate));
      // The person was loaded in this session, so its persistence-context entry exists for the
      // flush event.
      FlushEntityEvent flush =
          new FlushEntityEvent(source, person, source.getPersistenceContext().getEntry(person));
      assertSame(person, CONTEXT.getFlushEntity(flush));
    }
  }

  @Test
  void wrapsExecutionContexts() throws Exception {
    try (Session session = factory.openSession()) {
      ExecutionContext original = new BaseExecutionContext(session.unwrap(SessionImplementor.class));
      // The payload must be a separate object that still acts as the ExecutionContext and forwards
      // calls, such as getSession, to the original.
      Object payload = CONTEXT.createPayload(original, new BasePayloadInfo());
      assertNotSame(original, payload);
      ExecutionContext wrapper = (ExecutionContext) payload;
      assertSame(original.getSession(), wrapper.getSession());

      // The result-set access is built with the wrapper, so reading its execution context must
      // give the wrapper, not the original.
      DeferredResultSetAccess access =
          new DeferredResultSetAccess(
              new JdbcOperationQuerySelect("select 1", List.of(), null, Set.of()),
              JdbcParameterBindings.NO_BINDINGS,
              wrapper,
              null,
              0);
      assertSame(wrapper, CONTEXT.getResultSetExecutionContext(access));
    }

    Person target = new Person();
    // Only getResolvedInstance is answered, with the target; any other call goes to the
    // interface's default method.
    InvocationHandler handler =
        (proxy, method, args) ->
            method.getName().equals("getResolvedInstance")
                ? target
                : InvocationHandler.invokeDefault(proxy, method, args);
    Object initializer =
        Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {EntityInitializer.class}, handler);
    // The initializer data is null here; the target must still come from getResolvedInstance.
    assertSame(target, CONTEXT.getInitializerTarget(initializer, null));
  }
}

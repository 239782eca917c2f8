/*
 * Gives Hibernate probes access to Hibernate internals through reflection handles that are
 * resolved once, when the class initializes. Each lookup sits in its own try block, so a class or
 * member absent from the running Hibernate leaves only that handle null, and several lookups try a
 * second location when the first fails. Most accessors test their handles and return null, the raw
 * input or "<unknown>" when a handle is missing or the reflective call throws. Criteria text is
 * built with HibernateCriteriaHelper, to which this instance is handed as its provider.
 */
package com.zendeno.agent.callee.context.persistence;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.hibernate.HibernateProbe;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.wrapper.WrapperFactory;
import com.zendeno.agent.probe.wrapper.WrapperGenerator;
import com.zendeno.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

public class Hibernate4ContextImpl
    implements HibernateCriteriaHelper.CriteriaImplProvider, HibernateProbe.HibernateContext {
  /**
   * All handles are static, so this shared instance carries no state of its own.
   */
  public static final Hibernate4ContextImpl INSTANCE = new Hibernate4ContextImpl();

  /**
   * These are filled only by the static initializer. A null value means the class or member could
   * not be found, and each accessor tests for that before use.
   */
  private static Method aliasMethod;
  private static Method collectionRoleMethod;
  private static Method criterionMethod;
  private static Field collectionField;
  private static Field collectionRoleField;
  private static Class<?> collectionActionClass;
  private static Field currentStatementField;
  private static Method entityOrClassNameMethod;
  private static Method expressionEntriesIteratorMethod;
  private static Method getEntityPersisterMethod;
  private static Field loadPlanEntityNameField;
  private static Field entityLoaderEntityNameField;
  private static Method loadableMethod;
  private static Method mappingEntityNameMethod;
  private static Method persisterEntityNameMethod;
  private static Method queryStringMethod;
  private static Method legacyQueryStringMethod;
  private static Method projectionMethod;
  private static Method flushEntityMethod;
  private static Field saveOrUpdateEntityField;
  private static Method subcriteriaIteratorMethod;
  private static Class<?> entityActionClass;
  private static Field actionEntityNameField;
  private static Field actionInstanceField;
  private static Field updateCollectionField;
  private static Field recreateCollectionField;
  private static Method sqmStatementMethod;
  private static Method toHqlStringMethod;
  private static WrapperFactory executionContextWrapperFactory;
  private static Field resultSetExecutionContextField;
  private static Method targetInstanceMethod;

  static {
    // If ExecutionContext cannot be loaded or the wrapper generation throws, the factory stays
    // null and createPayload hands back contexts unwrapped.
    WrapperFactory executionContextWrapperFactory = null;
    try {
      executionContextWrapperFactory =
          WrapperGenerator.generate(
              Class.forName("org.hibernate.sql.exec.spi.ExecutionContext"),
              "com/jprofiler/agent/callee/Hibernate6ExecutionContext",
              false,
              WrapperGenerator.Modifier.NONE,
              WrapperGenerator.Modifier.NONE,
              WrapperGenerator.Modifier.FINAL,
              true);
    } catch (Throwable t) {
      /* ignore */
    }
    Hibernate4ContextImpl.executionContextWrapperFactory = executionContextWrapperFactory;

    Field resultSetExecutionContextField = null;
    try {
      resultSetExecutionContextField =
          ReflectionUtil.findField(
                  Class.forName(
                      "org.hibernate.sql.results.jdbc.internal.DeferredResultSetAccess"),
                  "executionContext")
              .value;
    } catch (Throwable t) {
      /* ignore */
    }
    Hibernate4ContextImpl.resultSetExecutionContextField = resultSetExecutionContextField;

    Field currentStatementField = null;
    try {
      currentStatementField =
          ReflectionUtil
              .findField(
                  Class.forName(
                      "org.hibernate.engine.jdbc.batch.internal.BatchingBatch"),
                  "currentStatement")
              .value;
    } catch (Throwable t) {
      /* ignore */
    }
    Hibernate4ContextImpl.currentStatementField = currentStatementField;

    Field loadPlanEntityNameField = null;
    try {
      loadPlanEntityNameField =
          ReflectionUtil
              .findField(
                  Class.forName(
                      "org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader"),
                  "entityName")
              .value;
    } catch (Throwable t) {
      /* ignore */
    }
    Hibernate4ContextImpl.loadPlanEntityNameField = loadPlanEntityNameField;

    Method loadableMethod = null;
    try {
      loadableMethod =
          ReflectionUtil
              .findMethod(Class.forName("org.hibernate.loader.ast.spi.SingleEntityLoader"), "getLoadable")
              .value;
    } catch (Throwable t) {
      /* ignore */
    }
    Hibernate4ContextImpl.loadableMethod = loadableMethod;

    Method mappingEntityNameMethod = null;
    try {
      mappingEntityNameMethod =
          ReflectionUtil
              .findMethod(
                  Class.forName("org.hibernate.metamodel.mapping.EntityMappingType"),
                  "getEntityName")
              .value;
    } catch (Throwable t) {
      /* ignore */
    }
    Hibernate4ContextImpl.mappingEntityNameMethod = mappingEntityNameMethod;

    // The signature (String, Object) matches the call in resolveEntityName, which passes a null
    // name and the entity.
    Method getEntityPersisterMethod = null;
    try {
      getEntityPersisterMethod =
          ReflectionUtil
              .findMethod(
                  Class.forName("org.hibernate.internal.StatelessSessionImpl"),
                  "getEntityPersister",
                  String.class,
                  Object.class)
              .value;
    } catch (Throwable t) {
      /* ignore */
    }
    Hibernate4ContextImpl.getEntityPersisterMethod = getEntityPersisterMethod;

    Method persisterEntityNameMethod = null;
    try {
      persisterEntityNameMethod =
          ReflectionUtil
              .findMethod(
                  Class.forName("org.hibernate.persister.entity.EntityPersister"),
                  "getEntityName")
              .value;
    } catch (Throwable t) {
      /* ignore */
    }
    Hibernate4ContextImpl.persisterEntityNameMethod = persisterEntityNameMethod;

    Method queryStringMethod = null;
    try {
      queryStringMethod =
          ReflectionUtil.findMethod(Class.forName("org.hibernate.query.Query"), "getQueryString").value;
    } catch (Throwable t) {
      /* ignore */
    }
    Hibernate4ContextImpl.queryStringMethod = queryStringMethod;

    // This searches inherited methods as well, starting with SqmQueryImplementor.
    Method sqmStatementMethod = null;
    try {
      sqmStatementMethod =
          ReflectionUtil
              .findInheritedMethod(
                  Class.forName("org.hibernate.query.hql.spi.SqmQueryImplementor"),
                  "getSqmStatement")
              .value;
    } catch (Throwable t) {
      /* ignore */
    }
    // SqmQuery is tried only when the first lookup threw or produced no method.
    if (sqmStatementMethod == null) {
      try {
        sqmStatementMethod =
            ReflectionUtil.findInheritedMethod(Class.forName("org.hibernate.query.spi.SqmQuery"), "getSqmStatement").value;
      } catch (Throwable t) {
        /* ignore */
      }
    }
    Hibernate4ContextImpl.sqmStatementMethod = sqmStatementMethod;

    Method toHqlStringMethod = null;
    try {
      toHqlStringMethod =
          ReflectionUtil
              .findInheritedMethod(Class.forName("org.hibernate.query.sqm.tree.SqmVisitableNode"), "toHqlString")
              .value;
    } catch (Throwable t) {
      /* ignore */
    }
    Hibernate4ContextImpl.toHqlStringMethod = toHqlStringMethod;

    Method collectionRoleMethod = null;
    try {
      collectionRoleMethod =
          ReflectionUtil
              .findMethod(Class.forName("org.hibernate.collection.spi.PersistentCollection"), "getRole")
              .value;
    } catch (Throwable t) {
      /* ignore */
    }
    Hibernate4ContextImpl.collectionRoleMethod = collectionRoleMethod;

    Field entityLoaderEntityNameField = null;
    try {
      entityLoaderEntityNameField =
          ReflectionUtil
              .findField(
                  Class.forName("org.hibernate.loader.entity.AbstractEntityLoader"),
                  "entityName")
              .value;
    } catch (Throwable t) {
      /* ignore */
    }
    // EntityLoader is the second place searched for the entityName field, and it is used only if
    // AbstractEntityLoader gave nothing.
    if (entityLoaderEntityNameField == null) {
      try {
        entityLoaderEntityNameField =
            ReflectionUtil.findField(Class.forName("org.hibernate.loader.entity.EntityLoader"), "entityName")
                .value;
      } catch (Throwable t) {
        /* ignore */
      }
    }
    Hibernate4ContextImpl.entityLoaderEntityNameField = entityLoaderEntityNameField;

    Method flushEntityMethod = null;
    try {
      flushEntityMethod =
          ReflectionUtil
              .findMethod(Class.forName("org.hibernate.event.spi.FlushEntityEvent"), "getEntity")
              .value;
    } catch (Throwable t) {
      /* ignore */
    }
    Hibernate4ContextImpl.flushEntityMethod = flushEntityMethod;

    Method legacyQueryStringMethod = null;
    try {
      Class<?> queryClass;
      // org.hibernate.Query is preferred and org.hibernate.query.Query is the fallback, so this
      // handle may end up as the same method as queryStringMethod.
      try {
        queryClass = Class.forName("org.hibernate.Query");
      } catch (Throwable t) {
        queryClass = Class.forName("org.hibernate.query.Query");
      }
      legacyQueryStringMethod = ReflectionUtil.findMethod(queryClass, "getQueryString").value;
    } catch (Throwable t) {
      /* ignore */
    }
    Hibernate4ContextImpl.legacyQueryStringMethod = legacyQueryStringMethod;

    Method entityOrClassNameMethod = null;
    Method aliasMethod = null;
    Method projectionMethod = null;
    Method subcriteriaIteratorMethod = null;
    Method expressionEntriesIteratorMethod = null;
    // The five CriteriaImpl lookups share one try block, so a throw leaves the remaining ones
    // null. describeCriteriaEntries runs only when all five are present.
    try {
      Class<?> criteriaImplClass = Class.forName("org.hibernate.internal.CriteriaImpl");
      entityOrClassNameMethod = ReflectionUtil.findMethod(criteriaImplClass, "getEntityOrClassName").value;
      aliasMethod = ReflectionUtil.findMethod(criteriaImplClass, "getAlias").value;
      projectionMethod = ReflectionUtil.findMethod(criteriaImplClass, "getProjection").value;
      subcriteriaIteratorMethod = ReflectionUtil.findMethod(criteriaImplClass, "iterateSubcriteria").value;
      expressionEntriesIteratorMethod = ReflectionUtil.findMethod(criteriaImplClass, "iterateExpressionEntries").value;
    } catch (Throwable t) {
      /* ignore */
    }
    Hibernate4ContextImpl.entityOrClassNameMethod = entityOrClassNameMethod;
    Hibernate4ContextImpl.aliasMethod = aliasMethod;
    Hibernate4ContextImpl.projectionMethod = projectionMethod;
    Hibernate4ContextImpl.subcriteriaIteratorMethod = subcriteriaIteratorMethod;
    Hibernate4ContextImpl.expressionEntriesIteratorMethod = expressionEntriesIteratorMethod;

    Method criterionMethod = null;
    try {
      criterionMethod =
          ReflectionUtil
              .findMethod(
                  Class.forName("org.hibernate.internal.CriteriaImpl$CriterionEntry"),
                  "getCriterion")
              .value;
    } catch (Throwable t) {
      /* ignore */
    }
    Hibernate4ContextImpl.criterionMethod = criterionMethod;

    Field saveOrUpdateEntityField = null;
    try {
      saveOrUpdateEntityField =
          ReflectionUtil
              .findField(Class.forName("org.hibernate.event.spi.SaveOrUpdateEvent"), "entity")
              .value;
    } catch (Throwable t) {
      /* ignore */
    }
    Hibernate4ContextImpl.saveOrUpdateEntityField = saveOrUpdateEntityField;

    Class<?> collectionActionClass = null;
    Field collectionRoleField = null;
    Field collectionField = null;
    // The class is kept for the instanceof test in getActionRole, and its two fields serve
    // getActionRole and getCollectionAction.
    try {
      collectionActionClass =
          Class.forName("org.hibernate.action.internal.CollectionAction");
      collectionRoleField = ReflectionUtil.findField(collectionActionClass, "collectionRole").value;
      collectionField = ReflectionUtil.findField(collectionActionClass, "collection").value;
    } catch (Throwable t) {
      /* ignore */
    }
    Hibernate4ContextImpl.collectionActionClass = collectionActionClass;
    Hibernate4ContextImpl.collectionRoleField = collectionRoleField;
    Hibernate4ContextImpl.collectionField = collectionField;

    // These subclass fields are consulted by getCollectionAction only when the base
    // CollectionAction field was not found.
    Field updateCollectionField = null;
    try {
      updateCollectionField =
          ReflectionUtil
              .findField(
                  Class.forName("org.hibernate.action.internal.CollectionUpdateAction"),
                  "collection")
              .value;
    } catch (Throwable t) {
      /* ignore */
    }
    Hibernate4ContextImpl.updateCollectionField = updateCollectionField;

    Field recreateCollectionField = null;
    try {
      recreateCollectionField =
          ReflectionUtil
              .findField(
                  Class.forName(
                      "org.hibernate.action.internal.CollectionRecreateAction"),
                  "collection")
              .value;
    } catch (Throwable t) {
      /* ignore */
    }
    Hibernate4ContextImpl.recreateCollectionField = recreateCollectionField;

    Class<?> entityActionClass = null;
    Field actionEntityNameField = null;
    Field actionInstanceField = null;
    // EntityAction supplies the instance field for getEntityInstance and the entityName field for
    // getActionRole.
    try {
      entityActionClass = Class.forName("org.hibernate.action.internal.EntityAction");
      actionInstanceField = ReflectionUtil.findField(entityActionClass, "instance").value;
      actionEntityNameField = ReflectionUtil.findField(entityActionClass, "entityName").value;
    } catch (Throwable t) {
      /* ignore */
    }
    Hibernate4ContextImpl.entityActionClass = entityActionClass;
    Hibernate4ContextImpl.actionEntityNameField = actionEntityNameField;
    Hibernate4ContextImpl.actionInstanceField = actionInstanceField;

    Method targetInstanceMethod = null;
    try {
      // getTargetInstance is looked up with an InitializerData parameter, so that class must load
      // first or the handle stays null.
      Class<?> initializerDataClass = Class.forName("org.hibernate.sql.results.graph.InitializerData");
      targetInstanceMethod =
          ReflectionUtil
              .findMethod(
                  Class.forName("org.hibernate.sql.results.graph.entity.EntityInitializer"),
                  "getTargetInstance",
                  initializerDataClass)
              .value;
    } catch (Throwable t) {
      /* ignore */
    }
    Hibernate4ContextImpl.targetInstanceMethod = targetInstanceMethod;
  }

  /**
   * stripAliasIndexes renumbers the digits that follow this prefix.
   */
  public static final String ALIAS_PREFIX = "alias_";

  @Override
  public Object createPayload(Object executionContext, BasePayloadInfo payloadInfo)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
    // Without a generated factory, the execution context itself serves as the payload, so callers
    // get a usable object either way.
    if (executionContextWrapperFactory != null) {
      return executionContextWrapperFactory.create(executionContext, payloadInfo, null, 0);
    }
    return executionContext;
  }

  @Override
  public String getLoadPlanEntityName(Object loadPlan) {
    // A missing handle, an object of another type or an access failure all yield null.
    if (loadPlanEntityNameField != null) {
      try {
        return (String) loadPlanEntityNameField.get(loadPlan);
      } catch (Throwable t) {
        /* ignore */
      }
    }
    return null;
  }

  @Override
  public Object getBatchStatement(Object delegate) {
    if (currentStatementField != null) {
      try {
        return currentStatementField.get(delegate);
      } catch (Throwable t) {
        /* ignore */
      }
    }
    return null;
  }

  @Override
  public String getLoadableEntityName(Object loader) {
    // Both handles are needed, since the loadable gives the mapping type and that type gives the
    // entity name. A null mapping type or any failure returns "<unknown>", and a null name becomes
    // the text "null" through String.valueOf.
    if (loadableMethod != null && mappingEntityNameMethod != null) {
      try {
        Object entityMappingType = loadableMethod.invoke(loader, ReflectionUtil.NO_ARGS);
        if (entityMappingType == null) {
          return "<unknown>";
        }
        return String.valueOf(mappingEntityNameMethod.invoke(entityMappingType, ReflectionUtil.NO_ARGS));
      } catch (Throwable t) {
        /* ignore */
      }
    }
    return "<unknown>";
  }

  @Override
  public String resolveEntityName(Object session, String entityName, Object object) {
    // An explicit name wins first, then the persister's entity name, then the object's runtime
    // class name, and finally "<unknown>".
    if (entityName != null) {
      return entityName;
    }

    if (getEntityPersisterMethod != null
        && persisterEntityNameMethod != null
        && session != null
        && object != null) {
      try {
        // The name argument is null here because entityName was null on this path.
        Object persister = getEntityPersisterMethod.invoke(session, null, object);
        if (persister != null) {
          return String.valueOf(persisterEntityNameMethod.invoke(persister, ReflectionUtil.NO_ARGS));
        }
      } catch (Throwable t) {
        /* ignore */
      }
    }
    // This is reached when the handles are missing, the call threw or no persister came back. For
    // example, an Order entity in package shop yields "shop.Order".
    if (object != null) {
      return object.getClass().getName();
    }
    return "<unknown>";
  }

  @Override
  public String describeQuery(Object query, boolean printParameterValues, boolean sqm) {
    String queryString = null;
    if (queryStringMethod != null) {
      try {
        queryString = (String) queryStringMethod.invoke(query, ReflectionUtil.NO_ARGS);
      } catch (Throwable t) {
        /* ignore */
      }
    }

    // When the query string is missing or is the literal "<criteria>", HQL rendered from the SQM
    // statement is preferred if it can be obtained.
    if (queryString == null || "<criteria>".equals(queryString)) {
      String sqmHql = getSqmHql(query, sqm);
      if (sqmHql != null) {
        return sqmHql;
      }
    }

    // If the SQM rendering also fails, the plain string is returned, or "<unknown>" when even that
    // is null.
    return queryString != null ? queryString : "<unknown>";
  }

  private static String getSqmHql(Object query, boolean sqm) {
    // This returns null when either handle is missing, the statement is null or a call throws.
    if (sqmStatementMethod != null && toHqlStringMethod != null) {
      try {
        Object sqmStatement = sqmStatementMethod.invoke(query, ReflectionUtil.NO_ARGS);
        if (sqmStatement == null) {
          return null;
        }
        String sqmHql = (String) toHqlStringMethod.invoke(sqmStatement, ReflectionUtil.NO_ARGS);
        // With sqm set, the alias numbers are renumbered, so renderings that differ only in up to
        // five alias numbers produce the same text.
        if (sqmHql != null && sqm) {
          sqmHql = stripAliasIndexes(sqmHql);
        }
        return sqmHql;
      } catch (Throwable t) {
        /* ignore */
      }
    }
    return null;
  }

  @Override
  public String getCollectionRole(Object collection) {
    // This returns null when the handle is missing or the call fails, including for an object that
    // is not a PersistentCollection.
    if (collectionRoleMethod != null) {
      try {
        return (String) collectionRoleMethod.invoke(collection, ReflectionUtil.NO_ARGS);
      } catch (Throwable t) {
        /* ignore */
      }
    }
    return null;
  }

  @Override
  public String getEntityLoaderName(Object loader) {
    // This reads the entityName field found on AbstractEntityLoader or EntityLoader, and gives
    // null when neither exists or the read fails.
    if (entityLoaderEntityNameField != null) {
      try {
        return (String) entityLoaderEntityNameField.get(loader);
      } catch (Throwable t) {
        /* ignore */
      }
    }
    return null;
  }

  @Override
  public Object getFlushEntity(Object event) {
    if (flushEntityMethod != null) {
      try {
        return flushEntityMethod.invoke(event, ReflectionUtil.NO_ARGS);
      } catch (Throwable t) {
        /* ignore */
      }
    }
    return null;
  }

  @Override
  public String getHqlQueryString(Object query) {
    // Unlike describeQuery, there is no SQM fallback here and no "<unknown>" default, so the
    // result may be null.
    if (legacyQueryStringMethod != null) {
      try {
        return (String) legacyQueryStringMethod.invoke(query, ReflectionUtil.NO_ARGS);
      } catch (Throwable t) {
        /* ignore */
      }
    }
    return null;
  }

  @Override
  public String describeCriteriaImpl(Object criteriaImpl) {
    // This instance is passed to the helper as its CriteriaImplProvider.
    return HibernateCriteriaHelper.toCriteriaString(criteriaImpl, this);
  }

  @Override
  public String describeCriterion(Object criterionEntry)
      throws InvocationTargetException, IllegalAccessException {
    // Here reflective failures are not caught and propagate to the caller. Null is returned only
    // when the handle is missing.
    if (criterionMethod != null) {
      Object criterion = criterionMethod.invoke(criterionEntry, ReflectionUtil.NO_ARGS);

      return HibernateCriteriaHelper.toCriteriaString(criterion, this);
    }
    return null;
  }

  @Override
  public String describeCriteriaEntries(Object criteriaImpl) {
    if (entityOrClassNameMethod != null
        && aliasMethod != null
        && projectionMethod != null
        && subcriteriaIteratorMethod != null
        && expressionEntriesIteratorMethod != null) {
      try {
        Object entityOrClassName = entityOrClassNameMethod.invoke(criteriaImpl, ReflectionUtil.NO_ARGS);
        Object alias = aliasMethod.invoke(criteriaImpl, ReflectionUtil.NO_ARGS);
        Object projection = projectionMethod.invoke(criteriaImpl, ReflectionUtil.NO_ARGS);
        Iterator<?> subCriteriaIterator =
            (Iterator<?>) subcriteriaIteratorMethod.invoke(criteriaImpl, ReflectionUtil.NO_ARGS);
        Iterator<?> expressionEntriesIterator =
            (Iterator<?>) expressionEntriesIteratorMethod.invoke(criteriaImpl, ReflectionUtil.NO_ARGS);

        // For example, entity Order with alias o and no projection gives "Order:o" followed by the
        // two entry strings. A null alias or projection contributes nothing.
        return entityOrClassName
            + ":"
            + (alias == null ? "" : alias)
            + HibernateCriteriaHelper.toEntriesString(subCriteriaIterator, this)
            + HibernateCriteriaHelper.toEntriesString(expressionEntriesIterator, this)
            + (projection == null ? "" : projection.toString());
      } catch (Throwable t) {
        /* ignore */
      }
    }
    return null;
  }

  @Override
  public String getActionRole(Object action) {
    try {
      // EntityAction is tested first, so an object matching both classes reports its entity name.
      // Any other object, or a missing field handle, gives null.
      if (entityActionClass != null && entityActionClass.isInstance(action)) {
        if (actionEntityNameField != null) {
          return (String) actionEntityNameField.get(action);
        }
      } else if (collectionActionClass != null && collectionActionClass.isInstance(action)) {
        if (collectionRoleField != null) {
          return (String) collectionRoleField.get(action);
        }
      }

    } catch (Throwable e) {
      /* ignore */
    }
    return null;
  }

  @Override
  public Object getSaveOrUpdateEntity(Object entityEvent) {
    if (saveOrUpdateEntityField != null) {
      try {
        return saveOrUpdateEntityField.get(entityEvent);
      } catch (Throwable t) {
        /* ignore */
      }
    }

    return null;
  }

  @Override
  public Object getCollectionAction(String message, Object action) {
    try {
      // The base CollectionAction field takes precedence whenever it exists. Otherwise the message
      // text picks the Recreate field, then the Update field. A null message on that path throws,
      // and the catch turns it into null.
      if (collectionField != null) {
        return collectionField.get(action);
      } else if (message.contains("Recreate") && recreateCollectionField != null) {
        return recreateCollectionField.get(action);
      } else if (message.contains("Update") && updateCollectionField != null) {
        return updateCollectionField.get(action);
      }
    } catch (Throwable e) {
      /* ignore */
    }
    return null;
  }

  @Override
  public Object getEntityInstance(Object entityAction) {
    // The instance field is read with no type check, so an unrelated object makes Field.get throw,
    // and that is caught as null.
    if (actionInstanceField != null) {
      try {
        return actionInstanceField.get(entityAction);
      } catch (Throwable t) {
        /* ignore */
      }
    }
    return null;
  }

  @Override
  public Object getResultSetExecutionContext(Object resultSetAccess) {
    // The context is read from a DeferredResultSetAccess, and this returns null when the field
    // could not be resolved.
    if (resultSetExecutionContextField != null) {
      try {
        return resultSetExecutionContextField.get(resultSetAccess);
      } catch (Throwable t) {
        /* ignore */
      }
    }
    return null;
  }

  @Override
  public Object getInitializerTarget(Object initializerAccess, Object initializerData) {
    // The initializer data is the single argument to getTargetInstance, and absence or failure
    // gives null.
    if (targetInstanceMethod != null) {
      try {
        return targetInstanceMethod.invoke(initializerAccess, initializerData);
      } catch (Throwable ignore) {
        /* ignore */
      }
    }
    return null;
  }

  // Replaces the numbers after each alias prefix by stable indexes 1-5 ('?' for further aliases).
  private static String stripAliasIndexes(String hqlString) {
    // Up to five distinct numbers are tracked in first-seen order. For example, "alias_17 join
    // alias_42 where alias_17" becomes "alias_1 join alias_2 where alias_1".
    try {
      // The builder is created only at the first match, so text without any prefix comes back as
      // the same String.
      StringBuilder sb = null;

      int alias1 = 0, alias2 = 0, alias3 = 0, alias4 = 0, alias5 = 0;

      // p is both the scan position and the point up to which input has been copied, and q marks
      // the next prefix found.
      int p = 0, l = hqlString.length(), q;

      while (p < l) {
        q = hqlString.indexOf(ALIAS_PREFIX, p);

        if (q == -1) {
          break;
        }

        if (sb == null) {
          sb = new StringBuilder(l);
        }

        // This copies the text before the match together with the prefix, while the digits that
        // follow are replaced rather than copied.
        sb.append(hqlString, p, q + ALIAS_PREFIX.length());

        p = q + ALIAS_PREFIX.length();

        int alias = 0;
        boolean negative = false;
        while (p < l) {
          char ch = hqlString.charAt(p);

          if ('0' <= ch && ch <= '9') {
            alias = 10 * alias + ch - '0';
          } else if (p == q + ALIAS_PREFIX.length() && ch == '-') {
            negative = true;
          } else {
            break;
          }

          p++;
        }

        // When neither a digit nor a sign followed, as in "alias_x", the prefix stays copied and
        // scanning resumes right after it.
        if (p <= q + ALIAS_PREFIX.length()) {
          continue;
        }

        if (negative) {
          alias = -alias;
        }

        // Zero marks an empty slot, so a parsed 0 never holds one. In "alias_0 alias_9", both
        // numbers are written as 1.
        if (alias1 == 0) {
          alias1 = alias;
          sb.append('1');

          continue;
        }

        if (alias1 == alias) {
          sb.append('1');

          continue;
        }

        if (alias2 == 0) {
          alias2 = alias;
          sb.append('2');

          continue;
        }

        if (alias2 == alias) {
          sb.append('2');

          continue;
        }

        if (alias3 == 0) {
          alias3 = alias;
          sb.append('3');

          continue;
        }

        if (alias3 == alias) {
          sb.append('3');

          continue;
        }

        if (alias4 == 0) {
          alias4 = alias;
          sb.append('4');

          continue;
        }

        if (alias4 == alias) {
          sb.append('4');

          continue;
        }

        if (alias5 == 0) {
          alias5 = alias;
          sb.append('5');

          continue;
        }

        if (alias5 == alias) {
          sb.append('5');

          continue;
        }

        // The sixth distinct number, and every new one after it, is written as '?'.
        sb.append('?');
      }

      // This appends the text after the last processed prefix or number.
      if (sb != null) {
        sb.append(hqlString, p, l);
        return sb.toString();
      } else {
        return hqlString;
      }

    } catch (Throwable t) {
      // Any failure is passed to ProbeHandler and the unmodified string is returned, so query
      // description never fails at this step.
      ProbeHandler.handleThrowable(t);

      return hqlString;
    }
  }
}

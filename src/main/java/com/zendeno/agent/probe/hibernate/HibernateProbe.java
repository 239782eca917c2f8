package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * Holds the context through which the Hibernate probe reads Hibernate internals.
 */
public class HibernateProbe {

  /**
   * Reads Hibernate objects for the probe; each call gives null when its Hibernate release lacks
   * what it reads.
   */
  public interface HibernateContext {
    /**
     * The result wraps the execution context. The Hibernate 6 test expects a different object that
     * still answers getSession like the original.
     */
    Object createPayload(Object executionContext, BasePayloadInfo payloadInfo)
        throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException;

    String getLoadPlanEntityName(Object loadPlan);

    Object getBatchStatement(Object delegate);

    String getLoadableEntityName(Object loader);

    /**
     * An explicit entityName comes back as given. Without one, the object's class name is used,
     * and "<unknown>" when the object is null too.
     */
    String resolveEntityName(Object session, String entityName, Object object);

    /**
     * With sqm true, two equal criteria queries give the same text. With false, their generated
     * aliases differ.
     */
    String describeQuery(Object query, boolean printParameterValues, boolean sqm);

    String getHqlQueryString(Object query);

    String getEntityLoaderName(Object loader);

    Object getFlushEntity(Object event);

    String getCollectionRole(Object collection);

    String describeCriteriaImpl(Object criteriaImpl);

    String getActionRole(Object action);

    Object getSaveOrUpdateEntity(Object entityEvent);

    /**
     * The message names the action class, e.g. "CollectionUpdateAction".
     */
    Object getCollectionAction(String message, Object action);

    Object getEntityInstance(Object entityAction);

    Object getResultSetExecutionContext(Object resultSetAccess);

    Object getInitializerTarget(Object initializerAccess, Object initializerData);
  }
}

package com.zendeno.agent.callee.context.persistence;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

/**
 * Turns Hibernate criteria into text, e.g. {@code p.Person:this[name=Ann]}.
 */
public class HibernateCriteriaHelper {

  /**
   * Describes the parts of a criteria that only reflection can read.
   */
  public interface CriteriaImplProvider {
    String describeCriteriaEntries(Object criteriaImpl);

    String describeCriterion(Object criterionEntry)
        throws InvocationTargetException, IllegalAccessException;
  }

  /**
   * A CriteriaImpl is described by the provider; anything else, or a null description, by
   * String.valueOf.
   */
  public static String toCriteriaString(Object criteria, CriteriaImplProvider provider) {
    String description = null;
    // The class is compared by name, so this class needs no Hibernate on its classpath. A subclass
    // of CriteriaImpl does not match.
    if (criteria != null && "org.hibernate.internal.CriteriaImpl".equals(criteria.getClass().getName())) {
      description = provider.describeCriteriaEntries(criteria);
    }
    // A null description falls back to String.valueOf, and a null criteria gives "null".
    return description != null ? description : String.valueOf(criteria);
  }

  /**
   * The entries in square brackets, joined by ", "; an entry that the provider cannot describe
   * (a Subcriteria) is given by String.valueOf. No entries give "".
   */
  public static String toEntriesString(Iterator<?> entries, CriteriaImplProvider provider) {
    // Checked first, so no entries give "" rather than "[]".
    if (!entries.hasNext()) {
      return "";
    }
    StringBuilder sb = new StringBuilder("[");
    while (entries.hasNext()) {
      Object entry = entries.next();
      String description = null;
      // Any throwable, including the declared reflection exceptions, leaves the description null
      // and the entry falls back to String.valueOf.
      try {
        description = provider.describeCriterion(entry);
      } catch (Throwable t) {
        /* ignore */
      }
      sb.append(description != null ? description : String.valueOf(entry));
      // The separator goes only between entries, e.g. three entries give [a, b, c].
      if (entries.hasNext()) {
        sb.append(", ");
      }
    }
    return sb.append(']').toString();
  }
}

package com.zendeno.agent.callee.context.persistence;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import java.util.HashSet;
import java.util.Set;

/**
 * The tests' entity: a name and an element collection.
 */
@Entity
public class Person {
  @Id
  @GeneratedValue
  Long id;

  String name;

  /**
   * Gives the tests a collection role and a Subcriteria path named tags.
   */
  @ElementCollection
  Set<String> tags = new HashSet<>();
}

package com.zendeno.agent.callee.context.persistence;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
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
   * Its role, the entity name plus ".tags", is what the collection assertions expect.
   */
  @ElementCollection
  Set<String> tags = new HashSet<>();
}

package org.ixnevex.model_management.sync.conflict.systemrules

/**
  * Annotation to mark a class as a system rule.
  *
  * @param resolverType the type of the rule
  *
  */
class SystemRule(resolverType: String) extends scala.annotation.StaticAnnotation {}

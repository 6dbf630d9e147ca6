package com.zenvavio.transformer.dad;

/**
 * Interface is implemented by objects that have an early return condition.
 */
public interface HasEarlyReturn extends HasCondition<Condition> {
}

package com.google.firebase.appdistribution.impl.dagger.internal;

import Q0.a_2;

/**
 * A {@link a_2} of values of type {@code T}.
 *
 * @param <T> the type that the factory provides.
 */
public interface Factory<T> extends a_2 {
  /**
   * Narrows nothing beyond the raw Object; callers must cast to T themselves.
   */
  @Override
  Object get();
}

package com.google.firebase.appdistribution.impl.dagger.internal;

import javax.inject.Provider;

/**
 * A {@link Provider} of values of type {@code T}.
 *
 * @param <T> the type that the factory provides.
 */
public interface Factory<T> extends Provider {
  /**
   * Narrows nothing beyond the raw Object; callers must cast to T themselves.
   */
  @Override
  Object get();
}

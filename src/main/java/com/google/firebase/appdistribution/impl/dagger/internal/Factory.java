package com.google.firebase.appdistribution.impl.dagger.internal;

import javax.inject.Provider;

/**
 * A {@link Provider} of values of type {@code T}.
 *
 * @param <T> the type that the factory provides.
 */
public interface Factory<T> extends Provider<T> {
  /**
   * Returns a value of type {@code T}.
   */
  @Override
  T get();
}

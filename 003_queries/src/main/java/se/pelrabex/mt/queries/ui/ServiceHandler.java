/*
 * Keeps a list of services of one type and tells registered listeners whenever one is added or
 * removed. Listeners are called synchronously in registration order after the list changes, and
 * they hear only about changes made after they registered.
 */
package se.pelrabex.mt.queries.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

public class ServiceHandler<ServiceType> {

  interface ServiceListener<ServiceType> {

    void serviceAdded(ServiceType service);

    void serviceRemoved(ServiceType service);
  }
  private final Collection<ServiceType> services = new ArrayList<>();
  private final Collection<ServiceListener<ServiceType>> listeners = new ArrayList<>();

  /**
   * Duplicates are kept, so adding the same service twice stores it twice and notifies listeners
   * twice.
   */
  public void add(ServiceType service) {
    this.services.add(service);
    listeners.forEach(c -> c.serviceAdded(service));
  }

  public void remove(ServiceType service) {
    // Removes one occurrence, and listeners are notified even if the service was absent.
    this.services.remove(service);
    listeners.forEach(c -> c.serviceRemoved(service));
  }

  public Collection<ServiceType> get() {
    // A read-only view, so later adds and removes show through it.
    return Collections.unmodifiableCollection(services);
  }

  public Optional<ServiceType> getSingle() {
    // Two or more entries, including one service added twice, cause an exception; an empty list
    // yields empty.
    if (this.services.size() > 1) {
      throw new IllegalStateException("Multiple services available.");
    }
    return this.services.isEmpty() ? Optional.empty() : Optional.of(this.services.iterator().next());
  }

  public void addServiceListener(ServiceListener<ServiceType> listener) {
    this.listeners.add(listener);
  }

  public void removeServiceListener(ServiceListener<ServiceType> listener) {
    this.listeners.remove(listener);
  }
}

/*
 * Keeps the registered plugin data providers and tells change listeners whenever one is added or
 * removed. Presenters are found through the providers: either all of them at once, or the one
 * belonging to the provider whose UUID matches a string ID.
 */
package se.pelrabex.mt.queries.storage;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.plugin.MTDataPresenter;
import se.pelrabex.extensions.store.plugin.MTDataProvider;

public class ProviderHelper {

  private final EventListenerList listeners = new EventListenerList();
  private final List<MTDataProvider> providers =
          new CopyOnWriteArrayList<>();

  /**
   * Duplicates are not checked, and both add and remove fire a change even when the list did not
   * change.
   */
  public void addDataProvider(MTDataProvider provider) {
    providers.add(provider);
    fireChange();
  }

  public void removeDataProvider(MTDataProvider provider) {
    providers.remove(provider);
    fireChange();
  }

  public void addChangeListener(ChangeListener l) {
    listeners.add(ChangeListener.class, l);
  }

  public void removeChangeListener(ChangeListener l) {
    listeners.remove(ChangeListener.class, l);
  }
  
  /**
   * Read-only view of the live list, so later registrations show up in it.
   */
  public List<MTDataProvider> getDataProviders() {
    return Collections.unmodifiableList(providers);
  }

  /**
   * Providers whose getPresenter is empty are skipped.
   */
  public List<MTDataPresenter> getDataPresenters() {
    return getDataProviders().stream().map(
            MTDataProvider::getPresenter).filter(Optional::isPresent).map(
                    Optional::get).collect(Collectors.toList());
  }

  /**
   * Matches providerId against the string form of each provider UUID. A null ID, an unknown ID or
   * a matching provider without a presenter all give empty.
   */
  public Optional<MTDataPresenter> getDataPresenter(String providerId) {
    if (providerId == null) {
      return Optional.empty();
    }

    return getDataProviders().stream().filter((provider) -> {
      return providerId.equals(provider.getProviderUUID().toString());
    }).findAny().flatMap(MTDataProvider::getPresenter);
  }

  /**
   * Listeners run synchronously, on the thread that changed the providers.
   */
  private void fireChange() {
    ChangeEvent evt = new ChangeEvent(this);
    for(ChangeListener l : listeners.getListeners(ChangeListener.class)) {
      l.stateChanged(evt);
    }
  }

}

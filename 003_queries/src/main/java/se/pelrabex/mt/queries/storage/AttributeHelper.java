/*
 * Keeps the registry of attribute types, attribute filters and the plugins that handle them (data
 * types, presenters, editors and web widgets). For an attribute type it finds the matching data
 * type and, through that, a presenter, editor or web widget. Lookups chain: the type's data type
 * ID selects an AttributeDataType, and presenters, editors and widgets are chosen by whether they
 * support that data type. Changes to types and filters go out as property change events named
 * "attributeTypes" and "attributeFilters". Types stay sorted by title with AlphaNumComparator, and
 * getters hand out copies instead of the internal lists.
 */
package se.pelrabex.mt.queries.storage;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.AttributeWebWidget;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.mt.tools.text.AlphaNumComparator;

public class AttributeHelper {
      
  /**
   * Listeners registered here receive the "attributeTypes" and "attributeFilters" events.
   * PropertyChangeSupport skips firing when the old and new values are equal and non-null, which
   * is why the type events wrap both lists in AttributeTypePropertyList.
   */
  private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
  /**
   * Plain list kept sorted by title; it is only touched inside synchronized methods, and readers
   * get a copy from getAttributeTypes.
   */
  private final List<MTAttributeType> attributeTypes =
          new ArrayList<>();
  private final List<MTAttributeFilterType> attributeFilters =
          new CopyOnWriteArrayList<>();
  private final Collection<AttributeDataType> dataTypes =
          new CopyOnWriteArrayList<>();
  private final Collection<AttributePresenter> presenters =
          new CopyOnWriteArrayList<>();
  private final Collection<AttributeEditor> editors = 
          new CopyOnWriteArrayList<>();
  private final Collection<AttributeWebWidget> widgets = 
          new CopyOnWriteArrayList<>();  
  
  /**
   * Builds the sort order for values of the type with the given UUID: the type's data type and a
   * presenter supporting it are looked up, and the presenter builds the comparator from the type's
   * refinement for lang. If the UUID is unknown, or no data type or presenter matches, values are
   * compared by the natural order of getValue instead.
   */
  public Comparator<PreparedAttribute> getComparator(String attributeTypeUUID,
          MTLanguage lang) {
    return getAttributeType(attributeTypeUUID).flatMap((type) -> {
      return getPresenter(type).flatMap((presenter) -> {
        return getDataType(type).map((dataType) -> {
          return presenter.getComparator(type.getRefinement(lang), lang, 
                  dataType);
        });
      });
    }).orElse(Comparator.comparing(PreparedAttribute::getValue));
  }  
  
  public void addPropertyChangeListener(String property, 
          PropertyChangeListener l) {
    pcs.addPropertyChangeListener(property, l);
  }

  public void removePropertyChangeListener(String property, 
          PropertyChangeListener l) {
    pcs.removePropertyChangeListener(property, l);
  }  
  
  public synchronized void addDataType(AttributeDataType type) {
    dataTypes.add(type);
  }

  public synchronized void removeDataType(AttributeDataType type) {
    dataTypes.remove(type);
  }
  
  public synchronized void addWebWidget(AttributeWebWidget widget) {
    widgets.add(widget);
  }

  public synchronized void removeWebWidget(AttributeWebWidget widget) {
    widgets.remove(widget);
  }  

  public synchronized void addPresenter(AttributePresenter presenter) {
    presenters.add(presenter);
  }

  public synchronized void removePresenter(AttributePresenter presenter) {
    presenters.remove(presenter);
  }

  public synchronized void addEditor(AttributeEditor editor) {
    editors.add(editor);
  }

  public synchronized void removeEditor(AttributeEditor editor) {
    editors.remove(editor);
  }  
  
  /**
   * Replaces all types with the given list, whose entries are copied in and the list itself not
   * kept. Listeners are notified on the calling thread while this object's lock is still held.
   */
  public synchronized void setAttributeTypes(List<MTAttributeType> attributeTypes) {
    List<MTAttributeType> old = new ArrayList<>(this.attributeTypes);
    this.attributeTypes.clear();
    this.attributeTypes.addAll(attributeTypes);
    final AlphaNumComparator c = new AlphaNumComparator();
    Collections.sort(this.attributeTypes, (MTAttributeType o1, MTAttributeType o2) -> {
      return c.compare(o1.getTitle(), o2.getTitle());
    });
    // The new value is the sorted internal copy.
    pcs.firePropertyChange("attributeTypes",new AttributeTypePropertyList(old), new AttributeTypePropertyList(this.attributeTypes));
  }

  /**
   * Removing first means an entry equal to type under MTAttributeType.equals is replaced, not
   * duplicated; the re-sort then moves it to its title's place. If only the title of that entry
   * changed and the lists are otherwise equal, the event still fires, because
   * AttributeTypePropertyList also compares titles of entries with the same ID.
   */
  public synchronized void addAttributeType(MTAttributeType type) {
    List<MTAttributeType> old = new ArrayList<>(attributeTypes);
    attributeTypes.remove(type);
    attributeTypes.add(type);
    
    final AlphaNumComparator c = new AlphaNumComparator();
    Collections.sort(attributeTypes, (MTAttributeType o1, MTAttributeType o2) -> {
      return c.compare(o1.getTitle(), o2.getTitle());
    });
    
    pcs.firePropertyChange("attributeTypes",
            new AttributeTypePropertyList(old),
            new AttributeTypePropertyList(attributeTypes));
  }

  /**
   * Removing a type that is not in the list leaves it unchanged; old and new then compare equal
   * and no event is fired.
   */
  public synchronized void removeAttributeType(MTAttributeType type) {
    List<MTAttributeType> old = new ArrayList<>(attributeTypes);
    attributeTypes.remove(type);

    final AlphaNumComparator c = new AlphaNumComparator();
    Collections.sort(attributeTypes, (MTAttributeType o1, MTAttributeType o2) -> {
      return c.compare(o1.getTitle(), o2.getTitle());
    });    
    
    pcs.firePropertyChange("attributeTypes",
            new AttributeTypePropertyList(old),
            new AttributeTypePropertyList(attributeTypes));    
  }
  
  public synchronized void updateAttributeType(MTAttributeType type) {
    // addAttributeType already replaces, re-sorts and fires its own event.
    addAttributeType(type);
  }
  
  /**
   * Nothing checks for an existing entry, so a filter can be added twice. old is a snapshot while
   * the live list is passed as the new value; after an add their sizes differ, so the event always
   * fires.
   */
  public synchronized void addAttributeFilter(
          MTAttributeFilterType filter) {
    List<MTAttributeFilterType> old = new ArrayList<>(
            attributeFilters);
    attributeFilters.add(filter);
    pcs.firePropertyChange("attributeFilters", old, attributeFilters);
  }

  /**
   * If the filter is absent, the snapshot equals the list and PropertyChangeSupport fires nothing.
   */
  public synchronized void removeAttributeFilter(
          MTAttributeFilterType filter) {
    List<MTAttributeFilterType> old = new ArrayList<>(
            attributeFilters);
    attributeFilters.remove(filter);
    
    pcs.firePropertyChange("attributeFilters", old, attributeFilters);
  }

  public synchronized Collection<MTAttributeFilterType> getAttributeFilters() {
    return new ArrayList<>(attributeFilters);
  }
  
  public synchronized Collection<AttributeDataType> getDataTypes() {
    return new ArrayList<>(dataTypes);
  }
  
  /**
   * Matches the data type whose getID equals the type's getDataType; if several match, any one of
   * them may be returned.
   */
  public synchronized Optional<AttributeDataType> getDataType(MTAttributeType type) {
    return getDataTypes().stream().filter((dataType) -> {
      return dataType.getID().equals(type.getDataType());
    }).findAny();
  }  

  public synchronized Collection<AttributePresenter> getPresenters() {
    return new ArrayList<>(presenters);
  }

  /**
   * Empty when the type's data type is not registered or no presenter reports it as supported;
   * with several supporting presenters, any one may be chosen.
   */
  public synchronized Optional<AttributePresenter> getPresenter(MTAttributeType type) {
    return getDataType(type).flatMap((dataType) -> {
      return getPresenters().stream().filter((presenter) -> {
        return presenter.isSupported(dataType);
      }).findAny();
    });
  } 
  
  public synchronized Collection<AttributeEditor> getEditors() {
    return new ArrayList<>(editors);
  }

  /**
   * Same resolution as getPresenter, run against the registered editors.
   */
  public synchronized Optional<AttributeEditor> getEditor(MTAttributeType type) {
    return getDataType(type).flatMap((dataType) -> {
      return getEditors().stream().filter((editor) -> {
        return editor.isSupported(dataType);
      }).findAny();
    });
  } 
  
  public synchronized List<MTAttributeType> getAttributeTypes() {
    return new ArrayList<>(attributeTypes);
  } 
  
  /**
   * Symbol types are those with at least one connected symbol type; model types below are chosen
   * by isConnectedToModels instead.
   */
  public List<MTAttributeType> getTypesForSymbols() {
    return getAttributeTypes().stream().filter((type) -> {
      return !type.getConnectedSymbolTypes().isEmpty();
    }).collect(Collectors.toList());
  }
  
  public List<MTAttributeType> getTypesForModels() {
    return getAttributeTypes().stream().filter(MTAttributeType::isConnectedToModels).
            collect(Collectors.toList());
  }
  
  /**
   * Linear scan over a fresh copy, so it does not need the lock; empty when no type has that UUID.
   */
  public Optional<MTAttributeType> getAttributeType(String uuid) {
    return getAttributeTypes().stream().filter((type) -> {
      return type.getUUID().equals(uuid);
    }).findAny();
  }

  /**
   * True only when the UUID names a known type, its data type is registered and at least one
   * widget supports that data type; otherwise false.
   */
  public boolean hasWebWidget(String attributeTypeUUID) {
    return getAttributeType(attributeTypeUUID).flatMap((type) -> {
      return getDataType(type);
    }).map((dataType) -> {
      return widgets.stream().anyMatch((widget) -> {
        return widget.isSupported(dataType);
      });
    }).orElse(false);
  }
  
  /**
   * Used only as the values of the "attributeTypes" event, so that a title change alone still
   * makes old and new differ.
   */
  private static class AttributeTypePropertyList
          extends ArrayList<MTAttributeType> {
    
    public AttributeTypePropertyList(Collection<? extends MTAttributeType> c) {
      super(c);
    }

    // Lists also differ when an entry with the same ID has a changed title
    @Override
    public boolean equals(Object o) {
      if(o == this) {        
        return true;
      }
      if(!(o instanceof List)) {
        return false;
      }
      // Against a plain List, only the usual element-wise comparison applies.
      if(!(o instanceof AttributeTypePropertyList)) {
        return super.equals(o);
      }
      AttributeTypePropertyList other = (AttributeTypePropertyList) o;
      boolean equal = super.equals(other);
      if(equal) {
        // Only pairs at the same position with equal IDs are checked. For example, entry 0 with ID
        // 7 titled "A" against ID 7 titled "B" makes the lists unequal even though super.equals
        // passed.
        for(int i=0; i<size(); i++) {
          MTAttributeType a = get(i);
          MTAttributeType b = other.get(i);
          if(Objects.equals(a.getID(), b.getID())) {
            if(!Objects.equals(a.getTitle(), b.getTitle())) {
              equal = false;
              break;
            }
          }
        }
      }
      
      return equal;
    }
    
  }
}

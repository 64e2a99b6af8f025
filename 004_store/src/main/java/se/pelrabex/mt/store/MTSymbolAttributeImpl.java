/*
 * Description attribute that may belong to a symbol. Text and translation-flag changes are
 * reported back to that symbol, which either updates the attribute or drops it when it becomes
 * empty. The symbol's id is added when the attribute is converted to a ValueMap. expand loads full
 * data through DescriptionService when the map is not full, and copyOf takes over another
 * attribute's data.
 */
package se.pelrabex.mt.store;

import java.util.List;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.DescriptionService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;

/**
 * Represents a symbol attribute.
 */
public class MTSymbolAttributeImpl extends MTAbstractAttributeImpl {

  /**
   * May be null; every symbol callback and the symbolId entry are then skipped.
   */
  private MTSymbolImpl symbol;

  MTSymbolAttributeImpl(MTStoreImpl store, ValueMap valueMap, MTSymbolImpl symbol) {
    super(store, valueMap);
    this.symbol = symbol;
  }

  MTSymbolAttributeImpl(MTStoreImpl store, MTSymbolImpl symbol, MTAttributeTypeImpl type, long repositoryID) {
    super(store, type, repositoryID);
    this.symbol = symbol;
  }

  public void setSymbol(MTSymbolImpl symbol) {
    this.symbol = symbol;
  }

  @Override
  ValueMap toValueMap() {
    ValueMap vm = super.toValueMap();
    if (symbol != null) {
      vm.putLong("symbolId", symbol.getID());
    }
    return vm;
  }

  /**
   * expand the attributes
   *
   * @return the attribute with all data present
   * @throws MTAccessException
   */
  @Override
  public MTAttribute expand() throws MTAccessException {
    // A full map needs no fetch, so the same instance is returned.
    if (valueMap.isFull()) {
      return this;
    }
    try {

      // Only the first returned map is used; an empty result yields null, and this instance is
      // left unchanged either way.
      List<ValueMap> vmList = service(DescriptionService.class).getDescriptions(idList(getID()));
      return vmList.isEmpty() ? null : new MTSymbolAttributeImpl(getStore(), vmList.get(0), symbol);

    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error expanding attribute with id=" + getID(), t);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  @Override
  public void setTranslated(MTLanguage lang, boolean isTranslated) {
    super.setTranslated(lang, isTranslated);
    if (symbol != null) {
      symbol.updatedAttribute(this);
    }
  }

  @Override
  public void setData(MTLanguageHeader language, String text) {
    // The validated text is both stored and used for the emptiness check below.
    text = validate(text);
    super.setData(language, text);
    if (symbol != null) {
      // When both the text and the whole attribute are empty, the symbol drops the attribute
      // instead of updating it.
      if (isTextEmpty(text) && isAttributeEmpty()) {
        symbol.removeAttribute(this);
      } else {
        symbol.updatedAttribute(this);
      }
    }
  }

  @Override
  protected void removeAttribute() {
    if (symbol != null) {
      symbol.removeAttribute(this);
    }
  }

  void copyOf(MTSymbolAttributeImpl other) {
    // An existing id is kept; the other's id is taken only when this attribute is unsaved (id 0).
    if (getID() == 0 && other.getID() != 0) {
      valueMap.putLong("id", other.getID());
    }
    // Takes over repository, description type, type UUID, language texts and translation flags,
    // then the owning symbol.
    valueMap.putLong("repositoryID", other.getRepositoryID());
    valueMap.putValueMap("descriptionType", other.valueMap.getValueMap("descriptionType"));
    valueMap.putString("descriptionTypeUUID", other.valueMap.getString("descriptionTypeUUID"));
    valueMap.putMap("languageMap", other.valueMap.getMap("languageMap"));
    valueMap.putMap("translatedMap", other.valueMap.getMap("translatedMap"));
    symbol = other.symbol;
  }

}

/*
 * Model attribute that keeps a back-reference to its owning model and reports each text or
 * translation change to that model. When the model reference is set, the model is told about
 * updates, or asked to drop the attribute once the attribute becomes empty. expand fetches the
 * full description from DescriptionService only when the held value map is not already full.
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
 * Implementation of model attribute.
 *
 */
public class MTModelAttributeImpl extends MTAbstractAttributeImpl
        implements MTAttribute {
    /**
     * May be null, and every use below is guarded, so an attribute without a model still works but
     * notifies no one.
     */
    private MTModelImpl model;

    MTModelAttributeImpl(final MTStoreImpl store,
            final ValueMap valueMap,
            final MTModelImpl model) {
        super(store, valueMap);
        this.model = model;
    }

    MTModelAttributeImpl(final MTStoreImpl store,
            final MTModelImpl model,
            final MTAttributeTypeImpl type,
            final long repositoryId) {
        super(store, type, repositoryId);
        this.model = model;
    }

    /**
     * Sets the model.
     *
     * @param model model
     */
    public void setModel(final MTModelImpl model) {
        this.model = model;
    }

    /**
     * modelId is added only when a model is attached, so a detached attribute's map has no model
     * link.
     */
    @Override
    ValueMap toValueMap() {
        final ValueMap vm = super.toValueMap();
        if (model != null) {
            vm.putLong("modelId", model.getID());
        }

        return vm;
    }

    /**
     * A full map returns this unchanged. Otherwise a new instance bound to the same model is
     * returned, or null if the service finds no description for this ID. Service errors are
     * rethrown as MTAccessException or MTConnectException.
     */
    @Override
    public MTAttribute expand() throws MTAccessException {
        if (valueMap.isFull()) {
            return this;
        } else {
            try {
                final List<ValueMap> vmList;
                vmList = service(DescriptionService.class).getDescriptions(idList(getID()));
                return vmList.isEmpty() ? null
                        : new MTModelAttributeImpl(getStore(), vmList.get(0), model);
            } catch (final AccessDeniedException t) {
                throw new MTAccessException(
                        "Error expanding attribute with id=" + getID(), t);
            } catch (final ServiceConnectException ex) {
                throw new MTConnectException(ex);
            }
        }
    }

    @Override
    public void setTranslated(final MTLanguage lang,
            final boolean isTranslated) {
        super.setTranslated(lang, isTranslated);
        if (model != null) {
            model.updatedAttribute(this);
        }
    }

    /**
     * The text is stored first so the emptiness checks see the new state. Empty text on an
     * attribute that has no other data makes the model remove it. Any other change is reported as
     * an update.
     */
    @Override
    public void setData(final MTLanguageHeader language,
            String text) {
        text = validate(text);
        super.setData(language, text);
        if (model != null) {
            if (isTextEmpty(text) && isAttributeEmpty()) { // the attribute is removed as it becomes empty
                model.removeAttribute(this);
            } else {
                model.updatedAttribute(this);
            }
        }
    }

    /**
     * Removal is done by the model, and nothing happens when no model is attached.
     */
    @Override
    protected void removeAttribute() {
        if (model != null) {
            model.removeAttribute(this);
        }
    }
}

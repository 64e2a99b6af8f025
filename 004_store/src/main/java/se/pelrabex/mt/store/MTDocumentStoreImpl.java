/*
 * Wraps the DocumentService calls that look up documents and document types for the store API.
 * Each finder asks the service for ValueMaps and wraps each one in an MTDocumentImpl or
 * MTDocumentTypeImpl bound to the same store. Where a method catches service exceptions, it turns
 * AccessDeniedException into MTAccessException and ServiceConnectException into
 * MTConnectException. The single-ID lookups call the list finders with a one-element list and take
 * the first hit. The duplicate lookups are scoped to the store's current repository and current
 * language.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentStore;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.DocumentService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;

/**
 * Implementation class for the document extension of the store.
 *
 */
class MTDocumentStoreImpl extends AbstractMTImpl implements MTDocumentStore {

  /**
   * Constructs an implementation class for the document extension of the store.
   * @param store - the MT store implementation
   */
  MTDocumentStoreImpl(MTStoreImpl store) {
    super(store);
  }

  /** {@inheritDoc} */
  @Override
  public List<MTDocumentHeader> findDocumentHeaders(List<Long> idList)
      throws MTAccessException {
    try {
      List<MTDocumentHeader> result = new ArrayList<>();
      // The service is given a new ArrayList copied from idList rather than the caller's list
      // instance.
      List<ValueMap> valueMaps =
          service(DocumentService.class).getDocumentHeaders(new ArrayList<>(
          idList));
      for (ValueMap map : valueMaps) {
        // Header lookups still build full MTDocumentImpl objects, which the header list accepts.
        result.add(new MTDocumentImpl(getStore(), map));
      }
      return result;
    } catch (AccessDeniedException e) {
      throw new MTAccessException("Error loading document headers:", e);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  /** {@inheritDoc} */
  @Override
  public MTDocument findDocument(long documentID)
      throws MTAccessException {
    List<MTDocument> documents =
        findDocuments(idList(documentID));
    // If the ID is unknown and the service returns no match, this returns null instead of
    // throwing.
    return documents.isEmpty() ? null : documents.get(0);
  }

  /** {@inheritDoc}*/
  public MTDocument findDocument(String documentUUID)
      throws MTAccessException {
    // The UUID is looked up within the repository given by repoID(); a null map from the service
    // becomes a null result.
    ValueMap map =
        service(DocumentService.class).getDocumentByUUID(repoID(), documentUUID);
    return map != null ? new MTDocumentImpl(getStore(), map) : null;
  }

  /** {@inheritDoc}*/
  @Override
  public List<MTDocument> findDocuments(List<Long> idList)
      throws MTAccessException {
    try {
      List<MTDocument> result = new ArrayList<>();
      List<ValueMap> valueMaps =
          service(DocumentService.class).getDocuments(idList);
      for (ValueMap map : valueMaps) {
        result.add(new MTDocumentImpl(getStore(), map));
      }
      return result;
    } catch (AccessDeniedException e) {
      throw new MTAccessException("Error loading documents:", e);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  /** {@inheritDoc}*/
  public List<MTDocumentHeader> findDocumentsWithContent(MTRepository repo,
      MTLanguage lang, String content, int max)
      throws MTAccessException {
    try {
      List<MTDocumentHeader> result = new ArrayList<>();
      // Both repo and lang must be non-null because their IDs are read here; max is passed through
      // unchanged for the service to apply.
      for (ValueMap vm : service(DocumentService.class).getDocumentsWithContent(
          repo.getID(), lang.getID(), content, max)) {
        result.add(new MTDocumentImpl(getStore(), vm));
      }
      return result;
    } catch (AccessDeniedException e) {
      throw new MTAccessException("Error loading document type headers:", e);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  /** {@inheritDoc} */
  public MTDocumentType findDocumentType(long documentTypeID)
      throws MTAccessException {
    List<MTDocumentType> types =
        findDocumentTypes(idList(documentTypeID));
    // Same single-ID pattern as findDocument(long): an empty list gives null.
    return types.isEmpty() ? null : types.get(0);
  }

  /** {@inheritDoc}*/
  @Override
  public List<MTDocumentTypeHeader> findDocumentTypeHeaders(List<Long> idList)
      throws MTAccessException {
    try {
      List<MTDocumentTypeHeader> result = new ArrayList<>();
      for (ValueMap vm : service(DocumentService.class).getDocumentTypeHeaders(
          idList)) {
        result.add(new MTDocumentTypeImpl(getStore(), vm));
      }
      return result;
    } catch (AccessDeniedException e) {
      throw new MTAccessException("Error loading document type headers:", e);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  /** {@inheritDoc}*/
  @Override
  public List<MTDocumentType> findDocumentTypes(List<Long> idList)
      throws MTAccessException {
    try {
      List<MTDocumentType> result = new ArrayList<>();
      for (ValueMap vm : service(DocumentService.class).getDocumentTypes(idList)) {
        result.add(new MTDocumentTypeImpl(getStore(), vm));
      }
      return result;
    } catch (AccessDeniedException e) {
      throw new MTAccessException("Error loading document types:", e);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  /** {@inheritDoc}*/
  public List<List<MTDocumentHeader>> findDuplicateDocumentHeaders()
      throws MTAccessException {
    try {
      // Each inner list from the service is one group of duplicates, for example [[a, b], [c, d,
      // e]] becomes two groups of headers. The raw List cast is needed because Java generics are
      // invariant, so List<List<MTDocumentImpl>> cannot be returned directly as
      // List<List<MTDocumentHeader>>.
      return (List) service(DocumentService.class).getAllDuplicateDocuments(
          getStore().getCurrentRepository().getID(),
          getStore().getCurrentLanguage().getID()).stream().map(docs ->
          docs.stream().map(vm -> new MTDocumentImpl(getStore(), vm)).
              collect(Collectors.toList())).collect(Collectors.toList());
    } catch (AccessDeniedException e) {
      throw new MTAccessException("Error loading documents:", e);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  /** {@inheritDoc}*/
  public List<List<MTDocumentHeader>> findDuplicateDocumentHeaders(
      List<Long> idList)
      throws MTAccessException {
    try {
      // Works like the no-argument variant, but idList is also passed to the service along with
      // the current repository and language.
      return (List) service(DocumentService.class).getDuplicateDocuments(
          getStore().getCurrentRepository().getID(),
          getStore().getCurrentLanguage().getID(), idList).stream().map(docs ->
          docs.stream().map(vm -> new MTDocumentImpl(getStore(), vm)).
              collect(Collectors.toList())).collect(Collectors.toList());
    } catch (AccessDeniedException e) {
      throw new MTAccessException("Error loading documents:", e);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }
}

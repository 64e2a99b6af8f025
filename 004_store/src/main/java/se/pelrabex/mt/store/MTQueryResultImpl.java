/*
 * Holds the outcome of a store query as ID lists, one per entity kind, plus optional context maps
 * that tie each result ID to the context entities (such as models) it was found in. The store
 * fills it through setIDs, setStringIDs, setDocumentSources, setContextData and
 * setDocumentSourceContextData. Callers then read it through getIDs, size or the iterator getters.
 * These map a requested interface to one ID list and wrap that list in an MTBatchIterator
 * subclass, which loads entities from the store batch by batch. Context lookups go through
 * ContextData, which indexes each context map in both directions. Documents of external document
 * sources are kept apart as string IDs and are loaded straight from their DocumentSource objects.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTCategory;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTEntityProperty;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTStatus;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;

/**
 * Implementation of MTQueryResult.
 * A query result consists of (a) query result data (e.g. models, symbols,
 * documents) and (b) query result context (e.g. contexts describing
 * relationships between found models and symbols).
 */
public class MTQueryResultImpl extends AbstractMTImpl implements MTQueryResult {

   //                             <result class, <context type, context>
   private final Map<Class, Map<MTQuery.ResultContext, ContextData>> contextData = new HashMap<>();

   /**
    * Each list starts empty, so reading a kind that was never set yields no results rather than an
    * error. setIDs swaps in a new list, so a read-only view handed out earlier keeps showing the
    * old IDs.
    */
   private List<Long> models = new ArrayList<>();
   private List<Long> symbols = new ArrayList<>();
   private List<Long> documents = new ArrayList<>();
   private List<Long> colorSchemes = new ArrayList<>();
   private List<Long> attributeTypes = new ArrayList<>();
   private List<Long> documentTypes = new ArrayList<>();
   private List<Long> layerTypes = new ArrayList<>();
   private List<Long> lists = new ArrayList<>();
   private List<Long> variables = new ArrayList<>();
   private List<Long> timestamps = new ArrayList<>();
   private List<Long> images = new ArrayList<>();
   private List<Long> publishProfiles = new ArrayList<>();
   private List<Long> pluginData = new ArrayList<>();
   /**
    * User IDs are strings, and setStringIDs stores the caller's list itself rather than a copy.
    */
   private List<String> users = new ArrayList<>();
   private List<Long> subscribers = new ArrayList<>();
   private List<Long> entityProperties = new ArrayList<>();
   private List<Long> categories = new ArrayList<>();
   private List<Long> statuses = new ArrayList<>();

   /**
    * A document source query's results: all known sources, the document IDs by source class, and
    * per source and context type the context IDs of each document ID.
    */
   private Collection<DocumentSource> documentSources = new ArrayList<>();
   /**
    * String IDs are keyed by class, and getSourceDocumentIDs looks them up with source.getClass().
    * Contexts, by contrast, are keyed by the source object itself.
    */
   private final Map<Class, List<String>> stringIDs = new HashMap<>();
   private final Map<DocumentSource, Map<MTQuery.ResultContext, Map<String, Set<Long>>>> sourceContexts = new HashMap<>();

   public MTQueryResultImpl(MTStoreImpl store) {
      super(store);
   }

   /**
    * Set the entity IDs.
    *
    * @param type    the type of entities
    * @param idList  list of IDs
    */
   public void setIDs(Class type, List<Long> idList) {
      // The copy keeps later changes to the caller's list out of this result. The checks below
      // compare exact classes, so a type not listed, or a header interface such as MTModelHeader,
      // is ignored silently. getIDs, by contrast, matches by assignability.
      idList = new ArrayList<>(idList);
      if(type == MTModel.class) {
         models = idList;
      }
      else if(type == MTSymbol.class) {
         symbols = idList;
      }
      else if(type == MTDocument.class) {
         documents = idList;
      }
      else if(type == MTColorScheme.class) {
         colorSchemes = idList;
      }
      else if(type == MTAttributeType.class) {
         attributeTypes = idList;
      }
      else if(type == MTDocumentType.class) {
         documentTypes = idList;
      }
      else if(type == MTLayerType.class) {
         layerTypes = idList;
      }
      else if(type == MTList.class) {
         lists = idList;
      }
      else if(type == MTVariable.class) {
         variables = idList;
      }
      else if(type == MTImage.class) {
         images = idList;
      }
      else if(type == MTTimestamp.class) {
         timestamps = idList;
      }
      else if(type == MutablePublishProfile.class) {
         publishProfiles = idList;
      }
      else if(type == MTPluginData.class) {
         pluginData = idList;
      }
      else if(type == MTSubscriber.class) {
         subscribers = idList;
      }
      else if(type == MTEntityProperty.class) {
         entityProperties = idList;
      }
      else if(type == MTCategory.class) {
         categories = idList;
      }
      else if(type == MTStatus.class) {
         statuses = idList;
      }
   }

   /**
    * User IDs are strings, so they get their own setter. Any other type is a document source's
    * class, whose document IDs getStringIDs returns.
    */
   void setStringIDs(Class type, List<String> idList) {
      // Only the exact MTUser class selects the user list; any other class, even a user header
      // type, is stored as a source class.
      if(type == MTUser.class) {
         users = idList;
      }
      else {
         // Copied so the caller's list can change afterwards without affecting this result.
         stringIDs.put(type, new ArrayList<>(idList));
      }
   }

   void setDocumentSources(Collection<DocumentSource> sources) {
      // The order of this collection sets the order in which documents of different sources appear
      // in getSourceDocumentIDs and getSourceDocuments.
      documentSources = new ArrayList<>(sources);
   }

   /**
    * @param data each document ID of the source mapped to the IDs of its contexts
    */
   void setDocumentSourceContextData(DocumentSource source, MTQuery.ResultContext context,
                                     Map<String, Set<Long>> data) {
      // A second call for the same source and context replaces the earlier map; the map is stored
      // as given.
      sourceContexts.computeIfAbsent(source, s -> new HashMap<>()).put(context, data);
   }

   @Override
   public <T> List<String> getStringIDs(Class<T> type) {
      // With no IDs recorded for the class, the interface's own default answer is returned
      // instead.
      return stringIDs.containsKey(type)
         ? Collections.unmodifiableList(stringIDs.get(type))
         : MTQueryResult.super.getStringIDs(type);
   }

   /**
    * Sets the context data for results of the given type.
    *
    * @param type    the type of results
    * @param context the context type
    * @param data    context entity IDs mapped to result IDs
    */
   public void setContextData(Class type, MTQuery.ResultContext context,
                              Map<Long, Set<Long>> data) {
      // ContextData builds its reverse index once, here, from data as it is now. A second call for
      // the same type and context replaces the earlier entry. Lookups later use the exact Class
      // object passed here, so data stored under MTSymbol.class is not found by asking with
      // MTSymbolHeader.class.
      ContextData contextEntry = new ContextData(context, data);
      contextData.computeIfAbsent(type, t -> new HashMap<>())
         .put(context, contextEntry);
   }

   /**
    * Users are counted from their string list. Every other type goes through getIDs, which throws
    * IllegalArgumentException for a type it does not handle.
    */
   public int size(Class type) {
      if(MTUserHeader.class.isAssignableFrom(type)) {
         return getUserIDs().size();
      }
      return getIDs(type).size();
   }

   @Override
   @SuppressWarnings("unchecked")
   public <T, S> List<S> getIDs(Class<T> type) {
      // Document.class is matched exactly and answers with source document IDs, not Long values; a
      // null context type means no context filtering.
      if(type == Document.class) {
         return (List<S>) getSourceDocumentIDs(null, 0);
      }
      // Checks run in order and the first assignable match wins, so a type assignable to several
      // of these interfaces gets the list of the earliest one.
      if(MTModelHeader.class.isAssignableFrom(type)) {
         return (List<S>) getModelIDs();
      }
      if(MTSymbolHeader.class.isAssignableFrom(type)) {
         return (List<S>) getSymbolIDs();
      }
      if(MTDocumentHeader.class.isAssignableFrom(type)) {
         return (List<S>) getDocumentIDs();
      }
      if(MTColorSchemeHeader.class.isAssignableFrom(type)) {
         return (List<S>) getColorSchemeIDs();
      }
      if(MTAttributeTypeHeader.class.isAssignableFrom(type)) {
         return (List<S>) getAttributeTypeIDs();
      }
      if(MTDocumentTypeHeader.class.isAssignableFrom(type)) {
         return (List<S>) getDocumentTypeIDs();
      }
      if(MTLayerTypeHeader.class.isAssignableFrom(type)) {
         return (List<S>) getLayerTypeIDs();
      }
      if(MTListHeader.class.isAssignableFrom(type)) {
         return (List<S>) getListIDs();
      }
      // Variables, images, timestamps, publish profiles, plugin data, subscribers and entity
      // properties have no header interface here, so their full interface is tested.
      if(MTVariable.class.isAssignableFrom(type)) {
         return (List<S>) getVariableIDs();
      }
      if(MTImage.class.isAssignableFrom(type)) {
         return (List<S>) getImageIDs();
      }
      if(MTTimestamp.class.isAssignableFrom(type)) {
         return (List<S>) getTimestampIDs();
      }
      if(MutablePublishProfile.class.isAssignableFrom(type)) {
         return (List<S>) getPublishProfileIDs();
      }
      if(MTPluginData.class.isAssignableFrom(type)) {
         return (List<S>) getPluginDataIDs();
      }
      if(MTSubscriber.class.isAssignableFrom(type)) {
         return (List<S>) getSubscriberIDs();
      }
      if(MTEntityProperty.class.isAssignableFrom(type)) {
         return (List<S>) getEntityPropertyIDs();
      }
      if(MTUserHeader.class.isAssignableFrom(type)) {
         return (List<S>) getUserIDs();
      }
      if(MTCategoryHeader.class.isAssignableFrom(type)) {
         // Categories and statuses have no private getter and are wrapped read-only here; they
         // have no iterator anywhere in this class.
         return (List<S>) Collections.unmodifiableList(categories);
      }
      if(MTStatusHeader.class.isAssignableFrom(type)) {
         return (List<S>) Collections.unmodifiableList(statuses);
      }
      // Reached for any type outside the list above; size relies on this to reject unknown types.
      throw new IllegalArgumentException(
         "Cannot return ID:s for interface: " + type.getName());
   }

   @Override
   @SuppressWarnings("unchecked")
   public <T> MTIterator<T> getCompleteIterator(Class<T> type) {
      // Only models and symbols have complete forms; any other type throws.
      if(MTModelHeader.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getCompleteModels();
      }
      if(MTSymbolHeader.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getCompleteSymbols();
      }
      throw new IllegalArgumentException(
         "Cannot return complete entities for interface: " + type.getName());
   }

   @Override
   @SuppressWarnings("unchecked")
   public <T> MTIterator<T> getIterator(Class<T> type) {
      // The first assignable match wins, so a more specific interface has to be tested before any
      // interface it extends. For example, MTCompleteModel comes before MTModel, which comes
      // before MTModelHeader. Keep that order when adding kinds.
      if(type == Document.class) {
         return (MTIterator<T>) getSourceDocuments(null, 0);
      }
      if(MTCompleteModel.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getCompleteModels();
      }
      if(MTModel.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getModels();
      }
      if(MTModelHeader.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getModelHeaders();
      }
      if(MTCompleteSymbol.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getCompleteSymbols();
      }
      if(MTSymbol.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getSymbols();
      }
      if(MTSymbolHeader.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getSymbolHeaders();
      }
      if(MTDocument.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getDocuments();
      }
      if(MTDocumentHeader.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getDocumentHeaders();
      }
      if(MTColorScheme.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getColorSchemes();
      }
      if(MTAttributeType.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getAttributeTypes();
      }
      if(MTAttributeTypeHeader.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getAttributeTypeHeaders();
      }
      if(MTDocumentType.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getDocumentTypes();
      }
      if(MTDocumentTypeHeader.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getDocumentTypeHeaders();
      }
      if(MTLayerType.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getLayerTypes();
      }
      if(MTLayerTypeHeader.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getLayerTypeHeaders();
      }
      // Lists are matched through their header interface, but the iterator yields full MTList
      // entities.
      if(MTListHeader.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getLists();
      }
      if(MTVariable.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getVariables();
      }
      if(MTImage.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getImages();
      }
      if(MTTimestamp.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getTimestamps();
      }
      if(MutablePublishProfile.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getPublishProfiles();
      }
      if(MTPluginData.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getPluginData();
      }
      // MTUser is checked before MTUserHeader for the same ordering reason as the model and symbol
      // checks.
      if(MTUser.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getUsers();
      }
      if(MTUserHeader.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getUserHeaders();
      }
      if(MTSubscriber.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getSubscribers();
      }
      if(MTEntityProperty.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getEntityProperties();
      }
      throw new IllegalArgumentException(
         "Cannot return iterator for interface: " + type.getName());
   }

   @Override
   @SuppressWarnings("unchecked")
   public <T> MTIterator<T> getHeaderIterator(Class<T> type) {
      // Documents of sources have no separate header form, so the full documents are returned.
      if(type == Document.class) {
         return (MTIterator<T>) getSourceDocuments(null, 0);
      }
      if(MTModelHeader.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getModelHeaders();
      }
      if(MTSymbolHeader.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getSymbolHeaders();
      }
      if(MTDocumentHeader.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getDocumentHeaders();
      }
      if(MTColorSchemeHeader.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getColorSchemeHeaders();
      }
      if(MTAttributeTypeHeader.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getAttributeTypeHeaders();
      }
      if(MTDocumentTypeHeader.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getDocumentTypeHeaders();
      }
      if(MTLayerTypeHeader.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getLayerTypeHeaders();
      }
      if(MTUserHeader.class.isAssignableFrom(type)) {
         return (MTIterator<T>) getUserHeaders();
      }
      throw new IllegalArgumentException(
         "Cannot return header iterator for interface: " + type.getName());
   }

   /**
    * @param type - the class of the entity
    */
   @SuppressWarnings("unchecked")
   public <U> MTIterator<U> getAvailableContextHeaders(Class type,
                                                       MTQuery.ResultContext contextType) {
      // Only MODEL contexts have a header loader. Any other context type yields an empty iterator,
      // even when context IDs were recorded for it.
      switch(contextType) {
         case MODEL:
            // Return all model headers
            return (MTIterator<U>)
               new MTBatchIterator.ModelHeaders(getStore(),
                                                getAvailableContexts(type, contextType));
         default:
            return (MTIterator<U>)
               new MTBatchIterator.EmptyIterator<>();
      }
   }

   public <T> List<Long>
   getAvailableContexts(Class<T> type, MTQuery.ResultContext contextType) {
      // For source documents, the result is the union of every context of contextType across all
      // sources. It is deduplicated through a set, so its order is not defined. For example, if
      // source A's documents sit in models {1,2} and source B's in {2,3}, the result holds 1, 2
      // and 3 once each.
      if(type == Document.class) {
         // The contexts any document of any source was found in.
         Set<Long> contexts = new HashSet<>();
         sourceContexts.values().stream().map(m -> m.getOrDefault(contextType, Map.of()))
                       .forEach(m -> m.values().forEach(contexts::addAll));
         return new ArrayList<>(contexts);
      }
      // Otherwise the answer is the keys of the context map recorded for this exact type and
      // context type, or an empty list if none was recorded.
      return Optional.ofNullable(contextData.get(type))
                     .map(m -> m.get(contextType))
                     .map(data -> data.getAvailableContexts())
                     .orElse(new ArrayList<>());
   }

   public <T> List<Long> getContextIDs(Class<T> type,
                                       MTQuery.ResultContext contextType,
                                       long context) {
      // Only MODEL contexts with symbol or document types are served. Any other pairing breaks out
      // to the exception, even if setContextData stored data for it. The call below is the private
      // three-argument getIDs, which reads context data, not the result lists.
      switch(contextType) {
         case MODEL:
            if(MTSymbolHeader.class.isAssignableFrom(type)) {
               return getIDs(type, contextType, context);
            }

            if(MTDocumentHeader.class.isAssignableFrom(type)) {
               return getIDs(type, contextType, context);
            }
            break;
      }

      throw new IllegalArgumentException(
         "The context [" + contextType.name() +
            "] is not available for query type [" + type.getSimpleName() + "]");
   }

   public <T> List<Long> getResultContexts(Class<T> type,
                                           MTQuery.ResultContext contextType,
                                           long resultID) {
      // Mirror of getContextIDs in the reverse direction: from one result ID to the IDs of the
      // contexts it was found in.
      switch(contextType) {
         case MODEL:
            if(MTSymbolHeader.class.isAssignableFrom(type)) {
               return getContexts(type, contextType, resultID);
            }

            if(MTDocumentHeader.class.isAssignableFrom(type)) {
               return getContexts(type, contextType, resultID);
            }
            break;
      }

      throw new IllegalArgumentException(
         "The context [" + contextType.name() +
            "] is not available for query type [" + type.getSimpleName() + "]");
   }

   /**
    * @param type - the class of results returned
    * @param contextType - the context type
    * @param context - the context entity id
    */
   @SuppressWarnings("unchecked")
   public <T> MTIterator<T> getContextIterator(Class<T> type,
                                               MTQuery.ResultContext contextType,
                                               long context) {
      // Source documents are handled before the switch, so they are filtered by any context type,
      // using the per-source context maps rather than ContextData.
      if(type == Document.class) {
         return (MTIterator<T>) getSourceDocuments(contextType, context);
      }
      switch(contextType) {
         case MODEL:
            // Symbols and documents found in the given context are loaded as full entities,
            // through the same batch loaders as the unfiltered iterators.
            if(MTSymbolHeader.class.isAssignableFrom(type)) {
               return (MTIterator<T>)
                  new MTBatchIterator.Symbols(getStore(),
                                              getIDs(type, contextType,
                                                     context));
            }

            if(MTDocumentHeader.class.isAssignableFrom(type)) {
               return (MTIterator<T>)
                  new MTBatchIterator.Documents(getStore(),
                                                getIDs(type, contextType,
                                                       context));
            }

            break;
      }
      throw new IllegalArgumentException(
         "The context [" + contextType.name() +
            "] is not available for query type [" + type.getSimpleName() + "]");
   }

   /**
    * @param type - the class of results returned
    * @param contextType - the context type
    * @param context - the context entity id
    */
   @SuppressWarnings("unchecked")
   public <T> MTIterator<T>
   getContextHeaderIterator(Class<T> type,
                            MTQuery.ResultContext contextType,
                            long context) {
      // Unlike getContextIterator, there is no branch for source documents, so Document.class
      // throws here.
      switch(contextType) {
         case MODEL:
            if(MTSymbolHeader.class.isAssignableFrom(type)) {
               return (MTIterator<T>)
                  new MTBatchIterator.SymbolHeaders(getStore(),
                                                    getIDs(type, contextType,
                                                           context));
            }

            if(MTDocumentHeader.class.isAssignableFrom(type)) {
               return (MTIterator<T>)
                  new MTBatchIterator.DocumentHeaders(getStore(),
                                                      getIDs(type, contextType,
                                                             context));
            }
            break;
      }
      throw new IllegalArgumentException(
         "Cannot return complete entities for interface: " + type.getName() +
            " and context " + contextType.name());
   }

   @SuppressWarnings("unchecked")
   public <T> MTIterator<T>
   getContextCompleteIterator(Class<T> type,
                              MTQuery.ResultContext contextType,
                              long context) {
      switch(contextType) {
         case MODEL:
            // Only symbols have a complete form per context; documents and every other type throw.
            if(MTSymbolHeader.class.isAssignableFrom(type)) {
               return (MTIterator<T>)
                  new MTBatchIterator.CompleteSymbols(getStore(),
                                                      getIDs(type, contextType,
                                                             context));
            }
            break;
      }
      throw new IllegalArgumentException(
         "The context [" + contextType.name() +
            "] is not available for query type [" + type.getSimpleName() + "]");
   }

   private <T> List<Long>
   getIDs(Class<T> type, MTQuery.ResultContext contextType, long context) {
      // Returns an empty list when nothing was recorded for the type or context type, or when the
      // context entity matched nothing. Each call returns a new list.
      return Optional.ofNullable(contextData.get(type))
                     .map(m -> m.get(contextType))
                     .map(data -> data.getMatches(context))
                     .orElse(new ArrayList<>());
   }

   private <T> List<Long>
   getContexts(Class<T> type, MTQuery.ResultContext contextType, long resultID) {
      return Optional.ofNullable(contextData.get(type))
                     .map(m -> m.get(contextType))
                     .map(data -> data.getContexts(resultID))
                     .orElse(new ArrayList<>());
   }

   /**
    * Holds one context map for one result type and keeps it indexed both ways. Context to results
    * is the map as given; results to contexts is built once in the constructor.
    */
   private class ContextData {

      private final MTQuery.ResultContext contextType;

      // <context entity id, result ids
      private final Map<Long, Set<Long>> contextGroups;

      // <result id, context entity ids>
      private final Map<Long, Set<Long>> resultContexts;

      public ContextData(MTQuery.ResultContext context,
                         Map<Long, Set<Long>> data) {
         this.contextType = context;
         this.contextGroups = data;
         this.resultContexts = new HashMap<>();
         // Inverts the map. For example, {10→{1,2}, 11→{2}} gives resultContexts {1→{10},
         // 2→{10,11}}, so a result found in several contexts lists all of them.
         data.entrySet()
             .forEach(e -> {
                long contextID = e.getKey();
                e.getValue()
                 .forEach(
                    resultID -> {
                       resultContexts.computeIfAbsent(resultID,
                                                      k -> new HashSet<>())
                                     .add(contextID);
                    });
             });
      }

      public MTQuery.ResultContext getContextType() {
         return contextType;
      }

      /**
       * Key order follows the hash map and is not defined; a new list is returned each time.
       */
      public List<Long> getAvailableContexts() {
         return new ArrayList<>(contextGroups.keySet());
      }

      /**
       * An unknown context yields an empty list; the copy keeps callers from changing the stored
       * set.
       */
      public List<Long> getMatches(long context) {
         return new ArrayList<>(
            contextGroups.getOrDefault(context, new HashSet<>()));
      }

      public List<Long> getContexts(long resultId) {
         return new ArrayList<>(
            resultContexts.getOrDefault(resultId, new HashSet<>()));
      }
   }

   /**
    * A read-only view of the current list; each iterator getter below passes the same IDs to its
    * batch iterator.
    */
   private List<Long> getModelIDs() {
      return Collections.unmodifiableList(models);
   }

   private MTIterator<MTModelHeader> getModelHeaders() {
      return new MTBatchIterator.ModelHeaders(getStore(), getModelIDs());
   }

   private MTIterator<MTModel> getModels() {
      return new MTBatchIterator.Models(getStore(), getModelIDs());
   }

   private MTIterator<MTCompleteModel> getCompleteModels() {
      return new MTBatchIterator.CompleteModels(getStore(), getModelIDs());
   }

   private List<Long> getSymbolIDs() {
      return Collections.unmodifiableList(symbols);
   }

   private MTIterator<MTSymbolHeader> getSymbolHeaders() {
      return new MTBatchIterator.SymbolHeaders(getStore(), getSymbolIDs());
   }

   private MTIterator<MTSymbol> getSymbols() {
      return new MTBatchIterator.Symbols(getStore(), getSymbolIDs());
   }

   private MTIterator<MTCompleteSymbol> getCompleteSymbols() {
      return new MTBatchIterator.CompleteSymbols(getStore(), getSymbolIDs());
   }

   private List<Long> getDocumentIDs() {
      return Collections.unmodifiableList(documents);
   }

   private MTIterator<MTDocumentHeader> getDocumentHeaders() {
      return new MTBatchIterator.DocumentHeaders(getStore(), getDocumentIDs());
   }

   private MTIterator<MTDocument> getDocuments() {
      return new MTBatchIterator.Documents(getStore(), getDocumentIDs());
   }

   private List<Long> getColorSchemeIDs() {
      return Collections.unmodifiableList(colorSchemes);
   }

   private MTIterator<MTColorScheme> getColorSchemes() {
      return new MTBatchIterator.ColorSchemes(getStore(), getColorSchemeIDs());
   }

   private MTIterator<MTColorSchemeHeader> getColorSchemeHeaders() {
      return new MTBatchIterator.ColorSchemeHeaders(getStore(),
                                                    getColorSchemeIDs());
   }

   private List<Long> getPublishProfileIDs() {
      return Collections.unmodifiableList(publishProfiles);
   }

   private MTIterator<MutablePublishProfile> getPublishProfiles() {
      return new MTBatchIterator.PublishProfiles(getStore(),
                                                 getPublishProfileIDs());
   }

   private List<Long> getAttributeTypeIDs() {
      return Collections.unmodifiableList(attributeTypes);
   }

   private MTIterator<MTAttributeType> getAttributeTypes() {
      return new MTBatchIterator.AttributeTypes(getStore(),
                                                getAttributeTypeIDs());
   }

   private MTIterator<MTAttributeTypeHeader> getAttributeTypeHeaders() {
      return new MTBatchIterator.AttributeTypeHeaders(getStore(),
                                                      getAttributeTypeIDs());
   }

   private List<Long> getDocumentTypeIDs() {
      return Collections.unmodifiableList(documentTypes);
   }

   private MTIterator<MTDocumentType> getDocumentTypes() {
      return new MTBatchIterator.DocumentTypes(getStore(), getDocumentTypeIDs());
   }

   private MTIterator<MTDocumentTypeHeader> getDocumentTypeHeaders() {
      return new MTBatchIterator.DocumentTypeHeaders(getStore(),
                                                     getDocumentTypeIDs());
   }

   private List<Long> getLayerTypeIDs() {
      return Collections.unmodifiableList(layerTypes);
   }

   private MTIterator<MTLayerType> getLayerTypes() {
      return new MTBatchIterator.LayerTypes(getStore(), getLayerTypeIDs());
   }

   private MTIterator<MTLayerTypeHeader> getLayerTypeHeaders() {
      return new MTBatchIterator.LayerTypeHeaders(getStore(),
                                                  getLayerTypeIDs());
   }

   private List<Long> getListIDs() {
      return Collections.unmodifiableList(lists);
   }

   private MTIterator<MTList> getLists() {
      return new MTBatchIterator.Lists(getStore(), getListIDs());
   }

   private List<Long> getVariableIDs() {
      return Collections.unmodifiableList(variables);
   }

   private MTIterator<MTVariable> getVariables() {
      return new MTBatchIterator.Variables(getStore(), getVariableIDs());
   }

   private List<Long> getImageIDs() {
      return Collections.unmodifiableList(images);
   }

   private MTIterator<MTImage> getImages() {
      return new MTBatchIterator.Images(getStore(), getImageIDs());
   }

   private List<Long> getTimestampIDs() {
      return Collections.unmodifiableList(timestamps);
   }

   private MTIterator<MTTimestamp> getTimestamps() {
      return new MTBatchIterator.Timestamps(getStore(), getTimestampIDs());
   }

   private List<Long> getPluginDataIDs() {
      return Collections.unmodifiableList(pluginData);
   }

   private MTIterator<MTPluginData> getPluginData() {
      return new MTBatchIterator.PluginData(getStore(), pluginData);
   }

   private List<Long> getSubscriberIDs() {
      return Collections.unmodifiableList(subscribers);
   }

   private MTIterator<MTSubscriber> getSubscribers() {
      return new MTBatchIterator.Subscribers(getStore(), subscribers);
   }

   private List<Long> getEntityPropertyIDs() {
      return Collections.unmodifiableList(entityProperties);
   }

   private MTIterator<MTEntityProperty> getEntityProperties() {
      return new MTBatchIterator.EntityProperties(getStore(), entityProperties);
   }

   private List<String> getUserIDs() {
      return Collections.unmodifiableList(users);
   }

   private MTIterator<MTUserHeader> getUserHeaders() {
      return new MTBatchIterator.UserHeaders(getStore(), users);
   }

   private MTIterator<MTUser> getUsers() {
      return new MTBatchIterator.Users(getStore(), users);
   }

   /**
    * The documents of the sources, source by source in the order of their IDs; with a context type
    * only those found in that context. Each batch is read from each source with all its metadata.
    */
   private MTIterator<Document> getSourceDocuments(MTQuery.ResultContext contextType, long context) {
      // The IDs are fixed when the iterator is created. Each batch is then split by source: for
      // every source, in documentSources order, the batch IDs whose source ID matches are fetched
      // together with the source's metadata types. For example, batch [A:x, B:y, A:z] becomes
      // A.getDocuments([x, z]) followed by B.getDocuments([y]). A source with no IDs in the batch
      // is not called.
      List<Document.DocumentID> ids = getSourceDocumentIDs(contextType, context);
      return new MTBatchIterator<Document, Document.DocumentID>(getStore(), ids) {
         @Override
         List<Document> load(List<Document.DocumentID> batch) {
            List<Document> documents = new ArrayList<>();
            for(DocumentSource source : documentSources) {
               List<String> sourceIds = batch.stream().filter(id -> id.getSource().equals(source.getID()))
                                      .map(Document.DocumentID::getId).collect(Collectors.toList());
               if(!sourceIds.isEmpty()) {
                  documents.addAll(source.getDocuments(sourceIds, source.getMetaDataTypes()));
               }
            }
            return documents;
         }
      };
   }

   private List<Document.DocumentID> getSourceDocumentIDs(MTQuery.ResultContext contextType, long context) {
      List<Document.DocumentID> ids = new ArrayList<>();
      for(DocumentSource source : documentSources) {
         // A null context type means no filtering. Otherwise a source with no map for this context
         // type gets an empty map, and none of its IDs pass.
         Map<String, Set<Long>> contexts = contextType == null ? null
            : sourceContexts.getOrDefault(source, Map.of()).getOrDefault(contextType, Map.of());
         // Sources with no string IDs recorded under their class contribute nothing.
         for(String id : stringIDs.getOrDefault(source.getClass(), List.of())) {
            // With filtering, an ID is kept only if its context set contains context. For example,
            // with context 5, ID "d1" with contexts {5,7} is kept, while an ID missing from the
            // map is checked against an empty set and dropped.
            if(contexts == null || contexts.getOrDefault(id, Set.of()).contains(context)) {
               ids.add(new Document.DocumentID(source.getID(), id));
            }
         }
      }
      return ids;
   }
}

/*
 * Prepares and runs one revision operation on a single model or symbol through the remote
 * RevisionService: locking it, creating a new revision, adding a log entry or reverting to an
 * older revision. A constructor combines the public operation type with the target kind into a
 * private ActualOpType and, for a revert, loads the current and target revisions. It then calls
 * findObjects, which gathers the affected models and symbols and requests their locks, recording
 * the outcome in locksOk. Callers inspect getModels, getSymbols and hasLocks, then call
 * performOperation, which requires the locks, waits for pending saves, runs the branch for the
 * operation type and fires store events for changed or newly created revisions. Service exceptions
 * are translated into the store's MT exception types.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import se.pelrabex.extensions.merge.Difference;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.RevisionService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.tools.concurrent.WorkChain;

/**
 * Implementation of {@link MTRevisionOperation}.
 */
public class MTRevisionOperationImpl extends AbstractMTImpl
    implements MTRevisionOperation
{
  /**
   * The targeted model or symbol; constructors store an MTModelImpl or MTSymbolImpl here, and the
   * branches cast it back according to operationType.
   */
  private MTDataObject dataObject;
  /**
   * Kept only for getOperationType; all branching uses operationType instead.
   */
  private MTRevisionOperation.OperationType opType;
  /**
   * opType combined with whether the target is a model or a symbol; set in the constructor before
   * findObjects reads it.
   */
  private ActualOpType operationType;
  /**
   * Assigned only at the end of findObjects: true when nothing needed locking or the service
   * granted every requested lock.
   */
  private boolean locksOk = false;
  /**
   * Models affected by the operation; filled by findObjects for locking and, once new revisions
   * exist, cleared and refilled by fireNewRevisionsCreated.
   */
  private Collection<MTModel> models = new HashSet<>();
  /**
   * Symbols affected by the operation, kept the same way as models.
   */
  private Collection<MTSymbol> symbols = new HashSet<>();
  /**
   * Loaded only when the model constructor gets a revert target; findObjects repoints vertex
   * symbols inside this loaded copy before it is merged.
   */
  private MTCompleteModel revertToModel;
  /**
   * Current model revision; performOperation replaces it with a freshly created revision when the
   * current one is revision locked.
   */
  private MTCompleteModel currentModel;
  /**
   * Loaded only when the symbol constructor gets a revert target.
   */
  private MTCompleteSymbol revertToSymbol;
  /**
   * Current symbol revision; replaced by a newly created revision in performOperation when it is
   * locked and differs from the target.
   */
  private MTCompleteSymbol currentSymbol;
  /**
   * Maps a current symbol revision to the old revision it is reverted to; filled by findObjects
   * for model reverts only when hasDifferences reports a difference.
   */
  private Map<MTCompleteSymbol, MTCompleteSymbol> revertedSymbols = new HashMap<>();
  /**
   * Symbols of the old model revision that the current workspace does not contain;
   * performOperation inserts them into snapshot_symbol before merging the model.
   */
  private Set<MTCompleteSymbol> addedSymbols = new HashSet<>();

  /**
   * Builds an operation for a model. A REVERT_TO_REVISION request needs a non-null revertTo,
   * because only then are both revisions loaded for findObjects to compare.
   */
  public MTRevisionOperationImpl(MTStoreImpl store, MTModelImpl model, OperationType opType,
      MTRevisionInfo revertTo)
  {
    super(store);
    this.dataObject = model;
    this.opType = opType;
    if (revertTo != null)
    {
      this.currentModel = model.load();
      // The target revision is looked up by its ID in the model store and loaded in full.
      this.revertToModel = store.getModelStore().findModel(revertTo.getID()).load();
    }
    // Any opType other than lock, create or revert becomes a change, which only appends to the
    // revision log.
    if (opType == OperationType.LOCK_REVISION)
    {
      operationType = ActualOpType.LOCK_MODEL_REVISION;
    }
    else if (opType == OperationType.CREATE_REVISION)
    {
      operationType = ActualOpType.CREATE_MODEL_REVISION;
    }
    else if (opType == OperationType.REVERT_TO_REVISION)
    {
      operationType = ActualOpType.REVERT_MODEL_REVISION;
    }
    else
    {
      operationType = ActualOpType.CHANGE_MODEL_REVISION;
    }
    // Must run last: it branches on operationType and, for reverts, reads the revisions loaded
    // above.
    findObjects();
  }

  /**
   * Builds an operation without a revert target.
   */
  public MTRevisionOperationImpl(MTStoreImpl store, MTModelImpl model, OperationType opType)
  {
    this(store, model, opType, null);
  }

  /**
   * Symbol counterpart of the model constructor, mapping opType onto the symbol variants of
   * ActualOpType.
   */
  public MTRevisionOperationImpl(MTStoreImpl store, MTSymbolImpl symbol, OperationType opType,
      MTRevisionInfo revertTo)
  {
    super(store);
    this.dataObject = symbol;
    this.opType = opType;
    if (revertTo != null)
    {
      this.currentSymbol = symbol.load();
      this.revertToSymbol = store.getSymbolStore().findSymbol(revertTo.getID()).load();
    }
    if (opType == OperationType.LOCK_REVISION)
    {
      operationType = ActualOpType.LOCK_SYMBOL_REVISION;
    }
    else if (opType == OperationType.CREATE_REVISION)
    {
      operationType = ActualOpType.CREATE_SYMBOL_REVISION;
    }
    else if (opType == OperationType.REVERT_TO_REVISION)
    {
      operationType = ActualOpType.REVERT_SYMBOL_REVISION;
    }
    else
    {
      operationType = ActualOpType.CHANGE_SYMBOL_REVISION;
    }
    // Runs after operationType and the symbol revisions are set, for the same reason as in the
    // model constructor.
    findObjects();
  }

  public MTRevisionOperationImpl(MTStoreImpl store, MTSymbolImpl symbol, OperationType opType)
  {
    this(store, symbol, opType, null);
  }

  public OperationType getOperationType()
  {
    return opType;
  }

  /**
   * Returns a read-only view, so a later refill by fireNewRevisionsCreated is visible through a
   * view obtained earlier.
   */
  @Override
  public Collection<MTModel> getModels()
  {
    return Collections.unmodifiableCollection(models);
  }

  @Override
  public Collection<MTSymbol> getSymbols()
  {
    return Collections.unmodifiableCollection(symbols);
  }

  /**
   * Reflects the single lock request made during construction; nothing here asks for locks again.
   */
  public boolean hasLocks()
  {
    return locksOk;
  }

  /**
   * Takes the log text from validate, refuses to run without locks, and waits for the current save
   * queue before calling the service. LockException and OutOfDateException from the service become
   * MTRemoteChangeException, while access and connection failures become their MT counterparts.
   */
  public void performOperation(String message) throws MTRemoteChangeException
  {
    String logMessage = validate(message);
    if (!hasLocks())
    {
      throw new IllegalStateException("Locks were not successfully obtained for the models/symbols.");
    }
    try
    {
      // A failure while waiting is wrapped in RuntimeException rather than an MT exception.
      getStore().waitUntilCurrentQueueIsSaved();
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
    try
    {
      if (operationType == ActualOpType.LOCK_MODEL_REVISION)
      {
        // Symbol IDs with their last-modified dates for the symbols findObjects found open in the
        // model, so they are locked together with it.
        Map<Long, Date> symbolIDs = new HashMap<>();
        for (MTSymbol symbol : symbols)
        {
          symbolIDs.put(symbol.getID(), symbol.getLastModified());
        }
        MTModelImpl model = (MTModelImpl)dataObject;
        ValueMap vm = service(RevisionService.class).lockModel(dataObject.getID(),
            model.getLastModified(), symbolIDs, logMessage);
        // The returned ValueMap becomes a new log entry, and the local object is marked locked so
        // it matches the server without a reload.
        model.addToRevisionLog(new MTRevisionLogEntryImpl(getStore(), vm));
        model.setRevisionLocked(true);
        ((MTModelStoreImpl)getStore().getModelStore()).fireRevisionLocked(model, this);
        // Listeners hear once about the model and once for each symbol locked with it.
        for (MTSymbol symbol : symbols)
        {
          ((MTSymbolStoreImpl)getStore().getSymbolStore()).
              fireRevisionLocked(symbol, this);
        }
      }
      else if (operationType == ActualOpType.LOCK_SYMBOL_REVISION)
      {
        MTSymbolImpl symbol = (MTSymbolImpl)dataObject;
        ValueMap vm = service(RevisionService.class).lockSymbol(dataObject.getID(),
            symbol.getLastModified(), logMessage);
        symbol.addToRevisionLog(new MTRevisionLogEntryImpl(getStore(), vm));
        symbol.setRevisionLocked(true);
        ((MTSymbolStoreImpl)getStore().getSymbolStore()).
            fireRevisionLocked((MTSymbol)dataObject, this);
      }
      else if (operationType == ActualOpType.CREATE_MODEL_REVISION)
      {
        // The service returns the new revision IDs grouped by entity name, "ChartModelEntity" and
        // "SymbolEntity", which fireNewRevisionsCreated turns into events.
        Map<String, Collection<Long>> map = service(RevisionService.class).newModel(getStore()
            .getCurrentWorkspace().getID(), dataObject.getID(), dataObject.getLastModified(),
            logMessage);
        fireNewRevisionsCreated(map);
      }
      else if (operationType == ActualOpType.CREATE_SYMBOL_REVISION)
      {
        Map<String, Collection<Long>> map = service(RevisionService.class).newSymbol(getStore()
            .getCurrentWorkspace().getID(), dataObject.getID(), dataObject.getLastModified(),
            logMessage);
        fireNewRevisionsCreated(map);
      }
      else if (operationType == ActualOpType.CHANGE_MODEL_REVISION)
      {
        MTModelImpl model = (MTModelImpl)dataObject;
        // A change only appends a log entry; the model's content is left as it is.
        ValueMap vm = service(RevisionService.class).addLogEntryToModel(model.getID(),
            logMessage);
        model.addToRevisionLog(new MTRevisionLogEntryImpl(getStore(), vm));
        ((MTModelStoreImpl)getStore().getModelStore()).fireRevisionChanged(model);
      }
      else if (operationType == ActualOpType.CHANGE_SYMBOL_REVISION)
      {
        MTSymbolImpl symbol = (MTSymbolImpl)dataObject;
        ValueMap vm = service(RevisionService.class).addLogEntryToSymbol(symbol.getID(),
            logMessage);
        symbol.addToRevisionLog(new MTRevisionLogEntryImpl(getStore(), vm));
        ((MTSymbolStoreImpl)getStore().getSymbolStore()).fireRevisionChanged(symbol);
      }
      else if (operationType == ActualOpType.REVERT_SYMBOL_REVISION)
      {
        // Same condition findObjects used to lock the symbol: only a locked revision that differs
        // from the target gets a new revision, and the revert is then applied to that new
        // revision.
        if (currentSymbol.isRevisionLocked() && hasDifferences(currentSymbol, revertToSymbol))
        {
          // Create new
          Map<String, Collection<Long>> map = service(RevisionService.class).newSymbol(getStore()
              .getCurrentWorkspace().getID(), dataObject.getID(), dataObject.getLastModified(),
              logMessage);
          fireNewRevisionsCreated(map);
          // Use the new for the revert.
          long currentRevisionID = map.get("SymbolEntity").iterator().next();
          currentSymbol = getStore().getSymbolStore().findSymbol(currentRevisionID).load();
        }
        // Runs in every case; without differences or without a merger it changes nothing.
        revertToOldRevision(currentSymbol, revertToSymbol);
      }
      else if (operationType == ActualOpType.REVERT_MODEL_REVISION)
      {
        // Stays false when a new model revision is created, since that case is reported by a
        // creation event instead of a change event.
        boolean fireModelChange = false;
        // Gathers every revision ID created during the revert, for the model and for locked
        // symbols, so one fireNewRevisionsCreated call reports them all; both keys are filled in
        // first so addAll always finds a collection.
        Map<String, Collection<Long>> createdRevisions = new HashMap<>();
        createdRevisions.put("ChartModelEntity", new HashSet<>());
        createdRevisions.put("SymbolEntity", new HashSet<>());
        if (currentModel.isRevisionLocked())
        {
          // Create new
          Map<String, Collection<Long>> map = service(RevisionService.class).newModel(getStore()
              .getCurrentWorkspace().getID(), dataObject.getID(), dataObject.getLastModified(),
              logMessage);
          map.entrySet().stream().forEach(e -> createdRevisions.get(e.getKey())
              .addAll(e.getValue()));
          // Use the new for the revert.
          long currentRevisionID = map.get("ChartModelEntity").iterator().next();
          currentModel = getStore().getModelStore().findModel(currentRevisionID).load();
        }
        else
        {
          fireModelChange = true;
        }
        // Each old-revision symbol missing from the workspace is added to snapshot_symbol with the
        // current workspace ID, its own ID and its UUID before the model is merged.
        for (MTCompleteSymbol symbol : addedSymbols)
        {
          long snapshot = getStore().getCurrentWorkspace().getID();
          getStore().runUnsafeSQL("insert into snapshot_symbol values(" + snapshot + ", " +
              symbol.getID() + ", '" + symbol.getUUID() + "')");
        }
        // The model is merged before the symbols, and the symbol loop then checks membership
        // against this possibly new currentModel.
        revertToOldRevision(currentModel, revertToModel);
        for (Map.Entry<MTCompleteSymbol, MTCompleteSymbol> entry : revertedSymbols.entrySet())
        {
          MTCompleteSymbol cur = entry.getKey();
          MTCompleteSymbol old = entry.getValue();
          // A symbol is still current when currentModel holds one with the same ID; otherwise the
          // symbol in currentModel with the same UUID is reverted instead, and one with no UUID
          // match is skipped.
          final boolean stillCurrent = isStillCurrent(currentModel, cur);
          // Reverts one symbol, first creating and loading a new revision when the given one is
          // locked, and records the created IDs in createdRevisions.
          final WorkChain.ThrowFunction<MTCompleteSymbol, Void> revertSymbol = current ->
          {
            if (current.isRevisionLocked())
            {
              // Create new
              Map<String, Collection<Long>> map = service(RevisionService.class).newSymbol(
                  getStore().getCurrentWorkspace().getID(), current.getID(),
                  current.getLastModified(), logMessage);
              map.entrySet().stream().forEach(e -> createdRevisions.get(e.getKey()).
                  addAll(e.getValue()));
              // Use the new for the revert.
              long id = map.get("SymbolEntity").iterator().next();
              current = getStore().getSymbolStore().findSymbol(id).load();
            }
            revertToOldRevision(current, old);
            return null;
          };
          if (stillCurrent)
          {
            revertSymbol.apply(cur);
          }
          else
          {
            // The symbol entity in the model was replaced by another one.
            Optional<MTCompleteSymbol> newCurr = currentModel.getSymbols().stream().
                filter(symbol -> symbol.getUUID().equals(cur.getUUID())).findAny();
            if (newCurr.isPresent())
            {
              revertSymbol.apply(newCurr.get());
            }
          }
        }
        // Reports all revisions created in this revert, replacing the models and symbols
        // collections with them.
        if (!createdRevisions.isEmpty())
        {
          fireNewRevisionsCreated(createdRevisions);
        }
        // Only when the model was reverted in place does a change event go out for it.
        if (fireModelChange)
        {
          ((MTModelStoreImpl)getStore().getModelStore()).fireRevisionChanged(currentModel);
        }
      }
    }
    catch (AccessDeniedException ex)
    {
      throw new MTAccessException(ex);
    }
    catch (ServiceConnectException ex)
    {
      throw new MTConnectException(ex);
    }
    catch (LockException ex)
    {
      // LockException maps to code 1 and OutOfDateException to code 0, both carrying the user, the
      // object name in the current language, the ID and the model flag.
      throw new MTRemoteChangeException(1, ex.getUserID(),
          ex.getUserFullName(), ex.getObjectName(langID()), ex.getId(), ex.isModel());
    }
    catch (OutOfDateException ex)
    {
      throw new MTRemoteChangeException(0, ex.getUserID(),
          ex.getUserFullName(), ex.getObjectName(langID()), ex.getId(), ex.isModel());
    }
    catch (MTRemoteChangeException ex)
    {
      // Rethrown unchanged so the general catch below does not wrap it.
      throw ex;
    }
    catch (Exception ex)
    {
      // Any other exception is wrapped in RuntimeException.
      throw new RuntimeException(ex);
    }
  }

  /**
   * Compares by entity ID, not UUID: if cur has ID 7 and the model holds the same UUID under ID 9,
   * the result is false.
   */
  private boolean isStillCurrent(MTCompleteModel currentModel, MTCompleteSymbol current)
  {
    return currentModel.getSymbols().stream().anyMatch(
        inModel -> inModel.getID() == current.getID());
  }

  /**
   * Clears models and symbols and refills them with the newly created revisions, firing one
   * creation event per ID. Models come first so that each symbol event receives the full set of
   * new models; a missing key is skipped.
   */
  private void fireNewRevisionsCreated(Map<String, Collection<Long>> map)
  {
    Collection<Long> idList = map.get("ChartModelEntity");
    Collection<MTModel> newModels = new HashSet<>();
    symbols.clear();
    models.clear();
    if (idList != null)
    {
      for (long id : idList)
      {
        MTModel newModel = getStore().getModelStore().findModel(id);
        models.add(newModel);
        newModels.add(newModel);
        ((MTModelStoreImpl)getStore().getModelStore()).fireRevisionCreated(
            newModel, this);
      }
    }
    idList = map.get("SymbolEntity");
    if (idList != null)
    {
      for (long id : idList)
      {
        MTSymbol newSymbol = getStore().getSymbolStore().findSymbol(id);
        symbols.add(newSymbol);
        ((MTSymbolStoreImpl)getStore().getSymbolStore()).
            fireRevisionCreated(newSymbol, newModels, this);
      }
    }
  }

  /**
   * Decides for each operation type which models and symbols must be locked, then requests all of
   * them in one service call.
   */
  private void findObjects()
  {
    try
    {
      if (operationType == ActualOpType.LOCK_MODEL_REVISION)
      {
        MTModel model = (MTModel)dataObject;
        models.add(model);
        // Locking a model also takes in the symbols the service reports as open in it, built from
        // the returned ValueMaps.
        List<ValueMap> vmList = service(RevisionService.class).getOpenSymbolsInModel(model.getID());
        for (ValueMap vm : vmList)
        {
          symbols.add(getStore().getSymbolStore().createSymbol(vm));
        }
      }
      else if (operationType == ActualOpType.LOCK_SYMBOL_REVISION)
      {
        MTSymbol symbol = (MTSymbol)dataObject;
        symbols.add(symbol);
      }
      else if (operationType == ActualOpType.CREATE_MODEL_REVISION)
      {
        // Nothing needed here.
      }
      else if (operationType == ActualOpType.CREATE_SYMBOL_REVISION)
      {
        MTSymbol symbol = (MTSymbol)dataObject;
        // A new symbol revision affects the locked models in the current workspace that use the
        // symbol, so they are locked too.
        List<ValueMap> vmList = service(RevisionService.class).getLockedModelsUsingSymbol(getStore()
            .getCurrentWorkspace().getID(), symbol.getID());
        for (ValueMap vm : vmList)
        {
          models.add(((MTModelStoreImpl)getStore().getModelStore()).createModel(vm));
        }
      }
      else if (operationType == ActualOpType.CHANGE_MODEL_REVISION)
      {
        models.add((MTModel)dataObject);
      }
      else if (operationType == ActualOpType.CHANGE_SYMBOL_REVISION)
      {
        symbols.add((MTSymbol)dataObject);
      }
      else if (operationType == ActualOpType.REVERT_SYMBOL_REVISION)
      {
        // Matches the check in performOperation: the symbol and the locked models using it are
        // locked only when a new revision will be created.
        if (currentSymbol.isRevisionLocked() && hasDifferences(currentSymbol, revertToSymbol))
        {
          symbols.add(currentSymbol);
          List<ValueMap> vmList = service(RevisionService.class).getLockedModelsUsingSymbol(
              getStore().getCurrentWorkspace().getID(), currentSymbol.getID());
          for (ValueMap vm : vmList)
          {
            models.add(((MTModelStoreImpl)getStore().getModelStore()).createModel(vm));
          }
        }
      }
      else if (operationType == ActualOpType.REVERT_MODEL_REVISION)
      {
        // We need to check all symbols in the current version. Exchange those symbols that are
        // different from what was in the old revision.
        for (MTCompleteSymbol symbol : currentModel.getSymbols())
        {
          // Symbols are matched across revisions by UUID, and a different ID means a different
          // revision. For example, current revision 12 and old revision 8 with the same UUID give
          // 12→8 in revertedSymbols when they differ, and the old model's vertices are pointed at
          // 12, so the model merge keeps revision 12 while its content is reverted separately.
          Optional<MTCompleteSymbol> previous = revertToModel.getSymbols().stream().
              filter(other -> other.getUUID().equals(symbol.getUUID())).findFirst();
          if (previous.isPresent())
          {
            if (previous.get().getID() != symbol.getID())
            {
              // The symbol entity is different.
              if (hasDifferences(symbol, previous.get()))
              {
                revertedSymbols.put(symbol, previous.get());
              }
              for (MTCompleteVertex v : revertToModel.getVertices())
              {
                if (v.getSymbol().getUUID().equals(symbol.getUUID()))
                {
                  // Use the current symbol revision in the model.
                  v.setSymbol(symbol); // Set instead the one that is current
                }
              }
            }
          }
        }
        // Iterates over a copy, so the loop is independent of updates made to revertToModel
        // through setSymbol.
        for (MTCompleteSymbol symbol : new ArrayList<>(revertToModel.getSymbols()))
        {
          // Only old-revision symbols with no UUID match in the current model are handled here.
          final boolean found = currentModel.getSymbols().stream().anyMatch(
              other -> other.getUUID().equals(symbol.getUUID()));
          if (!found)
          {
            MTCompleteSymbol cur;
            // The symbol does no longer exist.
            MTSymbol inSnapshot = getStore().getCurrentWorkspace().findSymbol(symbol.getUUID());
            // With no symbol of this UUID in the workspace, the old revision itself is used and
            // recorded in addedSymbols.
            if (inSnapshot == null)
            {
              cur = symbol;
              addedSymbols.add(symbol);
            }
            else
            {
              // A new version was created. We should revert to the other version.
              if (inSnapshot.getID() != symbol.getID())
              {
                cur = inSnapshot.load();
                if (hasDifferences(cur, symbol))
                {
                  revertedSymbols.put(cur, symbol);
                }
              }
              else
              {
                cur = symbol;
              }
            }
            // Vertices of the old model are redirected to cur, the revision that will be current
            // after the revert.
            for (MTCompleteVertex v : revertToModel.getVertices())
            {
              if (v.getSymbol().getUUID().equals(symbol.getUUID()))
              {
                // Use the current symbol revision in the model.
                v.setSymbol(cur); // Set instead the one that is current
              }
            }
          }
        }
        // Of the symbols to be reverted, only revision-locked ones are added for locking, together
        // with the locked models that use them.
        for (MTCompleteSymbol symbol : revertedSymbols.keySet())
        {
          if (symbol.isRevisionLocked())
          {
            symbols.add(symbol);
            List<ValueMap> vmList = service(RevisionService.class).getLockedModelsUsingSymbol(
                getStore().getCurrentWorkspace().getID(), symbol.getID());
            for (ValueMap vm : vmList)
            {
              models.add(((MTModelStoreImpl)getStore().getModelStore()).createModel(vm));
            }
          }
        }
      }
      
      // IDs with their last-modified dates are what obtainLocks receives for models and symbols.
      Map<Long, Date> modelIDs = new HashMap<>();
      for (MTModel model : models)
      {
        modelIDs.put(model.getID(), model.getLastModified());
      }
      Map<Long, Date> symbolIDs = new HashMap<>();
      for (MTSymbol symbol : symbols)
      {
        symbolIDs.put(symbol.getID(), symbol.getLastModified());
      }
      // With nothing to lock no service call is made and locksOk becomes true.
      locksOk = (modelIDs.isEmpty() && symbolIDs.isEmpty()) || service(RevisionService.class).
          obtainLocks(modelIDs, symbolIDs);
    }
    catch (AccessDeniedException ex)
    {
      throw new MTAccessException(ex);
    }
    catch (ServiceConnectException ex)
    {
      throw new MTConnectException(ex);
    }
  }

  /**
   * Asks the store's merger whether the two revisions differ in the current languages; without a
   * merger it returns true, so callers treat them as different.
   */
  private boolean hasDifferences(MTCompleteSymbol currentRevision, MTCompleteSymbol oldRevision)
  {
    MTMerger merger = getStore().getMerger();
    if (merger != null)
    {
      MergeDifferences<MTCompleteSymbol> result = merger.getDifferences(MTCompleteSymbol.class,
          currentRevision, oldRevision, getStore().getCurrentLanguages());
      return result.getDifferences().size() > 0;
    }
    else
    {
      return true;
    }
  }

  /**
   * Computes the differences from the current to the old revision and sets keepExisting to false
   * on each, so the old values win when the result updates the existing entity. The changes go
   * through the workspace bulk operations and are executed at once; without a merger nothing
   * happens.
   */
  private void revertToOldRevision(MTCompleteSymbol currentRevision, MTCompleteSymbol oldRevision)
      throws MTRemoteChangeException
  {
    MTMerger merger = getStore().getMerger();
    if (merger != null)
    {
      MergeDifferences<MTCompleteSymbol> result = merger.getDifferences(MTCompleteSymbol.class,
          currentRevision, oldRevision, getStore().getCurrentLanguages());
      List<Difference<MTCompleteSymbol>> diffs = result.getDifferences();
      if (!diffs.isEmpty())
      {
        // Apply all differences, as they specify differences to the snapshot version. We want
        // the old version.
        for (Difference diff : diffs)
        {
          diff.setKeepExisting(false);
        }
      }
      MTBulkOperations ops = getStore().getCurrentWorkspace().getBulkOperations();
      // Applies the merge result with a callback that does nothing.
      result.updateExistingEntity(ops, e -> {});
      ops.execute();
    }
  }

  /**
   * Model counterpart of the symbol revert: same merge, keepExisting false on every difference,
   * and immediate bulk execution.
   */
  private void revertToOldRevision(MTCompleteModel currentRevision, MTCompleteModel oldRevision)
      throws MTRemoteChangeException
  {
    MTMerger merger = getStore().getMerger();
    if (merger != null)
    {
      MergeDifferences<MTCompleteModel> result = merger.getDifferences(MTCompleteModel.class,
          currentRevision, oldRevision, getStore().getCurrentLanguages());
      List<Difference<MTCompleteModel>> diffs = result.getDifferences();
      if (!diffs.isEmpty())
      {
        // Apply all differences, as they specify differences to the snapshot version. We want
        // the old version.
        for (Difference diff : diffs)
        {
          diff.setKeepExisting(false);
        }
      }
      MTBulkOperations ops = getStore().getCurrentWorkspace().getBulkOperations();
      result.updateExistingEntity(ops, e -> {});
      ops.execute();
    }
  }

  /**
   * The public operation type split by target kind; each constructor picks one of the four values
   * for its own kind.
   */
  private static enum ActualOpType
  {
    LOCK_MODEL_REVISION,
    CREATE_MODEL_REVISION,
    CHANGE_MODEL_REVISION,
    REVERT_MODEL_REVISION,
    LOCK_SYMBOL_REVISION,
    CREATE_SYMBOL_REVISION,
    CHANGE_SYMBOL_REVISION,
    REVERT_SYMBOL_REVISION;
  }
}

/*
 * Runs an MTQuery off the event thread, shows one row per returned ID and loads each row's header
 * lazily, in batches, once the row is first read. load runs the query in a SwingWorker, then on
 * the event thread fills items with placeholder rows and builds a Batcher over that list.
 * getValueAt hands each new row to the Batcher, whose BatchConsumer thread reads model or symbol
 * headers from the store. Results go back to the rows on the event thread with a row update. A
 * shared running flag, cleared by shutdown, stops this pipeline when a new query replaces it.
 */
package se.pelrabex.mt.ui.table;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQuery.SortColumn;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.mt.ui.internal.UIBabel;

@SuppressWarnings({"unchecked", "rawtypes"})
public class MTQueryTableModel extends AbstractTableModel
{
	// Header class the current query yields, MTSymbolHeader or MTModelHeader; set by reset and
	// passed to each Batcher.
	private Class resultType;
	private MTStore store;
	private List<SortColumn> columns;
	// The Batcher and its consumer hold this same list, so removals here shift the indices they
	// search when firing updates.
	private List<QueryResultRow> items;
	private Batcher batcher;
	// Identifies the latest load; done() of any older worker compares against it and returns
	// without touching the table.
	private SwingWorker currentWorker;

  // Placeholder for one result ID; the fields are volatile because waitUntilLoaded reads them from
  // a pool thread while the event thread writes them.
  public static class QueryResultRow
  {
    private volatile boolean queued = false;
    private volatile boolean loaded = false;
    private final long id;
    private volatile Object value;

    public QueryResultRow(long id)
    {
      this.id = id;
    }

    public long getId()
    {
      return this.id;
    }

    public Object getValue()
    {
      return this.value;
    }

    public boolean isLoaded()
    {
      return this.loaded;
    }

    boolean isQueued()
    {
      return this.queued;
    }

    void queue()
    {
      this.queued = true;
    }

    /**
     * value is written before loaded, so a thread that sees loaded as true also sees the value; a
     * null value, for an ID the store did not return, still counts as loaded.
     */
    void setValue(Object value)
    {
      this.value = value;
      this.loaded = true;
    }
  }

  public MTQueryTableModel(MTStore store, List<SortColumn> columns)
  {
  	this.store = store;
  	this.columns = new ArrayList<SortColumn>(columns);
  	this.items = new ArrayList<QueryResultRow>();
  }

  public Future load(final MTQuery query)
  {
  	// Stops the old batching so queued loads for the previous result no longer read the store or
  	// fire row updates.
  	if (this.batcher != null) {
  		this.batcher.shutdown();
  	}

  	// Empties the table at once so old rows are not shown while the new query runs; an unsupported
  	// query type throws here, before any worker starts.
  	this.reset(query);
		this.fireTableDataChanged();

		@SuppressWarnings("rawtypes")
		SwingWorker worker = new SwingWorker<List<Long>, Void>()
		{
			@Override
      protected List<Long> doInBackground() throws Exception
      {
	      return query.execute().getIDs(resultType);
      }

			@Override
      protected void done()
      {
				// Another load started after this one, so this result is stale and dropped.
				if (currentWorker != this) {
					return;
				}
				try {
		  		reset(query);
	  			fireTableDataChanged();

	  			for (long id : get()) {
	  				items.add(new QueryResultRow(id));
	  			}

	  			// Built before the next fire so that getValueAt, called when the table repaints
	  			// the new rows, finds a Batcher for this result.
	  			batcher = new Batcher(store, resultType, items, MTQueryTableModel.this);
	  			fireTableDataChanged();
        }
        catch (Exception ex) {
	        // get() rethrows any failure from doInBackground; it is passed on unchecked on the
	        // event thread.
	        throw new RuntimeException(ex);
        }
      }
		};

		this.currentWorker = worker;
		worker.execute();

		// The Future completes with the ID list; it does not wait for any header to load.
		return worker;
  }

  /**
   * Load result for the rows with the given <tt>rowIndices</tt>.
   * @param rowIndices the row indices to load results for.
   */
  public Future<List> loadRows(int[] rowIndices)
  {
  	List<QueryResultRow> l = new ArrayList<QueryResultRow>();
  	for (int i : rowIndices) {
  		l.add(this.items.get(i));
  		// Reading the cell queues the row if it was not queued yet, which waitUntilLoaded
  		// requires.
  		this.getValueAt(i, 0);
  	}

		// Values come back in the order of rowIndices, e.g. indices {4, 1} give the value of row
		// 4, then of row 1.
		return this.batcher.waitUntilLoaded(l);
  }

  public void remove(int[] rows)
  {
  	Set<QueryResultRow> remove = new HashSet<QueryResultRow>();
  	for (int row : rows) {
  		// Rows are matched by identity since QueryResultRow does not override equals; repeated
  		// indices collapse in the set.
  		remove.add(this.items.get(row));
  	}

  	this.items.removeAll(remove);
  	this.fireTableDataChanged();
  }

  /**
   * Returns an unmodifyable List view of the current columns.
   */
  public List<SortColumn> getColumns()
  {
  	return Collections.unmodifiableList(this.columns);
  }

	/* (non-Javadoc)
	 * Implements the interface method.
	 *
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount()
	{
		return this.columns.size();
	}

	/* (non-Javadoc)
	 * Implements the interface method.
	 *
	 * @see javax.swing.table.TableModel#getColumnClass(int)
	 */
	public Class<?> getColumnClass(int columnIndex)
	{
		return Object.class;
	}

  @Override
	public int getRowCount()
	{
		return this.items.size();
	}

  @Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
  	// Every column returns the row object itself, so a renderer must check isLoaded and read the
  	// header through getValue.
  	QueryResultRow result = this.items.get(rowIndex);
  	// Only the first read of a row queues it; later reads just return it.
  	if (!result.isQueued()) {
  		result.queue();
  		this.batcher.add(result);
  	}

  	return result;
	}

	@Override
	public String getColumnName(int column)
	{
		// Six column types get a localized title; any other falls back to its enum name.
		switch (this.columns.get(column)) {
		case TITLE: return UIBabel.getInstance().getString("MTQueryTableModel.title");
		case GROUP: return UIBabel.getInstance().getString("MTQueryTableModel.group");
		case LAST_MODIFIED: return UIBabel.getInstance().getString("MTQueryTableModel.lastModified");
		case LAST_MODIFIED_BY: return UIBabel.getInstance().getString("MTQueryTableModel.lastModifiedBy");
		case OWNER: return UIBabel.getInstance().getString("MTQueryTableModel.owner");
		case REVISION: return UIBabel.getInstance().getString("MTQueryTableModel.revision");
		default: return this.columns.get(column).name();
		}
	}

	public int getColumn(SortColumn columnType)
	{
		// Returns -1 when the column type is not shown.
		return this.columns.indexOf(columnType);
	}

	public SortColumn getColumnType(int col)
	{
		return this.columns.get(col);
	}

	private void reset(MTQuery query)
	{
  	this.items.clear();
  	this.resultType = this.getResultType(query);
	}

  private Class getResultType(MTQuery query)
  {
  	if (query instanceof MTSymbolQuery) {
  		return MTSymbolHeader.class;
  	} else if (query instanceof MTModelQuery) {
  		return MTModelHeader.class;
  	} else {
  		throw new IllegalArgumentException("Unsupported query type: " + query.getClass().getSimpleName());
  	}
  }

  // Drains one Batcher's queue, newest batch first, and exits once the queue stays empty for a
  // whole poll timeout.
  private static class BatchConsumer extends Thread
  {
  	/**
  	 * Seconds a poll waits for a batch before the consumer considers stopping.
  	 */
  	private static final long TIMEOUT = 10;

  	private final PriorityBlockingQueue<Batch> queue;
  	private final MTStore store;
  	private final Class resultType;
		private final List<QueryResultRow> items;
		private final AbstractTableModel tableModel;
  	private final AtomicBoolean running;
  	// Set under the queue lock when the consumer exits because the queue stayed empty.
  	private boolean finished;

		@SuppressWarnings("rawtypes")
  	public BatchConsumer(PriorityBlockingQueue<Batch> queue, MTStore store, Class resultType, List<QueryResultRow> items, AbstractTableModel tableModel, AtomicBoolean running)
  	{
  		this.queue = queue;
  		this.store = store;
  		this.resultType = resultType;
			this.items = items;
			this.tableModel = tableModel;
  		this.running = running;
  	}

  	@Override
  	public void run()
  	{
  		try {
    		while (true) {
    			Batch batch = this.queue.poll(TIMEOUT, TimeUnit.SECONDS);
    			if (batch == null) {
    				// Checked under the same lock queueBatch holds while adding, so a batch added
    				// now is either polled next or makes queueBatch start a new consumer.
    				synchronized (this.queue) {
    					if (this.queue.isEmpty()) {
    						this.finished = true;
    						break;
    					}
    				}
    				// A batch arrived between the poll and the lock, so keep polling.
    				continue;
    			}

    			this.loadBatch(batch);
    		}
  		}
  		catch (Exception ex) {
  			// A failure stops the whole Batcher: later batches are skipped and pending
  			// waitUntilLoaded futures return an empty list.
  			this.running.set(false);
  		}
  	}

		@SuppressWarnings("unchecked")
    private void loadBatch(final Batch batch)
  	{
			if (running.get()) {
				List<Long> ids = new ArrayList<Long>();
				for (QueryResultRow row : batch.getRows()) {
					ids.add(row.getId());
				}

				// IDs the store does not return stay out of the map, so their rows are loaded with
				// null; any result type besides the two handled leaves every row null.
				final Map<Long, Object> map = new HashMap<Long, Object>();
				if (this.resultType == MTModelHeader.class) {
					List<MTModelHeader> models = this.store.getModelStore().findModelHeaders(ids);
					for (MTModelHeader model : models) {
						map.put(model.getID(), model);
					}
				} else if (this.resultType == MTSymbolHeader.class) {
					List<MTSymbolHeader> symbols = this.store.getSymbolStore().findSymbolHeaders(ids);
					for (MTSymbolHeader symbol : symbols) {
						map.put(symbol.getID(), symbol);
					}
				}

				SwingUtilities.invokeLater(new Runnable() {

					@Override
          public void run()
          {
						for (QueryResultRow queryRow : batch.getRows()) {
							Object value = map.get(queryRow.getId());
							// Checked again because shutdown may have happened while this task
							// waited.
							if (running.get()) {
								queryRow.setValue(value);
								// Finds the row's current index by identity, since removals may
								// have shifted it; a row no longer in items gets its value but no
								// event.
								for (int i = 0; i < items.size(); i++) {
									if (items.get(i) == queryRow) {
										tableModel.fireTableRowsUpdated(i, i);
										break;
									}
								}
							}
						}
          }
				});
			}
  	}
  }

  // Groups rows from getValueAt into batches and sends a batch when it fills or when its one-shot
  // timer fires.
  private static class Batcher
  {
  	/**
  	 * Milliseconds between the add that starts the timer and queuing the partial batch.
  	 */
  	private static final int TIMEOUT = 300;

    private final Timer timer;
    private BatchConsumer consumer;
  	private final PriorityBlockingQueue<Batch> queue;
  	private Batch currentBatch;
  	/**
  	 * Only grows, so later batches get higher IDs and, by Batch.compareTo, load first.
  	 */
  	private long nextBatchID;
		private final AbstractTableModel tableModel;
  	private final MTStore store;
  	private final Class resultType;
  	private final List<QueryResultRow> items;
  	private final AtomicBoolean running;

		@SuppressWarnings("rawtypes")
		public Batcher(MTStore store, Class resultType, List<QueryResultRow> items, AbstractTableModel tableModel)
		{
			this.running = new AtomicBoolean(true);
			this.queue = new PriorityBlockingQueue<Batch>();
			this.store = store;
			this.resultType = resultType;
			this.items = items;
			this.tableModel = tableModel;

  		this.currentBatch = new Batch(this.nextBatchID++);

  		this.timer = new Timer(TIMEOUT, new ActionListener()
  		{
        @Override
        public void actionPerformed(ActionEvent e)
        {
  		    queueBatch();
        }
  		});
  		this.timer.setRepeats(false);
		}

		/**
		 * The consumer exits after its next empty poll, and any batch queued afterwards is skipped
		 * in loadBatch.
		 */
		public void shutdown()
		{
			this.running.set(false);
			this.queue.clear();
		}

		public void add(QueryResultRow row)
		{
			// Example: a batch with 49 rows reaches 50 here, so the timer stops and the batch is
			// queued at once; a batch with 3 rows waits for the timer.
			this.currentBatch.add(row);
  		if (this.currentBatch.isFull()) {
  			if (this.timer.isRunning()) {
  				this.timer.stop();
  			}
  			this.queueBatch();
  		} else if (!this.timer.isRunning()) {
  			this.timer.start();
  		}
		}

		/**
		 * A row never queued would never load, so the wait is refused up front with
		 * IllegalStateException.
		 */
		public Future<List> waitUntilLoaded(final List<QueryResultRow> rows)
		{
			for (QueryResultRow row : rows) {
				if (!row.isQueued()) {
					throw new IllegalStateException("All rows are not queued.");
				}
			}

			ExecutorService executor = Executors.newSingleThreadExecutor();
			Future<List> future = executor.submit(new Callable<List>()
			{
        @Override
        public List call() throws Exception
        {
        	// Loops until every row is loaded, or returns an empty list if the Batcher stops
        	// first.
        	while (running.get()) {
        		boolean allLoaded = true;
        		for (QueryResultRow row : rows) {
        			if (!row.isLoaded()) {
        				allLoaded = false;
        				break;
        			}
        		}

        		if (allLoaded) {
        			List result = new ArrayList();
        			for (QueryResultRow row : rows) {
        				result.add(row.getValue());
        			}

        			return result;
        		}
        	}

        	return new ArrayList();
        }
			});
			// Lets the single thread end once the task returns.
			executor.shutdown();
			return future;
		}

		private void queueBatch()
		{
			synchronized (this.queue) {
			this.queue.add(this.currentBatch);
  		this.currentBatch = new Batch(++this.nextBatchID);
  		// finished is read under the lock it was written under; a consumer that died from an
  		// exception is caught by isAlive.
  		if (this.consumer == null || this.consumer.finished || !this.consumer.isAlive()) {
  			this.consumer = new BatchConsumer(this.queue, this.store, this.resultType, this.items, this.tableModel, this.running);
  			this.consumer.start();
  		}
			}
		}
  }

  private static class Batch implements Comparable<Batch>
  {
    /**
     * Rows per batch, each batch being one store call.
     */
    private static final int MAX_SIZE = 50;

  	private long batchID;
  	private List<QueryResultRow> rows = new ArrayList<QueryResultRow>();

    public Batch(long batchID)
    {
    	this.batchID = batchID;
    }

    public void add(QueryResultRow row)
    {
    	if (this.isFull()) {
				throw new IllegalStateException("Batch is full.");
			}

    	this.rows.add(row);
    }

    public List<QueryResultRow> getRows()
    {
    	return Collections.unmodifiableList(this.rows);
    }

	public  boolean isFull()
		{
			return this.rows.size() >= MAX_SIZE;
		}

		/**
		 * Reversed order: a higher batchID compares as smaller, so the priority queue hands out
		 * the newest batch first, e.g. batch 5 before batch 2.
		 */
		@Override
    public int compareTo(Batch o)
    {
	    if (this.batchID == o.batchID) {
	    	return 0;
	    } else if (this.batchID < o.batchID) {
	    	return 1;
	    } else {
	    	return -1;
	    }
    }
  }
}

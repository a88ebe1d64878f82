/*
 * Fetches the data for every dataset a ticket declares and replays it as a stream of listener
 * events. execute walks the ticket for top-level dataset definitions and asks the factory for each
 * one. Each answer builds a data tree and is expanded into begin, header, row, footer and end
 * events. Each row then requests the datasets nested in the dataset body, tied to that row.
 * Outstanding requests sit in a pending list; once the top-level walk is done and that list is
 * empty, aggregate fields are computed, every dataset is reported as rendered and the ticket as
 * complete.
 */
package com.beldevex.document.render;

import com.beldevex.commands.DataField;
import com.beldevex.commands.IDataRecordSet;
import com.beldevex.commands.IDataRecordSetListener;
import com.beldevex.document.datasets.DatasetFactoryParam;
import com.beldevex.document.datasets.DatasetFactoryParams;
import com.beldevex.document.datasets.IDatasetFactory;
import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.DatasetParam;
import com.beldevex.document.elements.TicketDef;
import com.beldevex.document.render.data.AggDatasetFieldItem;
import com.beldevex.document.render.data.CalcFieldItem;
import com.beldevex.document.render.data.DataItem;
import com.beldevex.document.render.data.DataRecordSetItem;
import com.beldevex.document.render.data.DatasetFieldItem;
import com.beldevex.document.render.data.DatasetGroupingItem;
import com.beldevex.document.render.data.DatasetItem;
import com.beldevex.document.render.data.DatasetRecordItem;
import com.beldevex.document.render.data.TicketItem;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;

public class DatasetProcessor {

	/**
	 * Datasets requested but not yet answered or failed; completion waits for this list to empty.
	 */
	private ArrayList<DatasetItem> m_pendingDatasets = new ArrayList<DatasetItem>();
	private IDatasetProcessorListener m_listener;
	private TicketItem m_ticketItem;
	private IDatasetFactory m_factory;
	/**
	 * When true, factory callbacks skip the completion check, so it runs only at the end of
	 * execute.
	 */
	private boolean m_inDebug;
	/**
	 * Ticket argument map from execute, looked up for parameter values that start with ':'.
	 */
	private HashMap<String, String> m_argValues;

	public TicketItem getTicketItem() {
		return m_ticketItem;
	}

	/**
	 * Factory callback bound to one requested DatasetItem; either outcome removes that item from
	 * the pending list.
	 */
	private class DatasetFactoryResponseListener implements IDataRecordSetListener {

		private DatasetItem m_item;
		
		@Override
		public void onError(Throwable e) {
			// The finally block takes the item out of the pending list even if the error listener
			// throws, so completion can still be reached.
			try {
				m_listener.onDatasetRequestError(m_item, e);
			}
			finally {
				m_pendingDatasets.remove(m_item);
				if (!m_inDebug)
					checkComplete();
			}
		}

		@Override
		public void onReceived(IDataRecordSet data) {

			// The tree is built first because expandDataset walks the items it creates.
			createDataTree(m_item, data);

			// Removed before expansion; nested datasets requested while expanding rows join the
			// pending list in its place, so the check below waits for them.
			m_pendingDatasets.remove(m_item);
			
			expandDataset(m_item);
			
			if (!m_inDebug)
				checkComplete();
		}

		public DatasetFactoryResponseListener(DatasetItem item) {
			m_item = item;			
		}
	}
	
	/**
	 * @param listener interface to notify about DataProcessor status
	 * @param factory interface to process datasets
	 */
	public DatasetProcessor(IDatasetProcessorListener listener, IDatasetFactory factory) {		
		this.m_listener = listener;		
		this.m_factory = factory;
	}


	protected void createDataTree(DatasetItem item, IDataRecordSet data) {
		DataTreeBuilder builder = new DataTreeBuilder();		
		builder.createDatasetItem(item, data);
	}

	/**
	 * Emits one dataset's events in order: beginDataset, the header of grouping 0 if present, each
	 * top-level item, the footer of grouping 0 if present, then endDataset. Grouping 0's header
	 * and footer serve as the dataset's own.
	 */
	protected void expandDataset(DatasetItem dataset) {
		m_listener.beginDataset(dataset);

	    if (dataset.getDefinition().groupingByIndex(0).getHeader()!=null) {
	    	m_listener.onHeader(dataset.getDefinition().groupingByIndex(0).getHeader(), dataset);
	    }

		for(DataItem tmp: dataset.getItems()) {
			expandDataItem(dataset, tmp);
		}

	    if (dataset.getDefinition().groupingByIndex(0).getFooter()!=null) {
	    	m_listener.onFooter(dataset.getDefinition().groupingByIndex(0).getFooter(), dataset);
	    }

		m_listener.endDataset(dataset);
	}

	/**
	 * Recurses through groupings, wrapping their children in beginGrouping and endGrouping plus
	 * their own header and footer. For a record, it reports the row, then walks the dataset body
	 * and requests each nested dataset definition found there with this row as parent.
	 */
	private void expandDataItem(DatasetItem dataset, DataItem tmp) {
		if (tmp instanceof DatasetGroupingItem) {
			DatasetGroupingItem gr = (DatasetGroupingItem) tmp;

			m_listener.beginGrouping(gr);

		    if (gr.getDefinition().getHeader()!=null) {
		    	m_listener.onHeader(gr.getDefinition().getHeader(), gr);
		    }

			for(DataItem item: gr.getItems()) {
				expandDataItem(dataset, item);
			}

		    if (gr.getDefinition().getFooter()!=null) {
		    	m_listener.onFooter(gr.getDefinition().getFooter(), gr);
		    }

			m_listener.endGrouping(gr);
		}
		else if (tmp instanceof DatasetRecordItem) {
			DatasetRecordItem row = (DatasetRecordItem) tmp;

			m_listener.onDatasetRow(row);

			TicketStructureWalker w = 
					new TicketStructureWalker(){
						@Override
						protected void datasetFound(DatasetDef def) {
							requestDataset(def, row);
						}
					};

			w.walk(dataset.getDefinition().getBody().getElementCollection());				
		}
	}

	/**
	 * Creates the result holder and attaches it to the ticket when there is no parent row, or to
	 * the row's inner datasets otherwise. It then marks the holder pending and sends the request.
	 * Parameters are copied from the definition with ':' references resolved, fields and ordering
	 * come from the definition, and records start at offset 0.
	 */
	private void requestDataset(DatasetDef def, DatasetRecordItem currentItem) {
		
		DatasetItem item = new DatasetItem();
		item.setParentRecord(currentItem);
		item.setDefinition(def);
		if (currentItem == null)
			m_ticketItem.getDatasets().add(item);
		else
			currentItem.getInnerDatasets().add(item);

		// Added before the factory call: if it were added after, a response delivered inside
		// requestDataset would remove nothing and leave the item pending for good.
		m_pendingDatasets.add(item);

		DatasetFactoryParams params = new DatasetFactoryParams();
		for(DatasetParam p:def.getDatasetParams()){
			DatasetFactoryParam factoryParam = new DatasetFactoryParam();
			factoryParam.setName(p.getName());
			factoryParam.setValue(getDatasetParamValue(p.getValue()));
			factoryParam.setValue2(getDatasetParamValue(p.getValue2()));
			factoryParam.setCond(p.getCond());
			params.getDatasetParams().add(factoryParam);
		}

		params.setCount(def.getCount());
		params.setDatasetName(def.getName());
		params.setFields(TicketStructureWalker.getDatasetFields(def));
		params.setOrderBy(TicketStructureWalker.getOrderByList(def));
		params.setFrom(0);

		
		m_factory.requestDataset(params, new DatasetFactoryResponseListener(item));
	}


	/**
	 * A value beginning with ':' names a ticket argument: ':id' becomes the value stored under key
	 * 'id', or null if that key is absent. Other values, and null, pass through unchanged.
	 */
	private String getDatasetParamValue(String value) {
		if (value!=null) {
			if (value.startsWith(":"))
				value = m_argValues.get(value.substring(1));
		}
		return value;
	}

	/**
	 * Reports every dataset in the finished tree through onDatasetRendered, in the walker's order.
	 */
	protected void calcCompleted() {			

		DataTreeWalker w = new DataTreeWalker(){
			@Override
			protected void datasetFound(DatasetItem dataset) {
				m_listener.onDatasetRendered(dataset);
			}
		};

		w.walk(m_ticketItem);
	}

	/**
	 * Walks the whole tree and computes each aggregate field. The walker remembers the dataset
	 * being visited and the record set, meaning that dataset or the last grouping started. Inside
	 * a grouping, the aggregate covers that grouping. Otherwise it covers the current dataset when
	 * it names that dataset, or else a dataset elsewhere in the ticket with the named name.
	 */
	protected void calcFields() {
		DataTreeWalker w = 
			new DataTreeWalker(){

				private DatasetItem m_currDataset;
				private DataRecordSetItem m_currItem;

				@Override
				protected void datasetFound(DatasetItem dataset) {
					m_currDataset = dataset;
					m_currItem = dataset;
				};

				@Override
				protected void groupingStarted(DatasetGroupingItem gr) {
					m_currItem = gr;
				};
				
				@Override
				protected void calcFieldFound(CalcFieldItem calc) {
					if (calc instanceof AggDatasetFieldItem) {
						AggDatasetFieldItem af = (AggDatasetFieldItem) calc;
						
						String datasetName = af.getDefinition().getDatasetName();
						if (m_currItem instanceof DatasetGroupingItem) {
							calcField(af, m_currItem);
							m_listener.onNewAfield(af, m_currItem);
						}
						else {
							if (datasetName.equals(m_currDataset.getDefinition().getName())) {								
								calcField(af, m_currItem);
								m_listener.onNewAfield(af, m_currItem);
							}
							else {								
								// Searches the whole ticket; the null check stops at the first
								// matching dataset that yields a value, and the listener is told
								// against the dataset being visited, not the one searched.
								DataTreeWalker w = new DataTreeWalker(){					
									@Override
									protected void datasetFound(DatasetItem dataset) {
										if (dataset.getDefinition().getName().equals(af.getDefinition().getDatasetName()) 
												&& af.getValue() == null){
											calcField(af, dataset);
											m_listener.onNewAfield(af, m_currDataset);
										}
									}
								};
								w.walk(m_ticketItem);
							}
						}
					}
				}
			};

		w.walk(m_ticketItem);
	}

	/**
	 * Sums numeric values as doubles and counts non-numeric values instead; rows without the field
	 * are skipped. Example: values 2 and 3.5 give 2, then 5.5 as DOUBLE; three text values give 1,
	 * 2, 3 as INT.
	 */
	private void calcSum(DataRecordSetItem item, final AggDatasetFieldItem afield) {
		DataTreeWalker w = 
				new DataTreeWalker(){
					@Override
					protected void recordFound(DatasetRecordItem row) {
						DatasetFieldItem d = (DatasetFieldItem) row.getItems().get(afield.getDefinition().getName());
						if (d != null) {
							boolean bNumeric = d.getData().isNumeric();
							if (afield.getValue() == null) {
								if (bNumeric)
									afield.setValue(d.getData());
								else
									afield.setValue(new DataField("1", DataField.Type.INT));
							} else {
								if (bNumeric) {
									double res = d.getData().getAsDouble() + afield.getValue().getAsDouble();
									afield.setValue(new DataField(res + "", DataField.Type.DOUBLE));
								} else {
									// non-numeric values are counted
									int res = afield.getValue().getAsInt() + 1; 
									afield.setValue(new DataField(res + "", DataField.Type.INT));
								}
							}
						}

					}
				};

				w.walk(item, false);
	}

	/**
	 * Sums numeric values, then divides by calcCount, which counts every row holding the field.
	 * Example: 2, 4 and 6 sum to 12, divided by 3 gives 4.0. A non-numeric value is kept only
	 * until a numeric one replaces it; if no value is numeric, the stored value is left undivided.
	 */
	private void calcAvg(DataRecordSetItem item, final AggDatasetFieldItem afield) {
		DataTreeWalker w = 
				new DataTreeWalker(){
					@Override
					protected void recordFound(DatasetRecordItem row) {
						DatasetFieldItem d = (DatasetFieldItem) row.getItems().get(afield.getDefinition().getName());
						if (d != null) {
							boolean bNumeric = d.getData().isNumeric();
							if (afield.getValue() == null || (bNumeric && !afield.getValue().isNumeric())) {
								afield.setValue(d.getData());
							} else {
								if (bNumeric) {
									double res = d.getData().getAsDouble() + afield.getValue().getAsDouble();
									afield.setValue(new DataField(res + "", DataField.Type.DOUBLE));
								}
							}
						}
					}
				};

		w.walk(item, false);
		// A numeric value implies at least one counted row, so the divisor here is never zero.
		if (afield.getValue() !=null && afield.getValue().isNumeric()) {
			double res = afield.getValue().getAsDouble() / calcCount(item, afield);
			afield.setValue(new DataField(res + "", DataField.Type.DOUBLE));
		}
	}

	/**
	 * Mutable int holder, letting the anonymous walker in calcCount update a counter that a
	 * captured local could not.
	 */
	class IntWrapper {
		private int m_value;
		
		public IntWrapper(int i) {
			m_value = i;
		}

		public void setValue(int val) {
			m_value = val;
		}
		
		public int getValue() {
			return m_value;
		}
	}
	
	/**
	 * Counts rows under the item where the field is present, whatever its value.
	 */
	private int calcCount(DataRecordSetItem item, final AggDatasetFieldItem afield) {
		final IntWrapper r = new IntWrapper(0);
		
		DataTreeWalker w = 
				new DataTreeWalker(){
					@Override
					protected void recordFound(DatasetRecordItem row) {
						DatasetFieldItem d = (DatasetFieldItem) row.getItems().get(afield.getDefinition().getName());
						if (d != null) {
							r.setValue(r.getValue() + 1);							
						}
					}
				};

		w.walk(item, false);		
		
		return r.getValue();
	}
	
	/**
	 * Keeps copy() of the largest value compared as double; with >=, a tie replaces the kept
	 * value, so the last of equal values wins.
	 */
	private void calcMax(DataRecordSetItem item, final AggDatasetFieldItem afield) {
		DataTreeWalker w = 
				new DataTreeWalker(){
					@Override
					protected void recordFound(DatasetRecordItem row) {
						DatasetFieldItem d = (DatasetFieldItem) row.getItems().get(afield.getDefinition().getName());
						if (d != null) {
							DataField v = d.getData();
							if (afield.getValue() == null || v.getAsDouble() >= afield.getValue().getAsDouble())
								afield.setValue(v.copy());							
						}
					}
				};

		w.walk(item, false);
	}

	/**
	 * Mirror of calcMax using <=: keeps the smallest value, the last one on ties.
	 */
	private void calcMin(DataRecordSetItem item, final AggDatasetFieldItem afield) {
		DataTreeWalker w = 
				new DataTreeWalker(){
					@Override
					protected void recordFound(DatasetRecordItem row) {
						DatasetFieldItem d = (DatasetFieldItem) row.getItems().get(afield.getDefinition().getName());
						if (d != null) {
							DataField v = d.getData();
							if (afield.getValue() == null || v.getAsDouble() <= afield.getValue().getAsDouble())
								afield.setValue(v.copy());							
						}
					}
				};

		w.walk(item, false);
	}

	/**
	 * Picks the aggregate by function name, case-insensitively; any other name, null included,
	 * falls through to calcFirst. count stores the row count as INT.
	 */
	private void calcField(AggDatasetFieldItem afield, DataRecordSetItem item) {
		String func = afield.getDefinition().getAggregateFunc();
		if ("sum".equalsIgnoreCase(func)) {
			calcSum(item, afield);
		}
		else if ("avg".equalsIgnoreCase(func)) {
			calcAvg(item, afield);
		}
		else if ("max".equalsIgnoreCase(func)) {
			calcMax(item, afield);
		}
		else if ("min".equalsIgnoreCase(func)) {
			calcMin(item, afield);
		}
		else if ("count".equalsIgnoreCase(func)) {
			afield.setValue(new DataField(calcCount(item, afield) +"", DataField.Type.INT));
		}
		else {
			calcFirst(item, afield);
		}
	}

	/**
	 * Overwrites the value on every row that has the field, so the value left is the one from the
	 * last such row visited.
	 */
	private void calcFirst(DataRecordSetItem item, final AggDatasetFieldItem afield) {
		DataTreeWalker w = 
				new DataTreeWalker(){
					@Override
					protected void recordFound(DatasetRecordItem row) {
						DatasetFieldItem d = 
							(DatasetFieldItem) row.getItems().get(afield.getDefinition().getName());
						if (d != null) {
							afield.setValue(d.getData().copy());
						}
					}
				};

		w.walk(item, false);
	}
	
	/**
	 * Set once execute has finished requesting top-level datasets; until then, an empty pending
	 * list does not mean completion.
	 */
	boolean m_completed;
	
	/**
	 * When both conditions hold, runs the final phase in order: aggregates, then per-dataset
	 * rendered notices, then the ticket-complete notice.
	 */
	private void checkComplete() {
		if (m_completed && m_pendingDatasets.size() == 0) {
			calcFields();
			calcCompleted();
			m_listener.onTicketComplete(m_ticketItem);
		}
	}
	
	/**
	 * @param ticket ticket to process
	 * @param ticketArgValues object will take ownership and use it later as kind of map of string key to string value
	 */
	public void execute(TicketDef ticket, HashMap<String, String> ticketArgValues) {
		m_argValues = ticketArgValues;
		// Each run starts a fresh result tree and clears the completion flag.
		m_ticketItem = new TicketItem();

		m_completed = false;
		
		TicketStructureWalker w = 
			new TicketStructureWalker(){
				@Override
				protected void datasetFound(DatasetDef def) {
					requestDataset(def, null);
				}
			};

		// Requests every top-level dataset; the factory may answer during this walk or later.
		w.walk(ticket.getElementCollection());

		m_completed = true;
		
		// Covers runs where every response arrived during the walk, and debug mode, where
		// callbacks never run the check.
		checkComplete();
	}

	public void setDebugMode(boolean debug){
		m_inDebug = debug;
	}
	
	/**
	 * Prints the aggregate values and grouping boundaries of the current tree, and expects every
	 * calc field to be an aggregate.
	 */
	public void printStruct(final PrintStream output){
		DataTreeWalker w = new DataTreeWalker(){
			@Override
			protected void calcFieldFound(CalcFieldItem calcFieldItem) {
				super.calcFieldFound(calcFieldItem);
				assert calcFieldItem instanceof AggDatasetFieldItem;
				AggDatasetFieldItem agg = (AggDatasetFieldItem) calcFieldItem;
				output.println("Agg [" + agg.getDefinition().getName() + "] = " + calcFieldItem.getValue().getAsString());
			}
			
			@Override
			protected void groupingStarted(DatasetGroupingItem gr) {
				super.groupingStarted(gr);
				output.println("> Grouping [" + gr.getDefinition().getGroupingFieldName() + ":" + gr.getGroupingValue().getAsString() + "]");
			}
			
			@Override
			protected void groupingFinished(DatasetGroupingItem gr) {
				super.groupingFinished(gr);
				output.println("< Grouping [" + gr.getDefinition().getGroupingFieldName() + ":" + gr.getGroupingValue().getAsString() + "]");
			}
		};
		
		w.walk(m_ticketItem);
	}
}

/*
 * Serves one fixed test dataset from memory through the dataset-factory interface. requestDataset
 * checks the requested name, builds ten rows whose field values come from one shared TestData
 * instance keyed by field name and row number, sorts them by the requested columns and hands the
 * set to the listener; any other name goes to the listener's onError instead.
 */
package com.beldevex.common.testdata;

import com.beldevex.commands.DataField;
import com.beldevex.commands.IDataRecordSetListener;
import com.beldevex.commands.SimpleDataRecordSet;
import com.beldevex.document.datasets.DatasetFactoryParams;
import com.beldevex.document.datasets.DatasetMetadata;
import com.beldevex.document.datasets.IDatasetFactory;

import java.util.HashMap;
import java.util.List;

public class TestDatasetFactory implements IDatasetFactory {

	private TestData	m_testData	= new TestData();

	@Override
	public DatasetMetadata getDatasetMeta(String dsName) {
		// No metadata is given for any dataset name, so callers always get null.
		return null;
	}

	/**
	 * Stores the TestData value for this field and row under the field name; adding the same name
	 * again overwrites the earlier value.
	 */
	private void add(HashMap<String, DataField> ds, String name, int rno){
		ds.put(name, m_testData.getData(name, rno));
	}
	
	/**
	 * Each row holds the same 28 fields, all looked up with the one row number rno.
	 */
	private HashMap<String, DataField> createProjectOverviewLine(int rno) {
		HashMap<String, DataField> s = new HashMap<String, DataField>();
		add(s, "id", rno ); 
		add(s, "parent_id", rno ); 
		add(s, "filetype", rno ); 
		add(s, "name", rno ); 
		add(s, "path", rno); 
		add(s, "severity", rno); 
		add(s, "actor_state", rno); 
		add(s, "created", rno ); 
		add(s, "modified",rno ); 
		add(s, "creator", rno); 
		add(s, "modifier", rno); 
		add(s, "ordno", rno); 
		add(s, "is_active", rno); 
		add(s, "status", rno); 
		add(s, "secret_level", rno); 
		add(s, "start_datetime", rno); 
		add(s, "due_datetime", rno); 
		add(s, "close_datetime", rno ); 
		add(s, "result_name", rno); 
		add(s, "issue_subtype_name", rno); 
		add(s, "assignee_name", rno); 
		add(s, "follow_up_name", rno); 
		add(s, "result_id", rno); 
		add(s, "issue_subtype_id", rno); 
		add(s, "assignee_id", rno); 
		add(s, "follow_up_id", rno); 
		add(s, "milestone_id", rno); 
		add(s, "milestone_name", rno);
		return s;
	}

	private SimpleDataRecordSet getProjectOverview(List<String> orderColumns) {
		SimpleDataRecordSet out = new SimpleDataRecordSet();
		// Rows 0 through 9 are built, so the set always holds ten rows before sorting.
		for (int i = 0; i < 10; i++)
			out.add(createProjectOverviewLine(i));
		out.sort(orderColumns);
		return out;
	}

	@Override
	public void requestDataset(DatasetFactoryParams param, IDataRecordSetListener dataRecordSetListener) {
		if (!"com.beldevex.server.plugins.kernel.cd.ProjectOverview".equals(param.getDatasetName())) {
			dataRecordSetListener.onError(new RuntimeException(
					"Dataset " + param.getDatasetName() + " not registered"));
			// Returning here keeps the listener from getting both onError and onReceived.
			return;
		}
		
		dataRecordSetListener.onReceived(getProjectOverview(param.getOrderBy()));
	}

}

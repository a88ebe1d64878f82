/*
 * Fluent builder that configures a DSViewFactory with dataset getters and field filters. Each
 * nested creator collects parallel lists: a view field name and the source name that feeds it. Its
 * end() turns those lists into arrays, registers the resulting getter or filter on the shared
 * factory and returns the parent for further chaining. Positions in the two lists must line up,
 * because index i of one names the source of index i of the other.
 */
package com.beldevex.server.plugins.kernel.cd.view;

import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.IName;

import java.util.ArrayList;
import java.util.List;

public class DSFactoryCreator {

	public class CViewCreator{
		protected DSFactoryCreator m_parent;
		protected Class m_ft;
		protected ArrayList<String> m_fields;
		protected ArrayList<String> m_ftFields;
		
		public CViewCreator(DSFactoryCreator parent, Class ft) {
			m_parent = parent;
			m_ft = ft;
			m_fields = new ArrayList<String>();
			m_ftFields = new ArrayList<String>();
		}

		/**
		 * Converts the collected pairs into a CViewDataset whose column array matches the order
		 * the fields were added.
		 */
		public DSFactoryCreator end() {
			CViewDataset ds = new CViewDataset(m_ft,
					m_ftFields.toArray(new String[m_ftFields.size()]));
			
			// m_factory is the enclosing creator's factory, the same object m_parent exposes,
			// since cview passes this as the parent.
			m_factory.setGetter(m_fields.toArray(new String[m_fields.size()])
					, ds);
			return m_parent;
		}
		
		/**
		 * Adding the same field twice adds two entries; nothing here removes duplicates.
		 */
		public CViewCreator field(IName field, IName ftField) {
			m_fields.add(field.getName());
			m_ftFields.add(ftField.getName());
			return this;
		}
	}
	
	/**
	 * Collects filetypes, field pairs and an id column for a ChildsDataset.
	 */
	public class ChildsViewCreator{
		protected DSFactoryCreator m_parent;
		protected List<Class> m_fts;
		protected ArrayList<String> m_fields;
		protected ArrayList<String> m_ftFields;
		protected String m_idColumn;
		
		public ChildsViewCreator(DSFactoryCreator parent) {
			m_parent = parent;
			m_fts = new ArrayList<Class>();
			m_fields = new ArrayList<String>();
			m_ftFields = new ArrayList<String>();
		}

		/**
		 * idColumn must name one of the fields already added with field(); otherwise indexOf gives
		 * -1 and the assertion fails. The position found is the field index ChildsDataset compares
		 * with WhereEntry.field.
		 */
		public DSFactoryCreator end() {
			int unique = m_fields.indexOf(m_idColumn);
			ApiAlgs.assertTrue(unique >= 0,"idColumn");
			
			ChildsDataset ds = new ChildsDataset(m_fts.toArray(new Class[m_fts.size()])
					, m_ftFields.toArray(new String[m_ftFields.size()])
					, unique);
			
			setGetter(m_fields.toArray(new String[m_fields.size()])
					, ds);
			return m_parent;
		}
		
		public ChildsViewCreator filetype(Class ft){
			m_fts.add(ft);
			return this;
		}
		
		public ChildsViewCreator field(IName field, IName ftField) {
			m_fields.add(field.getName());
			m_ftFields.add(ftField.getName());
			return this;
		}

		/**
		 * Uses the same name for the view field and the filetype column.
		 */
		public ChildsViewCreator field(IName field) {
			return field(field, field);
		}

		public ChildsViewCreator idColumn(IName field) {
			m_idColumn = field.getName();
			return this;
		}
	}
	
	/**
	 * Collects fields the same way as CViewCreator; end() builds a UserFieldsDataset that also
	 * receives fName.
	 */
	public class UserFieldsCreator extends CViewCreator{
		private IName m_fName;

		public UserFieldsCreator(DSFactoryCreator parent, IName fName, Class ft) {
			super(parent, ft);
			m_fName = fName;
		}
		
		@Override
		public DSFactoryCreator end() {

			// The dataset is still assigned to a CViewDataset variable, so it is registered just
			// like a plain filetype view.
			CViewDataset ds = new UserFieldsDataset( m_fName.getName(), m_ft,
					m_ftFields.toArray(new String[m_ftFields.size()]));
			
			m_factory.setGetter(m_fields.toArray(new String[m_fields.size()])
					, ds);
			return m_parent;
		}
	}

	/**
	 * Shared by every nested creator through the enclosing instance; getFactory returns it once
	 * configuration is done.
	 */
	DSViewFactory m_factory;
	
	public DSFactoryCreator(String name) {
		m_factory = new DSViewFactory(name);
	}

	public CViewCreator cview(Class ft) {
		return new CViewCreator(this, ft);
	}
	
	public ChildsViewCreator childsView() {
		return new ChildsViewCreator(this);
	}
	
	/**
	 * The declared return type is CViewCreator, but end() still dispatches to the
	 * UserFieldsCreator override.
	 */
	public CViewCreator userFields(IName fName, Class ft) {
		return new UserFieldsCreator(this, fName, ft);
	}

	public DSViewFactory getFactory() {
		return m_factory;
	}

	/**
	 * Registers a TabRowFields filter that takes the id field as its single input and fills the
	 * collected view fields.
	 */
	public class TabRowCreator{
		private String m_tabName;
		String m_idField;
		
		private ArrayList<String> m_fields;
		private ArrayList<String> m_rowFields;
		private DSFactoryCreator m_parent;

		public TabRowCreator(DSFactoryCreator parent, String tabName, IName idField) {
			m_parent = parent;
			m_tabName = tabName;
			m_idField = idField.getName();
			m_fields = new ArrayList<String>();
			m_rowFields = new ArrayList<String>();
		}

		public TabRowCreator field(IName field, IName rowField){
			m_fields.add(field.getName());
			m_rowFields.add(rowField.getName());
			return this;
		}
		
		public DSFactoryCreator end(){
			
			TabRowFields filter = new TabRowFields(m_tabName,
					m_rowFields.toArray(new String[m_rowFields.size()]));
			// The output names and row field names go in parallel arrays, so output i is filled
			// from row field i.
			return m_parent.addFilter( new String[]{m_idField}
			, m_fields.toArray(new String[m_fields.size()])
			, filter);
		}
	}

	public TabRowCreator tableRow(String tabName, IName idField) {
		return new TabRowCreator(this, tabName, idField);
	}

	public DSFactoryCreator addFilter(String[] in, String[] out, IDSFilterFactory filter) {
		m_factory.addFilter(in, out, filter);
		return this;
	}

	public DSFactoryCreator addFilter(IName in, IName out,
			IDSFilterFactory filter) {
		m_factory.addFilter(new String[]{in.getName()}, new String[]{out.getName()}, filter);
		return this;
	}

	public DSFactoryCreator setGetter(String[] fields, DSDataset ds) {
		m_factory.setGetter(fields, ds);
		return this;
	}

	/**
	 * Adds a ParentId filter that derives the parent id field from the id field.
	 */
	public DSFactoryCreator parentsInfo(IName parentIdField, IName idField) {
		m_factory.addFilter(new String[]{idField.getName()}
						, new String[]{parentIdField.getName()}
						, new ParentId());
		return this;
	}
	
	/**
	 * Outputs come in the order parent id, then collection id, and ParentsInfoFilter's results are
	 * written to them in that order.
	 */
	public DSFactoryCreator parentsInfo(IName parentIdField, IName collectionId, IName idField) {
		m_factory.addFilter(new String[]{idField.getName()}
							, new String[]{parentIdField.getName(), collectionId.getName()}
							, new ParentsInfoFilter());
		return this;	
	}
}

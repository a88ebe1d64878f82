/*
 * Maps a flat list of named fields onto an inner dataset plus a chain of filters that compute
 * extra fields from earlier ones, and turns a view request into a DSView. setGetter registers the
 * dataset's fields and each addFilter appends that filter's calculated fields, so indices below
 * the first filter's position belong to the dataset. That means setGetter must run before any
 * addFilter, and a filter's required fields must already be registered. getIterator resolves
 * requested columns and where keys to indices, decides which filters are needed, and asks the
 * dataset only for the fields it owns.
 */
package com.beldevex.server.plugins.kernel.cd.view;

import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.filesystem.EFiles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * Builds dataset views: fields of the inner dataset followed by fields
 * calculated by filters.
 */
public class DSViewFactory
{
	/**
	 * Registered filter: m_reqFields holds the indices of the fields it reads, and m_position is
	 * the index of its first calculated field, so its fields run up to the next filter's position
	 * or the end of m_fields.
	 */
	static class Filter
	{
		IDSFilterFactory m_filter;
		int[] m_reqFields;
		int m_position;
	}
	private DSDataset m_ds;
	private ArrayList<Filter> m_filters;
	/**
	 * Every field name in order, dataset fields first and then each filter's calculated fields; a
	 * name's index here is the field id used everywhere else.
	 */
	private List<String> m_fields;
	private String m_ftName;

	public DSViewFactory()
	{
		this(null);
	}

	public DSViewFactory(String ftName)
	{
		m_ftName = ftName;
		m_filters = new ArrayList<Filter>();
		m_fields = new ArrayList<String>();
	}
	
	public void setGetter(String[] fields, DSDataset ds)
	{
		m_ds = ds;
		addFields(fields, 0);
	}
	
	public void addFilter(String[] reqFields, String[] calcFields, IDSFilterFactory filter)
	{
		Filter f = new Filter();
		f.m_filter = filter;
		// Required names are resolved now, so they must already be registered; a name not yet in
		// the list becomes -1.
		f.m_reqFields = new int[reqFields.length];
		for (int i=0; i<reqFields.length; i++)
			f.m_reqFields[i] = fieldIndex(reqFields[i]);
		
		// The calculated fields start at the current end of the list.
		f.m_position = m_fields.size();
		int fltId = m_filters.size() + 1;
		addFields(calcFields, fltId);
		
		m_filters.add(f);
	}

	private int fieldIndex(String field)
	{
		return m_fields.indexOf(field);
	}

	private void addFields(String[] fields, int fltId)
	{
		for (String f: fields)
		{
			// Names must be unique across the dataset and all filters, because every lookup takes
			// the first match.
			if (-1 != fieldIndex(f))
				throw new RuntimeException(f); // duplicate field name
			m_fields.add(f);
		}
	}

	public String[] getFields()
	{
		return m_fields.toArray(new String[m_fields.size()]);
	}
	
	public static class WhereEntry
	{
		int field;
		Object value;

		public int getKey()
		{
			return field;
		}

		public Object getValue()
		{
			return value;
		}

		@Override
		public String toString()
		{
			return "[" + field + ',' + value + "]";
		}
	}

	/**
	 * Where entries sorted by field index; iterates over the part belonging
	 * to the inner dataset first, then over the part of each filter.
	 */
	class Where implements Iterable<Collection<WhereEntry>>
	{
		/**
		 * Kept sorted by field index so that each owner's entries form one contiguous run.
		 */
		private ArrayList<WhereEntry> m_entries = new ArrayList<WhereEntry>();
	
		public Where(Collection<Map.Entry<String, Object>> where)
		{
			for (Map.Entry<String, Object> entry : where)
			{
				WhereEntry v = new WhereEntry();
				v.field = fieldIndex(entry.getKey());
				v.value = entry.getValue();
				m_entries.add(v);
			}
			Collections.sort(m_entries, new Comparator<WhereEntry>()
			{
				@Override
				public int compare(WhereEntry left, WhereEntry right)
				{
					return left.field - right.field;
				}
			});
		}
	
		@Override
		public Iterator<Collection<WhereEntry>> iterator()
		{
			// Yields one collection per owner: first the dataset's, then one per filter in
			// registration order, with an empty one where no condition applies.
			return new Iterator<Collection<WhereEntry>>()
			{
				private int m_filterId = 0;
				private int m_innerIdx = 0;
				
				@Override
				public boolean hasNext()
				{
					return m_filterId < m_filters.size()+1;
				}
	
				@Override
				public Collection<WhereEntry> next()
				{
					int start = m_innerIdx;
					// Example: a,b (dataset), c (filter 0 at 2), d,e (filter 1 at 3), with where
					// on b and d, give sorted indices [1,3]; the calls return [b], then nothing
					// because 3 is not below 3, then [d].
					m_innerIdx = nextSublistIndex(m_filterId, m_innerIdx);
					m_filterId++;
					Collection<WhereEntry> res;
					if (start == m_innerIdx)
						res = Collections.emptyList();
					else
						res = m_entries.subList(start, m_innerIdx);
					return res;
				}
	
				@Override
				public void remove()
				{
				}
			};
		}

		/**
		 * Moves idx past the entries that lie before the owner's border: the first filter's
		 * position for id 0, filter filterId's position for filter filterId-1, and the field count
		 * for the last filter.
		 */
		int nextSublistIndex(int filterId, int idx)
		{
			int border;
			if (filterId == m_filters.size())
			{
				border = m_fields.size();
			}
			else
			{
				border = m_filters.get(filterId).m_position;
			}
			for ( ;idx < m_entries.size(); ++idx)
			{
				int current = m_entries.get(idx).field;
				if (current >= border)
					break;
			}
			return idx;
		}

		public Collection<WhereEntry> getInnerDSWhere()
		{
			// With no filters, every entry belongs to the dataset.
			if (m_filters.isEmpty())
				return m_entries;
			else
				return m_entries.subList(0, nextSublistIndex(0, 0));
		}

		public Collection<WhereEntry> getFiltersWhere()
		{
			return m_entries.subList(nextSublistIndex(0, 0), m_entries.size());
		}
	}

	@SuppressWarnings("unchecked")
	public DSView getIterator(CollectionViewRequest req)
	{
		TreeSet<Integer> dsFields = new TreeSet<Integer>();
		int[] idxReqFields = new int[req.getColumns().size()+req.getFunctions().size()];
		int i = 0;
		for (String f: req.getColumns())
		{
			int idx = fieldIndex(f);
			if (idx < 0)
				throw new EFiles.EFieldNotFound(m_ftName, f);
			dsFields.add(idx);
			idxReqFields[i++] = idx;
		}
		// reqF[k] marks filter k as needed; it starts as true when the filter has where conditions
		// of its own.
		boolean[] reqF = new boolean[m_filters.size()];
		Where _where = new Where(req.getWhere().entrySet());
		int iFl = 0;
		Iterator<Collection<WhereEntry>> iWhere = _where.iterator();
		// Skips the dataset's chunk so the remaining chunks line up with filter indices.
		iWhere.next();
		while (iWhere.hasNext())
		{
			reqF[iFl] = !iWhere.next().isEmpty();
			++iFl;
		}
		// walk filters backwards: a requested filter needs its source fields
		iFl = m_filters.size();
		for (ListIterator<Filter> iter = m_filters.listIterator(m_filters
				.size()); iter.hasPrevious();)
		{
			Filter f = iter.previous();
			iFl--;
			boolean bRequested = reqF[iFl];
			// Removing the requested indices at or after this position strips this filter's
			// calculated fields, since later filters' fields are already gone. The copy is needed
			// because tailSet is a live view, and removing from the set while iterating it would
			// break the loop.
			for (Integer calcField : new ArrayList<Integer>(dsFields
					.tailSet(f.m_position)))
			{
				bRequested |= dsFields.remove(calcField);
			}
			// A needed filter adds its source indices, which are lower and are handled later in
			// this walk. Example: requesting e, where filter 1 reads c and filter 0 reads a,
			// leaves only {0}.
			if (bRequested)
			{
				for (int field: f.m_reqFields)
					dsFields.add(field);
			}
			reqF[iFl] = bRequested;
		}
		// Only dataset indices remain, in ascending order from the TreeSet.
		int[] innerFields = toArray(dsFields);
		DSView res = new DSView(req, m_fields.size());
		res.setInnerIterator(
			m_ds.getIterator(res, innerFields, _where.iterator().next()));
		iFl = 0;
		// Only needed filters are attached, in registration order, each getting an instance the
		// factory creates for this view.
		for (Filter f: m_filters)
		{
			if (reqF[iFl++])
				res.addFilter(f.m_reqFields, f.m_position,
						f.m_filter.createFilter(res));
		}
		res.setReqFields(idxReqFields);
		res.setFiltersWhere(_where.getFiltersWhere());
		return res;
	}

	private int[] toArray(Collection<Integer> from)
	{
		int[] res = new int[from.size()];
		int i = 0;
		for (Iterator<Integer> iter = from.iterator(); iter.hasNext(); i++)
			res[i] = iter.next();
		return res;
	}

}

/*
 * Builds the inner collection query with no parent, selecting instead the rows whose user id field
 * equals the view's parent id. Each where entry's index picks its column name from m_ftFields, and
 * the columns come from getResFields.
 */
package com.beldevex.server.plugins.kernel.cd.view;

import com.beldevex.server.soap.CollectionViewRequest;

import java.util.Collection;

public class UserFieldsDataset extends CViewDataset
{
	private String m_userIdField;

	public UserFieldsDataset(String userIdField, Class ftCls, String[] ftFields)
	{
		super(ftCls, ftFields);
		m_userIdField = userIdField;
	}
	
	@Override
	protected CollectionViewRequest createInnerRequest(Long parentId,
			int[] reqFields, Collection<DSViewFactory.WhereEntry> where)
	{
		CollectionViewRequest req = new CollectionViewRequest();
		req.setParentId(null);
		req.setColumns(getResFields(reqFields));
		req.setTarget(m_ftCls.getName());
		for (DSViewFactory.WhereEntry entry: where)
			req.getWhere().put(m_ftFields[entry.field], entry.getValue());
		req.getWhere().put(m_userIdField, parentId);
		return req;
	}

}

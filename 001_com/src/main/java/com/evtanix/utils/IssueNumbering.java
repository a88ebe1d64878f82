/*
 * Gives each newly inserted issue a sequence number within its container and prefixes that number
 * to the issue's name. installTrigger registers a pre-processing file trigger for the issue types,
 * and that trigger calls fireTrigger on every insert. fireTrigger takes the number from the
 * container's counter property, increments the counter, optionally gives the new item a counter of
 * its own, and builds the prefix through formatNumber and getFormatRecursively. All state lives in
 * properties stored under the system user key on containers and items, and is read and written
 * through the typed get/set helpers. A container is numbered only after its counter property is
 * set, for example with setCounter(containerId, 1L).
 */
package com.evtanix.utils;

import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.files.FTIssues;
import com.beldevex.server.plugins.kernel.props.PrpLastVisitTime;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.BasicRequest;
import com.beldevex.server.soap.ModificationRequest;
import com.beldevex.server.srvapi.IUserProperty;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.utils.ApiStack;

import java.text.MessageFormat;

//Установка порядковых номеров для issues
//Список пропертей:
//Counter - счетчик контейнера, тип long. Из него берется номер для вставляемого элемента
//recursive counter - показывает, что у entity нумерация рекурсивная (вставленный элемент получает свой счетчик)
//number - порядковый номер в рамках контейнера
//formatted number - отформатированный номер, добавляется префиксом к name
//format - используется для вывода префикса перед name, если у контейнера нет formatted number. Ищется вверх по родителям, тип string
//format2 - используется для вывода префикса, если у контейнера задан formatted number. Тип string
public class IssueNumbering {
	/**
	 * Property keys under which the numbering state is stored; they are public and non-final, so
	 * values written under one set of keys are not found through another.
	 */
	public String counterPropName = "com.evtanix.utils.IssueNumbering.counterPropName"; 
	public String numberPropName = "com.evtanix.utils.IssueNumbering.numberPropName";
	public String formattedNumberPropName = "com.evtanix.utils.IssueNumbering.formattedNumberPropName";
	public String formatPropName = "com.evtanix.utils.IssueNumbering.formatPropName";
	public String format2PropName = "com.evtanix.utils.IssueNumbering.format2PropName";
	public String recursivePropName = "com.evtanix.utils.IssueNumbering.recursivePropName";
	/**
	 * MessageFormat patterns used when no format property is found: defaultFormat pads a number to
	 * four digits (7 gives "0007."), and defaultFormat2 pads it to two digits (7 gives "07.") for
	 * use after a parent's prefix.
	 */
	public String defaultFormat = "{0, number,0000}.";
	public String defaultFormat2 = "{0, number,00}.";
	
	/**
	 * Walks up from containerId looking for propName. At each level it returns the property if it
	 * is set, returns null if the node has no parent info, and returns def as soon as the parent
	 * has no counter, so the search stays inside the numbered part of the tree. Example: the
	 * container lacks the format, and its parent has a counter and the format "{0}-"; the second
	 * pass returns "{0}-".
	 */
	public String getFormatRecursively(Long containerId, String propName, String def) {
		IFileApi.IGeneral gen = (IFileApi.IGeneral)(ApiStack.getInterface(IFileApi.IGeneral.class));
		IFileApi.ParentsInfo pi = gen.queryParentsInfo(containerId);
		Long curId = containerId;
		while (true) { 
			String format = getStringProp(curId, propName);
			if (null != format)
				return format;
			pi = gen.queryParentsInfo(curId);
			if (null == pi)
				return null;
			Long cnt = getCounter(pi.getParentFileId());
			if (null == cnt) 
				return def;
			curId = pi.getParentFileId();
		}
	}
	
	/**
	 * A null value clears the property instead of storing it; strings are encoded in the platform
	 * default charset, which is how getStringProp decodes them.
	 */
	public void setStringProp(Long containerId, String propName, String value) {
		Long usrId = SrvApiConsts.ReservedKeys.SYSTEM.getKey();
		IUserProperty up = (IUserProperty)(ApiStack.getInterface(IUserProperty.class));
		if (null == value)
			up.clearProp(usrId, containerId, propName);
		else
			up.setProp(usrId, containerId, propName, value.getBytes());
	}
	
	/**
	 * Returns null when the property is absent.
	 */
	public String getStringProp(Long containerId, String propName) {
		Long usrId = SrvApiConsts.ReservedKeys.SYSTEM.getKey();
		IUserProperty up = (IUserProperty)(ApiStack.getInterface(IUserProperty.class));
		byte[] data = up.getProp(usrId, containerId, propName);
		if (null == data)
			return null;
		return new String(data);
	}

	/**
	 * Longs are encoded with PrpLastVisitTime.toByta and decoded in getLongProp with
	 * PrpLastVisitTime.toLong, so both sides rely on this pair.
	 */
	public void setLongProp(Long containerId, String propName, Long value) {
		Long usrId = SrvApiConsts.ReservedKeys.SYSTEM.getKey();
		IUserProperty up = (IUserProperty)(ApiStack.getInterface(IUserProperty.class));
		if (null == value)
			up.clearProp(usrId, containerId, propName);
		else
			up.setProp(usrId, containerId, propName, 
				PrpLastVisitTime.toByta(value));
	}
	
	public Long getLongProp(Long containerId, String propName) {
		Long usrId = SrvApiConsts.ReservedKeys.SYSTEM.getKey();
		IUserProperty up = (IUserProperty)(ApiStack.getInterface(IUserProperty.class));
		byte[] data = up.getProp(usrId, containerId, propName);
		return PrpLastVisitTime.toLong(data);
	}
	
	public String getFormat(Long containerId) {
		return getStringProp(containerId, formatPropName);
	}
	
	public void setFormat(Long containerId, String value) {
		setStringProp(containerId, formatPropName, value);
	}

	public String getFormat2(Long containerId) {
		return getStringProp(containerId, format2PropName);
	}
	
	public void setFormat2(Long containerId, String value) {
		setStringProp(containerId, format2PropName, value);
	}
	
	public Long getCounter(Long containerId) {
		return getLongProp(containerId, counterPropName);
	}
	
	public void setCounter(Long containerId, Long value) {
		setLongProp(containerId, counterPropName, value);
	}
	
	public Long getRecirsive(Long containerId) {
		return getLongProp(containerId, recursivePropName);
	}
	
	public void setRecursive(Long containerId, Long value) {
		setLongProp(containerId, recursivePropName, value);
	}
	
	/**
	 * Returns "" for items without a number. When the container has its own formatted number, the
	 * format2 pattern is used and its result is appended to that prefix: container "0003." and
	 * number 7 with the defaults give "0003.07.". Otherwise the format pattern alone gives
	 * "0007.".
	 */
	public String formatNumber(Long id, Long containerId) {
		Long number = getLongProp(id, numberPropName);
		if (null == number)
			return "";
		String containerFormattedNumber = getStringProp(containerId, formattedNumberPropName);
		String fmtPropName = null != containerFormattedNumber ? format2PropName : formatPropName;
		String def = null != containerFormattedNumber ? defaultFormat2 : defaultFormat;
		String thisFormattedNumber = MessageFormat.format(getFormatRecursively(containerId, fmtPropName, def), number);
		if (null != containerFormattedNumber)
			thisFormattedNumber = containerFormattedNumber + thisFormattedNumber;
		return thisFormattedNumber;	
	}
	
	/**
	 * Only inserts are numbered. An insert is also skipped, and the item left unchanged, unless
	 * the current request is a ModificationRequest whose parent id has a counter set.
	 */
	public void fireTrigger(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
		if (!isInsert) 
			return;
		
		ModificationRequest mr = (ModificationRequest)ApiStack.queryInterface(BasicRequest.class);
		if (null == mr)
			return;
		Long containerId = mr.getParentId();
		if (null == containerId)
			return;
		
		Long cnt = getCounter(containerId);
		if (null == cnt) return;
		
		Long id = (Long)data.getFieldData(TFile.id);
		// The item takes the counter's current value and the counter moves on: counter 5 gives
		// number 5 and leaves 6 for the next insert. The number must be stored before formatNumber
		// runs, because formatNumber reads it back from the item.
		setLongProp(id, numberPropName, cnt);
		setCounter(containerId, cnt + 1);
		
		// Any value of the recursive property on the container makes the new item a numbered
		// container with its own counter starting at 1 and the same flag, so numbering nests to
		// any depth.
		Long recursive = getLongProp(containerId, recursivePropName);
		if (null != recursive) {
			setLongProp(id, recursivePropName, 1L);
			setCounter(id, 1L);
		}

		String name = (String)data.getFieldData(TFile.name);
		String thisFormattedNumber = formatNumber(id, containerId);
		name = thisFormattedNumber + name;
		// Storing the formatted number on the item makes its children use format2 and carry this
		// prefix.
		setStringProp(id, formattedNumberPropName, thisFormattedNumber);

		// The prefixed name is written back into the trigger's field data.
		data.setFieldData(TFile.name, name);
	}
	
	/**
	 * Each call registers a new trigger object that forwards to fireTrigger.
	 */
	public void installTrigger() {
		IFileTriggers ftt = (IFileTriggers)ApiStack.getInterface(IFileTriggers.class);
		
		IFileTriggers.IFileTrigger ft = new IFileTriggers.IFileTrigger() {
			@Override
			public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
				IssueNumbering.this.fireTrigger(loc, data, isInsert);
			}

			@Override
			public IFileTriggers.IFTFilter getFilter() {
				// The filter is built from class names, so only FTIssue and FTIssues files reach
				// fireTrigger.
				IFileTriggers.FTFilterByTypes f = new IFileTriggers.FTFilterByTypes(FTIssue.class.getName()); 
				f.add(FTIssues.class.getName());
				return f;
			}

			@Override
			public IFileTriggers.Loc getLoc() {
				return IFileTriggers.Loc.PRE_PROCESSING;
			}
		};
		ftt.addTrigger(ft);
	}
	
	
}

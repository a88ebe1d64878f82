/*
 * Facade that addresses flat-view instances by instance id plus view class. Through it callers
 * ensure an instance exists, feed, drop and query instances, process requests, and add, update or
 * delete file ids. It also tracks an OnlineStatus for each view and filters the holders that are
 * compatible for writing.
 */
package com.beldevex.server.srvapi.flatviews;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.IModeRunning;

import java.util.Set;

/**
 * This is a common component for collaboration with flat views instances.
 * 
 *
 */
public interface IFlatViewsManager extends IModeRunning {

	/**
	 * Interface fields are implicitly static and final, so this is a shared constant.
	 */
	public static final String profGroup = "flatviews";
	/**
	 * make sure that instance exists.
	 * @param instanceId
	 * @param viewClass
	 */
	void ensureInstanceExistence(long instanceId, Class viewClass);
	
	public void feed(long viewId);
	public void dropInstance(long instId, Class viewClass);
	public CustomDataset.CDResponse processRequest(long instId, Class viewClass, CollectionViewRequest request);
	public void addOrUpdate(long instId, Class viewClass, long fileId);
	public void deleteId(long instId, Class viewClass, long fileId);
	Set<Long> getWriteCompatibleHolders(Set<Long> holders, Class viewClass);
	
	/**
	 * NONE is one of three states; the other two mark creation in progress and failure.
	 */
	public static enum OnlineStatus{BEING_CREATED, FAILED, NONE};
    public void setOnlineStatus(long viewId, Class viewClass, OnlineStatus status);    
    public OnlineStatus getOnlineStatus(long viewId, Class viewClass);

    IFlatViewInstance queryFlatViewInstance(long instanceId, Class viewClass);
}

/*
 * Per-object properties keyed by object id, user id and a property class name, held either as raw
 * bytes or as objects. The UPMap methods read or apply several classes at once, and the Sys
 * variants take no user id.
 */
package com.beldevex.server.srvapi;

import java.util.Collection;
import java.util.Set;

public interface IUserProperty extends IModeRunning{

	byte[] getProp(Long idObject, Long idUser, String propClass);

	Object queryProp(Long idObject, Long idUser, String propClass);
	
	void setProp(Long idObject, Long idUser, String propClass, byte[] data);
	
	void clearProp(Long idObject, Long idUser, String propClass);

	/**
	 * Returns the ids of users that have the given class set on an object.
	 */
	Set<Long> getUserIds(Long idObject, String propClass);
	
	Object getObjectProp(Long idObject, Long idUser, String propClass);
	
	Object queryObjectProp(Long idObject, Long idUser, String propClass);
	
	void setObjectProp(Long idObject, Long idUser, String propClass, Object propObject);
	
	UPMap queryObjectProps(long idObject, long idUser, Collection<String> propClasses);
	
	UPMap querySysObjectProps(long idObject, Collection<String> propClasses);

	void applyObjectProps(long idObject, long idUser, UPMap props);

	void applySysObjectProps(long idObject, UPMap props);

	void applySysObjectProp(long idObject, String propClass,
			Object value);

	
}

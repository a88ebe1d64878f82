/*
 * Stores named properties per user and per parent id through the TUserProperty queries, keying
 * each one by a numeric id obtained for its name from INamedDbId. The byte-level get, set and
 * clear methods sit underneath the object methods, which serialize values with StringSerializer
 * into a string and then into bytes. VNone marks a value that is absent or cleared:
 * queryObjectProp passes it through, getObjectProp turns it into null, and applyObjectProps treats
 * it as a request to delete. The system variants use ReservedKeys.KEY_SYSTEM as the user id.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.plugins.kernel.tables.TUserProperty;
import com.beldevex.server.soap.VNone;
import com.beldevex.server.srvapi.INamedDbId;
import com.beldevex.server.srvapi.IUserProperty;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.UPMap;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.StringSerializer;
import com.beldevex.utils.TFUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

public class UserProperty implements IUserProperty{

	/**
	 * Looks up INamedDbId on ApiStack on each call and returns the id it gives for the name.
	 */
	public Long getNameId(String name){
		INamedDbId dbId = (INamedDbId) ApiStack.getInterface(INamedDbId.class);
		return dbId.createId(name);
	}

	@Override
	public void clearProp(Long userId, Long parentId, String propName) {
		TUserProperty.PQDelete.exec(userId, parentId, getNameId(propName));
	}

	@Override
	public byte[] getProp(Long userId, Long parentId, String propName) {
		return TUserProperty.PQGet.exec(userId, parentId, getNameId(propName));
	}

	@Override
	public Object queryProp(Long userId, Long parentId, String propName) {
		return TUserProperty.PQGet.exec2(userId, parentId, getNameId(propName));
	}

	@Override
	public Set<Long> getUserIds(Long parentId, String propName) {
		return TUserProperty.PQGetUsers.exec(parentId, getNameId(propName));
	}

	/**
	 * Deletes and then inserts, so each (user, parent, name) key holds at most one row. The method
	 * is synchronized so that two setProp calls on this instance cannot interleave their delete
	 * and insert steps. Null data only clears the property.
	 */
	@Override
	public synchronized void setProp(Long userId, Long parentId, String propName,
			byte[] data) {
		clearProp(userId, parentId, propName);
		if(null != data)
			TUserProperty.PQInsert.exec(userId, parentId, getNameId(propName), data);
	}

	@Override
	public Object getObjectProp(Long userId, Long parentId, String propName) {
		Object val = queryObjectProp(userId, parentId, propName);
		if(val instanceof VNone)
			val = null;
		return val;
	}

	@Override
	public Object queryObjectProp(Long userId, Long parentId, String propName) {
		// A VNone result is returned unchanged. Any other result is treated as a byte array,
		// decoded to a string and deserialized.
		Object val = queryProp(userId, parentId, propName);
		if(val instanceof VNone)
			return val;
		byte[] bytes = (byte[])(byte[]) val;
		String str = TFUtils.bytesToString(bytes);		
		return StringSerializer.string2Object(str);
	}

	@Override
	public void setObjectProp(Long userId, Long parentId, String propName,
			Object value) {
		
		// The value must be Serializable, or the cast throws ClassCastException before anything is
		// written.
		String str = StringSerializer.object2String((Serializable) value, "pojoja");
		setProp(userId, parentId, propName, TFUtils.stringToBytes(str));
	}
	
	
	@Override
	public UPMap queryObjectProps(long userId, long parentId,
			Collection<String> propNames) {
		// A null name collection yields an empty map. Otherwise each name gets an entry, which may
		// be VNone, since queryObjectProp passes VNone through.
		UPMap res = UPMap.empty();
		if(null == propNames)
			return res;
		for(String propName: propNames){
			Object propValue = queryObjectProp(userId, parentId, propName);
			res.put(propName, propValue);
		}
		return res;
	}
	
	@Override
	public UPMap querySysObjectProps(long parentId, Collection<String> propNames) {
		return queryObjectProps(ReservedKeys.KEY_SYSTEM, parentId, propNames);
	}
	
	
	@Override
	public void applyObjectProps(long userId, long parentId, UPMap up) {
		if(null == up)
			return;
		// A VNone value deletes the property, and any other value overwrites it through
		// setObjectProp. A null map changes nothing.
		for(String propName: up.keySet()){
			Object propValue = up.get(propName);
			if(propValue instanceof VNone)
				clearProp(userId, parentId, propName);
			else
				setObjectProp(userId, parentId, propName, propValue);
		}
	}
	
	@Override
	public void applySysObjectProps(long parentId, UPMap up) {
		applyObjectProps(ReservedKeys.KEY_SYSTEM, parentId, up);
	}
	
    @Override
    public void applySysObjectProp(long parentId, String key, Object value) {
        // Wraps a single key and value in a one-entry map, so VNone clears the property here as
        // well.
        applyObjectProps(ReservedKeys.KEY_SYSTEM, parentId, UPMap.empty().add(key, value));
    }

}

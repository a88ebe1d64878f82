/*
 * Stores and reads typed property values by object id. getPropValue returns the value together
 * with its parent id, and unsupported property classes raise EPropertyTypeNotSupported.
 */
package com.beldevex.server.srvapi;

public interface IDbProperty extends IModeRunning {
	void setPropValue(Class propType, long id, long idType, Object value) throws EPropertyTypeNotSupported;
	public static class PropData {
		public Object value;
		public long idParent;
	}
	PropData getPropValue(Class propClass, long id) throws EPropertyTypeNotSupported;
	
	void moveDirProps(long idDirToMove, long idFolder, long idParent);
	
	public static class EPropertyTypeNotSupported extends RuntimeException {
		private static final long serialVersionUID = 1717820716658918992L;
		public EPropertyTypeNotSupported(String msg) {
			super(msg);
		}
	}
	
}

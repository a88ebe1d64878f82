/*
 * A file's effective secret level, where a greater value is more secret. Helper combines a level
 * with a file's own value by taking the larger of the two.
 */
package com.beldevex.server.srvapi.ac;

public interface IActualFileSecretLevel {
	//% Greater value means higher secret level
	//@configurable
	int getValue();

	static public class Helper {
		/**
		 * A value that is not an Integer, null included, counts as 0, so a missing level never
		 * raises the result.
		 */
		static public int Integer2Int(Object childSl) {
			if(childSl instanceof Integer){
				if(null==childSl)
					return 0;
				else 
					return (int) childSl;
			}else
				return 0;
		}

		static public int calcActualFileSecretLevel(int actualParentSecretLevel, Object fileSecretLevel) {
			return Math.max(actualParentSecretLevel, Integer2Int(fileSecretLevel));
		}
		
		/**
		 * Reads the level of the IActualFileSecretLevel item found for fileId. For example, 3
		 * there and an own value of 5 give 5.
		 */
		static public int actualFileSecretLevel(long fileId, Object fileSecretLevel){
			int parentSL = com.beldevex.server.plugins.kernel.filesystem.Helper.getTCItem(fileId,
					IActualFileSecretLevel.class).getValue();
			return Math.max(Integer2Int(fileSecretLevel), parentSL);
 		}
	}
	
}

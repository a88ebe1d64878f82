/*
 * Versioned blob storage: a head record holds the diff algorithm, storage type, mime type and a
 * version number, and each version has its own record and stream. Callers create a head, add
 * versions with saveNewVer, and read them back by version number. Version flags are packed bits
 * that BlobVerRec's static helpers decode.
 */
package com.beldevex.server.srvapi;

import java.io.InputStream;
import java.sql.Timestamp;

/**
 * Intreface for creating and reading versioned blobs
 * 
 *
 */
public interface IVersionedBlob extends IModeRunning {
	
	/**
	 * These exceptions carry no message, so only the type tells the cause.
	 */
	public static class EBlobHeadNotFound extends RuntimeException {
		private static final long serialVersionUID = -7060635195059935272L;
	}
	
	public static class EBlobVerNotFound extends RuntimeException {
		private static final long serialVersionUID = 8872632849510788428L;
	}

	public static class EUnknownDiffAlg extends RuntimeException {
		private static final long serialVersionUID = 6054318956415839771L;
	}

	public static class EWrongEidTable extends RuntimeException {
		private static final long serialVersionUID = -6812350283984721856L;
	}

	public static class EWrongEidBlob extends RuntimeException {
		private static final long serialVersionUID = 4541399275464771941L;
	}

	
	
	enum StorageType {
		INTERNAL, // DB
		EXTERNAL // Blob warehouse
	}
	
	
	static class BlobHeadRec {
		public int diffAlg;
		public StorageType storageType;
		public String mimeType;
		public int ver;
	}

	static class BlobVerRec {
		// Eid
		public long id_parent;
		public long creator;
		public Timestamp created;
		
		// order
		public int ver; 
		
		// Extra info
		public Long id_blob;
		public boolean bCompressed;
		public boolean bDelta;
		public boolean bOperatedByDiffAlg;
		
		/**
		 * Flag bits are 1 for compressed, 2 for delta and 4 for operated by the diff algorithm.
		 * Each test ignores the other bits, so flags 6 reads as delta and diff-operated but not
		 * compressed.
		 */
		public static boolean isDelta(int flags){
			return (flags & 2) == 2;
		}

		public static boolean isCompressed(int flags){
			return (flags & 1) == 1;
		}

		public static boolean isOperatedByDiffAlg(int flags){
			return (flags & 4) == 4;
		}
	}
	
	long createBlobHead(BlobHeadRec head) throws EUnknownDiffAlg, EWrongEidTable, EWrongEidBlob;
	
	/**
	 * Saves data into new version
	 * 
	 * @param idBlobHead
	 * @param data should be fully prepared, e.i. compressed
	 */
	public void saveNewVer(long idBlobHead, InputStream data) throws EBlobHeadNotFound;
	
	/**
	 * Returns the record of the given version
	 * 
	 * @param idBlobHead
	 * @param ver version number
	 */
	public BlobVerRec getBlobVerRec(long idBlobHead, int ver) throws EBlobHeadNotFound, EBlobVerNotFound;

	public InputStream getVerStream(long idBlobHead, int ver) throws EBlobHeadNotFound, EBlobVerNotFound;

	public InputStream getRawVerStream(long idBlobHead, int ver);

	public BlobHeadRec getBlobHeadRec(long idBlobHead) throws EBlobHeadNotFound;
	
	public BlobVerRec[] getBlobVerRecs(long idBlobHead) throws EBlobHeadNotFound;

	public void erase(long idBlobHead) throws EBlobHeadNotFound;

	public void compress(long idBlobHead, long idVer);
	

	/**
	 * Carries the blob head id as its message text.
	 */
	public static class EBlobFullVersionNotFound extends RuntimeException {
		private static final long serialVersionUID = 4683886436730989623L;
		public EBlobFullVersionNotFound(long idBlobHead) {
			super(Long.toString(idBlobHead));
		}
		
	}


	
}

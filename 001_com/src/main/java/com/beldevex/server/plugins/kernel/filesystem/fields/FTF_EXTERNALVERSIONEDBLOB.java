/*
 * Keeps byte-array field values in external versioned blob storage and stores only the blob header
 * id in the database. getDbValue creates a header on the first save and appends a new version on
 * each save. getResponseValue returns version 0 and getResponseValueVersion returns any requested
 * version, each read fully into memory.
 */
package com.beldevex.server.plugins.kernel.filesystem.fields;

import com.beldevex.server.srvapi.filesystem.fields.IExternalVersionedBLOB;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.srvapi.IVersionedBlob;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.filesystem.filedata.IWorkingFields;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiAlgs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FTF_EXTERNALVERSIONEDBLOB extends Filetype.Field implements IExternalVersionedBLOB  {
	public FTF_EXTERNALVERSIONEDBLOB() {}
	public FTF_EXTERNALVERSIONEDBLOB(String name) {setName(name);}

	@Override
	public byte[] getResponseValue(Object value) {
		return getResponseValueVersion(value, 0);
	}
	private byte[] readStreamToByteArray(InputStream inputStream) {
		byte[] byteArray = null;
	    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	    byte[] buffer = new byte[8192];
	    int bytesRead;

	    try {
	        // Reads in 8 KB chunks until end of stream; the caller closes the input stream, while
	        // this method closes only its own output buffer.
	        while ((bytesRead = inputStream.read(buffer)) != -1) {
	            byteArrayOutputStream.write(buffer, 0, bytesRead);
	        }
	        byteArray = byteArrayOutputStream.toByteArray();
	    } catch (IOException e) {
	      ApiAlgs.rethrowException(e);
	    } finally {
	        try {
	        	byteArrayOutputStream.close();
	        } catch (IOException e) {
				ApiAlgs.rethrowException(e);
	        }
	    }
	    return byteArray;
	}	

	
	@Override
	public Object getDbValue(IWorkingFields ifd) {
		Long blobHeaderId = (Long)ifd.getOldFieldData(this);
		
		byte[] fieldValue = (byte[])ifd.getFieldData(this);
		
		
		IVersionedBlob ver = SrvApiAlgs.getIVersionedBlob();
		// With no header yet and a null value, nothing is created and null is returned. A non-null
		// value gets a new EXTERNAL header with version 0, diff algorithm 0 and no MIME type.
		if (null == blobHeaderId) {
			if (fieldValue == null) {
				return null;
			}else {
				IVersionedBlob.BlobHeadRec hr = new IVersionedBlob.BlobHeadRec();
				hr.diffAlg = 0;
				hr.mimeType = null;
				hr.storageType = IVersionedBlob.StorageType.EXTERNAL;
				hr.ver = 0;
				blobHeaderId = ver.createBlobHead(hr);
			}
		}else {
			ver.getBlobHeadRec(blobHeaderId);
		}
		// Once a header exists, even a null value is saved as a new version, passed as a null
		// stream.
		if (null == fieldValue) {
			ver.saveNewVer(blobHeaderId, null);
		}else {
			ByteArrayInputStream is = new ByteArrayInputStream(fieldValue);
			
			try {
				ver.saveNewVer(blobHeaderId, is);
			}finally {
				try {
					is.close();
				} catch (IOException e) {
					ApiAlgs.rethrowException(e);
				}
			}
		}
		// Later saves return the same header id, so the database column keeps pointing at one
		// header while versions accumulate under it.
		return blobHeaderId;
	}

	@Override
	public byte[] getResponseValueVersion(Object value, int version) {
		if (null == value){
			return null;
		}
		
		long headRef = (Long)value;
		
		IVersionedBlob ver = SrvApiAlgs.getIVersionedBlob();
		InputStream is = ver.getVerStream(headRef, version);
		try{
			return readStreamToByteArray(is);
		}finally {
			try {
				is.close();
			} catch (IOException e) {
				ApiAlgs.rethrowException(e);
			}
		}
	}

}

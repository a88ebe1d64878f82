/*
 * Stores a field value as a single blob in internal blob storage and keeps only the blob id in the
 * database. On save, getDbValue turns the value into bytes, writes them as a new blob and deletes
 * the blob that the old id pointed to. On read, getResponseValue loads the bytes back by id, and
 * erase deletes the blob for a stored id.
 */
package com.beldevex.server.plugins.kernel.filesystem.fields;

import com.beldevex.server.srvapi.filesystem.fields.IInternalBLOB;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.soap.VObject;
import com.beldevex.server.srvapi.IBlobData;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.filesystem.filedata.IWorkingFields;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiAlgs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class FTF_BINARYINTERNALBLOB extends Filetype.Field implements IInternalBLOB {
	public FTF_BINARYINTERNALBLOB() {}
	public FTF_BINARYINTERNALBLOB(String name) {setName(name);}
	@Override
	public Object getDbValue(IWorkingFields ifd) {
		
		Object loValue = ifd.getFieldData(this);
		byte[] barr = toByteArray(loValue);
		if (null == barr) {
			return null;
			
		}
		IBlobData.IBlobDataRW wr= SrvApiAlgs.getIBlobData().getInternalRW();
		InputStream istream = new ByteArrayInputStream(barr);
		// The new blob is written before the old one is deleted, so if writing throws, the old
		// blob is left in place.
		long blobFileId = wr.writeData(istream);
		
		//Delete old blob
		Long oldId = (Long)ifd.getOldFieldData(this);
		if (null != oldId) {
			wr.delete(oldId);
		}
		
		return blobFileId;
	}
	
	/**
	 * Strings become UTF-8 bytes, VObjects are written with saveToStream, byte arrays pass through
	 * unchanged and any other non-null type becomes an empty array.
	 */
	private byte[] toByteArray(Object loValue) {
		byte[] barr = new byte[0];
		if (loValue == null) {
			return null;
		}else if (loValue instanceof VObject) {
			VObject value = (VObject)loValue;
			ByteArrayOutputStream outs = new ByteArrayOutputStream();
			value.saveToStream(outs);
			barr = outs.toByteArray();
		}else if (loValue instanceof String) {
			try {
				barr = ((String)loValue).getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				ApiAlgs.rethrowException(e);
			}
		}else if (loValue instanceof byte[]) {
			barr = (byte[])loValue;
		}
		return barr;
	}

	@Override
	public Object getResponseValue(Object value) {
		if (null == value){
			return null;
		}
		
		long blobFileId = (Long)value;
		
		IBlobData rd = SrvApiAlgs.getIBlobData();
		IBlobData.IBlobDataRW rw= rd.getInternalRW();
		InputStream outstream = rw.readData(blobFileId);
		
		byte[] outvalue = readStream(outstream);
		return outvalue;
	}
	private byte[] readStream(InputStream is) {
		byte[] bytes = null;
		if (is == null) {
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		int l;
		try (is) {
			// Reads in 256-byte chunks until read returns no bytes; try-with-resources closes the
			// stream obtained from readData.
			while ((l = is.read(buffer)) > 0) {
				bos.write(buffer, 0, l);
			}
		} catch (IOException e) {
			ApiAlgs.rethrowException(e);
		}
		bytes = bos.toByteArray();
		return bytes;
	}
	@Override
	public void erase(Object loFieldValue) {
		if (null == loFieldValue){
			return;
		}
		
		Long val = (Long)loFieldValue;
		IBlobData.IBlobDataRW wr= SrvApiAlgs.getIBlobData().getInternalRW();
		wr.delete(val);
	}

}

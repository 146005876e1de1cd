/*
 * Keeps one data blob as record 1 of a named RMS record store. openInput loads that record into
 * memory once and caches a DataInputStream over it. Nothing here creates buffer or output, so
 * callers assign both, write through output, and then call commit, which stores the bytes as
 * record 1 and adds the record if the store is empty. commit also drops the cached input so that a
 * later openInput reads the store again.
 */
package elrerel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStorage {	
	private String recordName = null;
	private DataInputStream input;//输入流，从数据库中读取数据
	public DataOutputStream output;//输出流，将数据写入数据库
	public ByteArrayOutputStream buffer;
	private byte[] cachedBytes;
	
	public RecordStorage(String s) {	
		recordName = s;
	}

	public final DataInputStream openInput() {
		// Returns the cached stream, so repeated calls share one read position.
		if (input != null)
			return input;
		try {
			RecordStore store = RecordStore.openRecordStore(recordName, false);
			try {
				cachedBytes = store.getRecord(1);//取出第一条记录,用于数据库顺序读取
			} finally {
				store.closeRecordStore();
			}
			input = new DataInputStream(new ByteArrayInputStream(cachedBytes));
		}
		catch (Exception e) {
			input = null;
		}
		return input;
	}
	/**
	 * 将输出的byte流数据提交到数据库
	 */
	public final void commit() {
		byte[] bytes;
		if (input != null) {
			cachedBytes = null;
			input = null;
		}
		if (output == null)
			return;
		// An empty buffer writes nothing, but the streams are still cleared below; errors while
		// storing are not reported.
		if ((bytes = buffer.toByteArray()).length > 0) {
			try {
				RecordStore store = RecordStore.openRecordStore(recordName, true);

				try {
					if (store.getNumRecords() < 1)
						store.addRecord(bytes, 0, bytes.length);
					else
						store.setRecord(1, bytes, 0, bytes.length);			
				} finally {
					store.closeRecordStore();
				}
			}
			catch (Exception e) {
			}
		}
		buffer = null;
		output = null;
	}
}

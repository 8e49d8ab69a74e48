/*
 * Keeps a message's data map in a BLOB column through Hibernate. save writes the row with a
 * one-byte blob, flushes it and re-reads the row under an UPGRADE lock. It then writes the real
 * map into that blob through DataUtil.writeBlob. fillData does the reverse and decodes the blob
 * into the data map.
 */
package net.brirozo.bpm.engine.message;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Map;

import net.brirozo.bpm.database.DataUtil;
import net.brirozo.bpm.engine.exception.BPMException;
import net.sf.hibernate.Hibernate;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.LockMode;
import net.sf.hibernate.Session;

public class MessageBLOBDAO extends MessageDAO{
	private Blob dataMap2; 
	public Blob getDataMap2() {
		return dataMap2;
	}
	public void setDataMap2(Blob value) {
		dataMap2 = value;
	}	
	@Override
	public void fillData() throws BPMException{
		// Without a blob the data map is left as it is.
		if(dataMap2==null) return;
		Map map = null;
		try {
			map = DataUtil._fillData(dataMap2);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} catch (SQLException e) {			
			e.printStackTrace();
			return;
		}
		setDataMap(map);
	}
	@Override
	public void save(Session session,boolean isSave) throws HibernateException, SQLException, IOException{
		// A one-byte blob is stored so that the row holds a blob that the refresh can read back.
		byte[] bytes = new byte[1]; 
		bytes[0] = (byte) 1;
		dataMap2 = Hibernate.createBlob(bytes);
		if(isSave){
			session.save(this);
		}else{
			session.update(this);
		}	
		session.flush();
		// The refresh re-reads the row under an UPGRADE lock, so dataMap2 now holds the database's
		// blob, which writeBlob fills with the map.
		session.refresh(this, LockMode.UPGRADE);
		DataUtil.writeBlob(dataMap2, dataMap);
	}
}

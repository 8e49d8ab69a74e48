/*
 * Loads a database config from a fixed absolute path, walks the parsed database list, then
 * initialises DataUtil, builds one for "MyDatabase" and looks up a table key. Nothing is asserted;
 * a thrown exception fails the test.
 */
package net.brirozo.bpm.util.test;

import java.util.List;

import junit.framework.TestCase;

import net.brirozo.bpm.database.DataUtil;
import net.brirozo.bpm.database.DatabaseConfig;
import net.brirozo.bpm.database.DatabaseException;
import net.brirozo.bpm.engine.exception.BPMException;

public class TestDatabase extends TestCase {

	public TestDatabase(String arg0) {
		super(arg0);
	}

	public static void main(String[] args) {

	}

	public void testConfig() throws DatabaseException {

		String f = "d:/brirozo15/database.config";

		DatabaseConfig.Init(f);

		// Elements come back untyped and are cast below, so a non-DatabaseConfig entry throws
		// ClassCastException.
		List list = DatabaseConfig.getDatabaseList();

		for (int i = 0; i < list.size(); i++) {
			DatabaseConfig dc = (DatabaseConfig) list.get(i);
		}

	}

	public void testDataUtil() throws DatabaseException, BPMException {

		String f = "d:/brirozo15/database.config";

		DataUtil.Init2(f);

		new DataUtil("MyDatabase");

		DataUtil.getTableKey("case_run");

	}

}

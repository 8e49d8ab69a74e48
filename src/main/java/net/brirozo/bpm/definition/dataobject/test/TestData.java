/*
 * JUnit 3 test that builds and prints a "Text" data field and instance, writes that type's
 * metadata back under its own id, then has the manager generate a "Customer" class, instantiates
 * it and requests a table mapping for it.
 */
package net.brirozo.bpm.definition.dataobject.test;

import junit.framework.TestCase;

import net.brirozo.bpm.definition.dataobject.DataField;
import net.brirozo.bpm.definition.dataobject.DataTypeManager;
import net.brirozo.bpm.definition.dataobject.DataTypeMeta;
import net.brirozo.bpm.engine.exception.BPMException;

public class TestData extends TestCase{
	
    public TestData(String name){
        super(name);
    }

    public void testGetDataType() throws InstantiationException, IllegalAccessException, ClassNotFoundException, BPMException{
    	DataTypeManager manager = DataTypeManager.getManager();
    	DataField datafield = DataTypeManager.getManager().DataFieldFactory("Text");
    	System.out.println(datafield);
    	Object data = datafield.createObject();
    	System.out.println(data);
    	
    	DataTypeMeta meta = datafield.getMetadata();
    	String oldId = meta.getTypeId();
    	// The old id comes from the same metadata object being passed, so both ids match.
    	manager.updateTypeMeta(oldId, meta);
    	
    	// generated Java class
    	manager.createJavaClass("Customer");
    	// Requested only after createJavaClass("Customer") has run for that type.
    	datafield = DataTypeManager.getManager().DataFieldFactory("Customer");
    	System.out.println(datafield);
    	Object customer = datafield.createObject();
    	System.out.println(customer);
    	
    	// The database flag is set before the table mapping is requested for the same type.
    	datafield.getMetadata().setIsDatabase(true);
    	manager.createTableMapping("Customer");
    }
}

package net.brirozo.bpm.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import net.brirozo.bpm.EngineTestSupport;
import net.brirozo.bpm.data.api.SelectListData;
import net.brirozo.bpm.definition.dataobject.CustomDataField;
import net.brirozo.bpm.definition.dataobject.DataClassLoader;
import net.brirozo.bpm.definition.dataobject.DataTypeManager;
import net.brirozo.bpm.definition.dataobject.DataTypeMeta;
import net.brirozo.bpm.engine.exception.BPMException;
import net.sf.hibernate.cfg.Configuration;

import org.junit.Test;

public class DataTypeManagerTest {

    /**
     * Works on a clone, so renaming and resizing do not change the registered meta of that type.
     */
    private static DataTypeMeta attribute(String typeId, String name, String length) {
        DataTypeMeta attr = (DataTypeMeta) DataTypeManager.getManager().getDataTypeMeta(typeId).clone();
        attr.setTypeName(name);
        attr.setLength(length);
        return attr;
    }

    /**
     * The impl class is left null; after updateTypeMeta the test reads the class name back from
     * the meta.
     */
    private static DataTypeMeta customType(String typeId, boolean database) {
        DataTypeMeta meta = new DataTypeMeta();
        meta.setTypeId(typeId);
        meta.setMetaType(DataTypeManager.METATYPE_CUSTOM);
        meta.setImplClass(null);
        meta.setIsDatabase(database);
        return meta;
    }

    /**
     * When mapping is true, createTableMapping is called, otherwise createJavaClass. Either call
     * must throw with the given code.
     */
    private static void expect(String code, String typeId, boolean mapping) {
        try {
            if (mapping)
                DataTypeManager.getManager().createTableMapping(typeId);
            else
                DataTypeManager.getManager().createJavaClass(typeId);
            fail(code);
        } catch (BPMException e) {
            assertEquals(code, e.getExceptionCode());
        }
    }

    @Test
    public void customTypeGivesAClassThatCompilesLoadsAndMaps() throws Exception {
        EngineTestSupport.engine();
        DataTypeManager manager = DataTypeManager.getManager();
        DataTypeMeta order = customType("adm_Order", true);
        order.getAttributes().add(attribute("Text", "title", "40"));
        order.getAttributes().add(attribute("Int", "code", null));
        order.getAttributes().add(attribute("SingleSelect", "level", null));
        // The key has two columns, so the generated equals and hashCode use both, and the
        // mapping's identifier spans 2 columns.
        order.setPK("title,code");
        manager.updateTypeMeta(null, order);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            assertTrue(manager.DataFieldFactory("adm_Order") instanceof CustomDataField);
            File dir = Files.createTempDirectory("adm_types").toFile();
            File source = new File(dir, order.getImplClass().replace('.', '/') + ".java");
            source.getParentFile().mkdirs();
            Files.write(source.toPath(), manager.createJavaClass("adm_Order").getBytes("UTF-8"));
            // The generated source is compiled against the location holding SelectListData. A
            // return value of 0 from the compiler means it compiled.
            String classes = SelectListData.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes, "-d",
                    dir.getPath(), source.getPath()));

            DataClassLoader.setUrl(dir.getPath());
            Object first = order.createObject();
            assertEquals(order.getImplClass(), first.getClass().getName());
            assertTrue(first.getClass().getMethod("getLevel").invoke(first) instanceof SelectListData);
            // A second instance of the same loaded class. With title "t" and code 7 both are equal
            // with equal hashes; changing code to 8 makes them differ.
            Object second = first.getClass().newInstance();
            for (Object object : new Object[] { first, second }) {
                object.getClass().getMethod("setTitle", String.class).invoke(object, "t");
                object.getClass().getMethod("setCode", int.class).invoke(object, 7);
            }
            assertEquals(first, second);
            assertEquals(first.hashCode(), second.hashCode());
            second.getClass().getMethod("setCode", int.class).invoke(second, 8);
            assertFalse(first.equals(second));

            // Hibernate must resolve the generated class through the context loader. The original
            // loader is restored in finally.
            Thread.currentThread().setContextClassLoader(second.getClass().getClassLoader());
            Configuration config = new Configuration().addXML(manager.createTableMapping("adm_Order"));
            assertEquals("adm_Order", config.getClassMapping(second.getClass()).getTable().getName());
            assertEquals(2, config.getClassMapping(second.getClass()).getIdentifier().getColumnSpan());
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }

    @Test
    public void unknownTypeAndTypeOutsideTheDatabaseAreRefused() throws Exception {
        DataTypeManager manager = DataTypeManager.getManager();
        assertNull(manager.DataFieldFactory("adm_nothing"));
        expect("DATATYPE_NOT_EXITE", "adm_nothing", false);
        expect("DATATYPE_NOT_EXITE", "adm_nothing", true);
        manager.updateTypeMeta(null, customType("adm_Memo", false));
        expect("DATATYPE_NOT_DATABASE", "adm_Memo", true);
    }

    @Test
    public void typeWithARemovedAttributeIsClonedWithItsDatabaseAndLooksUpTheOthers() throws Exception {
        DataTypeMeta order = customType("adm_Removed", true);
        order.setDatabase("bpm");
        order.getAttributes().add(attribute("Int", "code", null));
        order.getAttributes().add(attribute("Text", "title", "40"));
        // Removes the Int attribute, code, so title is the only column left that can be a key.
        order.RemoveAttribMeta("Int");
        DataTypeMeta copy = (DataTypeMeta) order.clone();
        assertEquals("bpm", copy.getDatabase());
        assertEquals("40", copy.getAttribute("title").getLength());
        assertEquals("[title]", copy.getCanBePKColomnList().toString());
        // The first generated attribute name here is attr_0.
        assertEquals("attr_0", copy.createAttr());
    }
}

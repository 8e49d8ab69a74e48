package net.brirozo.bpm.engine.processdef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.brirozo.bpm.EngineTestSupport;
import net.brirozo.bpm.definition.BPMHumenActivity;
import net.brirozo.bpm.definition.BPMParam;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.definition.BPMStart;
import net.brirozo.bpm.definition.BPMTransition;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.ProcessChecker;
import net.brirozo.bpm.engine.wapi.FormData;
import net.brirozo.bpm.engine.wapi.ProcessDefManager;
import net.brirozo.bpm.engine.wapi.ProcessInfo;
import net.brirozo.bpm.engine.wapi.WAPIFactory;
import net.brirozo.bpm.util.EngineConfig;
import net.brirozo.bpm.xml.StringXMLElement;

import org.junit.Before;
import org.junit.Test;

public class ProcessDefManagerTest {

    private ProcessDefManager defManager;

    @Before
    public void setUp() throws Exception {
        EngineTestSupport.engine();
        defManager = WAPIFactory.getProcessDefManager(EngineTestSupport.DOMAIN);
    }

    /**
     * True when any ProcessInfo in the raw list has this processId; each element is cast because
     * the list carries no type.
     */
    private static boolean listed(List list, String processId) {
        for (int i = 0; i < list.size(); i++) {
            if (processId.equals(((ProcessInfo) list.get(i)).processId)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void processIsStoredMadeReadyListedReadBackAndDeleted() throws Exception {
        String xml = EngineTestSupport.xml("parallel.xml", "def_life");
        BPMProcess written = BPMProcess.fromXML(xml);
        defManager.addProcessInDev(xml);
        // A process added in dev must not show in the ready list until setProcessInDevReady moves
        // it there.
        assertTrue(listed(defManager.getAllProcessInDev("admin", null, 0, 0), "def_life"));
        assertFalse(listed(defManager.getAllProcessInReady("admin", null, 0, 0), "def_life"));

        defManager.setProcessInDevReady("admin", "def_life", false);
        assertTrue(listed(defManager.getAllProcessInReady("admin", null, 0, 0), "def_life"));
        BPMProcess ready = (BPMProcess) defManager.getProcessInReady("admin", "def_life");
        // The ready copy carries an index, which the XML that was written has none of.
        assertNotNull(ready.getIndex());
        assertEquals(written.getActivitiesList().size(), ready.getActivitiesList().size());
        assertEquals(written.getStatusesList().size(), ready.getStatusesList().size());
        assertEquals(written.getLinks().size(), ready.getLinks().size());
        assertEquals("join", ready.getLinkById("l4").getTo().getId());
        assertFalse(((net.brirozo.bpm.definition.BPMAndRouter) ready.getActivityById("join")).isStartAnd());
        assertEquals("Review B", ready.getActivityById("b").getName());
        // Index attributes are stripped from both sides because only the ready copy has them; all
        // other text must match exactly after the round trip.
        assertEquals(written.toXML().replaceAll(" index=\"[^\"]*\"", ""),
                ready.toXML().replaceAll(" index=\"[^\"]*\"", ""));

        // Ready is deleted before dev; afterwards both lookups return null rather than throwing.
        defManager.deleteProcessInReady("admin", "def_life");
        defManager.deleteProcessInDev("admin", "def_life");
        assertNull(defManager.getProcessInReady("admin", "def_life"));
        assertNull(defManager.getProcessInDev("admin", "def_life"));
    }

    @Test
    public void unknownProcessIsNullAndAProcessIdIsAddedOnce() throws Exception {
        assertNull(defManager.getProcessInDev("admin", "no-such-process"));
        defManager.addProcessInDev(EngineTestSupport.xml("parallel.xml", "def_twice"));
        try {
            // Adding the same id a second time must throw with code PROCESS_EXITE, not overwrite
            // the stored definition.
            defManager.addProcessInDev(EngineTestSupport.xml("parallel.xml", "def_twice"));
            fail("a process id is stored once");
        } catch (BPMException e) {
            assertEquals("PROCESS_EXITE", e.getExceptionCode());
        }
    }

    @Test
    public void checkerPassesAProcessAndReportsAParameterWithoutItsDataField() throws Exception {
        BPMProcess good = BPMProcess.fromXML(EngineTestSupport.xml("route.xml", "def_good"));
        ProcessChecker checker = new ProcessChecker(EngineTestSupport.DOMAIN, good);
        good.check(checker);
        assertTrue(checker.getResult(), checker.isOK());

        // Dropping the amount data field leaves the amount parameter with nothing to refer to, and
        // the checker's result text has to name it.
        BPMProcess faulty = BPMProcess.fromXML(EngineTestSupport.xml("route.xml", "def_faulty")
                .replace("<data id=\"amount\" name=\"Amount\" type=\"Int\"/>", ""));
        checker = new ProcessChecker(EngineTestSupport.DOMAIN, faulty);
        faulty.check(checker);
        assertFalse(checker.isOK());
        assertTrue(checker.getResult(), checker.getResult().contains("amount"));
    }

    @Test
    public void textFieldsAndCopiedParametersKeepTheirAttributesAndXmlIsWrittenOnce() throws Exception {
        // The parameter gets dataType, positionId and selectIndexType, and a Text field with
        // initValue and maxLength is inserted after the Int field.
        String xml = EngineTestSupport.xml("route.xml", "def_attrs").replace("<parameter id=\"amount\" type=\"in\"/>",
                "<parameter id=\"amount\" type=\"in\" dataType=\"data\" positionId=\"p1\" selectIndexType=\"t\"/>")
                .replace("type=\"Int\"/>", "type=\"Int\"/><data id=\"title\" name=\"Title\" type=\"Text\" initValue=\"draft\" maxLength=\"40\"/>");
        // Parsed, written and parsed again, so the assertion shows the attributes survive a full
        // round trip.
        BPMProcess process = BPMProcess.fromXML(BPMProcess.fromXML(xml).toXML());
        assertTrue(process.toXML().contains("initValue=\"draft\" maxLength=\"40\""));

        StringXMLElement read = new StringXMLElement("parameter");
        StringXMLElement copied = new StringXMLElement("parameter");
        ((BPMParam) process.getStatusById("start").getParamList().get(0)).toXML(read);
        ((BPMParam) process.getStatusById("start").getInputParamList().get(0)).toXML(copied);
        // A parameter read from XML and its copy in the input list must write identical XML.
        assertEquals(read.toString(), copied.toString());
        // Calling toString twice must give the same text both times.
        assertEquals(read.toString(), read.toString());
    }

    @Test
    public void fillDataListsEachLinkOnceAndAnActivityWithoutPolicyIsNotMultiple() throws Exception {
        BPMProcess process = new BPMProcess("def_fill", "Fill");
        BPMStart start = new BPMStart("start", "Start");
        BPMHumenActivity review = new BPMHumenActivity("review", "Review");
        new BPMTransition(start, review);
        process.addChild(start);
        process.addChild(review);
        // One transition must give exactly one link after fillData.
        process.fillData();
        assertEquals(1, process.getLinks().size());
        // With no policy set, the mode is single.
        assertEquals("single", review.getProcessMode());
        assertFalse(review.isMultipleProcessMode());
    }

    @Test
    public void checkerReportsASubProcessItCannotRead() throws Exception {
        // The file goes where dev definitions live, so a sub-process lookup by id reaches it.
        File file = new File(EngineConfig.getEngineHome() + "/" + EngineTestSupport.DOMAIN + "/" + ProcessDefManagerImpl.DEV,
                ProcessDefManagerImpl.getFileName("def_unreadable"));
        // The root element is never closed, so the file cannot be parsed; the checker must report
        // the sub-process id rather than fail.
        Files.write(file.toPath(), "<processes>".getBytes("UTF-8"));
        BPMProcess parent = BPMProcess.fromXML(EngineTestSupport.xml("sub_parent.xml", "def_sub_parent")
                .replace("sub_child", "def_unreadable"));
        ProcessChecker checker = new ProcessChecker(EngineTestSupport.DOMAIN, parent);
        parent.check(checker);
        assertFalse(checker.isOK());
        assertTrue(checker.getResult(), checker.getResult().contains("def_unreadable"));
    }

    @Test
    public void blankStartFormValuesAreReadAsNull() throws Exception {
        FormData due = defManager.getStartFormDatas(EngineTestSupport.deploy("adm_form.xml", "def_form"), "start")
                .getFormData("due");
        assertEquals(FormData.DATATYPE_DATETIME, due.getType());
        // For a datetime field, both empty and null input read as null.
        assertNull(due.fromString("", null));
        assertNull(due.fromString(null, null));
    }
}

/*
 * Builds process definitions of several shapes in memory: straight lines, two branches leaving the
 * start node, fork/join through BPMAndRouter nodes, and sub-process nodes that point at other
 * definitions by id. Each definition is printed, and some are also round-tripped through XML or a
 * file. Every builder creates its nodes first and then BPMTransition objects that hold a source
 * and a target node. Nodes are registered on the BPMProcess with addChild and transitions with
 * addLink. JUnit 3 runs only public void no-argument methods whose names start with test, so the
 * builders that return BPMProcess run only when called directly, as testSaveLoadDef does with
 * testCreateProcess9.
 */
package net.brirozo.bpm.definition.test;

import java.util.Date;

import junit.framework.TestCase;

import net.brirozo.bpm.definition.BPMAbstractNode;
import net.brirozo.bpm.definition.BPMActivity;
import net.brirozo.bpm.definition.BPMActor;
import net.brirozo.bpm.definition.BPMAndRouter;
import net.brirozo.bpm.definition.BPMDefinitionManager;
import net.brirozo.bpm.definition.BPMEnd;
import net.brirozo.bpm.definition.BPMHumenActivity;
import net.brirozo.bpm.definition.BPMPolicies;
import net.brirozo.bpm.definition.BPMPolicy;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.definition.BPMStart;
import net.brirozo.bpm.definition.BPMSubProcess;
import net.brirozo.bpm.definition.BPMTransition;
import net.brirozo.bpm.definition.dataobject.DataField;
import net.brirozo.bpm.definition.dataobject.DataTypeManager;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.resource.PartyManager;

public class testProcessDef extends TestCase {

    /**
     * Script text that testCreateProcess1 attaches as the action of its policy. It assigns
     * customer, then bar, and then appends bar to customer. The name customer matches the id of
     * the Text data field added to that process.
     */
    String bsh = "customer=\"\u4e2d\u6587\";bar = "
            + "\"english\";customer = customer+bar;";

    /**
     * JUnit 3 constructor form: the name passed in selects which test method this instance runs.
     */
    public testProcessDef(String name) {
        super(name);
    }

    /**
     * Does nothing, so running this class directly executes no test.
     */
    public static void main(String[] args) {
    }

    /**
     * Builds start, one automatic activity and end in a line, with two Text data fields and
     * create/update dates. The policy holds the script from bsh and event id 10. The XML is
     * printed, parsed back with fromXML and printed again so the two outputs can be compared. The
     * caller receives the re-parsed object, not the one built here.
     */
    public BPMProcess testCreateProcess1() throws BPMException {
        BPMProcess process = new BPMProcess("test1", "TEST\u81ea\u52a8\u6d3b\u52a8");

        BPMAbstractNode node1 = new BPMStart("start", "\u5f00\u59cb");
        BPMAbstractNode node2 = new BPMActivity("auto1", "\u81ea\u52a8\u6d3b\u52a8");
        
        // This must run before getPolicies().addPolicy below, because the policy is added to
        // whatever container getPolicies returns.
        node2.setPolicies(new BPMPolicies());
        
        BPMPolicy test = new BPMPolicy("test", "testName");
        test.setAction(this.bsh);
        test.setEventId(10);
        
        node2.getPolicies().addPolicy(test);
        
        BPMAbstractNode node3 = new BPMEnd("end", "\u7ed3\u675f");

        // Both transitions are built from node objects before any node is registered with the
        // process. addLink below then adds them in the same order.
        BPMTransition link = new BPMTransition(node1, node2);
        BPMTransition link2 = new BPMTransition(node2, node3);

        process.addChild(node1);
        process.addChild(node2);
        process.addChild(node3);
        process.addLink(link);
        process.addLink(link2);
        
        
        // DataFieldFactory creates a field of the type named by the string. The id and display
        // name are set on the field after it is created and before it is added to the process.
        DataField data1 = DataTypeManager.getManager().DataFieldFactory("Text");
        data1.setId("customer");
        data1.setName("\u5ba2\u6237");
        
        process.addDataField(data1);
        
        DataField data2 = DataTypeManager.getManager().DataFieldFactory("Text");
        data2.setId("file");
        data2.setName("\u6587\u4ef6");
        
        process.addDataField(data2);
        
        // fill in the dates
        Date now = new Date(System.currentTimeMillis());
        process.setCreateDate(now);
        process.setUpdateDate(now);

        System.out.println(process.toXML());
        // The process variable is replaced by the object that fromXML rebuilds from the XML text.
        // The second print and the return value therefore reflect only what survives the round
        // trip.
        process = BPMProcess.fromXML(process.toXML());
        System.out.println(process.toXML());
        return process;
    }

    /**
     * Wraps another definition as a sub-process. The middle node is a BPMSubProcess that points at
     * test1 through setSubProcessId, and the link is only that id string, so no test1 object is
     * built here. Dates are set first through fillDate, then toString and toXML are printed, and
     * no XML round trip is done.
     */
    public BPMProcess testCreateProcess11() {
        BPMProcess process = new BPMProcess("test11", "TEST\u81ea\u52a8\u6d3b\u52a8");

        // fill in the dates
        fillDate(process);

        BPMAbstractNode node1 = new BPMStart("start", "\u5f00\u59cb");
        BPMSubProcess node2 = new BPMSubProcess("\u5b50\u6d41\u7a0b1", "\u5b50\u6d41\u7a0b1");
        // The id test1 matches the process id given in testCreateProcess1.
        node2.setSubProcessId("test1");
        BPMAbstractNode node3 = new BPMEnd("end", "\u7ed3\u675f");

        BPMTransition link1 = new BPMTransition(node1, node2);
        BPMTransition link2 = new BPMTransition(node2, node3);

        process.addChild(node1);
        process.addChild(node2);
        process.addChild(node3);
        process.addLink(link1);
        process.addLink(link2);

        System.out.println(process.toString());
        System.out.println(process.toXML());
        return process;
    }

    /**
     * Builds a line of start, automatic activity, human activity and end. It has the same two Text
     * fields as testCreateProcess1 but no policy and no dates. It is round-tripped through XML in
     * the same way, and the re-parsed object is returned.
     */
    public BPMProcess testCreateProcess2() throws BPMException {
        BPMProcess process = new BPMProcess("test2", "TEST\u81ea\u52a8\u4eba\u5de5\u6d3b\u52a8");

        DataField data1 = DataTypeManager.getManager().DataFieldFactory("Text");
        data1.setId("customer");
        data1.setName("\u5ba2\u6237");
        process.addDataField(data1);
        
        DataField data2 = DataTypeManager.getManager().DataFieldFactory("Text");
        data2.setId("file");
        data2.setName("\u6587\u4ef6");
        process.addDataField(data2);
        
        
        BPMAbstractNode node1 = new BPMStart("start", "\u5f00\u59cb");
        BPMAbstractNode node2 = new BPMActivity("\u81ea\u52a8\u6d3b\u52a8", "\u81ea\u52a8\u6d3b\u52a8");
        BPMAbstractNode node3 = new BPMHumenActivity("\u4eba\u5de5\u6d3b\u52a8", "\u4eba\u5de5\u6d3b\u52a8");
        BPMAbstractNode node4 = new BPMEnd("end", "\u7ed3\u675f");

        BPMTransition link = new BPMTransition(node1, node2);
        BPMTransition link2 = new BPMTransition(node2, node3);
        BPMTransition link3 = new BPMTransition(node3, node4);

        process.addChild(node1);
        process.addChild(node2);
        process.addChild(node3);
        process.addChild(node4);
        process.addLink(link);
        process.addLink(link2);
        process.addLink(link3);

        System.out.println(process.toXML());
        process = BPMProcess.fromXML(process.toXML());
        System.out.println(process.toXML());
        return process;
    }

    /**
     * Same shape as testCreateProcess2, with the automatic activity replaced by a sub-process node
     * that points at test1. Nothing is converted to XML; the result is printed with toString only.
     */
    public BPMProcess testCreateProcess22() {
        BPMProcess process = new BPMProcess("test22", "TEST\u81ea\u52a8\u4eba\u5de5\u6d3b\u52a8");

        BPMAbstractNode node1 = new BPMStart("start", "\u5f00\u59cb");
        BPMSubProcess node2 = new BPMSubProcess("\u5b50\u6d41\u7a0b1", "\u5b50\u6d41\u7a0b1");
        node2.setSubProcessId("test1");
        BPMAbstractNode node3 = new BPMHumenActivity("\u4eba\u5de5\u6d3b\u52a8", "\u4eba\u5de5\u6d3b\u52a8");
        BPMAbstractNode node4 = new BPMEnd("end", "\u7ed3\u675f");

        BPMTransition link = new BPMTransition(node1, node2);
        BPMTransition link2 = new BPMTransition(node2, node3);
        BPMTransition link3 = new BPMTransition(node3, node4);

        process.addChild(node1);
        process.addChild(node2);
        process.addChild(node3);
        process.addChild(node4);

        System.out.println(process.toString());
        return process;
    }

    /**
     * Minimal human-activity line: start, one human activity with id "1", then end.
     */
    public BPMProcess testCreateProcess3() {
        BPMProcess process = new BPMProcess("test3", "TEST"
                + "\u4eba\u5de5\u6d3b\u52a8");

        BPMAbstractNode node1 = new BPMStart("start", "\u5f00\u59cb");
        BPMAbstractNode node2 = new BPMHumenActivity("1", "\u4eba\u5de5\u6d3b\u52a8");
        BPMAbstractNode node3 = new BPMEnd("end", "\u7ed3\u675f");

        BPMTransition link = new BPMTransition(node1, node2);
        BPMTransition link2 = new BPMTransition(node2, node3);

        process.addChild(node1);
        process.addChild(node2);
        process.addChild(node3);

        System.out.println(process.toString());
        return process;
    }

    /**
     * Points a sub-process node at test3. This is the only builder here that also calls
     * setSubCaseName on its sub-process node.
     */
    public BPMProcess testCreateProcess33() {
        BPMProcess process = new BPMProcess("test33", "TEST"
                + "\u4eba\u5de5\u6d3b\u52a8");

        BPMAbstractNode node1 = new BPMStart("start", "\u5f00\u59cb");
        BPMSubProcess node2 = new BPMSubProcess("\u5b50\u6d41\u7a0b1", "\u5b50\u6d41\u7a0b1");
        node2.setSubProcessId("test3");
        node2.setSubCaseName("\u5b50\u6d41\u7a0b33");
        BPMAbstractNode node3 = new BPMEnd("end", "\u7ed3\u675f");

        BPMTransition link = new BPMTransition(node1, node2);
        BPMTransition link2 = new BPMTransition(node2, node3);

        process.addChild(node1);
        process.addChild(node2);
        process.addChild(node3);

        System.out.println(process.toString());
        return process;
    }

    /**
     * Two branches leave start with no router between them: a human activity and an automatic
     * activity, each leading to end. Start therefore has two outgoing transitions and end has two
     * incoming ones.
     */
    public BPMProcess testCreateProcess4() {
        BPMProcess process = new BPMProcess("test4", "TEST"
                + "\u4eba\u5de5\u6d3b\u52a8");

        BPMAbstractNode node1 = new BPMStart("start", "\u5f00\u59cb");
        BPMAbstractNode node2 = new BPMHumenActivity("1", "\u4eba\u5de5\u6d3b\u52a8");
        BPMAbstractNode node3 = new BPMActivity("\u81ea\u52a8\u6d3b\u52a8", "\u81ea\u52a8\u6d3b\u52a8");
        BPMAbstractNode node4 = new BPMEnd("end", "\u7ed3\u675f");

        BPMTransition link = new BPMTransition(node1, node2);
        // This is the second transition leaving node1, which makes the split without a
        // BPMAndRouter.
        BPMTransition link1 = new BPMTransition(node1, node3);
        BPMTransition link2 = new BPMTransition(node3, node4);
        BPMTransition link3 = new BPMTransition(node2, node4);

        process.addChild(node1);
        process.addChild(node2);
        process.addChild(node3);
        process.addChild(node4);

        System.out.println(process.toString());
        return process;
    }

    /**
     * Like testCreateProcess4, with the human-activity branch replaced by a sub-process node that
     * points at test4.
     */
    public BPMProcess testCreateProcess44() {
        BPMProcess process = new BPMProcess("test44", "TEST"
                + "\u4eba\u5de5\u6d3b\u52a8");

        BPMAbstractNode node1 = new BPMStart("start", "\u5f00\u59cb");
        BPMSubProcess node2 = new BPMSubProcess("\u5b50\u6d41\u7a0b1", "\u5b50\u6d41\u7a0b1");
        node2.setSubProcessId("test4");
        BPMAbstractNode node3 = new BPMActivity("\u81ea\u52a8\u6d3b\u52a8", "\u81ea\u52a8\u6d3b\u52a8");
        BPMAbstractNode node4 = new BPMEnd("end", "\u7ed3\u675f");

        BPMTransition link = new BPMTransition(node1, node2);
        BPMTransition link1 = new BPMTransition(node1, node3);
        BPMTransition link2 = new BPMTransition(node3, node4);
        BPMTransition link3 = new BPMTransition(node2, node4);

        process.addChild(node1);
        process.addChild(node2);
        process.addChild(node3);
        process.addChild(node4);

        System.out.println(process.toString());
        return process;
    }

    /**
     * Two human-activity branches from start to end, with no router node.
     */
    public BPMProcess testCreateProcess5() {
        BPMProcess process = new BPMProcess("test5", "TEST"
                + "\u4eba\u5de5\u6d3b\u52a8");

        BPMAbstractNode node1 = new BPMStart("start", "\u5f00\u59cb");
        BPMAbstractNode node2 = new BPMHumenActivity("\u4eba\u5de5\u6d3b\u52a81", "\u4eba\u5de5\u6d3b\u52a81");
        BPMAbstractNode node3 = new BPMHumenActivity("\u4eba\u5de5\u6d3b\u52a82", "\u4eba\u5de5\u6d3b\u52a82");
        BPMAbstractNode node4 = new BPMEnd("end", "\u7ed3\u675f");

        BPMTransition link = new BPMTransition(node1, node2);
        BPMTransition link1 = new BPMTransition(node1, node3);
        BPMTransition link2 = new BPMTransition(node3, node4);
        BPMTransition link3 = new BPMTransition(node2, node4);

        process.addChild(node1);
        process.addChild(node2);
        process.addChild(node3);
        process.addChild(node4);

        System.out.println(process.toString());
        return process;
    }

    /**
     * Two sub-process nodes, both pointing at test5, run as branches from start to end. They share
     * a target definition but have different node ids.
     */
    public BPMProcess testCreateProcess55() {
        BPMProcess process = new BPMProcess("test55", "TEST"
                + "\u4eba\u5de5\u6d3b\u52a8");

        BPMAbstractNode node1 = new BPMStart("start", "\u5f00\u59cb");
        BPMSubProcess node2 = new BPMSubProcess("\u5b50\u6d41\u7a0b22", "\u5b50\u6d41\u7a0b22");
        node2.setSubProcessId("test5");
        BPMSubProcess node3 = new BPMSubProcess("\u5b50\u6d41\u7a0b12", "\u5b50\u6d41\u7a0b12");
        node3.setSubProcessId("test5");
        BPMAbstractNode node4 = new BPMEnd("end", "\u7ed3\u675f");

        BPMTransition link = new BPMTransition(node1, node2);
        BPMTransition link1 = new BPMTransition(node1, node3);
        BPMTransition link2 = new BPMTransition(node3, node4);
        BPMTransition link3 = new BPMTransition(node2, node4);

        process.addChild(node1);
        process.addChild(node2);
        process.addChild(node3);
        process.addChild(node4);

        System.out.println(process.toString());
        return process;
    }

    /**
     * Two automatic-activity branches from start to end, with no router node.
     */
    public BPMProcess testCreateProcess6() {
        BPMProcess process = new BPMProcess("test6", "TEST"
                + "\u4eba\u5de5\u6d3b\u52a8");

        BPMAbstractNode node1 = new BPMStart("start", "\u5f00\u59cb");
        BPMAbstractNode node2 = new BPMActivity("\u81ea\u52a8\u6d3b\u52a81", "\u81ea\u52a8\u6d3b\u52a81");
        BPMAbstractNode node3 = new BPMActivity("\u81ea\u52a8\u6d3b\u52a82", "\u81ea\u52a8\u6d3b\u52a82");
        BPMAbstractNode node4 = new BPMEnd("end", "\u7ed3\u675f");

        BPMTransition link = new BPMTransition(node1, node2);
        BPMTransition link1 = new BPMTransition(node1, node3);
        BPMTransition link2 = new BPMTransition(node3, node4);
        BPMTransition link3 = new BPMTransition(node2, node4);

        process.addChild(node1);
        process.addChild(node2);
        process.addChild(node3);
        process.addChild(node4);

        System.out.println(process.toString());
        return process;
    }

    /**
     * Fork/join: a BPMAndRouter after start splits into two automatic activities, and a second
     * BPMAndRouter gathers both before end. In total there are six nodes and six transitions.
     */
    public BPMProcess testCreateProcess7() {
        BPMProcess process = new BPMProcess("test7", "TEST"
                + "\u4eba\u5de5\u6d3b\u52a8");

        BPMAbstractNode node1 = new BPMStart("start", "\u5f00\u59cb");

        // Fork router: node1 enters it and two transitions leave it, one to each branch.
        BPMAbstractNode node2 = new BPMAndRouter("\u540c\u6b65\u5f00\u59cb", "\u540c\u6b65\u5f00\u59cb");

        BPMAbstractNode node3 = new BPMActivity("\u81ea\u52a8\u6d3b\u52a81", "\u81ea\u52a8\u6d3b\u52a81");
        BPMAbstractNode node4 = new BPMActivity("\u81ea\u52a8\u6d3b\u52a82", "\u81ea\u52a8\u6d3b\u52a82");

        // Join router: both branch transitions enter it and a single transition leaves it for end.
        BPMAbstractNode node5 = new BPMAndRouter("\u540c\u6b65\u7ed3\u675f", "\u540c\u6b65\u7ed3\u675f");

        BPMAbstractNode node6 = new BPMEnd("end", "\u7ed3\u675f");

        BPMTransition link = new BPMTransition(node1, node2);

        BPMTransition link1 = new BPMTransition(node2, node3);
        BPMTransition link2 = new BPMTransition(node2, node4);

        BPMTransition link3 = new BPMTransition(node3, node5);
        BPMTransition link4 = new BPMTransition(node4, node5);

        BPMTransition link5 = new BPMTransition(node5, node6);

        process.addChild(node1);
        process.addChild(node2);
        process.addChild(node3);
        process.addChild(node4);
        process.addChild(node5);
        process.addChild(node6);

        System.out.println(process.toString());
        return process;
    }

    /**
     * Same fork/join as testCreateProcess7, but one branch is a human activity and the other an
     * automatic activity.
     */
    public BPMProcess testCreateProcess8() {
        BPMProcess process = new BPMProcess("test8", "TEST"
                + "\u4eba\u5de5\u6d3b\u52a8");

        BPMAbstractNode node1 = new BPMStart("start", "\u5f00\u59cb");

        BPMAbstractNode node2 = new BPMAndRouter("\u540c\u6b65\u5f00\u59cb", "\u540c\u6b65\u5f00\u59cb");

        BPMAbstractNode node3 = new BPMHumenActivity("\u4eba\u5de5\u6d3b\u52a81", "\u4eba\u5de5\u6d3b\u52a81");
        BPMAbstractNode node4 = new BPMActivity("\u81ea\u52a8\u6d3b\u52a82", "\u81ea\u52a8\u6d3b\u52a82");

        BPMAbstractNode node5 = new BPMAndRouter("\u540c\u6b65\u7ed3\u675f", "\u540c\u6b65\u7ed3\u675f");

        BPMAbstractNode node6 = new BPMEnd("end", "\u7ed3\u675f");

        BPMTransition link = new BPMTransition(node1, node2);

        BPMTransition link1 = new BPMTransition(node2, node3);
        BPMTransition link2 = new BPMTransition(node2, node4);

        BPMTransition link3 = new BPMTransition(node3, node5);
        BPMTransition link4 = new BPMTransition(node4, node5);

        BPMTransition link5 = new BPMTransition(node5, node6);

        process.addChild(node1);
        process.addChild(node2);
        process.addChild(node3);
        process.addChild(node4);
        process.addChild(node5);
        process.addChild(node6);

        System.out.println(process.toString());
        return process;
    }

    /**
     * Same fork/join again, with both branches human activities. testSaveLoadDef uses this process
     * as its input.
     */
    public BPMProcess testCreateProcess9() {
        BPMProcess process = new BPMProcess("test9", "TEST"
                + "\u4eba\u5de5\u6d3b\u52a8");

        BPMAbstractNode node1 = new BPMStart("start", "\u5f00\u59cb");

        BPMAbstractNode node2 = new BPMAndRouter("\u540c\u6b65\u5f00\u59cb", "\u540c\u6b65\u5f00\u59cb");

        BPMAbstractNode node3 = new BPMHumenActivity("\u4eba\u5de5\u6d3b\u52a81", "\u4eba\u5de5\u6d3b\u52a81");
        BPMAbstractNode node4 = new BPMHumenActivity("\u4eba\u5de5\u6d3b\u52a82", "\u4eba\u5de5\u6d3b\u52a82");

        BPMAbstractNode node5 = new BPMAndRouter("\u540c\u6b65\u7ed3\u675f", "\u540c\u6b65\u7ed3\u675f");

        BPMAbstractNode node6 = new BPMEnd("end", "\u7ed3\u675f");

        BPMTransition link = new BPMTransition(node1, node2);

        BPMTransition link1 = new BPMTransition(node2, node3);
        BPMTransition link2 = new BPMTransition(node2, node4);

        BPMTransition link3 = new BPMTransition(node3, node5);
        BPMTransition link4 = new BPMTransition(node4, node5);

        BPMTransition link5 = new BPMTransition(node5, node6);

        process.addChild(node1);
        process.addChild(node2);
        process.addChild(node3);
        process.addChild(node4);
        process.addChild(node5);
        process.addChild(node6);

        System.out.println(process.toString());
        return process;
    }

    /**
     * Two human activities in sequence, each given its own BPMActor. All three transitions are
     * registered, dates are filled, and both toString and toXML are printed.
     */
    public BPMProcess testCreateProcess_serial() {
        BPMProcess process = new BPMProcess("test_serial", "TEST\u4e32\u884c");

        BPMAbstractNode node1 = new BPMStart("start", "\u5f00\u59cb");

        BPMAbstractNode node2 = new BPMHumenActivity("1", "\u4eba\u5de5\u6d3b\u52a81");
        BPMAbstractNode node3 = new BPMHumenActivity("2", "\u4eba\u5de5\u6d3b\u52a82");

        BPMAbstractNode node4 = new BPMEnd("end", "\u7ed3\u675f");

        BPMTransition link1 = new BPMTransition(node1, node2);
        BPMTransition link2 = new BPMTransition(node2, node3);
        BPMTransition link3 = new BPMTransition(node3, node4);

        // Each node gets its own actor object even though both hold identical values, so no
        // BPMActor instance is attached to two nodes.
        BPMActor actor101 = new BPMActor("tester_id", "tester_name",
                PartyManager.PARTY_TYPE_PERSON, "roleId", 0, false, "acme");
        BPMActor actor102 = new BPMActor("tester_id", "tester_name",
                PartyManager.PARTY_TYPE_PERSON, "roleId", 0, false, "acme");

        node2.addActor(actor101);
        node3.addActor(actor102);

        process.addChild(node1);
        process.addChild(node2);
        process.addChild(node3);
        process.addChild(node4);

        process.addLink(link1);
        process.addLink(link2);
        process.addLink(link3);

        // fill in the dates
        fillDate(process);

        System.out.println(process.toString());
        System.out.println(process.toXML());
        return process;
    }

    /**
     * Fork/join of two human activities, each with its own actor. All six transitions are
     * registered and dates are filled. The result is printed and then written with
     * SaveProcessToFile to a fixed absolute path on drive d. The method declares throws Exception,
     * so a failure during the save reaches the caller.
     */
    public BPMProcess testCreateProcess_parallel() throws Exception {
        BPMProcess process = new BPMProcess("test_parallel", "TEST\u5e76\u884c");

        BPMAbstractNode node1 = new BPMStart("start", "\u5f00\u59cb");

        BPMAbstractNode node2 = new BPMAndRouter("1", "\u540c\u6b65\u5f00\u59cb");
        BPMAbstractNode node3 = new BPMHumenActivity("2", "\u4eba\u5de5\u6d3b\u52a81");
        BPMAbstractNode node4 = new BPMHumenActivity("3", "\u4eba\u5de5\u6d3b\u52a82");
        BPMAbstractNode node5 = new BPMAndRouter("4", "\u540c\u6b65\u7ed3\u675f");
        BPMAbstractNode node6 = new BPMEnd("end", "\u7ed3\u675f");

        BPMTransition link1 = new BPMTransition(node1, node2);
        BPMTransition link2 = new BPMTransition(node2, node3);
        BPMTransition link3 = new BPMTransition(node2, node4);
        BPMTransition link4 = new BPMTransition(node3, node5);
        BPMTransition link5 = new BPMTransition(node4, node5);
        BPMTransition link6 = new BPMTransition(node5, node6);

        BPMActor actor101 = new BPMActor("tester_id", "tester_name",
                PartyManager.PARTY_TYPE_PERSON, "roleId", 0, false, "acme");
        BPMActor actor102 = new BPMActor("tester_id", "tester_name",
                PartyManager.PARTY_TYPE_PERSON, "roleId", 0, false, "acme");

        node3.addActor(actor101);
        node4.addActor(actor102);

        process.addChild(node1);
        process.addChild(node2);
        process.addChild(node3);
        process.addChild(node4);
        process.addChild(node5);
        process.addChild(node6);

        process.addLink(link1);
        process.addLink(link2);
        process.addLink(link3);
        process.addLink(link4);
        process.addLink(link5);
        process.addLink(link6);

        // fill in the dates
        fillDate(process);

        System.out.println(process.toString());
        System.out.println(process.toXML());

        // Writes the definition built above; nothing reads the file back in this method.
        BPMDefinitionManager.SaveProcessToFile("d:\\a.xml", process);
        return process;
    }

    /**
     * Runs as a JUnit test: saves the process from testCreateProcess9 to a file, loads it back
     * under the same name and prints both objects. It makes no assertion, so it passes unless
     * saving or loading throws BPMException.
     */
    public void testSaveLoadDef() throws BPMException {
        BPMProcess testProcess = testCreateProcess9();
        String fileName = "/testSaveProcess.process";

        BPMDefinitionManager.SaveProcessToFile(fileName, testProcess);

        // Reads the file back under the same name used for saving just above.
        BPMProcess newProcess = BPMDefinitionManager.LoadProcess(fileName);

        System.out.println(testProcess + "  " + newProcess);
    }
    
    /**
     * The body is empty, so JUnit runs this test and it always passes.
     */
    public void testParseProcessToPeopleStructure() throws BPMException {
    }

    /**
     * Sets the creation and update dates from one Date read from the current clock. The same
     * instance is passed to both setters, so the two dates are equal.
     */
    private static void fillDate(BPMProcess process) {
        Date now = new Date(System.currentTimeMillis());
        process.setCreateDate(now);
        process.setUpdateDate(now);
    }
}

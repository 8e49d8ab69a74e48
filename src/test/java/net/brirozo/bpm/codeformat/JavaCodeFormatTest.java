package net.brirozo.bpm.codeformat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import net.brirozo.bpm.EngineTestSupport;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.xml.StringXMLElement;

import org.junit.Test;

public class JavaCodeFormatTest {

    @Test
    public void actionOfAProcessIsWrittenFormatted() throws Exception {
        // Adds an action to node b, written on one line with no spaces or braces, so that writing
        // the process has to format it.
        String xml = EngineTestSupport.xml("parallel.xml", "adm_format").replace("<node type=\"6\" id=\"b\" name=\"Review B\">",
                "<node type=\"6\" id=\"b\" name=\"Review B\"><actions><action id=\"a1\" eventId=\"1\">"
                        + "int i=0;if(i>1){i++;}else return;</action></actions>");
        StringXMLElement root = new StringXMLElement("processes");
        BPMProcess.fromXML(xml).toXML(root);
        String written = root.toString();
        // Expected: spaces around operators, a blank line after the declaration, braces added
        // around the bare else, and a four-space indent.
        assertTrue(written, written.contains("<![CDATA[int i = 0;\n\nif (i > 1) {\n    i++;\n} else {\n    return;\n}\n"));
    }

    @Test
    public void codeThatDoesNotParseIsRefused() {
        try {
            JavaCodeFormat.formatMethod("int i=0 i++;");
            fail("code that does not parse");
        } catch (BPMException e) {
            // Code that does not parse is reported with the SYSTEM_ERROR code.
            assertEquals("SYSTEM_ERROR", e.getExceptionCode());
        }
    }
}

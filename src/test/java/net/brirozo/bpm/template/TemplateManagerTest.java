package net.brirozo.bpm.template;

import static org.junit.Assert.assertEquals;

import net.brirozo.bpm.EngineTestSupport;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class TemplateManagerTest {

    @Test
    public void templatesOfTheEngineHomeComeAfterTheDefaults() throws Exception {
        // Every lookup below depends on the engine home that this call sets up.
        EngineTestSupport.engine();
        TemplateManager manager = TemplateManager.getTemplateManager();
        assertEquals("/approveForm.jsp", manager.getStartPageTemplatePath("approve"));
        assertEquals("/approveFormReturn.jsp", manager.getReturnPageTemplatePath("approveReturn"));
        // An id without a template, or a null id, gives the default page rather than null.
        assertEquals(TemplateManager.DEAFULE_START_PAGE, manager.getStartPageTemplatePath("adm_unknown"));
        assertEquals(TemplateManager.DEAFULE_RETURN_PAGE, manager.getReturnPageTemplatePath(null));

        Element root = DocumentHelper.createElement("templates");
        manager.toXML(root);
        assertEquals(4, root.elements("template").size());
        // The defaults are written first, so the engine home's "approve" template is expected
        // third, at index 2.
        Element approve = (Element) root.elements("template").get(2);
        assertEquals("approve", approve.attributeValue("id"));
        assertEquals("审批页面", approve.attributeValue("label"));
        assertEquals(2, approve.elements("position").size());
        assertEquals(TemplateManager.DEAFULE_START_TEMPLATE_ID, ((Element) root.elements("template").get(0)).attributeValue("id"));
    }
}

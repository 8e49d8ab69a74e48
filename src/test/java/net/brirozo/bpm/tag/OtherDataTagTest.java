package net.brirozo.bpm.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.GregorianCalendar;

import net.brirozo.bpm.EngineTestSupport;
import net.brirozo.bpm.data.api.ChartData;
import net.brirozo.bpm.data.api.MultiSelectData;
import net.brirozo.bpm.data.api.SelectListData;
import net.brirozo.bpm.engine.wapi.FormDatas;
import net.brirozo.bpm.engine.wapi.WAPIFactory;

import org.junit.Test;

public class OtherDataTagTest {

    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    public void startFormFieldsRenderTheirValues() throws Exception {
        String processId = EngineTestSupport.deploy("adm_form.xml", "adm_tag_form");
        FormDatas form = WAPIFactory.getProcessDefManager(EngineTestSupport.DOMAIN).getStartFormDatas(processId, "start");
        OtherDataTag tag = new OtherDataTag(null);

        String amount = tag.createContext(form.getFormData("amount"), Integer.valueOf(42));
        assertTrue(amount, amount.contains("name=\"amount\" value=\"42\"") && amount.endsWith("*"));

        String due = tag.createContext(form.getFormData("due"), new GregorianCalendar(2024, 2, 5, 9, 7).getTime());
        assertTrue(due, due.contains("<option value='2024' selected>") && due.contains("<option value='09' selected>"));
        assertTrue(due, due.contains("name=\"due\" id=\"due\" value=\"2024-03-05 09:07\"") && !due.endsWith("*"));

        SelectListData level = new SelectListData();
        level.add("Low", "1");
        level.add("High", "2");
        level.setSelectedValue("2");
        assertEquals("High", tag.createContext(form.getFormData("level"), level));

        MultiSelectData tags = new MultiSelectData();
        tags.add("A", "a");
        tags.add("B", "b");
        tags.add("C", "c");
        tags.addSelectedValues(new String[] { "b", "c" });
        String boxes = tag.createContext(form.getFormData("tags"), tags);
        assertEquals(boxes, 3, count(boxes, "type=\"checkbox\""));
        assertEquals(boxes, 2, count(boxes, " checked "));
        assertEquals(" B C", new OtherDataTag(tag).createContext(form.getFormData("tags"), tags));

        ChartData chart = new ChartData();
        chart.setType(ChartData.TYPE_PIE);
        chart.addData("Q1", 10, 255);
        assertEquals(-1, chart.addData(null, 1, 1));
        String flash = tag.createContext(form.getFormData("chart"), chart);
        assertTrue(flash, flash.contains("chart.swf?chartType=pie&data2=&lt;chart title=&quot;"));
        assertTrue(flash, flash.contains("&lt;set name=&quot;Q1&quot; value=&quot;10.0&quot; color=&quot;255&quot;/&gt;"));

        String note = tag.createContext(form.getFormData("note"), "<b>x</b>");
        assertTrue(note, note.startsWith("<textarea  cols=\"20\"  rows=\"4\"") && note.contains("><b>x</b></textarea>*"));
    }
}

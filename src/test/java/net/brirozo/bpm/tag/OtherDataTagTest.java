package net.brirozo.bpm.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import net.brirozo.bpm.EngineTestSupport;
import net.brirozo.bpm.data.api.ChartData;
import net.brirozo.bpm.data.api.FileData;
import net.brirozo.bpm.data.api.MultiSelectData;
import net.brirozo.bpm.data.api.SelectListData;
import net.brirozo.bpm.data.api.URLData;
import net.brirozo.bpm.engine.wapi.FormData;
import net.brirozo.bpm.engine.wapi.FormDatas;
import net.brirozo.bpm.engine.wapi.WAPIFactory;

import org.junit.Test;

public class OtherDataTagTest {

    /**
     * Counts occurrences of part, which split reads as a regex. The limit -1 keeps trailing empty
     * strings, so a match at the very end still counts: "a,b," with "," gives 3 - 1 = 2, where
     * split without a limit gives 1.
     */
    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    public void startFormFieldsRenderTheirValues() throws Exception {
        String processId = EngineTestSupport.deploy("adm_form.xml", "adm_tag_form");
        FormDatas form = WAPIFactory.getProcessDefManager(EngineTestSupport.DOMAIN).getStartFormDatas(processId, "start");
        // With another tag instead of null, a multi-select renders as its selected labels (" B C")
        // rather than as checkboxes.
        OtherDataTag tag = new OtherDataTag(null);

        String amount = tag.createContext(form.getFormData("amount"), Integer.valueOf(42));
        assertTrue(amount, amount.contains("name=\"amount\" value=\"42\"") && amount.endsWith("*"));

        // GregorianCalendar months count from 0, so month 2 renders as "03". Hour 9 is zero-padded
        // in both the selects and the text value.
        String due = tag.createContext(form.getFormData("due"), new GregorianCalendar(2024, 2, 5, 9, 7).getTime());
        assertTrue(due, due.contains("<option value='2024' selected>") && due.contains("<option value='09' selected>"));
        assertTrue(due, due.contains("name=\"due\" id=\"due\" value=\"2024-03-05 09:07\"") && !due.endsWith("*"));

        SelectListData level = new SelectListData();
        level.add("Low", "1");
        level.add("High", "2");
        level.setSelectedValue("2");
        assertEquals("High", tag.createContext(form.getFormData("level"), level));
        level.clear();
        level.add("Low", "1");
        // After clear, with no selected value among the options, nothing is rendered.
        assertEquals("", tag.createContext(form.getFormData("level"), level));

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
        // A null name is refused with -1.
        assertEquals(-1, chart.addData(null, 1, 1));
        String flash = tag.createContext(form.getFormData("chart"), chart);
        // The chart XML sits inside a query string inside an HTML attribute, so it is escaped
        // twice. The value 10 is written as 10.0.
        assertTrue(flash, flash.contains("chart.swf?chartType=pie&data2=&lt;chart title=&quot;"));
        assertTrue(flash, flash.contains("&lt;set name=&quot;Q1&quot; value=&quot;10.0&quot; color=&quot;255&quot;/&gt;"));
        assertTrue(flash, flash.contains("<embed src=\"chart/chart.swf?chartType=pie&data2=&lt;chart ")
                && flash.contains("name=\"chart\" width=\"500\" height=\"400\""));
        chart.setTitle("R&D \"A\"");
        chart.addData("<b>", 1, 1);
        flash = tag.createContext(form.getFormData("chart"), chart);
        // In the two layers, "R&D" becomes "R&amp;D" in the XML, and its "&" is then written as
        // "%26", giving "R%26amp;D".
        assertTrue(flash, flash.contains("title=&quot;R%26amp;D %26quot;A%26quot;&quot;")
                && flash.contains("name=&quot;%26lt;b%26gt;&quot;"));

        String note = tag.createContext(form.getFormData("note"), "<b>x</b>");
        assertTrue(note, note.startsWith("<textarea  cols=\"20\"  rows=\"4\"") && note.contains(">&lt;b&gt;x&lt;/b&gt;</textarea>*"));

        FileData doc = new FileData();
        doc.setFilePath("f1");
        doc.setLabel("a \"b\"");
        String file = tag.createContext(form.getFormData("doc"), doc);
        assertTrue(file, file.contains(" value=\"a &quot;b&quot;\" ") && file.contains(">a &quot;b&quot;</a>"));
        URLData link = new URLData();
        link.setUrl("javascript:alert(1)");
        link.setLabel("<i>");
        String url = tag.createContext(form.getFormData("link"), link);
        // A javascript: URL is not used as the link target, which becomes "#". The text stays in
        // the field's value.
        assertTrue(url, url.contains("<a href=\"#\">&lt;i&gt;</a>") && url.contains("value=\"javascript:alert(1)\""));
        link.setUrl("http://h/?a=1&b=2");
        url = tag.createContext(form.getFormData("link"), link);
        assertTrue(url, url.contains("<a href=\"http://h/?a=1&amp;b=2\">"));
        String mail = tag.createContext(form.getFormData("mail"), "a<b@c");
        assertTrue(mail, mail.contains("value=\"a&lt;b@c\"") && mail.endsWith(">a&lt;b@c</a>"));
    }

    @Test
    public void datesRenderRightFromManyThreads() throws Exception {
        String processId = EngineTestSupport.deploy("adm_form.xml", "adm_tag_dates");
        final FormData due = WAPIFactory.getProcessDefManager(EngineTestSupport.DOMAIN).getStartFormDatas(processId, "start").getFormData("due");
        // The list is synchronised because every thread may add to it. Once anything is recorded,
        // all threads stop early.
        final List<String> wrong = Collections.synchronizedList(new ArrayList<String>());
        Thread[] threads = new Thread[6];
        for (int t = 0; t < threads.length; t++) {
            // Days run 1 to 6, so "0" + day is always a two-digit day. More than nine threads
            // would break the expected text.
            final int day = t + 1;
            threads[t] = new Thread(() -> {
                // Each thread has its own tag but all share one FormData, so a wrong date can only
                // come from state shared across threads.
                OtherDataTag tag = new OtherDataTag(null);
                for (int i = 0; i < 300 && wrong.isEmpty(); i++) {
                    try {
                        String html = tag.createContext(due, new GregorianCalendar(2024, 2, day, 9, 7).getTime());
                        if (!html.contains("value=\"2024-03-0" + day + " 09:07\""))
                            wrong.add(html);
                    } catch (RuntimeException e) {
                        // The exception is recorded instead of thrown, since an exception inside a
                        // thread would not fail the test.
                        wrong.add(e.toString());
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads)
            thread.join();
        assertEquals(0, wrong.size());
    }
}

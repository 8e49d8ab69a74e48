/*
 * Keeps the page templates the engine can offer: two built-in defaults for the start and return
 * pages, followed by any templates read from template.config in the engine home directory. Each
 * call to getTemplateManager builds a new manager and so reads that file again. Lookups map a
 * template id to its page path and fall back to the default start or return page. toXML writes
 * every template, defaults included.
 */
package net.brirozo.bpm.template;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.brirozo.bpm.util.EngineConfig;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class TemplateManager {
	private static String config_file = "template.config";
	public static String DEAFULE_START_PAGE ="/doForm.jsp";
	public static String DEAFULE_RETURN_PAGE = "/doFormReturn.jsp";
	public static String DEAFULE_START_TEMPLATE_ID ="_doForm";
	public static String DEAFULE_RETURN_TEMPLATE_ID ="_doFormReturn";
	
	private List templateList;
	/**
	 * The defaults are added before the file is read, so they are always first in templateList.
	 * Each default gets one empty position id.
	 */
	private TemplateManager(){
		try {
			templateList = new ArrayList();
			Template template =new Template();
			template.setId(DEAFULE_START_TEMPLATE_ID);
			template.setPath(DEAFULE_START_PAGE);
			template.setLabel("缺省执行页面");
			template.setImage("template_image/default.jpg");
			template.getPositionList().add("");
			templateList.add(template);
			template =new Template();
			template.setId(DEAFULE_RETURN_TEMPLATE_ID);
			template.setPath(DEAFULE_RETURN_PAGE);
			template.setLabel("缺省返回页面");
			template.setImage("template_image/defaultReturn.jpg");
			template.getPositionList().add("");
			templateList.add(template);
			
			String filename = EngineConfig.getEngineHome()+"/" + config_file;
			File file = new File(filename);
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(filename);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader reader = new BufferedReader(isr);
				String line = reader.readLine();
				String xmlstring = "";

				// Lines are joined without line breaks before the text is parsed as XML, after
				// being decoded as UTF-8.
				while (line != null) {
					xmlstring += line;
					line = reader.readLine();
				}
				fromXML(xmlstring);
				fis.close();
			}
		} catch (Exception e) {
			// A failure while reading is printed and swallowed, so the manager keeps the defaults
			// plus any templates added before the failure.
			e.printStackTrace();
		}
	
	}
	private void fromXML(String xmlstring) {
		Document doc =null;
		try {
			SAXReader saxReader = new SAXReader();
			// 不解析外部实体
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc =saxReader.read(new StringReader(xmlstring));
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		// Template elements found under a templates element are appended after the defaults, in
		// document order.
		List nodelist =doc.selectNodes("//templates/template");
		if(nodelist==null)
			return;
		for(int i=0;i<nodelist.size();i++){
			Template template =new Template();
			template.fromXML((Element) nodelist.get(i));
			templateList.add(template);
		}
		
		
	}
	public static  TemplateManager getTemplateManager(){
		
		 return new TemplateManager();
	}
	public void toXML(Element retRoot) {
		for(int i=0;i<templateList.size();i++){
			Template template =(Template) templateList.get(i);
			template.toXML(retRoot.addElement("template"));
		}
		
	}
	/**
	 * 获取执行页面
	 *@param templateId
	 *@return 模板路径，未找到时返回缺省执行页面
	 */
	public String getStartPageTemplatePath(String templateId){
		// Lookup is a linear scan that returns the first matching id. Because the defaults come
		// first, a configured template that reuses the id _doForm is never returned here.
		if(templateId==null||templateId.equals(""))
			return DEAFULE_START_PAGE;
		for(int i=0;i<templateList.size();i++){
			Template template =(Template) templateList.get(i);
			if(template.getId().equals(templateId)){
				return template.getPath();
			}
		}
		return DEAFULE_START_PAGE;
	}
	/**
	 * 获取返回页面
	 *@param templateId
	 *@return 模板路径，未找到时返回缺省返回页面
	 */
	public String getReturnPageTemplatePath(String templateId){
		if(templateId==null||templateId.equals(""))
			return DEAFULE_RETURN_PAGE;
		// Any template id matches here, whatever kind of page it is. An unknown id gives the
		// default return page.
		for(int i=0;i<templateList.size();i++){
			Template template =(Template) templateList.get(i);
			if(template.getId().equals(templateId)){
				return template.getPath();
			}
		}
		return DEAFULE_RETURN_PAGE;
	}

}

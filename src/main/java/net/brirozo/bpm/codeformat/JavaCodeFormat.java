/*
 * Formats Java source with Jalopy and extracts formatted statement fragments. formatMethod wraps
 * the fragment in a dummy class and method, then uses two leading empty statements as markers. The
 * text Jalopy places between them is the separator at body depth.
 */
package net.brirozo.bpm.codeformat;

import de.hunsicker.jalopy.Jalopy;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.util.StringUtil;

/**
*<b>功能描述：</b><br>
* Java代码格式化<br><br>
 */
public class JavaCodeFormat {
	public static StringBuffer format(String source) throws BPMException
	{
		StringBuffer buffer = new StringBuffer();
		Jalopy jalopy = new Jalopy();
		jalopy.setInput(source,"Code.java");
		jalopy.setOutput(buffer);
		try
		{
			jalopy.format();
		}
		catch(Throwable t)
		{
			
		}
		// Exceptions from format() are swallowed above, so the Jalopy state is the only failure
		// signal.
		if(jalopy.getState() == Jalopy.State.ERROR)
		{
			throw new BPMException("SYSTEM_ERROR");
		}
		return buffer;
	}
	/**
	 * 执行方法类型的代码格式化，注意时需要能够编译的方法，否则抛出 BPMException
	 * @param method
	 * @return
	 * @throws BPMException
	 */
	public static String formatMethod(String method) throws BPMException
	{
		if(method == null || method.length() < 6)
		{
			//方法代码存在: {;}说白了最起码六个字节
			return "";
		}
		String tempmethod = "class C{void m(){;;"+method+";}}";
		StringBuffer buffer = format(tempmethod);
		String methodStr = buffer.toString();
		//去掉最后一个;号
		methodStr = methodStr.substring(0,methodStr.lastIndexOf(";"));
		//查找位置参数
		int first=  methodStr.indexOf(";");
		int next =  methodStr.indexOf(";",first+1);
		// The separator between the two marker semicolons is later replaced by a bare newline,
		// which removes the body indentation from every statement.
		String placeStr = methodStr.substring(first+1,next);
		//去掉虚方法内容
		methodStr = methodStr.substring(next+1,methodStr.length());
		//定位到代码块起始位置
		methodStr = methodStr.substring(findFirstPlace(methodStr));
		//把位置参数替换为换行
		methodStr = StringUtil.replaceMarkAll(methodStr,placeStr,"\n");
		methodStr = methodStr.replaceAll("\r\n\n","\n");
		return methodStr;
	}
	/**
	 * Returns the index of the first non-space, non-line-break character, or the length if there
	 * is none.
	 */
	private static int findFirstPlace(String str)
	{
		if(str == null)
		{
			return 0;
		}
		int num = 0;
		for(num = 0;num<str.length();num++)
		{
			char ch = str.charAt(num);
			if(ch == '\r' || ch == '\n' || ch == ' ')
			{
				//去空格过程
				continue;
			}
			return num;
		}
		//全部是空格，这种代码不可能存在;{}
		return num;
	}
}

/*
 * Holds everything needed to draw one chart (type, titles, axis names, division lines, font size,
 * number suffix, optional base line, size) plus a list of DataSet entries. getXML turns it into a
 * query-string fragment whose chart markup is written with entities. addData appends entries. The
 * copy constructor copies every setting and puts the source's entries into a new ArrayList, so
 * both charts share the DataSet objects themselves. text escapes each string value before getXML
 * embeds it.
 */
package net.brirozo.bpm.data.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 图表数据容器，保存了显示一张图表所需要的所有信息
 *
 */
public class ChartData
  implements Serializable
{
	public static final long serialVersionUID = 1L;

public static final String TYPE_PIE="pie";
  
  public static final String TYPE_LINE="line";
  
  /**
   * The bar type's value is "rect", and getXML writes that value after chartType=.
   */
  public static final String TYPE_BAR="rect";
  
  public String type = TYPE_BAR;
  
  public String title = "图表";

  public String subTitle = "";

  public String yName = "Y";

  public String xName = "X";

  public int numDivLines = 5;
  
  /**
   * Being a double, it is written in Java's double form, so the default appears as
   * fontSize=&quot;1.0&quot;.
   */
  public double fontSize = 1;

  public String numberSuffix = "";

  public double baseLineValue = 0.0D;

  public boolean hasBaseLine = false;
  
  public int width=500;
  
  public int height=400;

  /**
   * Raw list; getXML casts every element to DataSet, so any other object placed in it through
   * getDataList or setDataList makes getXML throw ClassCastException.
   */
  private List dataList = new ArrayList();
public ChartData()
{
}
public String toString()
{
	return title;
}
/**
 * A null chart throws NullPointerException; adding to one chart's list afterwards does not affect
 * the other's.
 */
public ChartData(ChartData chart)
{
	this.type = chart.type;
	this.title = chart.title;
	this.subTitle = chart.subTitle;
	this.yName = chart.yName;
	this.xName = chart.xName;
	this.numDivLines = chart.numDivLines;
	this.numberSuffix = chart.numberSuffix;
	this.baseLineValue = chart.baseLineValue;
	this.hasBaseLine = chart.hasBaseLine;
	this.width = chart.width;
	this.height = chart.height;
	this.fontSize = chart.fontSize;
	 this.dataList = new ArrayList();
	  this.dataList.addAll(chart.dataList);
}
  /**
   * 增加一条数据
   * @param name 名称
   * @param value  数值
   * @param color 柱颜色
   * @return 当前数据条数，name为null时返回-1
   */
  public int addData(String name,double value, int color)
  {
	  // -1 cannot be confused with a real result, since a successful add returns the new size, at
	  // least 1 (the third entry returns 3).
	  if(name==null)
	  {
		  return -1;
	  }
	  DataSet data = new DataSet();
	  data.name = name;
	  data.value = value;
	  data.color = color;
	  this.dataList.add(data);
	  return this.dataList.size();
  }
  public void clearData()
  {
    this.dataList.clear();
  }

  public double getBaseLineValue()
  {
    return this.baseLineValue;
  }

  /**
   * Returns the live list, not a copy.
   */
  public List getDataList()
  {
    return this.dataList;
  }

  public boolean isHasBaseLine()
  {
    return this.hasBaseLine;
  }

  public String getNumberSuffix()
  {
    return this.numberSuffix;
  }

  public int getNumDivLines()
  {
    return this.numDivLines;
  }

  public String getSubTitle()
  {
    return this.subTitle;
  }

  public String getTitle()
  {
    return this.title;
  }

  public String getXName()
  {
    return this.xName;
  }

  public String getYName()
  {
    return this.yName;
  }

  public void setBaseLineValue(double baseLineValue)
  {
    this.baseLineValue = baseLineValue;
  }

  public void setDataList(List dataList)
  {
    this.dataList = dataList;
  }

  public void setHasBaseLine(boolean hasBaseLine)
  {
    this.hasBaseLine = hasBaseLine;
  }

  public void setNumberSuffix(String numberSuffix)
  {
    this.numberSuffix = numberSuffix;
  }

  public void setNumDivLines(int numDivLines)
  {
    this.numDivLines = numDivLines;
  }

  public void setSubTitle(String subTitle)
  {
    this.subTitle = subTitle;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public void setXName(String name)
  {
    this.xName = name;
  }

  public void setYName(String name)
  {
    this.yName = name;
  }

  public String getType()
  {
    return this.type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public int getHeight()
  {
    return this.height;
  }

  public int getWidth()
  {
    return this.width;
  }

  public void setHeight(int height)
  {
    this.height = height;
  }

  public void setWidth(int width)
  {
    this.width = width;
  }
  /**
   * Only the & between chartType and data2 stays raw as the query-string separator; every &
   * produced inside values becomes %26. For example, title "A<B" is written as
   * title=&quot;A%26lt;B&quot;.
   */
  public String getXML()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("chartType=" + this.type);
    buffer.append("&data2=&lt;chart ");
    buffer.append("title=&quot;" + text(this.title) + "&quot; ");
    buffer.append("subTitle=&quot;" + text(this.subTitle) + "&quot; ");
    buffer.append("xName=&quot;" + text(this.xName) + "&quot; ");
    buffer.append("yName=&quot;" + text(this.yName) + "&quot; ");
    buffer.append("numDivLines=&quot;" + this.numDivLines + "&quot; ");
    buffer.append("fontSize=&quot;" + this.fontSize + "&quot; ");
    buffer.append("numberSuffix=&quot;" + text(this.numberSuffix) + "&quot; ");
    // The base line attribute is left out entirely unless hasBaseLine is true, whatever
    // baseLineValue holds.
    if (this.hasBaseLine) {
      buffer.append("baseLineValue=&quot;" + this.baseLineValue + "&quot; ");
    }
    buffer.append("&gt;");
    for (int i = 0; i < this.dataList.size(); ++i) {
      DataSet set = (DataSet)this.dataList.get(i);
      // value and color are written as plain Java numbers without escaping; color appears as a
      // decimal int.
      buffer.append("&lt;set name=&quot;" + text(set.name) + "&quot; value=&quot;" + set.value + "&quot; color=&quot;" + set.color + "&quot;/&gt;");
    }
    buffer.append("&lt;/chart&gt;");
    return buffer.toString();
  }
  /**
   * 文字先按XML转义，再把其中的%、&、#、+按URL编码，使其在查询串和页面属性中保持原样
   */
  private static String text(String value)
  {
    // String.valueOf turns null into the text "null". & is replaced first so the & in entities
    // added later is not escaped a second time.
    String xml = String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    // % is encoded first so that %26, %23 and %2B are not encoded again. The & of every entity
    // then becomes %26, so "<" ends up as "%26lt;".
    return xml.replace("%", "%25").replace("&", "%26").replace("#", "%23").replace("+", "%2B");
  }
  public double getFontSize()
  {
    return this.fontSize;
  }

  public void setFontSize(double fontSize)
  {
    this.fontSize = fontSize;
  }
  
  /**
   * A non-static inner class, so each DataSet holds a reference to its ChartData, and serializing
   * a DataSet serializes that chart too.
   */
  public class DataSet
  implements Serializable
  {
	  static final long serialVersionUID = 1L;
   public String name="";
   public double value = 0.0D;
   public int color = 4473924;
  }

}

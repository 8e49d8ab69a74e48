/*
 * Holds parallel label and value lists for a single-choice list and the one selected value, which
 * starts as, and clear resets it to, the empty string. getSelectedLabel maps that value back to
 * its label by index.
 */
package net.brirozo.bpm.data.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 列表选择数据，保存了所有显示的选项以及当前选择的值
 *
 */
public class SelectListData
  implements Serializable
{
	public static final long serialVersionUID = 1L;
public List labels = new ArrayList();
  public List values = new ArrayList();

  public String selectedValue = "";

  public SelectListData()
  {
  }

  public SelectListData(SelectListData data)
  {
    // A null source leaves both lists empty and the selection "".
    if (data == null) {
      return;
    }
    this.labels.addAll(data.getLabels());
    this.values.addAll(data.getValues());
    this.selectedValue = data.selectedValue;
  }

  public List getLabels()
  {
    return this.labels;
  }

  public String toString()
  {
    return this.selectedValue;
  }

  public List getValues()
  {
    return this.values;
  }

  public void setLabels(List labels)
  {
    this.labels = labels;
  }

  public void setValues(List values)
  {
    this.values = values;
  }

  public void add(String label, String value)
  {
    if ((label == null) || (value == null)) {
      return;
    }
    this.labels.add(label);
    this.values.add(value);
  }

  public void clear()
  {
    this.selectedValue = "";

    this.labels.clear();
    this.values.clear();
  }

  public String getSelectedValue()
  {
    return this.selectedValue;
  }

  /**
   * Passing null makes getSelectedLabel throw NullPointerException and makes toString return null.
   */
  public void setSelectedValue(String selectedValue)
  {
    this.selectedValue = selectedValue;
  }

  public String getSelectedLabel()
  {
    // With duplicate values the first match's label wins; no match, including the empty default,
    // returns "".
    for (int i = 0; i < this.values.size(); ++i) {
      String value = (String)this.values.get(i);
      if (this.selectedValue.equals(value)) {
        return (String)this.labels.get(i);
      }
    }
    return "";
  }
}

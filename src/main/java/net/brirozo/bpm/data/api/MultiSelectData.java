/*
 * Keeps parallel label and value lists for the options plus a separate list of selected values.
 * add refuses a null in either argument, so labels and values stay aligned by index.
 * getSelectedLables and isSelected match selections against values to recover labels.
 */
package net.brirozo.bpm.data.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 多选数据，保存了所有显示的多选数据以及当前选择的数据
 *
 */
public class MultiSelectData
  implements Serializable
{
	public static final long serialVersionUID = 1L;
/**
 * labels.get(i) pairs with values.get(i); setLabels and setValues replace each list on its own, so
 * a shorter labels list makes getSelectedLables throw IndexOutOfBoundsException.
 */
public List labels = new ArrayList();
  public List values = new ArrayList();

  public List selectedValues = new ArrayList();

  public MultiSelectData()
  {
  }

  /**
   * A null source leaves all three lists empty; otherwise list contents are copied into this
   * object's own lists.
   */
  public MultiSelectData(MultiSelectData data)
  {
    if (data == null) {
      return;
    }
    this.labels.addAll(data.getLabels());
    this.values.addAll(data.getValues());
    this.selectedValues.addAll(data.getSelectedValues());
  }

  public List getLabels()
  {
    return this.labels;
  }

  public String toString()
  {
    return this.selectedValues.toString();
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
    this.selectedValues.clear();
    this.labels.clear();
    this.values.clear();
  }

  public void addSelectedValue(String value)
  {
    if (value == null) {
      return;
    }
    this.selectedValues.add(value);
  }

  public void addSelectedValues(String[] values)
  {
    if (values == null) {
      return;
    }
    // Elements are added as given, nulls included; a null selection never matches in isSelected,
    // because equals(null) is false.
    for (int i = 0; i < values.length; ++i)
      this.selectedValues.add(values[i]);
  }

  public void clearSelected()
  {
    this.selectedValues.clear();
  }

  public List getSelectedValues()
  {
    return this.selectedValues;
  }

  public String[] getSelected()
  {
    String[] str = new String[this.selectedValues.size()];
    for (int i = 0; i < this.selectedValues.size(); ++i) {
      str[i] = ((String)this.selectedValues.get(i));
    }
    return str;
  }

  /**
   * Labels follow the order of values, not selection order, and each gets a leading space: "A" and
   * "B" selected give " A B", and none gives "".
   */
  public String getSelectedLables()
  {
    String lables = "";
    for (int i = 0; i < this.values.size(); ++i) {
      String value = (String)this.values.get(i);
      if (isSelected(value)) {
        lables = lables + " " + this.labels.get(i);
      }
    }
    return lables;
  }

  public void setSelectedValues(List selectedValues)
  {
    this.selectedValues = selectedValues;
  }

  /**
   * A linear scan; a null value throws NullPointerException.
   */
  public boolean isSelected(String value)
  {
    for (int j = 0; j < this.selectedValues.size(); ++j) {
      if (value.equals((String)this.selectedValues.get(j))) {
        return true;
      }
    }
    return false;
  }

}

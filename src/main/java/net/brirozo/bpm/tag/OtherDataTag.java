/*
 * Renders one form field of a non-text data type as an HTML fragment, either as an input control
 * or as plain display text. createContext picks a private renderer by the exact type string of the
 * FormData, and each renderer appends to one shared StringBuffer that is returned as a string. The
 * field's display type decides between editable and display output, and required fields get a
 * trailing asterisk. The date-time renderer emits five select lists and a script, built through
 * createSelectList, that rebuild the posted value.
 */
package net.brirozo.bpm.tag;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.brirozo.bpm.data.api.ChartData;
import net.brirozo.bpm.data.api.FileData;
import net.brirozo.bpm.data.api.MultiSelectData;
import net.brirozo.bpm.data.api.SelectListData;
import net.brirozo.bpm.data.api.URLData;
import net.brirozo.bpm.engine.wapi.FormData;

/**
 * <p>Description:其他数据类型标签类，处理其他相关类型数据的显示</p>
 */
public class OtherDataTag extends DataTag {
	
	/**
	 * The parent tag matters later: createMultiSelect draws checkboxes only when it is null, so a
	 * nested tag always shows the selected labels as text.
	 */
	public OtherDataTag( DataTag parentTag ){
		setParentTag( parentTag );
	}

	/**
	 * The pattern strings are static, but each tag object builds its own formatter from them;
	 * createDate also uses the pattern length as the input width.
	 */
	private static String dateTimeFormat = FormData.DEFAULT_DATETIME_FORMAT;
	private SimpleDateFormat dateTimeFormatter = new SimpleDateFormat(dateTimeFormat);
	
	private static String dateFormat = FormData.DEFAULT_DATE_FORMAT;
	private SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
	
	/* (non-Javadoc)
	 * @see net.brirozo.bpm.tag.DataTag#createContext(net.brirozo.bpm.engine.wapi.FormData, java.lang.Object)
	 */
	@Override
	public String createContext(  FormData formdata, Object value   ){
		StringBuffer buffer = new StringBuffer();
		// review is fixed at false here, so in every renderer the choice between input and display
		// output rests on the display type alone.
		boolean review = false;
        
        // The type match is exact and case-sensitive; a type that matches none of these branches
        // leaves the buffer empty, so the method returns an empty string.
        if( formdata.getType().equals( "HTML" ) ){
        	createHTML( buffer, formdata, value, review);
        }else if( formdata.getType().equals( "Number" ) ){
        	createNumber( buffer, formdata, value, review );
        }else if( formdata.getType().equals( "File" ) ){
        	createFile( buffer, formdata, value, review );
        }else if( formdata.getType().equals( "Image" ) ){
        	createImage( buffer, formdata, value, review );
        }else if( formdata.getType().equals( "Chart" ) ){
        	createChart( buffer, formdata, value, review );
        }else if( formdata.getType().equals( "Int" ) ){
        	createInt( buffer, formdata, value, review );
        }else if( formdata.getType().equals( "Date" ) ){
           createDate( buffer, formdata, value, review);
        }else if( formdata.getType().equals( "DateTime" ) ){
          createDateTime( buffer, formdata, value, review);
        }else if( formdata.getType().equals( "Email" ) ){
           createEmail( buffer, formdata, value, review);
        }else if( formdata.getType().equals( "SingleSelect" ) ){
           createSelect( buffer, formdata, value, review);
        }else if( formdata.getType().equals( "MultiSelect" ) ){
        	createMultiSelect( buffer, formdata, value, review);
        }else if( formdata.getType().equals( "URL" ) ){
             createURL( buffer, formdata, value, review);
        }

		return buffer.toString();
	}
	
	
	/**
	 * A null value is shown as an empty string. Read-only output is written raw, while the
	 * editable textarea gets escaped content.
	 */
	private void createHTML( 
		 StringBuffer buffer,
		 FormData formdata,
		 Object curValue,
		 boolean review
	){
		String str = "";
		if( curValue != null )str = curValue.toString();
		 if( review || formdata.getDisplayType()==FormData.DISPLAY_TYPE_READONLY ){
		      buffer.append( str );
         }else{
    		  // The size string is read as "cols;rows". For example "50;10" gives cols 50 and rows
    		  // 10, "50" gives cols 50 and the default 8 rows, and "" splits to one empty entry,
    		  // so both defaults are kept.
    		  String cols = "36";
    		  String rows = "8";
    		  String[] sizestr = formdata.getSize().split( ";" );
    		  if( sizestr.length > 0 ){
    			  if( sizestr[0] != null && !sizestr[0].equals( "" ) ){
    			     cols = sizestr[0];
    			  }
    		  }
    		  if( sizestr.length > 1 ){
    			  if( sizestr[1] != null && !sizestr[1].equals( "" ) ){
    				 rows = sizestr[1];
                  }
    		  }
        	// getItemList is inserted verbatim as extra attributes, here and in the other
        	// renderers.
        	buffer.append( "<textarea " + " cols=\""+cols+"\"  rows=\""+rows+"\"" + " maxlength=\""+formdata.getLength()+"\" "+formdata.getItemList()+" name=\""+formdata.getId()+"\">" );
	        buffer.append( html( str ) );
		    buffer.append( "</textarea>" );
	        if( formdata.getDisplayType() == FormData.DISPLAY_TYPE_REQUIRED ){
	            buffer.append( "*" );
	        }
         }
	}

	
	private void createFile( 
		StringBuffer buffer,
		FormData formdata,
		Object curValue,
		boolean review
	 ){
		// The value must be a FileData or null; anything else throws ClassCastException.
		FileData file = (FileData)curValue;
         // In edit mode two inputs are posted: the description under "<id>.label" and the uploaded
         // file under "<id>.filePath".
         if( !review && formdata.getDisplayType()!=FormData.DISPLAY_TYPE_READONLY ){
	         String labelValue = "";
		     if( file != null ){
		         labelValue =  " value=\"" + html( file.getLabel() ) + "\"";
		      }
			   buffer.append( "<input type=\"text\" " + labelValue +" size="+formdata.getSize()+" maxlength="+formdata.getLength() + " name=\""+formdata.getId()+".label\"/>内容描述<br>" );
			   buffer.append( "<input type=\"file\"  size =24 name=\""+formdata.getId()+".filePath\"/>" );
	            if( formdata.getDisplayType() == FormData.DISPLAY_TYPE_REQUIRED ){
	            	buffer.append( "*" );
	          }
           }
    	// An existing file is shown as a download link whether or not the field is editable, and
    	// its path is also posted under the field's own name through the hidden input.
    	if( file != null ){
		   buffer.append( "<a href=\"Brirozo/FileManager?filePath=" + file.filePath +"\">" +html( file.label )+ "</a>" );
		   buffer.append( "<input type=\"hidden\"  name=\""+formdata.getId()+"\" value=\""+file.filePath+"\"/>");
    	}
	}


	
	/*
	 * 显示图片
	 */
	private void createImage(  
	    StringBuffer buffer,
	    FormData formdata,
	    Object curValue,
	    boolean review
	){
		// Nothing is drawn for the image unless both the FileData and its path are non-null.
		FileData  file = (FileData)curValue;
		String path = null;
		if( file != null ) path = file.filePath;
		if( path != null ){	
		    // The full-size image sits in a hidden absolutely positioned div whose id is the field
		    // id, and the page's shift_visibility function is called with that id to toggle it.
		    buffer.append( "<div id=\"" + formdata.getId() + "\"  style=\"position:absolute; visibility:hidden;\">" + " <p>&nbsp; </p><img border=\"0\" src=\"Brirozo/FileManager?filePath="+path+"\" alt=\""+ html( file.getLabel() ) +"\"" + formdata.getItemList()+" ></div>");
		    // The thumbnail is fixed at width 100 and points at the same file path as the hidden
		    // full-size image.
		    buffer.append( "<a href=\"javascript:shift_visibility(" + formdata.getId() + ")\">" + "<p><img  border=\"0\" src=\"Brirozo/FileManager?filePath="+path+"\" alt=\""+"放大\\缩小"+ html( file.getLabel() ) +"\" width=100 ></p><a>" );
		 }
        if( !review && formdata.getDisplayType()!=FormData.DISPLAY_TYPE_READONLY ){
         buffer.append( "<input type=\"text\"  size="+formdata.getSize()+" maxlength="+formdata.getLength() + " name=\""+formdata.getId()+".label\"/>内容描述<br>" );
		 buffer.append( "<input type=\"file\"  size="+formdata.getSize()+" maxlength="+formdata.getLength() + " name=\""+formdata.getId()+".filePath\"/>" );
            if( formdata.getDisplayType() == FormData.DISPLAY_TYPE_REQUIRED ){
            	buffer.append( "*" );
          }
        }
	}

	
	/*
	 * 显示统计图
	 */
	private void createChart( 
		StringBuffer buffer, 
		FormData formdata, 
		Object curValue,
		boolean review
	){
		// A null value produces no output at all; otherwise the chart is embedded twice, as object
		// and as embed, with the same width, height and chart XML.
		ChartData  chartData = null;
		if( curValue != null )chartData = (ChartData)curValue;
		if( chartData == null )return;
		buffer.append( "<object classid=\"clsid:d27cdb6e-ae6d-11cf-96b8-444553540000\" codebase=\"http://fpdownload.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=7,0,0,0\" id=\""
		+ formdata.getId()	+ "\" width=\"" + chartData.getWidth() + "\" height=\"" + chartData.getHeight()
		+ "\" align=\"middle\">\n" );
		buffer.append( "<param name=\"allowScriptAccess\" value=\"sameDomain\" />" );
		// The chart XML is appended to the movie URL as its query string.
		buffer.append( "<param name=\"movie\" value=\"chart/chart.swf?" + chartData.getXML() + "\"/>" );
		buffer.append( "<param name=\"quality\" value=\"high\" />" );
		buffer.append( "<param name=\"bgcolor\" value=\"#ffffff\" />" );
		buffer.append(
			"<embed src=\"chart/chart.swf?" + chartData.getXML() + "\" quality=\"high\" bgcolor=\"#ffffff\" name=\""
			+ formdata.getId() + "\" width=\"" + chartData.getWidth() + "\" height=\"" + chartData.getHeight() + "\" align=\"middle\" allowScriptAccess=\"sameDomain\" type=\"application/x-shockwave-flash\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\" />");
		buffer.append("</object>");
	}

	
	private void createSelect( 
		StringBuffer buffer,
		FormData formdata,
		Object curValue,
		boolean review
	){
		// A null list renders nothing. Read-only output is the selected label alone; other display
		// types always get a select element, since review is not checked here.
		SelectListData listData = null;
		if( curValue != null ) listData = (SelectListData)curValue;
		if( listData == null ) return;
		if( formdata.getDisplayType() == FormData.DISPLAY_TYPE_READONLY ){
		   buffer.append(  listData.getSelectedLabel() ) ;
		 }else{
    		buffer.append( "<select name=\"" + formdata.getId()	+ "\" "	+ formdata.getItemList() + ">" );
    		List label = listData.getLabels();
    		List	value = listData.getValues();
    		if( label != null && value != null ){
    			// Labels and values are parallel lists indexed together, so the values list must
    			// be at least as long as the labels list.
    			for( int i = 0; i < label.size(); i++ ){
    				buffer.append( "<option value=\"" + value.get(i) + "\" ");
    				String selectedvalue = listData.getSelectedValue();
    				// Only the option whose value equals the selected value gets the selected
    				// attribute.
    				if( selectedvalue.equals(  value.get(i) ) ){
    					buffer.append( " selected " );
    				}
    				buffer.append( ">" + label.get( i ) + "</option>" );
    			}
    		}
    		buffer.append( "</select>" );
		  }
	}

	
	private void createMultiSelect( 
		StringBuffer	buffer,
		FormData formdata, 
		Object curValue,
		boolean review
	){
		MultiSelectData listData = null;
		if( curValue != null ) listData = (MultiSelectData)curValue;
		if( listData == null ) return;
		 // Checkboxes are drawn only for a top-level tag that is not read-only. All checkboxes
		 // share the field id as name, so the submission carries one entry per checked value.
		 if( getParentTag() == null && formdata.getDisplayType() != FormData.DISPLAY_TYPE_READONLY ){
			List	label = listData.getLabels();
		    List value = listData.getValues();
		    if( label != null && value != null ){
		        for( int i=0; i<label.size(); i++ ){
		            buffer.append( "<input type=\"checkbox\" name=\"" + formdata.getId() + "\" " + formdata.getItemList() );
		            buffer.append( " value=\"" + value.get(i) + "\" " );
		            // Each value is cast to String before asking whether it is selected.
		            if(  listData.isSelected( (String)value.get(i))  ){
				           buffer.append( " checked " );
		            }
		            buffer.append( ">" + label.get( i ) );
		        }        
		    }		
	    }else{
	    	buffer.append(  listData.getSelectedLables() ) ;	
	    } 
	}

	
	private void createEmail(
		StringBuffer buffer, 
		FormData formdata,
		Object curValue,
		boolean review
	){
		// url starts as an empty string and never becomes null, so the null test below never holds
		// and only the empty test decides whether a link is drawn.
		String url = "";
		if( curValue != null ) url = curValue.toString();
        if( !review && formdata.getDisplayType()!=FormData.DISPLAY_TYPE_READONLY ){
    		buffer.append( "<input type=\"text\"   size="+formdata.getSize()+" maxlength="+formdata.getLength() + " name=\""+formdata.getId()+"\" value=\"");
    		buffer.append(html( url ) +"\" "+formdata.getItemList()) ;
    		buffer.append( " />" );
             if( formdata.getDisplayType() == FormData.DISPLAY_TYPE_REQUIRED ){
                buffer.append( "*" );
             }

         }
		// The mailto link follows the input in edit mode and stands alone otherwise; an empty
		// address shows no link.
		if( url == null  ||  url.equals( "" ) )return;
		buffer.append( "<a href=\"mailto:" +html( url )+"\">" + html( url ) + "</a>" );
	}

	
	private void createURL(
		StringBuffer buffer, 
		FormData 	formdata,
		Object curValue,
		boolean review
	){
		URLData	url = (URLData)curValue;
        if( !review && formdata.getDisplayType()!=FormData.DISPLAY_TYPE_READONLY ){
        	buffer.append( "<input type=\"text\"   size="+formdata.getSize()+" maxlength="+formdata.getLength() + " name=\""+formdata.getId()+".label\" value=\"");
        	if( url != null ){
        		buffer.append( html( url.label ) + "\" ") ;
             }else{
	    		 buffer.append( "\" ");
            }
        	buffer.append( "/>内容描述<br>");
        	
    		buffer.append( "<input type=\"text\"   size="+formdata.getSize()+" maxlength="+formdata.getLength() + " name=\""+formdata.getId()+".url\" value=\"");
    		if( url != null ){
	    		 buffer.append( html( url.url ) + "\" ") ;
             }else{
	    		 buffer.append( "http://\" " );
            }
    		buffer.append( "/>URL" );
             if( formdata.getDisplayType() == FormData.DISPLAY_TYPE_REQUIRED ){
                buffer.append( "*" );
             }
         }
		if( url == null || url.equals( "" ) )return;
		//只链接http、https、ftp、mailto或不带协议的地址，其他协议（如javascript:）不作链接
		String href = String.valueOf( url.url ).matches( "(?is)(https?|ftp|mailto):.*|[^:/?#]*([/?#].*)?" ) ? url.url : "#";
		buffer.append( "<a href=\"" + html( href ) + "\"" +formdata.getItemList()+ ">" + html( url.label ) + "</a>" );
    } 

	
	/*
	 * 日期型
	 */
	private void createDate( 
	    StringBuffer buffer,
	    FormData formdata,
	    Object curValue,
	    boolean review
	){
		// The value must be a Date or null; null gives an empty text.
		String str = "";
		Date date = (Date)curValue;
		// len is the character count of the chosen pattern and becomes both maxlength and size of
		// the input.
		int len = 10;
		if( formdata.getType().equals( "DateTime" ) ){
			len = dateTimeFormat.length();
		 }else{
			 len = dateFormat.length();
		 }
		if( date != null ){
			if( formdata.getType().equals( "DateTime" ) ){
				str = dateTimeFormatter.format( date );
			 }else{
				str = dateFormatter.format( date );
			 }
		}
        if( !review && formdata.getDisplayType()!=FormData.DISPLAY_TYPE_READONLY ){
    		String idStr = formdata.getId();
	    	// Dots are replaced so the id can be used as an element id and inside the calendar
	    	// script call, for example "order.date" becomes "order_date".
	    	idStr = idStr.replace('.', '_');
		    buffer.append( "<input type=\"text\"  maxlength=" + len +"  size ="+len+ " name=\""+formdata.getId()+"\" id=\""+idStr+"\" value=\"");
	    	buffer.append( str +"\" " + formdata.getItemList()) ;
		    buffer.append( " />" );
             if( formdata.getDisplayType() == FormData.DISPLAY_TYPE_REQUIRED ){
                 buffer.append( "*" );
             }

            // Only the Date type gets the popup calendar button, which calls gfPop.fPopCalendar
            // only if gfPop exists on the page. The format pattern is printed after the input as a
            // hint.
            if( formdata.getType().equals( "Date" ) ){
   	    	 buffer.append( "<a href='javascript:void(0)' onclick='if(self.gfPop)gfPop.fPopCalendar(" 
        		+idStr+");return false;' HIDEFOCUS><img name='popcal' align='absmiddle' src='calendar/calbtn.gif'  border='0'></a>");
             buffer.append( dateFormat );
             }else{
            	buffer.append( dateTimeFormat );
             }
     }else{
	    	buffer.append( str );
	    }
	}

	
	/**
	 * 日期型，年，月，日，时，分
	 * @param buffer
	 * @param formdata
	 * @param curValue
	 * @param review
	 */
	private void createDateTime( 
	    StringBuffer buffer,
	    FormData formdata,
	    Object curValue,
	    boolean review
	){
		// When the value is null the current time is used, both for the read-only text and for
		// preselecting the lists and the hidden field.
		String str = "";
		String strDate = "";
		Date date = (Date)curValue;
		Date today = new Date();
		int len = 10;
		if( date == null ){
			str = dateTimeFormatter.format( today );
			strDate = dateFormatter.format( today );
		}else{
			str = dateTimeFormatter.format( date );
			strDate = dateFormatter.format( date );
		 }
        if( !review && formdata.getDisplayType()!=FormData.DISPLAY_TYPE_READONLY ){
    		String idStr = formdata.getId();
	    	idStr = idStr.replace('.', '_');
	    	
	    	String idName = "year_"+idStr;
	    	// Years run from 1900 to 2049; a year outside that range leaves no year option marked
	    	// selected.
	    	int yearNum = 150;//从1900年起，制作150年
	    	String selected = "";
	    	if( date != null ){
	    		// Date.getYear counts from 1900 and getMonth from 0, so both are shifted back to
	    		// calendar numbers.
	    		selected = Integer.toString( date.getYear() + 1900 );
	    	}else{
	    		selected = Integer.toString( today.getYear() + 1900 );
	    	}
	        String[] valus = new String[yearNum];
	    	for( int i = 0; i < yearNum; i ++ ){
	    		valus[i] = String.valueOf( i + 1900 );
	    	}
		    createSelectList( buffer, idStr, idName, yearNum, selected, valus );
	    	buffer.append("年");
	    	
	    	idName = "month_"+idStr;
	    	int monthNum = 12;
	    	if( date != null ){
	    		selected = Integer.toString( date.getMonth() + 1 );
	    	}else{
	    		selected = Integer.toString( today.getMonth() + 1 );
	    	}
	    	// The month array also supplies two-digit strings for the day and minute lists.
	    	String[] monthValus = {"01","02","03","04","05","06","07","08","09","10","11","12"};
		    createSelectList( buffer, idStr, idName, monthNum, selected, monthValus );
	    	buffer.append("月");
	    	
	    	idName = "day_"+idStr;
	    	int dayNum = 31;
	    	if( date != null ){
	    		selected = Integer.toString( date.getDate() );
	    	}else{
	    		selected = Integer.toString( today.getDate() );
	    	}
	        // Days 1 to 10 take "01".."10" from the month array and the rest are built from i + 1,
	        // so index 9 holds "10" and index 10 holds "11", giving "01" to "31" for every month.
	        String[] daysValus = new String[dayNum];
	    	for( int i = 0; i < dayNum; i ++ ){
	    		if( i < 10 ){
	    			daysValus[i] = monthValus[i];
	    		}else{
	    			daysValus[i] = String.valueOf( i + 1 );
	    		}
	    	}
		    createSelectList( buffer, idStr, idName, dayNum, selected, daysValus );
	    	buffer.append("日");
	    	
	    	idName = "hour_"+idStr;
	    	int hourNum = 24;
	    	int minuteNum = 60;
	    	if( date != null ){
	    		selected = Integer.toString( date.getHours() );
	    	}else{
	    		selected = Integer.toString( today.getHours() );
	    	}
	    	// Minute labels are "00", then "01".."09" from the month array at index i-1, then the
	    	// plain number; the hour list reuses only the first 24 entries, "00" to "23".
	    	String[] minuteValus = new String[minuteNum];
	    	for( int i = 0; i < minuteNum; i ++ ){
	    		if( i == 0 ){
	    			minuteValus[i] = "00";
	    		}else if( i < 10 && i != 0 ){
	    			minuteValus[i] = monthValus[i-1];
	    		}else{
	    			minuteValus[i] = String.valueOf( i );
	    		}
	    	}	    	
	    	createSelectList( buffer, idStr, idName, hourNum, selected, minuteValus );
	    	buffer.append("时");
	    	
	    	idName = "minute_"+idStr;
	    	if( date != null ){
	    		selected = Integer.toString( date.getMinutes() );
	    	}else{
	    		selected = Integer.toString( today.getMinutes() );
	    	}
	    	createSelectList( buffer, idStr, idName, minuteNum, selected, minuteValus);
	    	buffer.append("分");
            if( formdata.getDisplayType() == FormData.DISPLAY_TYPE_REQUIRED ){
                buffer.append( "*" );
            }
          // The hidden input carries the posted value under the field id and starts with the
          // formatted date; the script below overwrites it when any list changes.
          String oldDateStr = dateTimeFormatter.format( today );
    	  if( date != null ){
    		  oldDateStr = dateTimeFormatter.format( date );
    	  }
          buffer.append("<input type=\"hidden\" name=\""+formdata.getId()+"\" id=\""+idStr+"\" value=\""+oldDateStr+"\"/>");
          // Each select calls SelectChange plus the id, so that function name and the year_,
          // month_, day_, hour_ and minute_ element ids must match what createSelectList wrote.
          // For example 2024, 03, 05, 07, 09 becomes "2024-03-05 07:09".
          buffer.append( "<script type='text/javascript'>" + "function SelectChange"+idStr+"(){"
        	  + "var year = document.getElementById(\""+"year_"+idStr+"\");"
        	  + "var month = document.getElementById(\""+"month_"+idStr+"\");"
        	  + "var day = document.getElementById(\""+"day_"+idStr+"\");"
        	  + "var hour = document.getElementById(\""+"hour_"+idStr+"\");"
        	  + "var minute = document.getElementById(\""+"minute_"+idStr+"\");"
        	  + "var value = year.value+\"-\"+month.value+\"-\"+day.value+\" \"+hour.value+\":\"+minute.value;"
        	  + "var obj = document.getElementById(\""+idStr+"\");"
        	  + "obj.value = value; " + "}" + "</script>" );
     }else{
	    	buffer.append( str );
	    }
	}
	
	/**
	 * Writes optionNum options from valus, so valus needs at least that many entries.
	 */
	private void createSelectList( StringBuffer buffer, String idStr, String idName, int optionNum, String selected, String[] valus ){
        buffer.append( "<select id='"+idName +"'"+"  onChange='javascript:SelectChange"+idStr+"()'>  " );
	       for( int j = 0; j < optionNum; j++ ){
	            String selectedStr = "";
	            // Both sides are compared as integers, so "05" matches a selected value of "5",
	            // and every entry must parse as a number or parseInt throws.
	            if( (Integer.parseInt(valus[j]) == Integer.parseInt(selected) ) ){
		            selectedStr = "selected";
		        }
		        buffer.append( "<option value='" + valus[j] + "' "+selectedStr + ">" + valus[j] +"</option>" );
	       }
	       buffer.append("</select>\n" );
	}

	
	/*
	 * 整数类型
	 */
	private void createInt(
		StringBuffer buffer,
		FormData 	formdata,
		Object curValue,
		boolean review
	){
		String str = "";
		// The value must be an Integer or null.
		Integer i = (Integer)curValue ;
		if( i != null )str = i.toString();
        if( review || formdata.getDisplayType()==FormData.DISPLAY_TYPE_READONLY){
    	    buffer.append( str );
        }else{
           	buffer.append( "<input  size="+formdata.getSize()+" maxlength="+formdata.getLength() + " type=\"text\" name=\""+formdata.getId()+"\" value=\"");
           	buffer.append( str +"\" " + formdata.getItemList()) ;
        	buffer.append( "/>" );
             if( formdata.getDisplayType() == FormData.DISPLAY_TYPE_REQUIRED ){
                buffer.append( "*" );
             }
        }
	}

	
	/*
	 * 数字类型
	 */
	private void createNumber(
		StringBuffer buffer,
		FormData 	formdata,
		Object curValue,
		boolean review
	){
		String str = "";
		// Any Number subclass is accepted and shown through its own toString.
		Number i = (Number)curValue;
		if( i != null ) str = i.toString();
        if( review || formdata.getDisplayType()==FormData.DISPLAY_TYPE_READONLY){
     	   buffer.append( str );
        }else{
			buffer.append( "<input  size=\""+formdata.getSize()+"\" maxlength=\""+formdata.getLength() + "\" "+formdata.getItemList() + " type=\"text\" name=\""+formdata.getId()+"\" value=\"");
			buffer.append( str +"\" " ) ;
			buffer.append( "/>" );
            if( formdata.getDisplayType() == FormData.DISPLAY_TYPE_REQUIRED ){
               buffer.append( "*" );
            }
        }
	}

	/*
	 * 转义显示在页面中的文字
	 */
	private static String html( String value ){
		// Escapes the four characters that matter in element text and double-quoted attributes; a
		// null argument becomes the text "null".
		return String.valueOf( value ).replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
	}
}

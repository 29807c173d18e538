/*
 * Does date arithmetic on yyyy-MM-dd strings in London time for the calendar view, parsing each
 * input strictly and formatting the result back to the same form.
 */
package app.zallator.owner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class CalendarModel {
  private static final String ZONE="Europe/London";

  /**
   * Non-lenient parsing rejects values such as month 13, and any failure is reported as
   * IllegalArgumentException.
   */
  private static Calendar parse(String value){ try{SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd", Locale.UK);format.setLenient(false);format.setTimeZone(TimeZone.getTimeZone(ZONE));Calendar calendar=Calendar.getInstance(TimeZone.getTimeZone(ZONE));calendar.setTime(format.parse(value));return calendar;}catch(Exception e){throw new IllegalArgumentException("Choose a valid date");} }
  private static String format(Calendar calendar){SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd",Locale.UK);format.setTimeZone(TimeZone.getTimeZone(ZONE));return format.format(calendar.getTime());}
  public static String today(){return format(Calendar.getInstance(TimeZone.getTimeZone(ZONE)));}
  public static String move(String value,int days){Calendar calendar=parse(value);calendar.add(Calendar.DAY_OF_MONTH,days);return format(calendar);}
  /**
   * Calendar clamps the day when the target month is shorter, so a 31st moved into a 30-day month
   * lands on the 30th.
   */
  public static String month(String value,int months){Calendar calendar=parse(value);calendar.add(Calendar.MONTH,months);return format(calendar);}
  /**
   * DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (day+5)%7 is the number of days since Monday:
   * Monday gives 0 and Sunday gives 6.
   */
  public static String monday(String value){Calendar calendar=parse(value);int day=calendar.get(Calendar.DAY_OF_WEEK);calendar.add(Calendar.DAY_OF_MONTH,-((day+5)%7));return format(calendar);}
  public static String monthStart(String value){Calendar calendar=parse(value);calendar.set(Calendar.DAY_OF_MONTH,1);return format(calendar);}
  /**
   * Returns six full weeks, 42 days, starting on the Monday on or before the first of the month.
   */
  public static String[] monthCells(String month){String start=monday(monthStart(month));String[] cells=new String[42];for(int i=0;i<42;i++)cells[i]=move(start,i);return cells;}
  /**
   * Plain string comparison orders dates because the format is zero-padded, and Week covers Monday
   * up to but not including the next Monday.
   */
  public static boolean inView(String date,String selected,String view){if(view.equals("All")||view.equals("Pending"))return true;if(view.equals("Week")){String start=monday(selected);return date.compareTo(start)>=0&&date.compareTo(move(start,7))<0;}return date.equals(selected);}
}

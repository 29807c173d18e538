/*
 * Polls the owner bookings endpoint every 15 minutes in the background and posts one notification
 * when pending bookings appear that were not in the last saved list. schedule and cancel start and
 * stop the periodic job. baseline writes the pending ids to preferences under pendingIds after
 * each check. Each run works on its own thread, and onStopJob sets stopped so that a late result
 * neither notifies nor overwrites the baseline.
 */
package app.zallator.owner;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BookingJob extends JobService {
  /**
   * JOB is both the scheduler job id and the notification id, so cancel can remove both. stopped
   * is volatile because onStopJob writes it on the main thread while the worker thread reads it.
   */
  static final int JOB = 7214; private volatile boolean stopped;

  /**
   * Nothing is scheduled while alerts are off or a password change is pending. Scheduling again
   * with the same id replaces the existing job.
   */
  static void schedule(Context context){ if(!DeviceStore.prefs(context).getBoolean("alerts",false) || DeviceStore.prefs(context).getBoolean("mustChangePassword",false)) return; JobScheduler scheduler=(JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE); scheduler.schedule(new JobInfo.Builder(JOB,new ComponentName(context,BookingJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15*60*1000L).build()); }
  static void cancel(Context context){ ((JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB); ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(JOB); }
  // Pending booking ids joined as "|id|id|" so each can be matched with "|id|".
  static String ids(JSONArray bookings){ StringBuilder out=new StringBuilder("|"); for(int i=0;i<bookings.length();i++){JSONObject b=bookings.optJSONObject(i); if(b.optString("status").equals("Pending"))out.append(b.optString("id")).append('|');} return out.toString(); }
  /**
   * Records the current pending set so the next run only counts ids added after this point.
   */
  static void baseline(Context context,JSONArray bookings){ DeviceStore.prefs(context).edit().putString("pendingIds",ids(bookings)).apply(); }

  /**
   * With no saved baseline (seen is null), nothing counts as fresh, so the first run only records
   * the baseline. Example: a saved value of |a|b| with pending bookings a and c gives fresh 1. A
   * 401 or 403 clears stored data and cancels the job, and other errors are dropped until the next
   * period. Returning true keeps the job open until jobFinished.
   */
  @Override public boolean onStartJob(JobParameters parameters){stopped=false; new Thread(()->{try{String token=DeviceStore.token(this); if(token.isEmpty()||!DeviceStore.prefs(this).getBoolean("alerts",false))return; JSONArray bookings=Api.call("/api/native/owner","GET",null,token).getJSONArray("bookings"); String seen=DeviceStore.prefs(this).getString("pendingIds",null); int fresh=0; for(int i=0;i<bookings.length();i++){JSONObject b=bookings.optJSONObject(i); if(b.optString("status").equals("Pending")&&seen!=null&&!seen.contains("|"+b.optString("id")+"|"))fresh++;} if(!stopped){if(fresh>0)notifyRequests(this,fresh,false); baseline(this,bookings);} }catch(Api.Failure e){ if(e.status==401||e.status==403){DeviceStore.clear(this);cancel(this);} }catch(Exception ignored){} finally{ if(!stopped)jobFinished(parameters,false); }},"zallator-background-check").start(); return true; }
  static void test(Context context){notifyRequests(context,1,true);}
  /**
   * Returns silently on API 33+ without notification permission. The fixed id JOB makes each post
   * replace the previous one. Channel id "bookings" is shared with CloudPush and is created here only
   * if absent, so CloudPush's high importance stays.
   */
  private static void notifyRequests(Context context,int count,boolean testMessage){ if(Build.VERSION.SDK_INT>=33&&context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)return; NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); if(Build.VERSION.SDK_INT>=26&&manager.getNotificationChannel("bookings")==null)manager.createNotificationChannel(new NotificationChannel("bookings","Booking requests",NotificationManager.IMPORTANCE_DEFAULT)); Intent intent=new Intent(context,MainActivity.class); intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP); PendingIntent open=PendingIntent.getActivity(context,JOB,intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); Notification.Builder builder=Build.VERSION.SDK_INT>=26?new Notification.Builder(context,"bookings"):new Notification.Builder(context); builder.setSmallIcon(R.drawable.app_icon).setContentTitle(testMessage?"Zallator notification test":"New booking requests").setContentText(testMessage?"Phone notifications work. Remote delivery is a separate check.":count+" new request"+(count==1?"":"s")+". Open Zallator to review.").setContentIntent(open).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE); manager.notify(JOB,builder.build()); }
  /**
   * Returning true asks the scheduler to retry this run, and the worker then skips jobFinished.
   */
  @Override public boolean onStopJob(JobParameters parameters){stopped=true;return true;}
}

package app.zallator.owner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.*;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import java.io.*;
import java.nio.file.*;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import stub.BookingService;

/** Each job of the app through its own classes, against the stand-in booking service in stubs/. */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
  static final Path DATA=Paths.get("target","test-data.json"); static Object service; static final String EMAIL="o@example.com", CLIENT="{\"appId\":\"1:1:android:t\",\"apiKey\":\"k\",\"senderId\":\"1\",\"projectId\":\"p\"}";
  final CloudPushApplication app=(CloudPushApplication)RuntimeEnvironment.getApplication();
  MainActivity activity;

  /** Started inside a test, once Robolectric's security provider is in place. */
  @Before public void start()throws Exception{if(service==null)service=BookingService.start(8443,DATA);}
  /** Owner o@example.com, password pw, with bookings given as "id,date,status", and push client settings when asked. */
  static void data(boolean client,String... bookings)throws Exception{ StringBuilder list=new StringBuilder(); for(String b:bookings)list.append(list.length()>0?",":"").append(String.format("{\"id\":\"%s\",\"date\":\"%s\",\"status\":\"%s\",\"time\":\"10:00\",\"name\":\"Guest %1$s\"}",(Object[])b.split(",")));
    Files.writeString(DATA,"{\"owners\":[{\"email\":\""+EMAIL+"\",\"password\":\"pw\",\"mustChangePassword\":true,\"bookings\":["+list+"]}]"+(client?",\"client\":"+CLIENT+"}":"}")); }
  static void await(BooleanSupplier done)throws Exception{for(int i=0;i<500&&!done.getAsBoolean();i++){shadowOf(Looper.getMainLooper()).idle();Thread.sleep(10);} assertTrue(done.getAsBoolean());}
  static boolean toast(String text){return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(text);}
  String signIn()throws Exception{String token=Api.call("/api/native/login","POST",new JSONObject().put("email",EMAIL).put("password","pw"),"").getString("token");DeviceStore.prefs(app).edit().putString("token",token).apply();return token;}
  MainActivity open(){return activity=Robolectric.setupActivity(MainActivity.class);}
  View view(int id){return activity.findViewById(id);}
  String text(int id){return ((TextView)view(id)).getText().toString();}
  Notification notification(int id){return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);}

  @Test public void signInRefusesEmptyFieldsShowsErrorsAndOpensBookings()throws Exception{ data(false,"1,"+CalendarModel.today()+",Pending"); open(); assertEquals(View.VISIBLE,view(R.id.login).getVisibility());
    view(R.id.sign_in).performClick(); assertTrue(toast("Enter your email and password."));
    ((TextView)view(R.id.email)).setText(EMAIL); ((TextView)view(R.id.password)).setText("wrong"); view(R.id.sign_in).performClick(); await(()->toast("Wrong email or password"));
    ((TextView)view(R.id.password)).setText("pw"); view(R.id.sign_in).performClick(); await(()->text(R.id.list).contains("Guest 1 · Pending"));
    assertEquals(View.GONE,view(R.id.login).getVisibility()); assertTrue(DeviceStore.prefs(app).getBoolean("mustChangePassword",false)); }

  @Test public void calendarSelectsDaysMonthsAndViews()throws Exception{ String[] cells=CalendarModel.monthCells(CalendarModel.today()); data(false,"1,"+cells[9]+",Pending","2,"+cells[7]+",Confirmed","3,"+cells[14]+",Pending"); signIn(); open();
    await(()->text(R.id.list).contains("Guest 3")); ((GridView)view(R.id.grid)).performItemClick(null,9,9); RadioGroup views=(RadioGroup)view(R.id.views);
    views.getChildAt(3).performClick(); assertEquals(cells[9]+" 10:00 Guest 1 · Pending\n",text(R.id.list));
    views.getChildAt(2).performClick(); assertTrue(text(R.id.list).contains("Guest 2")&&!text(R.id.list).contains("Guest 3"));
    views.getChildAt(1).performClick(); assertTrue(text(R.id.list).contains("Guest 3")&&!text(R.id.list).contains("Guest 2"));
    view(R.id.next).performClick(); assertEquals(CalendarModel.month(cells[9],1),text(R.id.month)); }

  @Test public void rejectedTokenReturnsToSignIn()throws Exception{ data(false); DeviceStore.prefs(app).edit().putString("token","stale").apply(); open(); await(()->view(R.id.login).getVisibility()==View.VISIBLE); assertEquals("",DeviceStore.token(app)); }

  @Test public void alertsSwitchSchedulesAndCancelsTheBackgroundCheck()throws Exception{ data(false,"1,2026-01-01,Pending","2,2026-01-02,Confirmed"); signIn(); open(); await(()->"|1|".equals(DeviceStore.prefs(app).getString("pendingIds",null)));
    JobScheduler jobs=app.getSystemService(JobScheduler.class); view(R.id.alerts).performClick(); assertEquals(BookingJob.JOB,jobs.getAllPendingJobs().get(0).getId());
    view(R.id.alerts).performClick(); assertTrue(jobs.getAllPendingJobs().isEmpty()); assertFalse(DeviceStore.prefs(app).getBoolean("alerts",true)); }

  void check()throws Exception{BookingJob job=Robolectric.buildService(BookingJob.class).create().get();job.onStartJob(null);await(()->shadowOf(job).getIsJobFinished());}
  @Test public void backgroundCheckNotifiesOnlyNewPendingRequests()throws Exception{ shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); data(false,"1,2026-01-01,Pending"); signIn(); DeviceStore.prefs(app).edit().putBoolean("alerts",true).apply();
    check(); assertEquals("|1|",DeviceStore.prefs(app).getString("pendingIds",null)); assertNull(notification(BookingJob.JOB));
    data(false,"1,2026-01-01,Pending","2,2026-01-02,Pending","3,2026-01-03,Confirmed"); check(); assertEquals("1 new request. Open Zallator to review.",notification(BookingJob.JOB).extras.getString(Notification.EXTRA_TEXT));
    DeviceStore.prefs(app).edit().putString("token","stale").apply(); BookingJob.schedule(app); check(); assertEquals("",DeviceStore.token(app)); assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty()); }

  @Test public void testButtonAsksPermissionThenNotifies()throws Exception{ data(false); signIn(); open(); view(R.id.test).performClick(); assertNull(notification(BookingJob.JOB)); assertEquals(Manifest.permission.POST_NOTIFICATIONS,shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); view(R.id.test).performClick(); assertEquals("Zallator notification test",notification(BookingJob.JOB).extras.getString(Notification.EXTRA_TITLE)); }

  @Test public void instantAlertsRegisterTheDeviceTokenOrShowTheSetupToast()throws Exception{ data(false); signIn(); BookingService.devices.clear(); open();
    view(R.id.instant).performClick(); await(()->toast("Instant alerts need a configured Firebase connection")); view(R.id.instant).performClick();
    data(true); view(R.id.instant).performClick(); await(()->DeviceStore.prefs(app).getBoolean("instantAlerts",false)); assertNotNull(BookingService.devices.get(EMAIL)); }

  @Test public void pushMessageNotifiesAndNewTokenRegistersOnlyWhenRegistered()throws Exception{ shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); data(false); signIn(); BookingService.devices.clear(); CloudPush push=Robolectric.buildService(CloudPush.class).create().get();
    push.onMessageReceived(new RemoteMessage()); assertEquals("Zallator booking update",notification(731).extras.getString(Notification.EXTRA_TITLE));
    push.onNewToken("first"); Thread.sleep(300); assertTrue(BookingService.devices.isEmpty());
    DeviceStore.prefs(app).edit().putBoolean("instantAlerts",true).apply(); push.onNewToken("rotated"); await(()->"rotated".equals(BookingService.devices.get(EMAIL))); }

  @Test public void startInitializesFirebaseFromStoredSettings(){ DeviceStore.prefs(app).edit().putString("firebaseClient","{broken").apply(); app.onCreate(); assertTrue(FirebaseApp.getApps(app).isEmpty());
    DeviceStore.prefs(app).edit().putString("firebaseClient",CLIENT).apply(); app.onCreate(); assertFalse(FirebaseApp.getApps(app).isEmpty()); }

  @Test public void uploadSendsThePickedImageAsPngOrShowsTheRefusal()throws Exception{ data(false); String token=signIn(); open(); File picked=new File(app.getCacheDir(),"picked.jpg");
    try(OutputStream out=new FileOutputStream(picked)){Bitmap.createBitmap(4,4,Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG,90,out);}
    activity.onActivityResult(2,Activity.RESULT_OK,new Intent().setData(Uri.fromFile(picked))); await(()->toast("Image uploaded: file:"));
    Api.Failure refused=assertThrows(Api.Failure.class,()->Api.upload("GIF89a".getBytes(),token)); assertEquals("The image is not a PNG",refused.getMessage()); }

  @Test public void apiRefusesBadRoutesAndCarriesTheServiceErrors()throws Exception{ data(false); assertEquals("Invalid API route",assertThrows(Exception.class,()->Api.call("/api/other","GET",null,"")).getMessage());
    Api.Failure wrong=assertThrows(Api.Failure.class,()->Api.call("/api/native/login","POST",new JSONObject().put("email",EMAIL).put("password","x"),"")); assertEquals(400,wrong.status); assertEquals("Wrong email or password",wrong.getMessage());
    Api.Failure page=assertThrows(Api.Failure.class,()->Api.call("/api/native/unknown","GET",null,signIn())); assertEquals(404,page.status); assertEquals("The booking service returned an unexpected response. Try again shortly.",page.getMessage()); }

  @Test public void calendarModelRules(){ assertEquals("2024-02-29",CalendarModel.month("2024-01-31",1)); assertEquals("2024-06-10",CalendarModel.monday("2024-06-16"));
    String[] cells=CalendarModel.monthCells("2024-09-15"); assertEquals("2024-08-26",cells[0]); assertEquals("2024-10-06",cells[41]);
    assertTrue(CalendarModel.inView("2024-06-16","2024-06-12","Week")); assertFalse(CalendarModel.inView("2024-06-17","2024-06-12","Week")); assertFalse(CalendarModel.inView("2024-06-09","2024-06-12","Week"));
    assertThrows(IllegalArgumentException.class,()->CalendarModel.move("2024-02-30",0)); }
}

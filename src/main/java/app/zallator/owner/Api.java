/*
 * Sends JSON requests and PNG uploads to the booking service over HTTPS and turns each reply into
 * a JSONObject. Both methods write an optional fixed-length body, read the success or error stream
 * into memory under a size cap, parse it as JSON, throw Failure with the HTTP status for any
 * non-2xx code, and disconnect in every case.
 */
package app.zallator.owner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Api {
  /**
   * Service root, which the zallator.base system property can override; every route is appended to
   * it.
   */
  static final String BASE = System.getProperty("zallator.base", "https://service.example");

  static JSONObject call(String route,String method,JSONObject body,String token)throws Exception{
    // Only native API routes are accepted, so a caller cannot reach other paths on the service
    // host.
    if(!route.startsWith("/api/native/"))throw new Exception("Invalid API route");
    // The 25-second deadline covers the whole read loop, while the read timeout below bounds each
    // single read.
    final long deadlineMs=System.currentTimeMillis()+25_000; HttpsURLConnection c=(HttpsURLConnection)new URL(BASE+route).openConnection();
    c.setConnectTimeout(10000); c.setReadTimeout(12000); c.setInstanceFollowRedirects(false); c.setRequestMethod(method); c.setRequestProperty("Accept","application/json"); c.setRequestProperty("Cache-Control","no-store");
    if(!token.isEmpty())c.setRequestProperty("Authorization","Bearer "+token);
    try{
    if(body!=null){c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json"); byte[] bytes=body.toString().getBytes("UTF-8"); c.setFixedLengthStreamingMode(bytes.length); try(OutputStream out=c.getOutputStream()){out.write(bytes);}}
    // Statuses of 400 and above are read from the error stream, which may be null; the body then
    // stays empty and fails JSON parsing below.
    int status=c.getResponseCode(); InputStream in=status>=400?c.getErrorStream():c.getInputStream(); ByteArrayOutputStream raw=new ByteArrayOutputStream();
    // The deadline is checked only between reads, and the 5,000,000-byte cap stops an oversized
    // reply before it is parsed.
    if(in!=null)try(InputStream source=in){byte[] buffer=new byte[8192];int read;while((read=source.read(buffer))!=-1){if(System.currentTimeMillis()>deadlineMs)throw new SocketTimeoutException("Booking service took too long. Please retry.");raw.write(buffer,0,read);if(raw.size()>5_000_000)throw new Exception("Too many bookings in one response. Contact your website manager.");}}
    JSONObject data; try{data=new JSONObject(new String(raw.toByteArray(),"UTF-8"));}catch(Exception e){throw new Failure(status,"The booking service returned an unexpected response. Try again shortly.");}
    // Any status outside 200 to 299, including an unfollowed redirect, becomes a Failure with the
    // server's error text when present.
    if(status<200||status>=300)throw new Failure(status,data.optString("error","Could not complete this request"));
    return data;
    }finally{c.disconnect();}
  }

  static JSONObject upload(byte[] png,String token)throws Exception{
    HttpsURLConnection c=(HttpsURLConnection)new URL(BASE+"/api/native/image").openConnection();
    c.setConnectTimeout(15000); c.setReadTimeout(30000); c.setInstanceFollowRedirects(false); c.setRequestMethod("POST"); c.setRequestProperty("Authorization","Bearer "+token); c.setRequestProperty("Content-Type","image/png"); c.setRequestProperty("Accept","application/json"); c.setDoOutput(true); c.setFixedLengthStreamingMode(png.length);
    try{
    try(OutputStream out=c.getOutputStream()){out.write(png);} int status=c.getResponseCode(); InputStream in=status>=400?c.getErrorStream():c.getInputStream();
    // Replies over 30,000 bytes are rejected, and only the socket timeouts limit the wait here.
    ByteArrayOutputStream raw=new ByteArrayOutputStream(); if(in!=null)try(InputStream source=in){byte[] b=new byte[4096];for(int r;(r=source.read(b))!=-1;){raw.write(b,0,r); if(raw.size()>30_000)throw new Exception("Unexpected upload response");}}
    JSONObject data; try{data=new JSONObject(new String(raw.toByteArray(),"UTF-8"));}catch(Exception e){throw new Failure(status,"Image storage returned an unexpected response");}
    if(status<200||status>=300)throw new Failure(status,data.optString("error","Image upload failed")); return data;
    }finally{c.disconnect();}
  }

  /**
   * Keeps the HTTP status so callers can react to codes such as 401 or 403.
   */
  static final class Failure extends Exception{final int status; Failure(int status,String message){super(message);this.status=status;}}
}

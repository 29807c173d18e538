// Stand-in for the booking service: HTTPS on localhost with the self-signed certificate stubs/localhost.p12 (password changeit).
// Owners, their bookings and the push client settings come from a JSON data file, read again on each request.
// Run: java -cp <android-all jar, for org.json> stubs/service/stub/BookingService.java stubs/data.json
package stub;

import com.sun.net.httpserver.*;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;
import org.json.*;

public final class BookingService {
  /** Issued sign-in tokens to the owner's email, and each owner's last registered device token. */
  static final Map<String,String> tokens=new HashMap<>(); public static final Map<String,String> devices=new HashMap<>();
  static final class Fault extends Exception{final int status; Fault(int status,String message){super(message);this.status=status;}}

  public static void main(String[] args)throws Exception{start(8443,Paths.get(args[0]));System.out.println("Booking service on https://localhost:8443");}
  public static HttpsServer start(int port,Path data)throws Exception{
    KeyStore keys=KeyStore.getInstance("PKCS12"); try(FileInputStream in=new FileInputStream("stubs/localhost.p12")){keys.load(in,"changeit".toCharArray());}
    KeyManagerFactory managers=KeyManagerFactory.getInstance("SunX509"); managers.init(keys,"changeit".toCharArray()); SSLContext ssl=SSLContext.getInstance("TLS"); ssl.init(managers.getKeyManagers(),null,null);
    HttpsServer server=HttpsServer.create(new InetSocketAddress("localhost",port),0); server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/api/native/",exchange->{int status=200; String out, type="application/json"; try{JSONObject reply=handle(exchange,data); if(reply==null){status=404;type="text/plain";out="Not found";}else out=reply.toString();}catch(Exception e){status=e instanceof Fault?((Fault)e).status:400;out="{\"error\":"+JSONObject.quote(e.getMessage())+"}";}
      byte[] bytes=out.getBytes(StandardCharsets.UTF_8); exchange.getResponseHeaders().set("Content-Type",type); exchange.sendResponseHeaders(status,bytes.length); exchange.getResponseBody().write(bytes); exchange.close();});
    server.start(); return server;
  }

  /** Null for an unknown route. */
  static JSONObject handle(HttpExchange exchange,Path data)throws Exception{
    String route=exchange.getRequestMethod()+" "+exchange.getRequestURI().getPath(); byte[] body=exchange.getRequestBody().readAllBytes(); JSONObject store=new JSONObject(Files.readString(data)); JSONArray owners=store.getJSONArray("owners");
    if(route.equals("POST /api/native/login")){JSONObject in=new JSONObject(new String(body,StandardCharsets.UTF_8));
      for(int i=0;i<owners.length();i++){JSONObject owner=owners.getJSONObject(i); if(owner.getString("email").equalsIgnoreCase(in.optString("email"))&&owner.getString("password").equals(in.optString("password"))){String token=UUID.randomUUID().toString();tokens.put(token,owner.getString("email"));return new JSONObject().put("token",token).put("mustChangePassword",owner.optBoolean("mustChangePassword"));}}
      throw new Fault(400,"Wrong email or password");} // 400: the JDK client drops a 401 body after a streamed POST
    String authorization=exchange.getRequestHeaders().getFirst("Authorization"), email=authorization==null?null:tokens.get(authorization.replaceFirst("^Bearer ","")); JSONObject owner=null;
    for(int i=0;i<owners.length();i++)if(owners.getJSONObject(i).getString("email").equals(email))owner=owners.getJSONObject(i);
    if(owner==null)throw new Fault(401,"Sign in again");
    switch(route){
      case "GET /api/native/owner": return new JSONObject().put("bookings",owner.getJSONArray("bookings"));
      case "GET /api/native/push": return store.has("client")?new JSONObject().put("client",store.getJSONObject("client")):new JSONObject();
      case "POST /api/native/push": {String device=new JSONObject(new String(body,StandardCharsets.UTF_8)).getString("token"); devices.put(email,device); System.out.println("Device token for "+email+": "+device); return new JSONObject().put("ok",true);}
      case "POST /api/native/image": { if(body.length<8||!new String(body,1,3,StandardCharsets.ISO_8859_1).equals("PNG"))throw new Fault(400,"The image is not a PNG");
        Path image=Files.createDirectories(Paths.get("target","images")).resolve(UUID.randomUUID()+".png"); Files.write(image,body); return new JSONObject().put("url",image.toAbsolutePath().toUri().toString());}
      default: return null;
    }
  }
}

package app.zallator.owner;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.*;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;

/** Not a test: starts the app in its host against the running stand-in service (README), signs in with -Demail and -Dpassword if given, and writes target/screen.png. */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers="w400dp-h800dp")
public class Host {
  @Test public void run()throws Exception{ MainActivity activity=Robolectric.setupActivity(MainActivity.class);
    if(System.getProperty("email")!=null){((TextView)activity.findViewById(R.id.email)).setText(System.getProperty("email"));((TextView)activity.findViewById(R.id.password)).setText(System.getProperty("password"));activity.findViewById(R.id.sign_in).performClick();}
    for(int i=0;i<300;i++){shadowOf(Looper.getMainLooper()).idle();Thread.sleep(10);}
    View screen=activity.getWindow().getDecorView(); Bitmap image=Bitmap.createBitmap(screen.getWidth(),screen.getHeight(),Bitmap.Config.ARGB_8888); screen.draw(new Canvas(image));
    try(FileOutputStream out=new FileOutputStream("target/screen.png")){image.compress(Bitmap.CompressFormat.PNG,100,out);} }
}

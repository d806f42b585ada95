package kr.co.lanleto.companity.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.dataset2.PrefStore;
import kr.co.lanleto.companity.R;
import stub.erp.ErpServer;
import stub.location.PlayLocationStandIn;

/**
 * Starts the app the way Android does, with Robolectric as the host: the stand-in ERP server on
 * 127.0.0.1 and the app's "ServerUrl"/"FileServiceUrl" settings pointing at it, the manifest's
 * Application, then the launcher activity and the activities it hands on to. Prints the texts of
 * the screen that shows and draws it into target/app-start.png. With -Dstart.id and
 * -Dstart.password it types them into the login screen, presses the button and shows the next
 * screen (target/app-start-2.png). Play services' location service is the stand-in's
 * (stubs/server/stub/location). Not a test: the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PlayLocationStandIn.Settings.class, PlayLocationStandIn.FusedLocation.class})
public class AppStart {

    @Test
    public void start() throws Exception {
        ErpServer server = ErpServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            new PrefStore(app).putString("ServerUrl", server.url());
            new PrefStore(app).putString("FileServiceUrl", server.url());
            System.out.println("Stand-in ERP server: " + server.url() + "\nApplication: " + app.getClass().getName());

            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = follow(Robolectric.buildActivity(classOf(launcher), launcher).setup().get());
            show(screen, "target/app-start.png");

            String id = System.getProperty("start.id");
            if (id != null && screen.findViewById(R.id.login_id_edit) != null) {
                ((EditText) screen.findViewById(R.id.login_id_edit)).setText(id);
                ((EditText) screen.findViewById(R.id.login_pw_edit)).setText(System.getProperty("start.password", ""));
                screen.findViewById(R.id.login_btn).performClick();
                for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
                    ShadowLooper.idleMainLooper();
                    Thread.sleep(10);
                }
                show(follow(screen), "target/app-start-2.png");
            }
        } finally {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** Opens each activity that the shown one starts while it finishes, as the system would. */
    private static Activity follow(Activity activity) throws Exception {
        Intent next;
        while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println(activity.getClass().getSimpleName() + " -> " + next.getComponent().getShortClassName());
            activity = Robolectric.buildActivity(classOf(next), next).setup().get();
        }
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void show(Activity activity, String png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(png))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (!shown.isEmpty()) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

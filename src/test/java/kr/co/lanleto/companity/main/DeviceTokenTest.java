package kr.co.lanleto.companity.main;

import static app.login.MobileQueryTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import app.dataset2.PrefStore;
import kr.co.lanleto.companity.ErpServerRule;

/** After sign-in the device's push token is registered with the server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTokenTest {
    @Rule
    public final ErpServerRule erp = new ErpServerRule();

    /**
     * The preferences that Firebase Instance ID keeps its tokens in: its store is a static of
     * FirebaseInstanceId that holds the preferences of the test that first used it.
     */
    private static SharedPreferences tokenStore() throws Exception {
        FirebaseInstanceId.getInstance();
        for (Field field : FirebaseInstanceId.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive())
                continue;
            field.setAccessible(true);
            Object store = field.get(null);
            for (Field prefs : store == null ? new Field[0] : store.getClass().getDeclaredFields())
                if (prefs.getType() == SharedPreferences.class) {
                    prefs.setAccessible(true);
                    return (SharedPreferences) prefs.get(store);
                }
        }
        throw new AssertionError("Firebase Instance ID has no token store");
    }

    @Test
    public void theMainScreenRegistersThePushTokenWithTheServer() throws Exception {
        // the platform's part: Play services has handed Firebase Instance ID a token for the app's
        // sender (gcm_defaultSenderId), which the library keeps in its store
        JSONObject token = new JSONObject().put("token", "push-token-kimjh").put("appVersion", "1")
                .put("timestamp", System.currentTimeMillis());
        tokenStore().edit().putString("|T|000000000000|*", token.toString()).apply();

        SignInTest.openMainScreen("kimjh", "kim1234");

        PrefStore prefs = new PrefStore(RuntimeEnvironment.getApplication());
        waitFor(() -> prefs.getString("fcm_token_saved", "").equals("push-token-kimjh"));
        assertEquals("push-token-kimjh", erp.server.store.userByLoginId("kimjh").get("DeviceToken"));
    }
}

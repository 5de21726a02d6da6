package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.help.ActivityWhatsNew;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityStartTest {

    @Test
    public void theStartMenuOpensAdventuresPoisMapsAndAppInfo() {
        // Begins behind the start's checks: the app is set up as ActivityMain does.
        AppBase.getInstance().initializeApp();
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        // what's new shows once for this version
        assertEquals(ActivityWhatsNew.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(Robolectric.buildActivity(ActivityStart.class).setup().get()).getNextStartedActivity());

        start.onItemClick(R.id.action_adventures);
        assertEquals(ActivityAdventures.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        start.onItemClick(R.id.action_pois);
        assertEquals(ActivityPois.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        start.onItemClick(R.id.action_maps);
        assertEquals(ActivityMap.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        start.onItemClick(R.id.action_app_info);
        assertEquals(ActivityStartInfo.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRegisterPromptShowsItsTextFirst() throws Exception {
        AppBase.getInstance().initializeApp();
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        // this app needs no login, so its start asks for none; an app that needs one opens the prompt here
        Method showRegister = ActivityStart.class.getDeclaredMethod("showRegisterDialog");
        showRegister.setAccessible(true);
        showRegister.invoke(start);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog prompt = ((DialogFragment) start.getFragmentManager().findFragmentByTag("Register")).getDialog();
        TextView info = prompt.findViewById(R.id.txtInfo);
        assertTrue(info.isShown());
        assertEquals(start.getString(R.string.label_register_desc), info.getText().toString());
    }
}

/*
 * Drives the Play Games connect dialog inside a Robolectric activity and records, in order, which
 * listener callback each button or the back key fires. The dialog helper builds and shows a dialog
 * with a recording listener. The view helper finds the dialog's children by their resource-id
 * name, so the tests do not depend on generated id constants.
 */
package com.evraren.playgames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelvasConnectPlayGamesDialogTest {
    /**
     * Shared by every dialog that one test builds, so the final assertion sees the calls of all
     * four dialogs in the order they happened.
     */
    private final List<String> heard = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private SelvasConnectPlayGamesDialog dialog(String account, int accounts) {
        SelvasConnectPlayGamesDialog d = new SelvasConnectPlayGamesDialog(activity, account, accounts,
                new SelvasConnectPlayGamesDialog.SelvasConnectPlayGamesDialogListener() {
                    @Override public void onLoad() { heard.add("load"); }
                    @Override public void onChange() { heard.add("change"); }
                    @Override public void onCancel() { heard.add("cancel"); }
                });
        d.show();
        return d;
    }

    private static View view(SelvasConnectPlayGamesDialog d, String name) {
        // getIdentifier resolves the id from its string name in the dialog context's own package,
        // and returns 0 when no id has that name.
        return d.findViewById(d.getContext().getResources().getIdentifier(name, "id", d.getContext().getPackageName()));
    }

    @Test
    public void eachChoiceTellsTheListenerAndCloses() {
        for (String choice : new String[] {"load", "change", "cancel"}) {
            SelvasConnectPlayGamesDialog d = dialog("player@example.com", 2);
            // The id prefix is used exactly as spelled. Each of the three dialogs is clicked on a
            // different button and must be closed afterwards.
            view(d, "se_connect_paly_games_dialog_" + choice + "_btn").performClick();
            assertFalse(d.isShowing());
        }
        SelvasConnectPlayGamesDialog d = dialog("player@example.com", 2);
        // The back key counts as a cancel, so the expected list ends with two cancel entries.
        d.onBackPressed();
        assertFalse(d.isShowing());
        assertEquals(Arrays.asList("load", "change", "cancel", "cancel"), heard);
    }

    @Test
    public void changeIsOfferedOnlyForTwoOrMoreAccounts() {
        // With a single account the change button is GONE, not merely invisible, and the content
        // text still names the account.
        SelvasConnectPlayGamesDialog d = dialog("player@example.com", 1);
        assertEquals(View.GONE, view(d, "se_connect_paly_games_dialog_change_btn").getVisibility());
        assertTrue(((TextView) view(d, "se_connect_play_games_dialog_content")).getText().toString().contains("player@example.com"));
    }
}

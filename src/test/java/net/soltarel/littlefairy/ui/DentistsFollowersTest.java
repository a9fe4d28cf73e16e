/*
 * UI tests for the dentists list, the like heart, recommending a dentist, and the child's
 * followers, driven through MainActivity against FairyServer. setUp starts the server, signs in
 * with Anna and registers a user whose ID is then sent in direct POSTs to /api.php, which read the
 * server's state apart from the app. Each test launches with start, opens a screen through its
 * menu item, finds its fragment by tag, and compares what the list shows with what the server
 * answers.
 */
package net.soltarel.littlefairy.ui;

import static net.soltarel.littlefairy.ui.LaunchApp.chartShown;
import static net.soltarel.littlefairy.ui.LaunchApp.launch;
import static net.soltarel.littlefairy.ui.LaunchApp.monthsAgo;
import static net.soltarel.littlefairy.ui.LaunchApp.pass;
import static net.soltarel.littlefairy.ui.LaunchApp.signInWithChild;
import static net.soltarel.littlefairy.ui.LaunchApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.fairy.db.SyncManager;
import app.manager.UIManager;
import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.FairyServer;

/** The dentists and followers screens, opened through MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DentistsFollowersTest {
    /**
     * ARGB colours read from pixel (0, 0) of the heart's background bitmap for the liked and
     * not-liked states.
     */
    private static final int LIKED = 0xFFD32F2F, NOT_LIKED = 0xFFBDBDBD;
    private FairyServer server;
    private MainActivity activity;
    /**
     * Returned by addUser in setUp and sent as userid in the direct server queries.
     */
    private int userId;

    @Before
    public void setUp() throws Exception {
        server = LaunchApp.start();
        signInWithChild(server, "Anna", monthsAgo(30), 2, 1);
        // Registered after signInWithChild, using the same LaunchApp.EMAIL.
        userId = server.addUser(LaunchApp.EMAIL, "secret", "Maria");
    }

    @After
    public void tearDown() {
        LaunchApp.stop(server);
    }

    /** The chart shown, the child known to the server. */
    private void start() throws Exception {
        activity = (MainActivity) launch().get();
        // The current unique ID must be known before followers can be added for it.
        waitFor(() -> chartShown(activity) && !UIManager.getInstance().getCurrentUniqueId().isEmpty());
    }

    private LocationManager locations() {
        return (LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    private static Location at(double lat, double lng) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The fix carries the current time, with the network provider as its source.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Location allowed, the device near (45, 9), the dentists screen opened. */
    private View openDentistsNearby() throws Exception {
        start();
        // Permission and a last known location are set before the screen opens, so it can search
        // without asking first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locations()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(45, 9));
        return open(R.id.action_list_dentists, "DentistsListFragment");
    }

    private View open(int menuItem, String screen) {
        shadowOf(activity).clickMenuItem(menuItem);
        pass(100);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(screen);
        // A fragment missing under that tag gives null here and a NullPointerException on getView.
        return fragment.getView();
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Every adapter position is bound into a new holder of view type 0, so rows not
            // attached to the list are read as well.
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            names.add(((TextView) row.itemView.findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static int color(View view) {
        // Assumes the background is a BitmapDrawable; any other drawable throws
        // ClassCastException.
        return ((BitmapDrawable) view.getBackground()).getBitmap().getPixel(0, 0);
    }

    /** A POST to the server stand-in, as the app sends them. */
    private String post(String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/api.php").openConnection();
            // With output enabled, HttpURLConnection sends a POST with the form-urlencoded content
            // type by default, as the body expects.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            // An HTTP error status makes getInputStream throw, and the exception is rethrown
            // unchecked.
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String dentistsOnServer() {
        // Same point and distance as the screen uses, whose subtitle reads "within 50 km".
        return post("cmd=43&latitude=45&longitude=9&distance=50&userid=" + userId);
    }

    private String followersOnServer() {
        return post("cmd=31&userid=" + userId);
    }

    private static AlertDialog dialog() {
        // The pass lets the dialog opened by the previous click be shown before it is fetched.
        pass(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void addFollowers(String... emails) {
        for (String email : emails) {
            User follower = new User();
            follower.email = email;
            SyncManager.getInstance().addFollower(UIManager.getInstance().getCurrentUniqueId(), follower, null);
        }
        // on the device and on the server
        waitFor(() -> LaunchApp.rows("SELECT _id FROM users_children WHERE PendingStatus=0").size() == emails.length);
    }

    @Test
    public void dentistsNearbyAfterThePermissionPageByPage() throws Exception {
        for (int i = 1; i <= 85; i++) {
            // 85 dentists step 0.001 degrees north of (45, 9); "Far away" at latitude 47 is about
            // 220 km off, outside the 50 km search.
            server.addDentist(String.format("Dentist %02d", i), 45 + i * 0.001, 9, "", "d" + i + "@example.org", "Via " + i);
        }
        server.addDentist("Far away", 47, 9, "", "", "");
        start();
        View screen = open(R.id.action_list_dentists, "DentistsListFragment");
        // Opening the screen without the permission makes the app request coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.list_nopermissions).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ask_location_permission_text).getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The grant is delivered by hand with request code 1, then the location arrives
        // afterwards.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        pass(100);
        shadowOf(locations()).simulateLocation(at(45, 9));
        RecyclerView list = screen.findViewById(R.id.list);
        // The first page holds 40 rows.
        waitFor(() -> list.getAdapter().getItemCount() == 40);
        assertEquals(View.GONE, screen.findViewById(R.id.list_nopermissions).getVisibility());
        assertEquals("within 50 km", String.valueOf(activity.getSupportActionBar().getSubtitle()));
        // the 2nd and 3rd pages start after the rows listed; the short 3rd page is the last
        for (int rows : new int[]{80, 85, 85}) {
            // Scrolling to the last row loads the next page: 40 becomes 80, then 85, and the third
            // scroll must leave 85 unchanged.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            waitFor(() -> list.getAdapter().getItemCount() == rows);
            pass(300);
        }
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 85; i++) {
            expected.add(String.format("Dentist %02d", i));
        }
        // All 85 names appear in the order added, which is also nearest first; "Far away" is
        // absent.
        assertEquals(expected, names(list));
    }

    @Test
    public void theHeartFollowsTheServer() throws Exception {
        server.addDentist("Dr. Rossi", 45.001, 9, "", "rossi@example.org", "Via Roma 1");
        View screen = openDentistsNearby();
        RecyclerView list = screen.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        java.util.function.Supplier<View> heart = () ->
                list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.action_like_studio);
        assertEquals(NOT_LIKED, color(heart.get()));

        heart.get().performClick();
        waitFor(() -> color(heart.get()) == LIKED);
        // The server's own answer must agree with the heart's colour after each click.
        assertTrue(dentistsOnServer().contains("\"like\":1"));
        heart.get().performClick();
        waitFor(() -> color(heart.get()) == NOT_LIKED);
        assertTrue(dentistsOnServer().contains("\"like\":0"));

        // the server out of reach: the heart stays as it was
        System.setProperty("littlefairy.server", "http://127.0.0.1:9");
        heart.get().performClick();
        // 1.5 seconds gives the failed request time to finish before the colour is checked.
        pass(1500);
        assertEquals(NOT_LIKED, color(heart.get()));

        // the other row actions: e-mail and map
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.action_send_email).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // The e-mail action starts an intent whose data is a mailto to the dentist's address.
        assertEquals("mailto:rossi@example.org", mail.getData().getScheme() + ":" + mail.getData().getSchemeSpecificPart());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.action_map).performClick();
        // The map action opens a geo URI with the dentist's coordinates, 45.001 and 9.0.
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().startsWith("geo:45.001,9.0?q="));
    }

    @Test
    public void searchAgainListsADentistAddedSinceTheEmptyList() throws Exception {
        View screen = openDentistsNearby();
        // An empty result shows list_none; the dentist is added only afterwards.
        waitFor(() -> screen.findViewById(R.id.list_none).getVisibility() == View.VISIBLE);
        server.addDentist("Dr. Verdi", 45.002, 9, "", "verdi@example.org", "Via Po 2");
        // The search button queries the server again and replaces the empty list.
        screen.findViewById(R.id.btn_search_dentist).performClick();
        RecyclerView list = screen.findViewById(R.id.list);
        waitFor(() -> names(list).equals(List.of("Dr. Verdi")));
        assertEquals(View.GONE, screen.findViewById(R.id.list_none).getVisibility());
    }

    @Test
    public void recommendADentist() throws Exception {
        View screen = openDentistsNearby();
        waitFor(() -> screen.findViewById(R.id.list_none).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.btn_add_dentist).performClick();
        AlertDialog dialog = dialog();
        EditText name = dialog.findViewById(R.id.input_name), email = dialog.findViewById(R.id.input_email);
        Button recommend = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        email.setText("bianchi@example.org");
        recommend.performClick();
        // The name is checked before the e-mail, so with only an e-mail typed the error lands on
        // the name.
        assertEquals("Please enter the dentist's name", String.valueOf(name.getError()));
        name.setText("Dr. Bianchi");
        email.setText("bianchi.example.org");
        recommend.performClick();
        assertEquals("Please enter a valid e-mail address", String.valueOf(email.getError()));
        // The dialog stays open while any field is rejected.
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.input_phone)).setText("02 123456");
        email.setText("bianchi@example.org");
        recommend.performClick();
        pass(100);
        assertFalse(dialog.isShowing());
        // The phone, name and e-mail must all reach the server in the nearby list.
        waitFor(() -> {
            String near = dentistsOnServer();
            return near.contains("\"name\":\"Dr. Bianchi\"") && near.contains("\"phone\":\"02 123456\"")
                    && near.contains("\"email\":\"bianchi@example.org\"");
        });
    }

    @Test
    public void followersOfTheChildAreListedPageByPage() throws Exception {
        start();
        // 25 followers make one full page of 20 and a second page of 5.
        String[] emails = new String[25];
        for (int i = 0; i < emails.length; i++) {
            emails[i] = "f" + (i + 1) + "@example.org";
        }
        addFollowers(emails);
        View screen = open(R.id.action_followers, "FollowersListFragment");
        ListView list = screen.findViewById(R.id.list);
        waitFor(() -> list.getCount() == 20);
        // Selecting row 19, the last of the first page, loads the remaining 5.
        list.setSelection(19);
        waitFor(() -> list.getCount() == 25);
        Set<Object> shown = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each item is a map with an "email" key; comparing sets ignores the order of the
            // rows.
            shown.add(((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("email"));
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(emails)), shown);
        assertEquals(View.GONE, screen.findViewById(R.id.list_none).getVisibility());
    }

    @Test
    public void inviteAFollowerByEmail() throws Exception {
        start();
        View screen = open(R.id.action_followers, "FollowersListFragment");
        ListView list = screen.findViewById(R.id.list);
        waitFor(() -> screen.findViewById(R.id.list_none).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.btn_add_follower).performClick();
        AlertDialog dialog = dialog();
        EditText email = dialog.findViewById(R.id.et_email);
        // "grandma@example" has no dot in its domain and is refused.
        email.setText("grandma@example");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter a valid e-mail address", String.valueOf(email.getError()));
        assertTrue(dialog.isShowing());

        email.setText("grandma@example.org");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getCount() == 1 && !dialog.isShowing());
        assertEquals("grandma@example.org", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // The invitation's deep link is stored in the users row; its apn parameter carries the app
        // package and its link parameter the follow URL.
        Uri invite = Uri.parse(LaunchApp.rows("SELECT DeepLink FROM users WHERE Email='grandma@example.org'").get(0));
        assertEquals(activity.getPackageName(), invite.getQueryParameter("apn"));
        assertEquals(server.getBaseUrl() + "/follow?email=grandma@example.org", invite.getQueryParameter("link"));
        waitFor(() -> followersOnServer().contains("\"email\":\"grandma@example.org\""));

        // already a follower: the dialog closes and nothing is added
        screen.findViewById(R.id.btn_add_follower).performClick();
        AlertDialog again = dialog();
        ((EditText) again.findViewById(R.id.et_email)).setText("grandma@example.org");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !again.isShowing());
        // The extra pass gives a wrongly added row time to appear before the counts are checked.
        pass(500);
        assertEquals(1, list.getCount());
        // Still one row in users_children in total, so the repeated address was not stored twice.
        assertEquals(1, LaunchApp.rows("SELECT _id FROM users_children").size());
    }

    @Test
    public void removeAFollower() throws Exception {
        start();
        addFollowers("grandpa@example.org");
        waitFor(() -> followersOnServer().contains("grandpa@example.org"));
        View screen = open(R.id.action_followers, "FollowersListFragment");
        ListView list = screen.findViewById(R.id.list);
        waitFor(() -> list.getCount() == 1);
        // A tap on the follower opens a confirm dialog, whose positive button removes them.
        list.performItemClick(null, 0, 0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getCount() == 0 && screen.findViewById(R.id.list_none).getVisibility() == View.VISIBLE);
        // Removal must also reach the server, which then no longer lists the address.
        waitFor(() -> {
            String followers = followersOnServer();
            return !followers.contains("grandpa@example.org");
        });
    }
}

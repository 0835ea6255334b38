/*
 * Shared base for Robolectric tests that talk to a live Parse backend. It creates users and rows
 * through the real SDK and polls the main looper until asynchronous results arrive. It also tracks
 * every media player the app creates, so tests can check which sounds played and whether they were
 * released. Subclasses call signUp for each participant and sign up the viewing user last, because
 * sign-up makes that user current. They then save rows and wait for the screens to reflect them.
 */
package com.garmelia.rapidlove;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.garmelia.rapidlove.Class.MessagerClass;
import com.garmelia.rapidlove.Class.MessagerListClass;
import com.garmelia.rapidlove.Class.User;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseReset;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Tests against the backend that backend/start.sh runs: users, rows, waiting and sounds. */
public abstract class BackendTest {

    /**
     * Shared by every test user, so a test can log in as another participant.
     */
    static final String PASSWORD = "secret";

    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void hostMedia() {
        // Every sound reports a 600000 ms (ten minute) length and no preparation delay, which
        // releasedAfterPlaying outlasts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Records each created player's shadow so that played and releasedAfterPlaying can look
        // players up by data source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void resetParse() throws ReflectiveOperationException {
        ParseReset.reset();
    }

    /** Signs up a user, who is then the current one, with an installation as the app's sign-in leaves. */
    static User signUp(String firstName) throws ParseException {
        return signUp(new User(), firstName);
    }

    static User signUp(User user, String firstName) throws ParseException {
        // Saved first so it has an object id that the user row can point to.
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.save();
        // A random username keeps repeated runs against the same backend from colliding. Since
        // lastName is always "Test", screens show names such as "Ann Test".
        user.setUsername(UUID.randomUUID().toString());
        user.setPassword(PASSWORD);
        user.put("firstName", firstName);
        user.put("lastName", "Test");
        user.put("installation", installation);
        // Columns a caller put on the user beforehand, such as lastActive, are saved with the
        // sign-up.
        user.signUp();
        return user;
    }

    /**
     * Writes the four shared message columns on either row type. Read always starts as "false",
     * and the save is synchronous.
     */
    static <T extends ParseObject> T save(T row, User from, User to, String text) throws ParseException {
        row.put("fromUserId", from);
        row.put("toUserId", to);
        row.put("text", text);
        row.put("read", "false");
        row.save();
        return row;
    }

    static MessagerClass message(User from, User to, String text) throws ParseException {
        return save(new MessagerClass(), from, to, text);
    }

    static MessagerListClass conversation(User from, User to, String text) throws ParseException {
        return save(new MessagerListClass(), from, to, text);
    }

    /** Runs the main looper, where Parse posts its callbacks, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Each pass advances the main looper by 50 ms of virtual time, then sleeps 50 ms of real
        // time for background work. After 15 real seconds the test fails, naming what it waited
        // for.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("Timed out waiting for " + what);
    }

    interface Query {
        boolean holds() throws ParseException;
    }

    /** A condition on the backend's rows, asked while waiting. */
    static boolean query(Query query) {
        try {
            // A backend error becomes an AssertionError, so a failing query fails the test instead
            // of counting as false.
            return query.holds();
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the screens have this many LiveQuery subscriptions in all. */
    static void waitForSubscriptions(int count) throws InterruptedException {
        // Log lines build up over the whole test, so after a screen is reopened the count still
        // includes the closed screen's subscriptions.
        waitFor("live subscriptions", () -> ShadowLog.getLogsForTag("ParseLiveQueryClient").stream()
                .filter(log -> log.msg.contains("\"subscribed\"")).count() >= count);
    }

    static String text(RecyclerView list, int position, int textViewId) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        // Null while the row is not laid out, which lets waits poll until it is bound.
        return row == null ? null : ((TextView) row.itemView.findViewById(textViewId)).getText().toString();
    }

    boolean played(int rawSound) {
        return players(rawSound).anyMatch(player -> player.getState() == ShadowMediaPlayer.State.STARTED);
    }

    /** Lets every sound play to its end, then tells whether each player of this one was released. */
    boolean releasedAfterPlaying(int rawSound) {
        // Ten minutes of virtual time matches the length set in hostMedia, so every player runs to
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // allMatch is true when there are no players, so callers check played first.
        return players(rawSound).allMatch(player -> player.getState() == ShadowMediaPlayer.State.END);
    }

    private Stream<ShadowMediaPlayer> players(int rawSound) {
        // Matches players by the android.resource URI built from the package and the raw resource
        // id.
        DataSource source = DataSource.toDataSource("android.resource://com.garmelia.rapidlove/" + rawSound);
        return players.stream().filter(player -> source.equals(player.getDataSource()));
    }
}

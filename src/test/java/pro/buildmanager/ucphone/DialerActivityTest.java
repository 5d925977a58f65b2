package pro.buildmanager.ucphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Looper;
import android.os.PowerManager;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.MediaEncryption;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToneGenerator;

/** The jobs of the dialer, driven through its views, with a second Core as the other party. */
@RunWith(RobolectricTestRunner.class)
public class DialerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every digit the desk Core receives, in arrival order.
     */
    private final StringBuilder deskDtmf = new StringBuilder();
    private Core desk;
    private ActivityController<DialerActivity> controller;
    private DialerActivity screen;
    private SipService service;
    private ShadowTelecomManager telecom;

    @Before public void setUp() throws Exception {
        // SipCore, SipService and UcConnection keep static state across tests in one sandbox.
        setStatic(SipCore.class, "instance", null);
        setStatic(SipService.class, "instance", null);
        setStatic(SipService.class, "wired", false);
        UcConnection.current = null;

        desk = Factory.instance().createCore(null, null, app);
        desk.addListener(new CoreListenerStub() {
            // The DTMF code arrives as an int and is stored as its character.
            @Override public void onDtmfReceived(Core c, Call call, int dtmf) { deskDtmf.append((char) dtmf); }
        });
        desk.addAuthInfo(Factory.instance().createAuthInfo("desk", "desk", "pw", null, "pbx.test", "pbx.test"));
        AccountParams p = desk.createAccountParams();
        p.setIdentityAddress(Factory.instance().createAddress("sip:desk@pbx.test"));
        p.setServerAddress(Factory.instance().createAddress("sip:pbx.test"));
        p.setRegisterEnabled(true);
        Account a = desk.createAccount(p);
        desk.addAccount(a);
        desk.setDefaultAccount(a);

        telecom = shadowOf(app.getSystemService(TelecomManager.class));
        // setup() takes the activity through create, start and resume, so its first refresh has
        // already run.
        controller = Robolectric.buildActivity(DialerActivity.class).setup();
        screen = controller.get();
    }

    @Test public void opensOnDialerInLightThemeNotRegistered() {
        assertEquals("Not registered", status());
        assertFalse(Theme.isDark(screen));
        assertEquals(Theme.bg(screen), ((ColorDrawable) screen.getWindow().getDecorView().getBackground()).getColor());
    }

    @Test @Config(qualifiers = "night")
    public void nightModePicksDarkPalette() {
        assertTrue(Theme.isDark(screen));
        assertEquals(0xff0b0f16, ((ColorDrawable) screen.getWindow().getDecorView().getBackground()).getColor());
    }

    @Test public void signInRegistersAndSignOutStopsService() throws Exception {
        signIn("secret");
        assertEquals("Ready for calls", text(shadowOf(service).getLastForegroundNotification()));
        assertEquals("Registered", status());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        screen.signOut.performClick();
        // Sign out only queues a service start; the test delivers that intent to the running
        // service itself, with start id 2.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        idle();
        assertFalse(SipCore.get(app).isRegistered());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(lock.isHeld());

        // Over TLS the call audio is encrypted too.
        SipCore.get(app).register("pbx.test", 5061, "alice", "secret", "pbx.test", "tls");
        assertEquals(MediaEncryption.SRTP, ((Core) field(SipCore.get(app), "core")).getMediaEncryption());
    }

    @Test public void failedRegistrationShowsItsMessage() {
        signIn("");
        assertFalse(SipCore.get(app).isRegistered());
        assertEquals("No password for alice", status());
    }

    @Test public void dialpadAddsDigitsAndPlaysTones() {
        press("1");
        press("#");
        assertEquals("1#", screen.number.getText().toString());
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        // The second tone is TONE_DTMF_P, the pound tone, played for "#".
        assertEquals(ToneGenerator.TONE_DTMF_P, ShadowToneGenerator.getPlayedTones().get(1).type());
    }

    @Test public void outgoingCallRingsConnectsSendsDtmfAndHangsUpFromChip() {
        signIn("secret");
        screen.number.setText("desk");
        screen.call.performClick();
        idle();
        Call ringing = desk.getCalls()[0];
        assertEquals(Call.State.IncomingReceived, ringing.getState());
        // The Connection exists only once Telecom lets the outgoing call through, and it starts
        // out dialing.
        Connection conn = telecom.allowOutgoingCall(telecom.getLastOutgoingCall());
        assertEquals(Connection.STATE_DIALING, conn.getState());

        ringing.accept();
        idle();
        assertEquals(Connection.STATE_ACTIVE, conn.getState());
        assertEquals("In a call with desk", status());
        // Connecting brings the dialer to the front.
        assertEquals(DialerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Notification chip = shadowOf(service).getLastForegroundNotification();

        // The field is cleared first; pressing 5 during the call must reach desk exactly once.
        screen.number.setText("");
        press("5");
        idle();
        assertEquals("5", deskDtmf.toString());

        // Advancing the clock seven seconds makes the logged duration 7, shown as "7s".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // The chip's hang-up PendingIntent is not fired; its saved intent is handed to the
        // activity as a new intent, the way a SINGLE_TOP launch delivers it.
        controller.newIntent(shadowOf(chip.extras.getParcelable(Notification.EXTRA_HANG_UP_INTENT, PendingIntent.class)).getSavedIntent());
        idle();
        assertFalse(SipCore.get(app).hasCall());
        assertEquals(0, desk.getCallsNb());
        assertEquals("Ready for calls", text(shadowOf(service).getLastForegroundNotification()));
        assertEquals("desk   out   7s", recent(0));
    }

    @Test public void emergencyNumbersAreNeverDialed() {
        for (String uri : new String[] { "911", "933", "1911", "sip:911@pbx.test" }) {
            assertTrue(uri, SipCore.isEmergencyUri(uri));
        }
        // A longer number that merely starts with 911 is not treated as an emergency number.
        assertFalse(SipCore.isEmergencyUri("9115551234"));
        assertFalse(SipCore.isEmergencyUri("desk"));

        signIn("secret");
        SipCore.get(app).placeCall("911");
        idle();
        assertFalse(SipCore.get(app).hasCall());
        assertTrue(telecom.getAllOutgoingCalls().isEmpty());
        // A blocked emergency call leaves no trace: no SIP call, no Telecom call and no
        // recent-calls entry.
        assertEquals(0, SipCore.get(app).recentCalls(5).size());
    }

    @Test public void incomingCallAnsweredFromNotificationThenRemoteHangsUp() {
        signIn("secret");
        // desk dials alice, so the screen is on the answering side.
        desk.inviteAddress(desk.interpretUrl("alice"));
        idle();
        assertEquals("Incoming call from desk", status());
        Connection conn = telecom.allowIncomingCall(telecom.getLastIncomingCall());
        assertEquals(Connection.STATE_RINGING, conn.getState());
        Notification ring = ringNotification();
        assertTrue(ring.extras.containsKey(Notification.EXTRA_DECLINE_INTENT));

        controller.newIntent(shadowOf(ring.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class)).getSavedIntent());
        idle();
        assertEquals(Connection.STATE_ACTIVE, conn.getState());
        assertEquals(Call.State.StreamsRunning, desk.getCalls()[0].getState());
        // Answering removes the ringing notification.
        assertNull(ringNotification());

        desk.getCalls()[0].terminate();
        idle();
        assertEquals(Connection.STATE_DISCONNECTED, conn.getState());
        assertEquals("Registered", status());
    }

    @Test public void declinedAndUnansweredCallsShowAsMissed() {
        signIn("secret");
        desk.inviteAddress(desk.interpretUrl("alice"));
        idle();
        // desk ends the first call before alice answers, so an incoming call that never connected
        // is logged as missed. The second is rejected through Telecom, which desk logs as
        // Declined, yet alice's list shows it as missed too, newest first.
        desk.getCalls()[0].terminate();
        idle();
        desk.inviteAddress(desk.interpretUrl("alice"));
        idle();
        telecom.allowIncomingCall(telecom.getLastIncomingCall()).onReject();
        idle();
        assertEquals(0, desk.getCallsNb());
        CallLog deskLog = desk.getCallLogs()[0];
        assertEquals(Call.Status.Declined, deskLog.getStatus());
        assertEquals("desk   missed   0s", recent(0));
        assertEquals("desk   missed   0s", recent(1));
    }

    @Test public void holdMuteAndSpeakerControlTheCall() throws Exception {
        signIn("secret");
        desk.inviteAddress(desk.interpretUrl("alice"));
        idle();
        screen.answer.performClick();
        idle();
        assertEquals("In a call with desk", status());
        Call deskCall = desk.getCalls()[0];

        // Hold pauses the call, so desk sees PausedByRemote and the status reads "On hold"; a
        // second press resumes both sides.
        press("Hold");
        idle();
        assertTrue(SipCore.get(app).isOnHold());
        assertEquals(Call.State.PausedByRemote, deskCall.getState());
        assertEquals("On hold", status());
        press("Hold");
        idle();
        assertEquals(Call.State.StreamsRunning, deskCall.getState());

        // The Core is private to SipCore and is read through reflection to check the microphone.
        Core core = (Core) field(SipCore.get(app), "core");
        press("Mute");
        assertFalse(core.isMicEnabled());
        press("Mute");
        assertTrue(core.isMicEnabled());

        AudioManager audio = app.getSystemService(AudioManager.class);
        press("Speaker");
        assertTrue(audio.isSpeakerphoneOn());
        press("Speaker");
        assertFalse(audio.isSpeakerphoneOn());

        screen.hangup.performClick();
        idle();
        assertEquals(0, desk.getCallsNb());
        // Hanging up right after answering logs a 0-second incoming call.
        assertEquals("desk   in   0s", recent(0));
    }

    // ── helpers ──────────────────────────────────────────────

    private void signIn(String password) {
        screen.server.setText("pbx.test");
        screen.username.setText("alice");
        screen.password.setText(password);
        screen.realm.setText("pbx.test");
        screen.signIn.performClick();
        // Robolectric only records the startService call, so the service is built from that intent
        // and given its first start command here.
        service = Robolectric.buildService(SipService.class, shadowOf(app).getNextStartedService())
            .create().startCommand(0, 1).get();
        idle();
    }

    private void press(String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the label, ignoring case, so only
        // a Button with exactly this text is clicked.
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v instanceof Button && label.contentEquals(((Button) v).getText())) { v.performClick(); return; }
        }
        throw new AssertionError("no key " + label);
    }

    private Notification ringNotification() {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // The ringing notification is the one on the incoming channel; null once it has been
            // cancelled.
            if (IncomingCallManager.CHANNEL_INCOMING.equals(n.getChannelId())) return n;
        }
        return null;
    }

    private String status() { return screen.status.getText().toString(); }

    private String recent(int row) { return ((TextView) screen.recent.getChildAt(row)).getText().toString(); }

    private static String text(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)); }

    /**
     * Runs every task queued on the main looper without advancing the clock.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Resets the singletons that persist between tests in one sandbox.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}

/*
 * Builds the dialer screen in code and turns its clicks into calls on the shared SipCore, with
 * sign-in and sign-out going through SipManager. The activity listens to SipCore from onCreate
 * until onDestroy. Every callback hops to the UI thread and ends in refresh, which rereads call
 * and registration state and redraws the status line, the buttons and the recent-calls list.
 * Answer, Decline and Hang-up from notifications arrive as intent actions, through onCreate for a
 * fresh launch and onNewIntent for a running screen, and both end in handleAction.
 */
package pro.buildmanager.ucphone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Main screen: account form, dialpad, call controls and recent calls. Views are built in code. */
public class DialerActivity extends Activity implements SipCore.Listener {

    private SipCore sip;
    /**
     * Last registration failure text, shown only when there is no call and SipCore is not
     * registered; cleared on each Sign in and whenever a registration succeeds.
     */
    private String regMessage;
    /**
     * Kept here because refresh colours the Mute and Speaker buttons from them; onCallEnded clears
     * both and onCallEstablished clears muted.
     */
    private boolean muted, speakerOn;

    TextView status;
    EditText server, username, password, realm, number;
    Button signIn, signOut, call, answer, decline, hangup, hold, mute, speaker;
    LinearLayout recent;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        sip = SipCore.get(this);
        getWindow().getDecorView().setBackgroundColor(Theme.bg(this));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);

        status = new TextView(this);
        status.setTextColor(Theme.muted(this));
        root.addView(status);

        LinearLayout account = panel(root);
        server = field(account, "Server", false);
        username = field(account, "Username", false);
        password = field(account, "Password", true);
        realm = field(account, "Realm", false);
        signIn = button(account, "Sign in", Theme.ACCENT, v -> {
            regMessage = null;
            SipManager.startAndRegister(this, new Session(text(server), text(username), text(password), text(realm)));
        });
        signOut = button(account, "Sign out", Theme.GRAY, v -> SipManager.stop(this));

        LinearLayout pad = panel(root);
        number = field(pad, "Number", false);
        String[] keys = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#" };
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            // A new row starts at every third key, so the twelve keys fall into four rows of
            // three.
            if (i % 3 == 0) { row = new LinearLayout(this); pad.addView(row); }
            String key = keys[i];
            // The cast holds because button() always adds with LinearLayout.LayoutParams; width 0
            // with weight 1 then replaces its MATCH_PARENT, so the three keys of a row split the
            // width equally.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) button(row, key, Theme.ACCENT, v -> onKey(key)).getLayoutParams();
            lp.width = 0;
            lp.weight = 1;
        }

        LinearLayout controls = panel(root);
        call = button(controls, "Call", Theme.GREEN, v -> sip.placeCall(text(number)));
        answer = button(controls, "Answer", Theme.GREEN, v -> answer());
        decline = button(controls, "Decline", Theme.RED, v -> sip.decline());
        hangup = button(controls, "Hang up", Theme.RED, v -> sip.hangup());
        // Hold reads its current state back from SipCore, while Mute and Speaker flip local flags
        // and push them down; each ends in refresh so the button colour follows.
        hold = button(controls, "Hold", Theme.GRAY, v -> { sip.setHold(!sip.isOnHold()); refresh(); });
        mute = button(controls, "Mute", Theme.GRAY, v -> { muted = !muted; sip.setMuted(muted); refresh(); });
        speaker = button(controls, "Speaker", Theme.GRAY, v -> { speakerOn = !speakerOn; sip.setSpeaker(speakerOn); refresh(); });

        TextView title = new TextView(this);
        title.setText("Recent calls");
        title.setTextColor(Theme.fg(this));
        root.addView(title);
        recent = panel(root);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        // Listening starts before any intent action is handled, so callbacks caused by answering
        // or hanging up here already reach this screen.
        sip.addListener(this);
        if (saved == null) {  // a recreated screen must not answer or hang up again
            askPermissions();
            handleAction(getIntent());
        }
        refresh();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent; notifications open this
        // activity with SINGLE_TOP, so a running screen receives their actions here.
        setIntent(intent);
        handleAction(intent);
        refresh();
    }

    @Override protected void onDestroy() {
        sip.removeListener(this);
        super.onDestroy();
    }

    /** Answer, Decline and Hang-up from IncomingCallManager's notifications. */
    private void handleAction(Intent intent) {
        // A plain launch or a notification's content intent carries no action and does nothing
        // here.
        String action = intent == null ? null : intent.getAction();
        if (IncomingCallManager.ACTION_ANSWER.equals(action)) answer();
        else if (IncomingCallManager.ACTION_DECLINE.equals(action)) sip.decline();
        else if (IncomingCallManager.ACTION_HANGUP.equals(action)) sip.hangup();
    }

    private void answer() {
        // When a Telecom connection is present the answer goes through it, otherwise straight to
        // SipCore.
        if (UcConnection.current != null) UcConnection.current.answerFromApp(); else sip.answer();
    }

    private void onKey(String key) {
        Tones.play(this, key);
        number.append(key);
        // Every key goes into the number field and plays a tone, but only reaches the far end
        // during a call that has stopped ringing; each key is one character, so charAt(0) is the
        // whole key.
        if (sip.hasCall() && !sip.isRinging()) sip.sendDtmf(key.charAt(0));
    }

    private void askPermissions() {
        List<String> wanted = new ArrayList<>();
        wanted.add(Manifest.permission.RECORD_AUDIO);
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so it is asked for only
        // there; granted permissions are dropped and nothing is requested when none remain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        wanted.removeIf(p -> checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED);
        if (!wanted.isEmpty()) requestPermissions(wanted.toArray(new String[0]), 1);
    }

    // ── SipCore.Listener ─────────────────────────────────────

    @Override public void onRegistration(boolean ok, String message) {
        // runOnUiThread keeps view changes on the main thread whichever thread SipCore calls from;
        // a successful registration clears the old error.
        runOnUiThread(() -> { regMessage = ok ? null : message; refresh(); });
    }
    @Override public void onIncomingCall(String caller) { runOnUiThread(this::refresh); }
    @Override public void onCallEstablished() { runOnUiThread(() -> { muted = false; refresh(); }); }
    @Override public void onCallEnded() {
        runOnUiThread(() -> { muted = false; speakerOn = false; refresh(); });
    }

    // ── screen ───────────────────────────────────────────────

    private void refresh() {
        // Status takes the first case that holds: ringing, then in a call (on hold or not), then
        // registered, then the saved error or "Not registered".
        boolean inCall = sip.hasCall(), ringing = sip.isRinging(), onHold = sip.isOnHold();
        if (ringing) status.setText("Incoming call from " + sip.currentCaller());
        else if (inCall) status.setText(onHold ? "On hold" : "In a call with " + sip.currentCaller());
        else if (sip.isRegistered()) status.setText("Registered");
        else status.setText(regMessage != null ? regMessage : "Not registered");

        // Call shows only without a call, Answer and Decline only while ringing, and the in-call
        // controls only once a call exists and has stopped ringing.
        show(call, !inCall);
        show(answer, ringing);
        show(decline, ringing);
        for (Button b : new Button[] { hangup, hold, mute, speaker }) show(b, inCall && !ringing);
        hold.setBackgroundColor(onHold ? Theme.ACCENT : Theme.GRAY);
        mute.setBackgroundColor(muted ? Theme.ACCENT : Theme.GRAY);
        speaker.setBackgroundColor(speakerOn ? Theme.ACCENT : Theme.GRAY);

        // The list is rebuilt on every refresh from up to 20 entries; each needs at least three
        // |-separated fields, so "desk|out|7" shows as "desk   out   7s".
        recent.removeAllViews();
        for (String entry : sip.recentCalls(20)) {
            String[] f = entry.split("\\|");
            TextView t = new TextView(this);
            t.setText(f[0] + "   " + f[1] + "   " + f[2] + "s");
            t.setTextColor(Theme.listText(this));
            recent.addView(t);
        }
    }

    private static void show(View v, boolean visible) { v.setVisibility(visible ? View.VISIBLE : View.GONE); }

    private static String text(EditText e) { return e.getText().toString().trim(); }

    private LinearLayout panel(LinearLayout parent) {
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setBackgroundColor(Theme.surface(this));
        p.setPadding(16, 16, 16, 16);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 16, 0, 0);
        parent.addView(p, lp);
        return p;
    }

    private EditText field(LinearLayout parent, String hint, boolean secret) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setSingleLine();
        if (secret) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        e.setTextColor(Theme.fg(this));
        e.setHintTextColor(Theme.hint(this));
        parent.addView(e);
        return e;
    }

    private Button button(LinearLayout parent, String label, int color, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextColor(Theme.onAccent());
        b.setBackgroundColor(color);
        b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(4, 4, 4, 4);
        parent.addView(b, lp);
        return b;
    }
}

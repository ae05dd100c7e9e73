/*
 * Backend stand-in (stubs/): the account part of the backend. Sign-up, sign-in (a random token per
 * sign-in), the reset-link request, the profile, the password, the user's notification and
 * trading defaults, and the user's subscription as the plans routes stored it (billing answers
 * unpaid, so without a stored free plan the user has none).
 */
package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

final class AuthRoutes {
    private AuthRoutes() { }

    static void register(Backend b) {
        b.open("POST", "/auth/register", r -> {
            String name = r.body.optString("user_name").trim(), email = r.body.optString("email_id").trim();
            String password = r.body.optString("password");
            if (name.isEmpty() || !email.contains("@") || password.length() < 6) {
                throw new Backend.Fail(400, "Name, a valid email and a password of 6+ characters are required");
            }
            Backend.User u = b.register(name, email, password);
            u.mobile = text(r.body, "mobile_no");
            return new JSONObject().put("id", u.id).put("user_name", u.name).put("email_id", u.email)
                    .put("message", "Account created");
        });
        b.open("POST", "/auth/login", r -> {
            Backend.User u = b.usersByEmail.get(r.body.optString("email_id").trim().toLowerCase(Locale.US));
            if (u == null || !u.password.equals(r.body.optString("password"))) {
                throw new Backend.Fail(401, "Incorrect email or password");
            }
            return new JSONObject().put("access_token", b.issueToken(u)).put("token_type", "bearer")
                    .put("user_name", u.name);
        });
        b.open("POST", "/auth/forgot-password", r -> {
            String email = r.body.optString("email_id").trim();
            if (!email.contains("@")) throw new Backend.Fail(400, "Enter a valid email address");
            // The answer is the same whether or not the account exists.
            return new JSONObject().put("message", "If " + email + " has an account, a reset link has been sent");
        });
        b.on("GET", "/auth/me", r -> me(r.user));
        b.on("PUT", "/users/profile", r -> {
            String name = r.body.optString("full_name").trim();
            if (name.isEmpty()) throw new Backend.Fail(400, "Full name is required");
            r.user.name = name;
            r.user.mobile = text(r.body, "phone");
            return me(r.user).put("message", "Profile updated");
        });
        b.on("PUT", "/users/password", r -> {
            if (!r.user.password.equals(r.body.optString("current_password"))) {
                throw new Backend.Fail(400, "Current password is incorrect");
            }
            String next = r.body.optString("new_password");
            if (next.length() < 6) throw new Backend.Fail(400, "New password must be at least 6 characters");
            r.user.password = next;
            return new JSONObject().put("message", "Password updated");
        });
        // Defaults until the user saves: the values the app's preferences sheet starts from.
        settings(b, "/users/notifications", "notifications", new JSONObject(Map.of("trade_alerts", true,
                "strategy_alerts", true, "daily_summary", false, "email_notifications", false)));
        settings(b, "/users/trading", "trading", new JSONObject(Map.of("default_quantity", 10,
                "default_stop_loss", 1.5, "default_target", 3.0, "max_daily_loss", 5.0)));
        b.on("GET", "/subscriptions/my", r -> {
            JSONObject s = r.user.settings.get("subscription");
            JSONObject sub = s == null ? null : s.optJSONObject("subscription");
            String end = sub == null ? "" : sub.optString("end_date");
            // A stored plan counts until its end date (none: no end).
            if (s != null && (end.isEmpty() || end.compareTo(Backend.isoTime(System.currentTimeMillis())) > 0)) {
                return new JSONObject(s.toString());
            }
            return new JSONObject().put("plan", JSONObject.NULL).put("subscription", JSONObject.NULL);
        });
    }

    /** GET answers the stored object (the defaults before any PUT); PUT stores the known keys sent. */
    private static void settings(Backend b, String path, String name, JSONObject defaults) {
        b.on("GET", path, r -> stored(r.user, name, defaults));
        b.on("PUT", path, r -> {
            JSONObject s = stored(r.user, name, defaults);
            for (Iterator<String> it = defaults.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!r.body.has(k) || r.body.isNull(k)) continue;
                Object d = defaults.get(k);
                if (d instanceof Boolean) s.put(k, r.body.getBoolean(k));
                else if (d instanceof Integer) s.put(k, r.body.getInt(k));
                else s.put(k, r.body.getDouble(k));
            }
            r.user.settings.put(name, s);
            return new JSONObject(s.toString());
        });
    }

    private static JSONObject stored(Backend.User u, String name, JSONObject defaults) throws JSONException {
        JSONObject s = u.settings.get(name);
        return new JSONObject((s != null ? s : defaults).toString());
    }

    private static JSONObject me(Backend.User u) throws JSONException {
        return new JSONObject().put("id", u.id).put("user_name", u.name).put("email_id", u.email)
                .put("mobile_no", u.mobile == null ? "" : u.mobile).put("added_date", u.addedDate);
    }

    /** A trimmed string field, or null when absent, null or blank. */
    private static String text(JSONObject body, String key) {
        String v = body.isNull(key) ? "" : body.optString(key).trim();
        return v.isEmpty() ? null : v;
    }
}

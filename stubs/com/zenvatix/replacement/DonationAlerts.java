/*
 * Part of the stand-in for the platforms' servers: the DonationAlerts service (api2 methods, the
 * widget pages, a streamer's donation page). Not part of the app.
 */
package com.zenvatix.replacement;

import com.zenvatix.replacement.PlatformServer.Request;
import com.zenvatix.replacement.PlatformServer.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static com.zenvatix.replacement.PlatformServer.escape;
import static com.zenvatix.replacement.PlatformServer.map;

/**
 * Keeps streamers, goals and donations only in memory, and reset() clears them all. A donation
 * through /da/donate or the /r/ page form is recorded at once, with no payment taken as on the
 * real DonationAlerts service. Each recorded donation adds its amount to every goal of that
 * account.
 */
public final class DonationAlerts {
    public static final String SITE = "https://www.donationalerts.com";

    static final class Account {
        final String name;
        final String token;
        final int groupId;
        final List<Donation> donations = new ArrayList<>();
        final Map<String, Goal> goals = new ConcurrentHashMap<>();

        Account(String name, String token, int groupId) {
            this.name = name;
            this.token = token;
            this.groupId = groupId;
        }
    }

    static final class Goal {
        final String id;
        final String title;
        final double target;
        double raised;

        Goal(String id, String title, double target) {
            this.id = id;
            this.title = title;
            this.target = target;
        }
    }

    static final class Donation {
        final String donor;
        final double amount;
        final String message;

        Donation(String donor, double amount, String message) {
            this.donor = donor;
            this.amount = amount;
            this.message = message;
        }
    }

    private final Map<String, Account> byToken = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1000);

    void reset() {
        byToken.clear();
    }

    /** Registers a streamer and returns the widget token (also the API's user_code). */
    public synchronized String createAccount(String name) {
        for (Account a : byToken.values()) {
            if (a.name.equals(name)) return a.token;
        }
        Account a = new Account(name, PlatformServer.token(), ids.incrementAndGet());
        byToken.put(a.token, a);
        return a.token;
    }

    /** The alert widget's address, as the streamer copies it from the dashboard. */
    public String alertsWidgetUrl(String token) {
        Account a = byToken.get(token);
        return SITE + "/widget/alerts?group_id=" + (a == null ? 1 : a.groupId) + "&token=" + token;
    }

    /** Creates a donation goal and returns its widget's address. */
    public String goalWidgetUrl(String token, String title, double target) {
        Account a = byToken.get(token);
        if (a == null) throw new IllegalArgumentException("unknown token");
        Goal g = new Goal(String.valueOf(ids.incrementAndGet()), title, target);
        a.goals.put(g.id, g);
        return SITE + "/widget/donation-goal?id=" + g.id + "&token=" + token;
    }

    /** A viewer's donation through the streamer's page; counts towards every goal. */
    public synchronized boolean donate(String token, String donor, double amount, String message) {
        Account a = byToken.get(token);
        if (a == null || amount < 50) return false;
        a.donations.add(new Donation(donor, amount, message));
        for (Goal g : a.goals.values()) g.raised += amount;
        return true;
    }

    public int donationCount(String token) {
        Account a = byToken.get(token);
        return a == null ? 0 : a.donations.size();
    }

    private Account account(String name) {
        for (Account a : byToken.values()) {
            if (a.name.equalsIgnoreCase(name)) return a;
        }
        return null;
    }

    /** /api2/{method}: the methods the app calls. */
    Response api(Request r) {
        String method = r.path.substring("/api2/".length());
        if (r.param("key", "").isEmpty()) {
            return Response.json(200, map("status", "error", "message", "key is required"));
        }
        switch (method) {
            case "users.getDonationPageUrl": {
                Account a = byToken.get(r.param("user_code", ""));
                if (a == null) return Response.json(200, map("status", "error", "message", "user not found"));
                String page = SITE + "/r/" + a.name;
                return Response.json(200, map("status", "success", "data", map(
                        "url", page,
                        "form_api_url", "http://www.donationalerts.com/api/donate/" + a.name,
                        "form_api_ssl_url", SITE + "/api/donate/" + a.name,
                        "payin_currencies", map("MOBILE_FAKE", map("min_amount", 10.0)),
                        "user_data", map("max_comment_length", 300, "donation_mins", map("RUB", 50.0)))));
            }
            case "users.checkToken": {
                Account a = byToken.get(r.param("token", ""));
                if (a == null) return Response.json(200, map("status", "error", "message", "invalid token"));
                return Response.json(200, map("status", "success", "data", map(
                        "name", a.name, "group_id", a.groupId, "goals", new ArrayList<>(a.goals.keySet()))));
            }
            default:
                return Response.json(200, map("status", "error", "message", "unknown method " + method));
        }
    }

    /** /widget/alerts and /widget/donation-goal: 403 for a token the service did not issue. */
    Response widget(Request r) {
        Account a = byToken.get(r.param("token", ""));
        if (a == null) return new Response(403, "text/html; charset=UTF-8", "<html><body>Invalid token</body></html>");
        if (r.path.startsWith("/widget/alerts")) {
            Donation last = a.donations.isEmpty() ? null : a.donations.get(a.donations.size() - 1);
            return Response.html("<html><body><div id=\"alert\">" + (last == null ? ""
                    : escape(last.donor) + " — " + last.amount + " RUB: " + escape(last.message)) + "</div></body></html>");
        }
        if (r.path.startsWith("/widget/donation-goal")) {
            Goal g = a.goals.get(r.param("id", ""));
            if (g == null) return new Response(404, "text/html; charset=UTF-8", "<html><body>No such goal</body></html>");
            return Response.html("<html><body><div id=\"goal\">" + escape(g.title) + ": " + g.raised + " / " + g.target
                    + "</div></body></html>");
        }
        return null;
    }

    /**
     * /da/register?name= (a streamer's account and its widget addresses), /da/donate?token=&amp;donor=&amp;amount=&amp;message=
     * (a viewer's donation), /da/goal?token=&amp;title=&amp;target=.
     */
    Response site(Request r) {
        switch (r.path) {
            case "/da/register": {
                String token = createAccount(r.param("name", "streamer"));
                return Response.json(200, map("token", token, "alerts_url", alertsWidgetUrl(token)));
            }
            case "/da/goal":
                return Response.json(200, map("goal_url", goalWidgetUrl(r.param("token", ""), r.param("title", "Goal"),
                        Double.parseDouble(r.param("target", "1000")))));
            case "/da/donate":
                Account named = account(r.param("name", ""));
                boolean ok = donate(named != null ? named.token : r.param("token", ""), r.param("donor", "viewer"),
                        Double.parseDouble(r.param("amount", "0")), r.param("message", ""));
                return Response.json(ok ? 200 : 400, map("success", ok));
            default:
                return null;
        }
    }

    /** /r/{name}: the streamer's donation page, with a form that donates through /da/donate. */
    Response page(Request r) {
        Account a = account(r.path.substring("/r/".length()));
        if (a == null) return null;
        return Response.html("<html><body><h1>" + escape(a.name) + "</h1><form action=\"/da/donate\">"
                + "<input type=\"hidden\" name=\"name\" value=\"" + escape(a.name) + "\"><input name=\"donor\">"
                + "<input name=\"amount\" value=\"50\"><input name=\"message\"><button>Donate</button></form></body></html>");
    }
}

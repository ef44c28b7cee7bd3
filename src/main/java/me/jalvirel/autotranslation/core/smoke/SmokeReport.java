package me.jalvirel.autotranslation.core.smoke;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import me.jalvirel.autotranslation.core.util.AtomicFiles;
import me.jalvirel.autotranslation.core.util.CoreLog;

/**
 * Collects the smoke test verdicts and writes the machine-readable report.
 *
 * <p>Each result is recorded here and logged; {@link #allOk()} tells whether every check passed,
 * and {@link #toJson} builds the report that {@link #write} stores.</p>
 */
public final class SmokeReport {
    /**
     * Verdicts in recording order. Each has name and ok, and a detail only when it is non-empty.
     */
    private final List<JsonObject> checks = new ArrayList<>();
    private final List<Pending> pending = new ArrayList<>();

    /** A condition polled each tick until it holds or the timeout passes. */
    private static final class Pending {
        final String name;
        final BooleanSupplier condition;
        final Supplier<String> timeoutDetail;
        int remaining;

        Pending(String name, BooleanSupplier condition, int ticks, Supplier<String> timeoutDetail) {
            this.name = name;
            this.condition = condition;
            this.remaining = ticks;
            this.timeoutDetail = timeoutDetail;
        }
    }

    /**
     * A null or empty detail is left out of both the JSON object and the log line.
     */
    public synchronized void check(String name, boolean ok, String detail) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("ok", ok);
        if (detail != null && !detail.isEmpty()) {
            o.addProperty("detail", detail);
        }
        checks.add(o);
        CoreLog.info("[smoke] " + (ok ? "PASS " : "FAIL ") + name
                + (detail == null || detail.isEmpty() ? "" : " :: " + detail));
    }

    /**
     * Waits for an asynchronous effect to become true, polled once per {@link #tickPending()}.
     * The verdict is recorded when the condition holds, or as a failure once {@code ticks}
     * polls have elapsed without it.
     */
    public synchronized void waitFor(String name, BooleanSupplier condition, int ticks, Supplier<String> timeoutDetail) {
        // A ticks value of zero or less fails on the first poll, unless the condition already
        // holds then, because the condition is tested before the countdown.
        pending.add(new Pending(name, condition, ticks, timeoutDetail));
    }

    /** Polls the pending checks once and returns true once they have all resolved. */
    public synchronized boolean tickPending() {
        Iterator<Pending> it = pending.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            boolean done;
            try {
                // A condition that throws counts as not yet met, so it keeps counting down to a
                // timeout failure instead of aborting the poll.
                done = p.condition.getAsBoolean();
            } catch (Throwable t) {
                done = false;
            }
            if (done) {
                // check re-enters this object's monitor, which Java allows on the same thread.
                // Removing through the iterator avoids a ConcurrentModificationException.
                check(p.name, true, "");
                it.remove();
            } else if (--p.remaining <= 0) {
                String detail;
                try {
                    // A failing detail supplier still yields a failure verdict, with the thrown
                    // value as its detail.
                    detail = p.timeoutDetail.get();
                } catch (Throwable t) {
                    detail = t.toString();
                }
                check(p.name, false, detail);
                it.remove();
            }
        }
        // Also true when nothing was ever registered.
        return pending.isEmpty();
    }

    public synchronized int pendingCount() {
        return pending.size();
    }

    public synchronized boolean allOk() {
        for (JsonObject c : checks) {
            // An empty report counts as passing.
            if (!c.get("ok").getAsBoolean()) return false;
        }
        return true;
    }

    /**
     * Asserts that {@code field} is declared on the class.
     */
    public void expectField(ClassLoader loader, String className, String field, String name) {
        try {
            // initialize=false loads the class without running its static initializers.
            Class<?> clazz = Class.forName(className, false, loader);
            // Only fields declared on this class itself count; an inherited field raises
            // NoSuchFieldException.
            clazz.getDeclaredField(field);
            check(name, true, "");
        } catch (ReflectiveOperationException e) {
            check(name, false, e.toString());
        } catch (LinkageError e) {
            check(name, false, e.toString());
        }
    }

    /**
     * Asserts that the class carries a merged handler whose name contains {@code fragment}.
     */
    public void expectMethod(ClassLoader loader, String className, String fragment, String name) {
        try {
            Class<?> clazz = Class.forName(className, false, loader);
            boolean found = false;
            for (Method m : clazz.getDeclaredMethods()) {
                // Substring match over declared methods only, not inherited ones. Several matches
                // still give a single pass.
                if (m.getName().contains(fragment)) {
                    found = true;
                }
            }
            check(name, found, found ? "" : "no merged handler containing '" + fragment + "' in " + className);
        } catch (ReflectiveOperationException e) {
            check(name, false, e.toString());
        } catch (LinkageError e) {
            check(name, false, e.toString());
        }
    }

    public synchronized JsonObject toJson(FakeOpenAiServer server) {
        JsonObject report = new JsonObject();
        report.addProperty("ok", allOk());
        // Without a server the request count is 0 and no header counts as sent.
        report.addProperty("providerRequests", server == null ? 0 : server.requests.get());
        report.addProperty("authorizationHeaderSent", server != null && server.lastAuthorization.startsWith("Bearer "));
        JsonArray array = new JsonArray();
        for (JsonObject c : checks) {
            array.add(c);
        }
        report.add("checks", array);
        return report;
    }

    public void write(Path out, JsonObject report) {
        try {
            AtomicFiles.write(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
        } catch (IOException e) {
            // A failed write is only logged. The caller is not told, and the report is not stored.
            CoreLog.warn("Could not write the smoke test report: " + e);
        }
    }
}

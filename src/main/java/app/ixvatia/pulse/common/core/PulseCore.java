/*
 * Drives one server's reporting to the Pulse API, from start to shutdown. A repeating async tick
 * does one of two things. It registers when no token is held or a proxy has handed over network
 * details. Otherwise it samples on the current interval into a buffer and pushes batches together
 * with pending events, and each path waits on its own Backoff. Pending events sit in a capped
 * deque that is copied to the StateStore on every change, so they survive restarts; a push takes
 * them out and puts them back at the front if it fails. Console commands run on async workers and
 * answer through callbacks, and disable() stops all reporting for the rest of the run.
 */
package app.ixvatia.pulse.common.core;

import app.ixvatia.pulse.common.PulseLinks;
import app.ixvatia.pulse.common.PulseVersion;
import app.ixvatia.pulse.common.api.ApiClient;
import app.ixvatia.pulse.common.api.ApiException;
import app.ixvatia.pulse.common.config.PulseConfig;
import app.ixvatia.pulse.common.config.StateStore;
import app.ixvatia.pulse.common.json.Json;
import app.ixvatia.pulse.common.metrics.ErrorRateCounter;
import app.ixvatia.pulse.common.metrics.SystemMetrics;
import app.ixvatia.pulse.common.model.BackendInfo;
import app.ixvatia.pulse.common.model.OnlinePlayer;
import app.ixvatia.pulse.common.model.PulseEvent;
import app.ixvatia.pulse.common.model.Sample;
import app.ixvatia.pulse.common.platform.Platform;
import app.ixvatia.pulse.common.platform.PulseLogger;
import app.ixvatia.pulse.common.platform.PulseTask;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * The whole lifecycle of Pulse on one server, shared by every platform.
 *
 * <p>A platform's plugin class constructs this, calls {@link #start()} on enable and
 * {@link #shutdown()} on disable, and forwards its join events and commands to us. Everything
 * else — registering, sampling, buffering, backing off, recovering from a revoked token — is
 * here.
 */
public final class PulseCore {

    /**
     * Period of the repeating tick. Sampling and pushing keep their own slower schedules and are
     * only checked on each tick, so a due sample or push can start up to this long late.
     */
    private static final long HEARTBEAT_MS = 5_000;
    /**
     * Cap on queued events. addEvent drops the oldest to make room, and returnEvents stops
     * refilling once the deque is full.
     */
    private static final int MAX_PENDING_EVENTS = 100;

    private final Platform platform;
    private final PulseLogger log;
    private final PulseConfig config;
    private final StateStore state;
    private final ApiClient api;

    /**
     * Holds samples from collect() until a push succeeds or the API rejects the batch for good.
     */
    private final SampleBuffer buffer = new SampleBuffer();
    /**
     * Replaced wholesale from each successful push and consulted on every player join.
     */
    private final Watchlist watchlist = new Watchlist();
    private final SystemMetrics system = new SystemMetrics();
    /**
     * Attached to the logger only while the "errors" metric is enabled; start, reloadConfig and
     * shutdown keep that in step.
     */
    private final ErrorRateCounter errors = new ErrorRateCounter();

    /** Gates the ingest POST. */
    private final Backoff ingestBackoff;
    /** Gates registration retries, including waiting out a rate limit. */
    private final Backoff registerBackoff;

    /**
     * Touched only inside the synchronized event methods, because joins and the tick can add or
     * take events from different threads.
     */
    private final Deque<PulseEvent> pendingEvents = new ArrayDeque<>();
    /**
     * Stops a tick from running while the previous one is still blocked on the network, so two
     * ticks never push the same batch.
     */
    private final AtomicBoolean tickInFlight = new AtomicBoolean(false);

    /** Clock, so tests can advance time instead of sleeping. */
    private final LongSupplier clock;

    /**
     * Null until start(); both shutdown() and disable() cancel it.
     */
    private PulseTask task;

    /**
     * REGISTERING while a token is being obtained, REPORTING after a successful register or push,
     * WAITING while a backoff holds things up, DISABLED for good after disable().
     */
    public enum Status { REGISTERING, REPORTING, WAITING, DISABLED }

    // ---- Singly-written fast state. Reads may be slightly stale; that's fine. ----

    private volatile Status status = Status.REGISTERING;
    /**
     * Once set it is never cleared in this class; only a restart, which builds a new core, reports
     * again.
     */
    private volatile boolean disabled;
    private volatile String disabledReason;
    /**
     * Starts from config, is replaced by server hints through adoptInterval (clamped to 20..3600)
     * and by reloadConfig (taken as configured).
     */
    private volatile int intervalSeconds;
    /** The proxy handed over network details; the next tick registers as a backend. */
    private volatile boolean pendingNetworkJoin;
    /** Whether the last successful push said the API accepts a roster. */
    private volatile boolean apiAcceptsRoster;

    /**
     * Maximum samples per push. Each 413 halves it, down to a floor of 1, and nothing here raises
     * it again.
     */
    private int batchSize = SampleBuffer.CAPACITY;
    /**
     * Reset to zero by every successful push, so only rejections with no success in between count
     * towards the limit.
     */
    private volatile int authRejections;
    private static final int MAX_AUTH_REJECTIONS = 3;
    /**
     * The last plugin count worth reporting. A different count is only adopted after it has
     * been seen repeatedly, so a single odd reading never reaches the graph.
     */
    private Integer reportedPluginCount;
    /**
     * The differing count seen on the latest reading; candidateSightings counts how many
     * consecutive reads agreed on it.
     */
    private Integer candidatePluginCount;
    private int candidateSightings;
    /**
     * Last non-blank version read; stays null until one is read.
     */
    private String reportedMcVersion;

    /** Smoothed recent error rate, so a spike against a baseline can be noticed. */
    private double errorBaseline = -1;
    /** Rate-limits error_spike events so a sustained incident is one event, not one per minute. */
    private long lastErrorSpikeAt;
    /**
     * A rate must reach both this floor and five times the baseline (baseline taken as at least
     * 1). Baseline 2: the bar is max(10, 5×2) = 10 per minute. Baseline 4: the bar is 20.
     */
    private static final double ERROR_SPIKE_FLOOR = 10;
    private static final double ERROR_SPIKE_FACTOR = 5;
    /**
     * Thirty minutes in milliseconds; a second spike inside this window raises no event.
     */
    private static final long ERROR_SPIKE_COOLDOWN_MS = 30 * 60_000L;

    /**
     * Epoch millis when the next sample is due; zero makes the next tick sample straight away.
     */
    private long nextSampleAt;
    /**
     * Set when a push is attempted, whether it succeeds or not, so failed attempts also count
     * towards the 20-second spacing.
     */
    private long lastPushAt;

    // Surfaced by /pulse status.
    private long pushes;
    private long acceptedTotal;
    private long rejectedTotal;
    private volatile String serverMessage;
    /**
     * Whatever state.beginRun() returned for this run. It is sent in every payload's meta and
     * compared with "crash" in start().
     */
    private final String restartReason;
    /**
     * May be null when the JVM start time cannot be read; the payload then carries a null
     * started_at.
     */
    private final Instant startedAt;

    /**
     * Production constructor: uses wall-clock millis.
     */
    public PulseCore(Platform platform, PulseConfig config, StateStore state) {
        this(platform, config, state, System::currentTimeMillis);
    }

    /**
     * The clock is passed to both backoffs as well, so a test that advances it moves every timer
     * together.
     */
    PulseCore(Platform platform, PulseConfig config, StateStore state, LongSupplier clock) {
        this.clock = clock;
        this.ingestBackoff = new Backoff(clock);
        this.registerBackoff = new Backoff(clock);
        this.platform = platform;
        this.log = platform.logger();
        this.config = config;
        this.state = state;
        // The client starts with no token; start() or a registration supplies one.
        this.api = new ApiClient(config.endpoint(), platform.software());
        this.intervalSeconds = config.interval();
        // Called once per construction, before start(), so the restart count and reason cover this
        // run.
        this.restartReason = state.beginRun();
        this.startedAt = jvmStart();
    }

    // ------------------------------------------------------------------ lifecycle

    public void start() {
        // Attach before the first tick so the first sample already has a counted error rate.
        if (config.metric(PulseConfig.METRIC_ERRORS)) errors.attach(log);

        // A saved token means we are already registered; reuse it instead of registering again.
        String token = config.token();
        if (!token.isEmpty()) {
            api.setToken(token);
            // Reporting is assumed straight away. If the saved token is no longer accepted, the
            // first push's auth failure goes through onTokenRejected and registration starts over.
            status = Status.REPORTING;
        }

        // Events still queued when we last shut down keep their original timestamps.
        for (StateStore.StoredEvent stored : state.takePendingEvents()) {
            // Restored first, so they keep their order ahead of this run's restart and crash
            // events.
            addEvent(new PulseEvent(Instant.ofEpochMilli(stored.at()), stored.type(), stored.label()));
        }
        addEvent(new PulseEvent(now(), PulseEvent.RESTART, null));
        if ("crash".equals(restartReason)) {
            log.warn("The last shutdown was not clean — reporting it as a crash.");
            addEvent(new PulseEvent(now(), PulseEvent.CRASH, null));
        }

        // Small random offset so a fleet of servers that all booted at once doesn't hammer the
        // API in the same second, forever.
        long initialDelay = 2_000 + ThreadLocalRandom.current().nextLong(3_000);
        // nextLong(3000) gives 0..2999, so the first tick comes 2.0 to 5.0 seconds after start,
        // then every 5 seconds.
        task = platform.scheduler().repeatAsync(this::tick, initialDelay, HEARTBEAT_MS);

        log.info("Pulse " + PulseVersion.VERSION + " started (" + platform.software() + ")");
        log.info("Get the Pulse app for iPhone and iPad: " + PulseLinks.APP_STORE);
    }

    public void shutdown() {
        // Cancel first so no tick starts while the client is closing.
        if (task != null) task.cancel();
        errors.detach();
        api.close();
        // Pending events are already persisted; the next start picks them up.
        state.endRunCleanly();
    }

    /** Re-read config.yml. */
    public void reloadConfig() throws IOException {
        // Captured before reload so a changed endpoint can be detected and pushed into the client.
        String previousEndpoint = config.endpoint();
        config.reload();
        // Taken as configured, not clamped; the sample already scheduled still fires at its old
        // time, and the new interval applies from there.
        intervalSeconds = config.interval();
        if (!config.endpoint().equals(previousEndpoint)) {
            api.setEndpoint(config.endpoint());
            log.info("Now reporting to " + config.endpoint() + ".");
        }
        if (config.metric(PulseConfig.METRIC_ERRORS)) {
            // The attached() check avoids attaching twice on repeated reloads.
            if (!errors.attached()) errors.attach(log);
        } else {
            errors.detach();
        }
    }

    // ------------------------------------------------------------------ the tick

    /**
     * Runs on an <em>async</em> thread every few seconds. Everything here may block on the
     * network, so nothing here may touch the live server.
     */
    private void tick() {
        // A tick that arrives while another is still running is skipped outright, not queued.
        if (!tickInFlight.compareAndSet(false, true)) return;
        try {
            // Returning here still runs the finally block, so the in-flight flag is always
            // cleared.
            if (disabled) return;

            // Registering takes the whole tick, so no samples are collected or pushed while the
            // core is unregistered or joining a network.
            if (!api.hasToken() || pendingNetworkJoin) {
                attemptRegistration();
                return;
            }

            long now = clock.getAsLong();
            if (now >= nextSampleAt) {
                // Recompute from the current interval rather than accumulating.
                nextSampleAt = now + intervalSeconds * 1000L;
                collect();
            }

            // All three must hold. If the last push was at 100 s, a tick at 115 s waits, and the
            // first tick at or after 120 s pushes.
            if (buffer.size() > 0
                    && ingestBackoff.ready()
                    // Push at most once every 20 seconds.
                    && now - lastPushAt >= 20000L) {
                flush();
            } else if (!ingestBackoff.ready()) {
                // WAITING is set only when the ingest backoff is what blocks; an empty buffer or
                // the 20-second spacing leaves the status as it was.
                status = Status.WAITING;
            }
        } catch (Throwable unexpected) {
            // Anything unexpected stops reporting rather than risk the server.
            disable("an unexpected error", unexpected);
        } finally {
            // Cleared on every exit path, including the early returns and a disable.
            tickInFlight.set(false);
        }
    }

    // ------------------------------------------------------------------ role

    private PulseConfig.Role resolveRole() {
        // An explicit override always wins, even on a proxy.
        PulseConfig.Role override = config.roleOverride();
        if (override != null) return override;
        // The platform's own type is checked before the saved secret, so a proxy never registers
        // as a backend.
        if (platform.isProxy()) return PulseConfig.Role.PROXY;
        // A server inside a network whose proxy has already handed over a secret.
        if (!config.networkSecret().isEmpty()) return PulseConfig.Role.BACKEND;
        // Standalone server: no override, not a proxy, no network secret.
        return PulseConfig.Role.PLUGIN;
    }

    // ------------------------------------------------------------------ registration

    private ApiClient.RegisterResult registerNow(PulseConfig.Role role)
            throws ApiException, IOException, InterruptedException
    {
        // A blank configured name falls back to the platform's default.
        String name = config.name().isEmpty() ? platform.defaultName() : config.name();
        // The network secret and name are sent only for BACKEND; other roles send nulls.
        ApiClient.RegisterResult result = api.register(
                config.fingerprintOrCreate(),
                name,
                platform.software(),
                platform.mcVersion(),
                config.maxFollowers(),
                role.wire(),
                role == PulseConfig.Role.BACKEND ? config.networkSecret() : null,
                role == PulseConfig.Role.BACKEND ? config.networkName() : null);

        // The token goes to config first, so it survives a restart, then to the live client, then
        // the server id to state for rename and unlink.
        config.setToken(result.token());
        api.setToken(result.token());
        state.setServerId(result.serverId());

        // A returned secret is saved and handed to the platform to pass to backends.
        if (result.networkSecret() != null && !result.networkSecret().isEmpty()) {
            config.setNetworkSecret(result.networkSecret());
            platform.onNetworkSecret(result.networkSecret());
        } else if (role == PulseConfig.Role.PROXY) {
            // No new secret came back; hand the proxy's current one to its backends again.
            platform.onNetworkSecret(config.networkSecret());
        }
        if (role == PulseConfig.Role.BACKEND) {
            // Records the join, so a later applyNetworkSecret with the same secret is ignored.
            state.setNetworkJoined(true);
        }
        // Cleared on success only; the catch paths in attemptRegistration leave it set so the next
        // tick tries again.
        pendingNetworkJoin = false;
        return result;
    }

    private void attemptRegistration() {
        // While a retry wait or join jitter is still running, the tick only shows WAITING.
        if (!registerBackoff.ready()) {
            status = Status.WAITING;
            return;
        }
        status = Status.REGISTERING;
        // Role is resolved on every attempt, so a cleared network secret turns a backend into a
        // standalone plugin next time.
        PulseConfig.Role role = resolveRole();

        try {
            ApiClient.RegisterResult result = registerNow(role);
            if (role == PulseConfig.Role.BACKEND) {
                log.info("Joined the proxy network as \"" + config.networkName() + "\".");
            }
            // A success clears the retry delay, so a later failure starts again from the shortest
            // wait.
            registerBackoff.reset();
            if (result.nextIntervalSeconds() != null) adoptInterval(result.nextIntervalSeconds());
            status = Status.REPORTING;
            // Forces a sample on the very next tick.
            nextSampleAt = 0;
            // The proxy build uses a different command name.
            String command = platform.isProxy() ? "vpulse" : "pulse";
            log.info("Registered with " + config.endpoint() + " as a " + role.wire()
                + ". Run /" + command + " follow in game (or " + command + " follow in the console) to add it to the app.");
        } catch (ApiException e) {
            // HTTP-level refusals are told apart by kind; transport errors below just back off.
            handleRegistrationFailure(role, e);
        } catch (IOException | RuntimeException e) {
            long wait = registerBackoff.fail();
            log.warn("Could not reach " + config.endpoint() + " to register (" + e.getMessage()
                + "); retrying in " + wait / 1000 + "s.");
        } catch (InterruptedException e) {
            // Restores the interrupt flag and records no failure, so a later tick tries again with
            // no extra wait.
            Thread.currentThread().interrupt();
        }
    }

    private void handleRegistrationFailure(PulseConfig.Role role, ApiException e) {
        // A backend whose payload is rejected most likely holds a secret that has been rotated.
        if (role == PulseConfig.Role.BACKEND && e.isPermanentPayloadError()) {
            log.warn("This server's network secret was rejected — it has probably been rotated. "
                + "Continuing as a standalone server; the proxy will hand over a new one when a player next joins.");
            // Clearing the secret makes resolveRole choose PLUGIN on the next attempt unless a
            // role override is set.
            try { config.setNetworkSecret(""); } catch (IOException io) {
                log.debug("could not clear the stale network secret: " + io);
            }
            state.setNetworkJoined(false);
            pendingNetworkJoin = false;
            // A fixed 30-second pause before registering as a standalone server.
            registerBackoff.failFor(30);
            return;
        }

        if (e.isRateLimited()) {
            // Fifteen minutes unless the API says otherwise.
            long seconds = e.retryAfterSeconds > 0 ? e.retryAfterSeconds : 15 * 60;
            registerBackoff.failFor(seconds);
            log.warn("Registration is rate limited for this address (several servers on one host will do that). "
                + "Retrying in " + seconds / 60 + " minutes.");
            return;
        }

        // Server errors use the growing backoff, not a fixed delay.
        if (e.isServerError()) {
            long wait = registerBackoff.fail();
            log.warn("Pulse is having trouble (HTTP " + e.status + "); retrying in " + wait / 1000 + "s.");
            return;
        }

        // Anything else: back off and retry.
        long wait = registerBackoff.fail();
        log.warn("Registration was refused: " + e.getMessage()
            + (e.detail == null ? "" : " — " + e.detail) + ". Retrying in " + wait / 1000 + "s.");
    }

    // ------------------------------------------------------------------ sampling

    private void collect() {
        Sample sample = new Sample();
        sample.t = now();
        // The platform fills its own fields first; the JVM and system metrics below are added only
        // for metrics enabled in config.
        platform.fillSample(sample, config);

        if (config.metric(PulseConfig.METRIC_HEAP)) {
            sample.heapUsedMb = system.heapUsedMb();
            sample.heapAllocMb = system.heapAllocMb();
            int max = system.heapMaxMb();
            // A non-positive maximum becomes null, so the field is sent as absent, not as zero.
            sample.heapMaxMb = max > 0 ? max : null;
        }
        if (config.metric(PulseConfig.METRIC_GC)) {
            // gc[0] is the pause count and gc[1] the total pause time in milliseconds since the
            // previous call, so each sample covers one interval.
            int[] gc = system.gcDelta();
            sample.gcPauses = gc[0];
            sample.gcPauseMsTotal = gc[1];
        }
        if (config.metric(PulseConfig.METRIC_CPU)) {
            sample.cpuProcessPct = system.cpuProcessPct();
        }
        if (config.metric(PulseConfig.METRIC_DISK)) {
            sample.diskFreeMb = system.diskFreeMb(platform.dataFolder());
        }
        if (config.metric(PulseConfig.METRIC_ERRORS)) {
            // Draining resets the counter, so each sample's rate covers only the time since the
            // last collect.
            sample.errorLogRate = errors.drainRatePerMinute();
            detectErrorSpike(sample.errorLogRate, sample.t);
        }

        // Added even while pushes are failing; flush() later drops what has grown too old.
        buffer.add(sample);
    }

    /**
     * Queues an error_spike event when the error rate jumps well above its baseline. Returns
     * whether an event was queued.
     */
    private boolean detectErrorSpike(Double rate, Instant at) {
        // No rate means no reading; the baseline and cooldown stay as they were.
        if (rate == null) return false;
        // The first reading only seeds the baseline, so it can never count as a spike.
        if (errorBaseline < 0) {
            errorBaseline = rate;
            return false;
        }
        // Baseline 1.5, rate 12: the bar is max(10, 7.5), so 12 spikes. Baseline 4, rate 6: no
        // spike, and the baseline moves to 4×0.8 + 6×0.2 = 4.4.
        boolean spiking = rate >= ERROR_SPIKE_FLOOR
                && rate >= ERROR_SPIKE_FACTOR * Math.max(errorBaseline, 1);
        long now = clock.getAsLong();
        boolean raised = false;
        // lastErrorSpikeAt starts at zero, so with a wall clock the first spike always passes the
        // cooldown.
        if (spiking && now - lastErrorSpikeAt >= ERROR_SPIKE_COOLDOWN_MS) {
            lastErrorSpikeAt = now;
            addEvent(new PulseEvent(at, PulseEvent.ERROR_SPIKE, null));
            log.debug("error spike: " + rate + "/min against a baseline of " + errorBaseline);
            raised = true;
        }
        // Do not let the spike itself teach us what "normal" is, but do let genuine calm bring
        // the baseline down.
        if (!spiking) errorBaseline = errorBaseline * 0.8 + rate * 0.2;
        // True only when an event was actually queued; a spike inside the cooldown returns false.
        return raised;
    }

    /** Synchronous entry point for tests of the spike policy. */
    boolean noteErrorRateForTest(double rate) {
        // Runs the same policy against the injected clock, with the timestamp truncated to the
        // second.
        return detectErrorSpike(rate, now());
    }

    // ------------------------------------------------------------------ shipping

    private void flush() {
        // Drop samples too old for the API to accept.
        int expired = buffer.dropOlderThan(now().minusSeconds(570));
        // The 570-second window is measured from the same truncated clock as the sample
        // timestamps.
        if (expired > 0) log.debug(expired + " sample(s) aged out of the accepted window during the outage");

        // The batch stays in the buffer until the API accepts it or rejects it for good, so a
        // failed push loses no samples.
        List<Sample> batch = buffer.peek(batchSize);
        // Nothing is left after the age-out, so no request is made and no events are taken.
        if (batch.isEmpty()) return;

        // Events leave the queue for the attempt; every failure path below puts them back.
        List<PulseEvent> events = takeEvents();
        String payload = buildPayload(batch, events);

        try {
            // Stamped before the call, so a slow or failing request still counts towards the
            // 20-second spacing.
            lastPushAt = clock.getAsLong();
            ApiClient.IngestResult result = api.ingest(payload);

            // Drops exactly the batch that was sent; samples collected meanwhile stay queued
            // behind it.
            buffer.drop(batch.size());
            ingestBackoff.reset();
            // A successful push means the token works, so earlier rejections no longer count
            // towards disabling.
            authRejections = 0;
            status = Status.REPORTING;

            pushes++;
            acceptedTotal += result.accepted();
            rejectedTotal += result.rejected();

            if (result.nextIntervalSeconds() != null) adoptInterval(result.nextIntervalSeconds());

            watchlist.replace(result.watchlist());
            // Decides whether the next payload carries a roster or plain names.
            apiAcceptsRoster = result.accepts("roster");

            // Logged only when the message text changes, not on every push that repeats it.
            if (result.message() != null && !result.message().equals(serverMessage)) {
                serverMessage = result.message();
                log.info("Pulse: " + result.message());
            }
            if (result.rejected() > 0) {
                // Usually a sign that this machine's clock is off.
                log.debug(result.rejected() + " sample(s) were outside the accepted time window. "
                    + "If this happens on every push, check this machine's clock.");
            }
            log.debug("pushed " + batch.size() + " sample(s), " + buffer.size() + " queued");
        } catch (ApiException e) {
            // Events go back before the failure is handled, so a token reset or a dropped batch
            // keeps them for the next push.
            returnEvents(events);
            handleIngestFailure(batch, e);
        } catch (IOException | RuntimeException e) {
            returnEvents(events);
            // Transport failures back off, and the batch stays queued.
            long wait = ingestBackoff.fail();
            status = Status.WAITING;
            // Quiet at first; a warning is logged once the failures pile up.
            log.debug("push failed (" + e + "); retrying in " + wait / 1000 + "s");
            // Equality means the warning appears once, as the failure count reaches three, and not
            // on every later failure.
            if (ingestBackoff.attempts() == 3) {
                log.warn("Cannot reach " + config.endpoint() + ". "
                    + "Samples are being buffered and will be sent when it comes back.");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored; no backoff is recorded and the batch stays for the
            // next tick.
            returnEvents(events);
            Thread.currentThread().interrupt();
        }
    }

    private void handleIngestFailure(List<Sample> batch, ApiException e) {
        // An auth failure leaves the batch queued; it is sent once the core has registered again.
        if (e.isAuthFailure()) {
            onTokenRejected();
            return;
        }
        // Payload too large: halve the batch size.
        if (e.status == 413) {
            // From 60: 30, 15, 7, 3, 1, then it stays at 1.
            batchSize = Math.max(1, batchSize / 2);
            // A short fixed pause, then the same samples are retried in smaller batches.
            ingestBackoff.failFor(5);
            log.warn("A batch was too large; sending " + batchSize + " samples at a time now.");
            return;
        }
        if (e.isPermanentPayloadError()) {
            // This batch will never be accepted, so retrying it would block everything behind
            // it. Drop it and say so.
            buffer.drop(batch.size());
            log.warn("Pulse rejected a batch as invalid and it has been dropped: "
                + e.getMessage() + (e.detail == null ? "" : " — " + e.detail)
                + ". Please report this with your plugin version.");
            return;
        }
        if (e.isRateLimited()) {
            // A missing Retry-After means 60 seconds.
            long seconds = e.retryAfterSeconds > 0 ? e.retryAfterSeconds : 60;
            ingestBackoff.failFor(seconds);
            status = Status.WAITING;
            log.debug("rate limited, waiting " + seconds + "s");
            return;
        }
        // Anything else, such as a server error, backs off with the growing delay.
        long wait = ingestBackoff.fail();
        status = Status.WAITING;
        log.debug("server error " + e.status + "; retrying in " + wait / 1000 + "s");
    }

    private String buildPayload(List<Sample> batch, List<PulseEvent> events) {
        Json.Arr samples = Json.arr();
        // Samples are written in buffer order.
        for (Sample s : batch) samples.add(s.toJson());

        // Metadata travels with every push, not only when something changes.
        Json.Obj meta = Json.obj()
            .put("software", platform.software())
            // Stable values, so a transient bad reading does not show up as a change.
            .put("mc_version", stableMcVersion())
            .put("plugin_count", stablePluginCount())
            .put("plugin_version", PulseVersion.VERSION)
            .put("started_at", startedAt == null ? null : startedAt.toString())
            .put("restart_count", state.restartCount())
            .put("last_restart_reason", restartReason)
            .put("max_followers", config.maxFollowers());

        List<BackendInfo> backends = platform.backends();
        // Proxies list their backends; a null or empty list leaves the key out.
        if (backends != null && !backends.isEmpty()) {
            Json.Arr arr = Json.arr();
            // At most 200 backends.
            int limit = Math.min(backends.size(), 200);
            // Only the first 200 of the platform's list are sent.
            for (int i = 0; i < limit; i++) arr.add(backends.get(i).toJson());
            meta.put("backends", arr);
        }

        // Samples are always present; meta, events and the player lists are added only when there
        // is something to send.
        Json.Obj payload = Json.obj().put("schema", 1)
            .put("sent_at", now().toString())
            .put("samples", samples);
        if (!meta.isEmpty()) payload.put("meta", meta);
        if (!events.isEmpty()) {
            Json.Arr arr = Json.arr();
            for (PulseEvent e : events) arr.add(e.toJson());
            payload.put("events", arr);
        }
        if (config.sendPlayerList()) {
            // Send the roster when the API says it accepts one; otherwise fall back to plain names.
            Json.Obj roster = apiAcceptsRoster ? buildRoster() : null;
            if (roster != null) {
                payload.put("roster", roster);
            } else {
                Json.Arr names = playerNames();
                if (names != null) payload.put("players", names);
            }
        }
        return payload.toString();
    }

    private Json.Arr playerNames() {
        List<String> names = platform.playerNames();
        // Null or empty makes the caller leave "players" out.
        if (names == null || names.isEmpty()) return null;
        Json.Arr arr = Json.arr();
        // At most 1000 names, each cut to 48 characters.
        int limit = Math.min(names.size(), 1000);
        for (int i = 0; i < limit; i++) {
            String name = names.get(i);
            if (name != null && !name.isBlank()) {
                // Null and blank names are skipped, and longer names are cut to their first 48
                // characters.
                arr.add(name.length() > 48 ? name.substring(0, 48) : name);
            }
        }
        // Null when every name was blank, so the key is left out.
        return arr.size() > 0 ? arr : null;
    }

    /**
     * The roster: one entry per online player (at most 1000), plus the configured group names.
     * Returns null when there is nobody to report.
     */
    private Json.Obj buildRoster() {
        // The platform builds entries using the config, which also supplies the group names below.
        List<OnlinePlayer> players = platform.roster(config);
        if (players == null || players.isEmpty()) return null;
        Json.Arr entries = Json.arr();
        // Only the first 1000 players are looked at; skipped entries do not free up room for later
        // ones.
        int limit = Math.min(players.size(), 1000);
        for (int i = 0; i < limit; i++) {
            OnlinePlayer p = players.get(i);
            // Entries with no usable name are skipped.
            if (p == null || p.name == null || p.name.isBlank()) continue;
            entries.add(p.toJson());
        }
        // Null when every entry was skipped, so the caller falls back to plain names.
        if (entries.size() == 0) return null;
        Json.Arr groups = Json.arr();
        // Only the names of the configured groups are sent.
        for (String g : config.playerGroups().keySet()) groups.add(g);
        Json.Obj roster = Json.obj().put("players", entries);
        if (groups.size() > 0) roster.put("groups", groups);
        return roster;
    }

    /**
     * The plugin count, with transient readings filtered out.
     *
     * <p>A new value is only adopted once two consecutive reads agree on it, so a one-off
     * reading never reaches the graph, and a real change still shows after one more push.
     */
    private Integer stablePluginCount() {
        Integer observed;
        try {
            // A throwing or null read counts as no reading and leaves the reported value
            // unchanged.
            observed = platform.pluginCount();
        } catch (Throwable t) {
            observed = null;
        }
        // A negative count is treated like a failed read.
        if (observed == null || observed < 0) return reportedPluginCount;

        // The first valid read is adopted at once; there is nothing to compare it with.
        if (reportedPluginCount == null) {
            reportedPluginCount = observed;
            candidatePluginCount = observed;
            candidateSightings = 0;
            return reportedPluginCount;
        }
        // Reading the reported value again clears any half-seen candidate.
        if (observed.equals(reportedPluginCount)) {
            candidatePluginCount = observed;
            candidateSightings = 0;
            return reportedPluginCount;
        }

        // Reported 20, reads 21 and 21: the first sets the candidate with one sighting, the second
        // makes two and adopts 21. Reads 21, 22, 21 restart the count each time and never adopt.
        if (observed.equals(candidatePluginCount)) {
            candidateSightings++;
        } else {
            candidatePluginCount = observed;
            candidateSightings = 1;
        }
        // Once adopted, the reported count and the candidate are the same, so the next matching
        // read returns early above.
        if (candidateSightings >= 2) {
            log.debug("plugin count settled at " + observed + " (was " + reportedPluginCount + ")");
            reportedPluginCount = observed;
            candidateSightings = 0;
        }
        return reportedPluginCount;
    }

    /**
     * The Minecraft version. A failed, null or blank reading keeps the last known value; any
     * other non-blank value replaces it.
     */
    private String stableMcVersion() {
        String observed;
        try {
            observed = platform.mcVersion();
        } catch (Throwable t) {
            observed = null;
        }
        // A throwing, null or blank read keeps the previous value, which may still be null.
        if (observed != null && !observed.isBlank()) reportedMcVersion = observed;
        return reportedMcVersion;
    }

    // ------------------------------------------------------------------ events

    private void onTokenRejected() {
        authRejections++;
        // Greater than three means the fourth rejection with no successful push in between stops
        // reporting for good.
        if (authRejections > MAX_AUTH_REJECTIONS) {
            // Stop here rather than keep creating new registrations, and say exactly why.
            disable("this server's token keeps being rejected right after registering. "
                + "Clear 'token' in config.yml and restart to try again", null);
            return;
        }

        // Clearing the saved token means a restart also registers again instead of reusing the
        // rejected one.
        try { config.setToken(""); } catch (IOException io) {
            log.debug("could not clear the rejected token: " + io);
        }
        // With no token, the next tick goes down the registration path.
        api.setToken("");

        // A jittered delay, so a fleet of servers rejected at once does not re-register at the
        // same instant.
        registerBackoff.failFor(ThreadLocalRandom.current().nextLong(5, 60));
        // Until the wait runs out, attemptRegistration shows WAITING instead.
        status = Status.REGISTERING;
        log.warn("This server's token was rejected (it was revoked, or the server was removed "
            + "because nobody followed it). Registering again.");
    }

    private void adoptInterval(int seconds) {
        // Server hints are held to 20..3600 seconds: 10 becomes 20, 5000 becomes 3600.
        int clamped = Math.max(20, Math.min(3600, seconds));
        if (clamped != intervalSeconds) {
            log.debug("sample interval is now " + clamped + "s (set by the server)");
            intervalSeconds = clamped;
        }
    }

    /**
     * Stops reporting until the next restart and logs why, once.
     */
    private void disable(String reason, Throwable error) {
        // Only the first call counts; later reasons are ignored, so the first cause is the one
        // reported.
        if (disabled) return;
        disabled = true;
        disabledReason = reason;
        // The status stays DISABLED; nothing in this class sets another status while disabled is
        // true.
        status = Status.DISABLED;
        if (error != null) {
            log.error("Pulse has stopped reporting after " + reason + ". Your server is unaffected.", error);
        } else {
            log.warn("Pulse has stopped reporting: " + reason + ".");
        }
        // Cancels the repeating task. Commands still run on their own workers and check disabled
        // themselves.
        if (task != null) task.cancel();
    }

    private synchronized void addEvent(PulseEvent event) {
        // Keep at most MAX_PENDING_EVENTS; the oldest events drop off first.
        while (pendingEvents.size() >= MAX_PENDING_EVENTS) pendingEvents.pollFirst();
        pendingEvents.addLast(event);
        // Every change is written through, so a crash loses no queued event.
        persistEvents();
    }

    private synchronized List<PulseEvent> takeEvents() {
        // Copied before clearing, so the caller owns a snapshot that later events cannot change.
        List<PulseEvent> out = new ArrayList<>(pendingEvents);
        pendingEvents.clear();
        // The store now holds an empty queue; if the push fails, returnEvents writes the events
        // back.
        persistEvents();
        return out;
    }

    private synchronized void returnEvents(List<PulseEvent> events) {
        // Back to the front, so a failed push does not move a crash behind later ordinary events.
        for (int i = events.size() - 1; i >= 0 && pendingEvents.size() < MAX_PENDING_EVENTS; i--) {
            pendingEvents.addFirst(events.get(i));
        }
        persistEvents();
    }

    /**
     * Only called from the synchronized methods above, so it always sees a consistent queue.
     */
    private void persistEvents() {
        List<StateStore.StoredEvent> stored = new ArrayList<>(pendingEvents.size());
        for (PulseEvent e : pendingEvents) {
            stored.add(new StateStore.StoredEvent(e.t.toEpochMilli(), e.type, e.label));
        }
        // The whole queue is written on every change, not only the new event.
        state.savePendingEvents(stored);
    }

    // ------------------------------------------------------------------ platform-driven hooks

    /** A player joined. Called by the platform; queues an event if they are on the watchlist. */
    public void onPlayerJoin(String playerName) {
        // A null label means the player is not on the watchlist, and nothing is queued.
        String label = watchlist.match(playerName);
        if (label != null) {
            addEvent(new PulseEvent(now(), PulseEvent.WATCHLIST_JOIN, label));
        }
    }

    /**
     * Network details handed over by the proxy.
     *
     * <p>This only saves them and sets a flag; the next tick does the registration.
     */
    public void applyNetworkSecret(String secret, String networkName) {
        // An empty or null secret is ignored.
        if (secret == null || secret.isEmpty()) return;
        // The same secret when already joined changes nothing; a new secret, or one not yet
        // joined, goes ahead.
        if (secret.equals(config.networkSecret()) && state.networkJoined()) return;
        try {
            config.setNetworkSecret(secret);
            if (networkName != null && !networkName.isEmpty()) config.setNetworkName(networkName);
        } catch (IOException e) {
            // If the save fails, no join is scheduled and the previous secret stays in use.
            log.warn("Could not save the network secret: " + e.getMessage());
            return;
        }
        // Jitter before the join, so backends that receive the secret together do not all
        // register in the same instant.
        registerBackoff.failFor(ThreadLocalRandom.current().nextLong(5, 120));
        // The next tick sees this flag and registers even though a token is already held.
        pendingNetworkJoin = true;
        log.info("Received network details from the proxy; joining the network shortly.");
    }

    public boolean hasNetworkSecret() {
        // Reads the saved config value, which registrations and rotations keep up to date.
        return !config.networkSecret().isEmpty();
    }

    /** The network secret from config. */
    public String networkSecret() {
        return config.networkSecret();
    }

    // ------------------------------------------------------------------ commands

    /** The outcome of {@code /pulse follow}: a code, or an error message. */
    public record FollowOutcome(String code, int expiresInSeconds, String error) {}

    /**
     * Request a follow code. Non-blocking: the network call happens on an async worker and the
     * {@link Consumer} gets exactly one result.
     */
    public void requestFollowCode(Consumer<FollowOutcome> callback) {
        // Every check and the network call run on the worker, so the caller's thread never blocks.
        platform.scheduler().runAsync(() -> {
            // Checked first, so the reason given is why reporting stopped, not a missing token.
            if (disabled) {
                callback.accept(new FollowOutcome(null, 0,
                        "Pulse is not running on this server: " + disabledReason + ". Restart the server to register it again."));
                return;
            }
            if (!api.hasToken()) {
                callback.accept(new FollowOutcome(null, 0,
                        "This server has not registered with Pulse yet. Try again in a minute."));
                return;
            }
            try {
                ApiClient.FollowCode code = api.requestFollow();
                callback.accept(new FollowOutcome(code.code(), code.expiresInSeconds(), null));
            } catch (ApiException e) {
                // An auth failure also starts re-registration, which is why the 401 message says
                // to try again shortly.
                if (e.isAuthFailure()) onTokenRejected();
                // Only 401, 409 and 429 get their own wording; any other status shows the
                // exception message.
                String message = switch (e.status) {
                    case 401 -> "This server's token is no longer valid. It is registering again; try again in a minute.";
                    case 409 -> "This server has reached its follower limit (" + config.maxFollowers()
                            + "). Raise max_followers in config.yml.";
                    case 429 -> "Too many follow codes have been created this hour. Try again later.";
                    default -> "Pulse could not create a code: " + e.getMessage();
                };
                callback.accept(new FollowOutcome(null, 0, message));
            } catch (IOException | RuntimeException e) {
                callback.accept(new FollowOutcome(null, 0, "Could not reach Pulse: " + e.getMessage()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The callback is still called, so the caller always gets exactly one result.
                callback.accept(new FollowOutcome(null, 0, "Interrupted."));
            }
        });
    }

    /**
     * Whether renaming this server rotates its network secret, which is the case for a proxy.
     */
    public boolean renameRotatesNetworkSecret() {
        // Asks for the role the next registration would use.
        return resolveRole() == PulseConfig.Role.PROXY;
    }

    /**
     * Strip legacy colour codes and control characters from a server name, collapse runs of
     * whitespace and cut it to 64 characters.
     *
     * <p>Returns null when nothing usable remains.
     */
    public static String cleanName(String raw) {
        // Null stays null.
        if (raw == null) return null;
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Section sign and the alternate colour character, with a real code (0-9a-fk-or)
            // after it: drop both.
            if ((c == '§' || c == '&') && i + 1 < raw.length()
                    && "0123456789abcdefklmnorABCDEFKLMNOR".indexOf(raw.charAt(i + 1)) >= 0) {
                // Skips the code character too.
                i++;
                continue;
            }
            // Drop control characters.
            if (c < 0x20 || c == 0x7f) continue;
            out.append(c);
        }
        // Runs of two or more whitespace characters become one space, after trimming the ends.
        String cleaned = out.toString().strip().replaceAll("\\s{2,}", " ");
        if (cleaned.isEmpty()) return null;
        // Strips again after cutting, so a space at position 64 does not end the name; the result
        // can be shorter than 64.
        if (cleaned.length() > 64) cleaned = cleaned.substring(0, 64).strip();
        return cleaned;
    }

    /**
     * Change the server's name without a restart.
     *
     * <p>The new name is written to config.yml first, then the API is asked to rename the
     * server. Where the API has no rename endpoint (404), the server registers again under the
     * new name instead, which for a proxy rotates the network secret.
     */
    public void rename(String requestedName, Consumer<String> callback) {
        // Cleaned on the caller's thread, so an unusable name is refused without starting a
        // worker.
        String name = cleanName(requestedName);
        if (name == null) {
            callback.accept("That name is empty once colour codes are removed. Pick another.");
            return;
        }

        platform.scheduler().runAsync(() -> {
            // Kept only to name the old value if the work is interrupted.
            String previous = config.name();
            try {
                // The name is saved before any API call, so it survives even when the API refuses
                // the change.
                config.setName(name);
            } catch (IOException e) {
                callback.accept("Could not write the new name to config.yml: " + e.getMessage());
                return;
            }

            // With no token, the saved name is used by the next registration on its own.
            if (!api.hasToken()) {
                callback.accept("Renamed to \"" + name
                    + "\". This server has not registered with Pulse yet; it will register under the new name.");
                return;
            }

            // Resolved before the call so the fallback registers under the same role.
            PulseConfig.Role role = resolveRole();
            try {
                try {
                    // Renames by server id; on success, no re-registration is needed.
                    api.rename(state.serverId(), name);
                    log.info("This server was renamed to \"" + name + "\" from the console.");
                    callback.accept("Renamed to \"" + name + "\".");
                    return;
                } catch (ApiException e) {
                    // No rename endpoint on this backend; re-register under the new name instead.
                    if (e.status != 404) throw e;
                    log.debug("no rename endpoint on this backend; re-registering instead");
                    // Registering again issues a new token, and for a proxy a new network secret.
                    registerNow(role);
                    // Both are zeroed so the next tick samples and pushes straight away under the
                    // new name.
                    nextSampleAt = 0;
                    lastPushAt = 0;
                    String message = "Renamed to \"" + name
                        + "\". It will show under the new name in the app within a minute.";
                    if (role == PulseConfig.Role.PROXY) {
                        message += " The network secret has been rotated; backends will pick the new one up as players reach them.";
                    }
                    log.info("This server was renamed to \"" + name + "\" from the console.");
                    callback.accept(message);
                    return;
                }
            } catch (ApiException e) {
                // Retry-After is shown in whole minutes, at least one: 30 seconds shows 1 minute,
                // 600 shows 10.
                String detail = e.isRateLimited()
                    ? "Pulse limits how often a server may re-register (five an hour per address). "
                        + "Saved locally; it will apply on the next restart, or try again in "
                        + Math.max(1, e.retryAfterSeconds / 60) + " minutes."
                    : e.getMessage();
                // The name stays saved in config.
                callback.accept("Saved \"" + name + "\" to config.yml, but Pulse would not accept the change yet: " + detail);
            } catch (IOException | RuntimeException e) {
                // The new name stays on disk. Forget the token so the next tick registers again
                // and picks the new name up.
                try { config.setToken(""); } catch (IOException ignored) { }
                // With the token cleared, the next tick re-registers and picks up the new name.
                api.setToken("");
                callback.accept("Saved \"" + name + "\" to config.yml, but could not reach Pulse ("
                    + e.getMessage() + "). This server will re-register under the new name automatically within a minute.");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The name may already be saved in config even though the API may not have it.
                callback.accept("Interrupted. \"" + previous + "\" may still be in use.");
            }
        });
    }

    /**
     * Revoke this server's token on the API, forget it locally and stop reporting until the
     * next restart.
     */
    public void unlink(Consumer<String> callback) {
        // Runs on a worker because unlinking waits on the network.
        platform.scheduler().runAsync(() -> {
            String serverId = state.serverId();
            // Both a token and a server id are needed, because the API call names the server by
            // id.
            if (!api.hasToken() || serverId == null) {
                callback.accept("This server is not linked to Pulse.");
                return;
            }
            try {
                // Revoked remotely first; the local token is cleared only after the API accepts,
                // so a failed call leaves the server linked.
                api.unlink(serverId);
                config.setToken("");
                api.setToken("");
                // Stops the tick, since a core with no token would otherwise register again on the
                // next tick.
                disable("it was unlinked from the console", null);
                callback.accept("Unlinked. Every follower has been removed and this server's token is revoked. "
                    + "Restart the server to register again.");
            } catch (ApiException e) {
                callback.accept("Unlink failed: " + e.getMessage());
            } catch (IOException | RuntimeException e) {
                callback.accept("Could not reach Pulse: " + e.getMessage());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                callback.accept("Interrupted.");
            }
        });
    }

    /**
     * A point-in-time copy for /pulse status; fields are read without a lock, so they may be
     * slightly out of step with each other.
     */
    public record StatusSnapshot(
            Status status,
            String disabledReason,
            boolean linked,
            String serverId,
            String endpoint,
            int intervalSeconds,
            int queuedSamples,
            long droppedSamples,
            long pushes,
            long accepted,
            long rejected,
            int watchlistSize,
            boolean errorCounting,
            long retryInSeconds,
            String restartReason,
            int restartCount,
            String serverMessage) {}

    /**
     * retryInSeconds shows whichever backoff has longer to wait, in whole seconds.
     */
    public StatusSnapshot statusSnapshot() {
        return new StatusSnapshot(
            status,
            disabledReason,
            api.hasToken(),
            state.serverId(),
            config.endpoint(),
            intervalSeconds,
            buffer.size(),
            buffer.droppedTotal(),
            pushes,
            acceptedTotal,
            rejectedTotal,
            watchlist.size(),
            errors.attached(),
            Math.max(ingestBackoff.remainingMillis(), registerBackoff.remainingMillis()) / 1000,
            restartReason,
            state.restartCount(),
            serverMessage);
    }

    // ------------------------------------------------------------------ internals

    public PulseConfig config() { return config; }

    private Instant now() {
        // Truncated to whole seconds, so samples, events and sent_at all carry second-level times.
        return Instant.ofEpochMilli(clock.getAsLong()).truncatedTo(ChronoUnit.SECONDS);
    }

    private static Instant jvmStart() {
        try {
            // Uses the JVM's start time, so started_at does not change on a plugin reload.
            return Instant.ofEpochMilli(ManagementFactory.getRuntimeMXBean().getStartTime());
        } catch (Throwable t) {
            // Null when the runtime bean cannot be read.
            return null;
        }
    }
}

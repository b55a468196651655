/*
 * Runs a Jira token check once per day at a random moment between 01:00 and just before 04:00, on
 * one background thread. After bean construction the first run is scheduled; each run asks the
 * token service to check and renew, logs the outcome, then schedules the next run at a newly drawn
 * time.
 */
package ch.mobi.mobitor.plugin.jira.service.scheduling;

import ch.mobi.mobitor.plugin.jira.JiraPlugin;
import ch.mobi.mobitor.plugin.jira.service.JiraTokenService;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnBean(JiraPlugin.class)
public class JiraTokenRefresher {

    private static final Logger LOG = LoggerFactory.getLogger(JiraTokenRefresher.class);

    private final JiraTokenService jiraTokenService;
    /**
     * One thread, so two checks never run at the same time.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final SecureRandom random = new SecureRandom();

    @Autowired
    public JiraTokenRefresher(JiraTokenService jiraTokenService) {
        this.jiraTokenService = jiraTokenService;
    }

    @PostConstruct
    public void scheduleRandomTokenRefresh() {
        scheduleNextRun();
    }

    protected LocalDateTime getNextRandomRunTime(LocalDateTime now) {
        // Hour is 1, 2 or 3, so candidates fall between 01:00:00 and 03:59:59.999999999.
        int hour = 1 + random.nextInt(3);
        int minute = random.nextInt(60);
        int second = random.nextInt(60);
        int nano = random.nextInt(1_000_000_000);

        LocalDateTime candidate = now.withHour(hour).withMinute(minute).withSecond(second).withNano(nano);

        // A candidate at or before now moves to tomorrow, e.g. now 02:30 and candidate 01:15 gives
        // 01:15 the next day, so the delay below is always positive.
        if (!now.isBefore(candidate)) {
            candidate = candidate.plusDays(1);
        }

        return candidate;
    }

    private void scheduleNextRun() {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime nextRun = getNextRandomRunTime(now);
        long initialDelay = Duration.between(now, nextRun).toMillis();

        // one-shot run; each run schedules the next one at a new random time
        scheduler.schedule(() -> {
            try {
                checkAndRefreshTokens();
            } catch (RuntimeException e) {
                LOG.error("Jira token check failed", e);
            }
            // The next time is drawn only after the check finishes, from the clock at that point.
            scheduler.schedule(this::scheduleNextRun, 0, TimeUnit.MILLISECONDS);
        }, initialDelay, TimeUnit.MILLISECONDS);

        LOG.info("Scheduled Jira token refresh at {}", nextRun);
    }

    public void checkAndRefreshTokens() {
        LOG.info("Running scheduled check for expiring Jira tokens");
        // True means the service created a new token.
        var tokenRefreshed = jiraTokenService.checkAndCreateNewToken();
        if (tokenRefreshed) {
            LOG.info("Successfully refreshed Jira token during scheduled job");
        } else {
            LOG.info("No token refreshed during scheduled job");
        }
    }
}

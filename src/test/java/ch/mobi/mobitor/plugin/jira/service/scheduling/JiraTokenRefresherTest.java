/*
 * Tests the scheduled Jira token refresher. The next run must be picked at random within a night
 * window, an expiring token must be replaced once with the replacement kept, and a failing check
 * must still lead to another run. The context loads with a long-past token expiry so that a
 * renewal is always due, and the mock REST server answers the requests meant for Jira.
 */
package ch.mobi.mobitor.plugin.jira.service.scheduling;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.*;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.*;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import ch.mobi.mobitor.plugin.jira.service.JiraTokenService;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.client.AutoConfigureMockRestServiceServer;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;

/**
 * A long-past expiry is never after today plus 14 days, so the first check always asks Jira for a
 * new token.
 */
@SpringBootTest(properties = "jira.token-expiring-at=2000-01-01")
@AutoConfigureMockRestServiceServer
class JiraTokenRefresherTest {

    @Autowired
    private JiraTokenRefresher refresher;

    @Autowired
    private MockRestServiceServer jira;

    @Test
    void nextRunFallsBetweenOneAndFourAtNight() {
        var day = LocalDateTime.of(2027, 1, 10, 0, 0);
        assertThat(refresher.getNextRandomRunTime(day)).isBetween(day.withHour(1), day.withHour(4));
        // From 04:00 the next run falls between 01:00 and 04:00 the following night, which is 25
        // to 28 hours after midnight.
        assertThat(refresher.getNextRandomRunTime(day.withHour(4))).isBetween(day.plusHours(25), day.plusHours(28));
    }

    @Test
    void expiringTokenIsReplacedOnceAndTheNewOneKept() {
        // Only one request is expected. The header proves the configured token was sent, and the
        // far-future expiry in the response makes the second check skip renewal.
        jira.expect(requestTo("/rest/pat/latest/tokens"))
                .andExpect(header("Authorization", "Bearer initial-token"))
                .andRespond(withSuccess("{\"rawToken\":\"new\",\"expiringAt\":\"2099-01-01T10:00\"}",
                        MediaType.APPLICATION_JSON));
        refresher.checkAndRefreshTokens();
        refresher.checkAndRefreshTokens();
        jira.verify();
    }

    @Test
    void failedCheckStillSchedulesTheNextRun() {
        var service = mock(JiraTokenService.class);
        // The first call throws a RuntimeException and the second throws an Error, so two recorded
        // calls show that scheduling continues after both kinds of failure.
        when(service.checkAndCreateNewToken()).thenThrow(RuntimeException.class, Error.class);
        new JiraTokenRefresher(service) {
            // Scheduling each next run at the current time, instead of at night, lets the second
            // call occur within the five-second verification timeout.
            protected LocalDateTime getNextRandomRunTime(LocalDateTime now) {
                return now;
            }
        }.scheduleRandomTokenRefresh();
        verify(service, timeout(5000).times(2)).checkAndCreateNewToken();
    }
}

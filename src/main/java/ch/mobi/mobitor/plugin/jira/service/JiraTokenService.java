/*
 * Holds the current Jira personal access token and its expiry date, both first taken from
 * configuration. checkAndCreateNewToken replaces them with a newly created token when renewal is
 * due. The constructor binds a REST client to the Jira base URL. Each renewal authenticates with
 * the token currently held and then overwrites both fields, so every later call uses the new token
 * and its new expiry.
 */
package ch.mobi.mobitor.plugin.jira.service;

import java.time.LocalDate;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.RequestEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Renews the Jira token when it expires within 14 days.
 */
@Service
public class JiraTokenService {

    private final RestTemplate restTemplate;
    private String token;
    private LocalDate tokenExpiringAt;

    public JiraTokenService(RestTemplateBuilder restTemplateBuilder, @Value("${jira.url}") String jiraUrl,
            @Value("${jira.token}") String token, @Value("${jira.token-expiring-at}") String tokenExpiringAt) {
        this.restTemplate = restTemplateBuilder.rootUri(jiraUrl).build();
        this.token = token;
        // The configured expiry must be an ISO date (year-month-day), or parsing throws and the
        // service cannot be created.
        this.tokenExpiringAt = LocalDate.parse(tokenExpiringAt);
    }

    public boolean checkAndCreateNewToken() {
        // If today plus 14 days is the 24th, an expiry on the 24th is not after it, so renewal
        // proceeds; an expiry on the 25th returns false.
        if (tokenExpiringAt.isAfter(LocalDate.now().plusDays(14))) {
            return false;
        }
        // The request to create a token is authorized with the token being replaced and asks for a
        // token named back-end with an expirationDuration of 90.
        Map<?, ?> created = restTemplate.exchange(RequestEntity.post("/rest/pat/latest/tokens")
                .headers(headers -> headers.setBearerAuth(token))
                .body(Map.of("name", "back-end", "expirationDuration", 90)), Map.class).getBody();
        token = (String) created.get("rawToken");
        // Only the first ten characters of the expiry timestamp are kept, so a value like
        // yyyy-MM-ddTHH:mm is reduced to its date.
        tokenExpiringAt = LocalDate.parse(((String) created.get("expiringAt")).substring(0, 10));
        return true;
    }
}

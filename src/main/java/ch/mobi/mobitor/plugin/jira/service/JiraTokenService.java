package ch.mobi.mobitor.plugin.jira.service;

import java.time.LocalDate;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Keeps the current Jira access token and creates a new one when it expires within 14 days.
 */
@Service
public class JiraTokenService {

    private final RestTemplate restTemplate;
    private final String jiraUrl;
    private String token;
    private LocalDate tokenExpiringAt;

    public JiraTokenService(RestTemplateBuilder restTemplateBuilder, @Value("${jira.url}") String jiraUrl,
                            @Value("${jira.token}") String token,
                            @Value("${jira.token-expiring-at}") String tokenExpiringAt) {
        this.restTemplate = restTemplateBuilder.build();
        this.jiraUrl = jiraUrl;
        this.token = token;
        this.tokenExpiringAt = LocalDate.parse(tokenExpiringAt);
    }

    public boolean checkAndCreateNewToken() {
        if (tokenExpiringAt.isAfter(LocalDate.now().plusDays(14))) {
            return false;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        Map<?, ?> created = restTemplate.postForObject(jiraUrl + "/rest/pat/latest/tokens",
                new HttpEntity<>(Map.of("name", "back-end", "expirationDuration", 90), headers), Map.class);
        token = (String) created.get("rawToken");
        tokenExpiringAt = LocalDate.parse(((String) created.get("expiringAt")).substring(0, 10));
        return true;
    }
}

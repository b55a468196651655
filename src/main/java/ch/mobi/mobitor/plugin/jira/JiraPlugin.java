package ch.mobi.mobitor.plugin.jira;

import org.springframework.stereotype.Component;

/**
 * Marks the Jira plugin as present; the token refresher is created only when this bean exists.
 */
@Component
public class JiraPlugin {
}

/*
 * Declares an empty Spring component with no fields or methods.
 */
package ch.mobi.mobitor.plugin.jira;

import org.springframework.stereotype.Component;

@Component
public class JiraPlugin {
}

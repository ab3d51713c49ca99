package unnamed;

/**
 * Background thread of the toolkit (Styles.activeTheme).
 */
public class PollingThread extends Thread {
}

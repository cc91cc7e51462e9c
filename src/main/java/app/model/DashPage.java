package app.model;

/**
 * One loaded dashboard page; the listener only uses the fact that pages were loaded.
 */
public class DashPage {
}

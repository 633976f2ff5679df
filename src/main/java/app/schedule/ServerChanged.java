package app.schedule;

/**
 * Posted when the CMS address, server key or hardware key changes. Nothing subscribes to it;
 * AppSettings.serverChanged carries the change to the tasks that need it.
 */
public final class ServerChanged {
}

package app.schedule;

/** The CMS address, server key or hardware key in the settings changed. */
public final class ServerChanged {
}

/*
 * Turns a text command "group|action" into display frames, sends them over one SicpConnection, and
 * returns whether the display acknowledged every reply. A first part of "tpv_led" selects the LED
 * actions, and any other first part selects screen, backlight and mute actions. After sending, it
 * waits, closes the socket so the connection's reader thread stops, and joins that thread. Only
 * then does it read the connection's acknowledged flag. Any failure, checked or not, leaves
 * through rethrow unchanged.
 */
package pelvolin;

import android.support.v4.media.StringConcat;

import commands.CommandHandler;
import commands.CommandResult;

import app.settings.AppStatus;

import timber.log.Timber;

import java.io.IOException;

import uk.org.galrivio.command.Command;

public final class PhilipsCommandHandler extends CommandHandler
{
    public final CommandResult sendCommand(Command command)
    { 
        try {
            if (!AppStatus.isPhilipsDevice())
            { 
                throw new Exception("Not a Philips model");
            }

            SicpConnection connection = new SicpConnection();
            // The bar is escaped because split takes a regex; input with no bar gives one part, so
            // parts[1] throws ArrayIndexOutOfBoundsException, e.g. "tpv_led|red" gives {"tpv_led",
            // "red"}.
            String[] parts = command.commandString.split("\\|");

            // The labelled block lets the display branch skip the LED switch with break sent, so
            // both branches meet at the wait below.
            sent: { 
            if (!parts[0].equalsIgnoreCase("tpv_led"))
            { 
                String cmd = parts[1];

                switch (cmd)
                { 
                    case "mute":
                        connection.send(SicpCommands.getCommand(7));
                        break;

                    case "screenoff":
                        connection.send(SicpCommands.getCommand(2));
                        break;

                    case "screenon":
                        connection.send(SicpCommands.getCommand(3));
                        break;

                    // Besides the backlight frame (code 4) this also sends code 7, the frame
                    // "mute" sends; "backlighton" likewise pairs code 5 with code 6, the "unmute"
                    // frame.
                    case "backlightoff":
                        connection.send(SicpCommands.getCommand(4));
                        connection.send(SicpCommands.getCommand(7));
                        break;

                    case "backlighton":
                        connection.send(SicpCommands.getCommand(5));
                        connection.send(SicpCommands.getCommand(6));
                        break;

                    case "unmute":
                        connection.send(SicpCommands.getCommand(6));
                        break;

                    // An unknown action throws before any send, so no socket is opened.
                    default:
                        throw new Exception(StringConcat.concat("Unknown Command ", cmd));
                }

                break sent;
            }

            String cmd = parts[1];

            switch (cmd)
            { 
                case "on":
                    connection.send(SicpCommands.getCommand(9));
                    break;

                case "off":
                    connection.send(SicpCommands.getCommand(10));
                    break;

                case "white":
                    connection.send(SicpCommands.getCommand(11));
                    break;

                case "red":
                    connection.send(SicpCommands.getCommand(12));
                    break;

                case "green":
                    connection.send(SicpCommands.getCommand(13));
                    break;

                case "blue":
                    connection.send(SicpCommands.getCommand(14));
                    break;

                default:
                    throw new Exception(StringConcat.concat("Unknown Command ", cmd));
            }

            }

            // Give the response thread time to read the display's reply.
            Thread.sleep(2000L);

            // Closing the socket makes the reader's blocking read fail and its loop end; a plain
            // socket read does not respond to interrupt, so this must come before the join.
            if (connection.socket != null && !connection.socket.isClosed())
            { 
                try {
                    connection.socket.close();
                }
                catch (IOException ignored) { }

                connection.socket = null;
            }

            Thread thread = connection.responseThread;
            
            if (thread != null && thread.isAlive())
            { 
                try {
                    connection.responseThread.interrupt();
                    // join also makes the reader's last write to acknowledged visible to this
                    // thread.
                    connection.responseThread.join();
                }
                catch (InterruptedException ignored) { }
            }

            // False unless at least one reply arrived and every reply was an ACK, so silence
            // within the two seconds counts as failure.
            boolean ok = connection.acknowledged;

            if (!ok)
            { 
                Timber.tag("PhilipsCommand").e("tpv: %s", connection.lastResponse);
            }

            return new CommandResult(ok);
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is unchecked and erased, so any Throwable, checked ones included, is thrown as
     * is without being declared; the RuntimeException return type only lets callers write throw
     * rethrow(...) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}

package pelvolin;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import app.settings.AppSettings;

public final class SicpConnection
{
    public Socket socket;
    public Thread responseThread;
    public boolean acknowledged = false;
    public String lastResponse = "";



    public final void send(byte[] data)
    { 
        try
        { 
            // One socket and one reader for all the frames of a command
            if (socket == null)
            {
                socket = new Socket();
                InetSocketAddress address = new InetSocketAddress("127.0.0.1", AppSettings.displayControlPort);
                socket.connect(address, 1000);

                Runnable responder = this::readResponses;
                (responseThread = new Thread(responder, "SICPDefResponse")).start();
            }

            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    /**
     * Reads the display's replies until the socket closes. Each reply starts with its length; the
     * command counts as acknowledged while every reply so far is an ACK.
     */
    private void readResponses()
    {
        try
        {
            InputStream in = socket.getInputStream();
            boolean allAcknowledged = true;
            int length;

            while ((length = in.read()) > 0)
            {
                byte[] reply = new byte[length];
                reply[0] = (byte) length;

                for (int read = 1, n; read < length; read += n)
                {
                    if ((n = in.read(reply, read, length - read)) < 0)
                        return;
                }

                lastResponse = Arrays.toString(reply);
                allAcknowledged &= SicpCommands.checkResponse(reply);
                acknowledged = allAcknowledged;
            }
        }
        catch (Exception ignored)
        {
            // The socket was closed, or a reply too short to check
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}

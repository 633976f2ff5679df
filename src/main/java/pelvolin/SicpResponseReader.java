package pelvolin;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Reads the display's reply to the frame a SicpConnection sent: one frame whose first byte is its
 * length. The reply is kept as hex text in lastResponse, and acknowledged is set when it is a valid
 * ACK. It ends once the reply is read, or when the socket is closed before one comes.
 */
public final class SicpResponseReader implements Runnable
{
    public final SicpConnection connection;

    public SicpResponseReader(SicpConnection connection)
    {
        this.connection = connection;
    }

    @Override
    public final void run()
    {
        Socket socket = connection.socket;
        if (socket == null)
        {
            return;
        }

        try
        {
            InputStream in = socket.getInputStream();
            int size = in.read();
            if (size <= 0)
            {
                return;
            }

            byte[] reply = new byte[size];
            reply[0] = (byte) size;
            int read = 1;
            while (read < size)
            {
                int count = in.read(reply, read, size - read);
                if (count < 0)
                {
                    break;
                }
                read += count;
            }

            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < read; i++)
            {
                hex.append(String.format("%02X ", reply[i] & 255));
            }
            connection.lastResponse = hex.toString().trim();
            // checkResponse reads the reply type at index 4.
            connection.acknowledged = read == size && size >= 5 && SicpCommands.checkResponse(reply);
        }
        catch (IOException ignored)
        {
            // The socket was closed before the display replied.
        }
    }
}

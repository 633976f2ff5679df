package pelvolin;

import com.google.android.exoplayer2.ui.d0_2;

import java.net.InetSocketAddress;
import java.net.Socket;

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
            socket = new Socket();
            InetSocketAddress address = new InetSocketAddress("127.0.0.1", 5000);
            socket.connect(address, 1000);
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();

            d0_2 responder = new d0_2(this, 1);
            (responseThread = new Thread(responder, "SICPDefResponse")).start();
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}

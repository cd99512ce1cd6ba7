// Stand-in for the server the clients talk to, for the tests and for trying the clients here; not the real server.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.XMLStringProvider;
import org.apache.axis.server.AxisServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in server, not the real one: serves the clients' documents over SOAP (HTTP), BCCT and
 * OCS sockets on this machine. Ports: -Dstandin.soapPort (80), -Dstandin.bcctPort (2220),
 * -Dstandin.ocsPort (2221); 0 takes a free port.
 */
public class StandInServer
{
    private static final String WSDD = "<deployment xmlns=\"http://xml.apache.org/axis/wsdd/\""
            + " xmlns:java=\"http://xml.apache.org/axis/wsdd/providers/java\">"
            + service("ProvisioningService") + service("ExecutionService") + "</deployment>";

    private final AxisServer engine = new AxisServer(new XMLStringProvider(WSDD));
    private long nextMsgId = 0;
    public final HttpServer http;
    public final ServerSocket bcct;
    public final ServerSocket ocs;

    public StandInServer(int soapPort, int bcctPort, int ocsPort) throws IOException
    {
        http = HttpServer.create(new InetSocketAddress("localhost", soapPort), 0);
        http.createContext("/webservice/services/", this::soap);
        http.start();
        bcct = listen(bcctPort, true);
        ocs = listen(ocsPort, false);
    }

    public static void main(String[] args) throws IOException
    {
        StandInServer server = new StandInServer(Integer.getInteger("standin.soapPort", 80),
                Integer.getInteger("standin.bcctPort", 2220), Integer.getInteger("standin.ocsPort", 2221));
        System.out.println("Stand-in server: SOAP on port " + server.http.getAddress().getPort() + ", BCCT on port "
                + server.bcct.getLocalPort() + ", OCS on port " + server.ocs.getLocalPort());
    }

    public void stop() throws IOException
    {
        http.stop(0);
        bcct.close();
        ocs.close();
    }

    private static String service(String name)
    {
        return "<service name=\"" + name + "\" provider=\"java:RPC\"><parameter name=\"className\" value=\"standin." + name
                + "\"/><parameter name=\"allowedMethods\" value=\"*\"/></service>";
    }

    /** Runs the service that the path's last part names, RPC, one string in and one out. */
    private void soap(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        MessageContext context = new MessageContext(engine);
        context.setRequestMessage(new Message(exchange.getRequestBody(), false,
                exchange.getRequestHeaders().getFirst("Content-Type"), null));
        Message reply;
        int status = 200;
        try
        {
            context.setTargetService(path.substring(path.lastIndexOf('/') + 1));
            engine.invoke(context);
            reply = context.getResponseMessage();
        }
        catch (AxisFault fault)
        {
            reply = new Message(fault);
            status = 500;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try
        {
            reply.writeTo(body);
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.getContentType(context.getSOAPConstants()));
        exchange.sendResponseHeaders(status, body.size());
        exchange.getResponseBody().write(body.toByteArray());
        exchange.close();
    }

    private ServerSocket listen(int port, final boolean isBcct) throws IOException
    {
        final ServerSocket listener = new ServerSocket(port);
        new Thread(() -> {
            try
            {
                while (true)
                {
                    Socket socket = listener.accept();
                    new Thread(() -> serve(socket, isBcct)).start();
                }
            }
            catch (IOException closed)
            {
            }
        }).start();
        return listener;
    }

    private void serve(Socket socket, boolean isBcct)
    {
        try
        {
            if (isBcct)
                bcct(socket);
            else
                ocs(socket);
        }
        catch (IOException e)
        {
        }
        finally
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * BCCT: a 36-byte big-endian header (BCCT, version, message id, type, reply expected, status,
     * error code, protocol, keep-alive, replies-to, payload size), then the UTF-8 payload.
     */
    private void bcct(Socket socket) throws IOException
    {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        while (true)
        {
            byte[] header = new byte[36];
            in.readFully(header);
            ByteBuffer fields = ByteBuffer.wrap(header);
            byte type = fields.get(16);
            short protocol = fields.getShort(20);
            byte[] payload = new byte[fields.getInt(32)];
            in.readFully(payload);
            if (type == 5) // protocol unregistration
                return;
            if (type == 0) // protocol registration request, answered with its response
                out.write(packet((byte) 1, protocol, -1, (byte) 0, new byte[0]));
            else if (type == 2) // message, answered with a response
            {
                byte status = 0;
                String reply;
                try
                {
                    reply = Documents.handle(new String(payload, "UTF-8"), protocol == 6 ? "OCI" : "OSSP");
                }
                catch (Exception e)
                {
                    status = 1;
                    reply = String.valueOf(e.getMessage());
                }
                out.write(packet((byte) 3, protocol, fields.getLong(8), status, reply.getBytes("UTF-8")));
            }
        }
    }

    private synchronized byte[] packet(byte type, short protocol, long repliesTo, byte status, byte[] payload)
    {
        ByteBuffer packet = ByteBuffer.allocate(36 + payload.length);
        packet.put("BCCT".getBytes()).putShort((short) 1).putShort((short) 0).putLong(nextMsgId++);
        packet.put(type).put((byte) 0).put(status).put((byte) 0).putShort(protocol).putShort((short) 0);
        packet.putLong(repliesTo).putInt(payload.length).put(payload);
        return packet.array();
    }

    /** OCS: a request is the lines up to the one holding the closing tag; the reply is one OCI document. */
    private void ocs(Socket socket) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        StringBuilder request = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null)
        {
            request.append(line).append('\n');
            if (!line.contains("</BelritoDocument>"))
                continue;
            String reply;
            try
            {
                reply = Documents.handle(request.toString(), "OCI");
            }
            catch (Exception e)
            {
                reply = Documents.ociError("", String.valueOf(e.getMessage()));
            }
            out.write(reply);
            out.flush();
            request.setLength(0);
        }
    }
}
